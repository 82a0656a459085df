/*
 * Control operations (start, move in and out, terminate, broker changes) and injected messages are
 * submitted as tasks and return futures; messages arriving from JMS or forwarded from another
 * venue are queued at DATAPLANE_TASK and return nothing. The constructor gives the JMS context
 * this object as its listener, builds the handler around an ExecutorShutdownService over the same
 * executor, and reports the executor's queue size as the actor's queue length. A rejected task
 * becomes a failed future for calls that return one and a debug log line for inbound messages.
 */
package monterey.actor.impl;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;

import javax.jms.JMSException;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import monterey.actor.Actor;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.concurrent.ExecutorShutdownService;
import monterey.util.concurrent.PrioritisedExecutorService;
import monterey.venue.ControlMessages;
import monterey.venue.Venue;
import monterey.venue.jms.JmsActorContext;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorHandoverState;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.metrics.ActorMetrics;

/**
 * The thread-safe front of an ActorHandlerImpl: each call and each message received over JMS
 * becomes a task on the actor's own executor (control tasks before messages), so the handler
 * runs one task at a time. Calls return the future of their task.
 */
public class ActorHandlerAsync implements JmsMessageListener {

    private static final Logger LOG = new LoggerFactory().getLogger(ActorHandlerAsync.class);

    private final PrioritisedExecutorService<ActorTaskPriority> executor;
    private final ActorHandlerImpl handler;

    public ActorHandlerAsync(Venue venue, JmsAdmin jmsAdmin, final PrioritisedExecutorService<ActorTaskPriority> executor,
            ActorWrapper actorWrapper, String factoryStrategy, ActorSpec spec, ActorMetrics actorMetrics) throws JMSException {
        this.executor = executor;
        // The context is given this object, not the handler, as its JmsMessageListener, so
        // deliveries through it go through the queued methods below.
        JmsActorContext jmsContext = new JmsActorContext(jmsAdmin, actorWrapper.getActorRef(), this);
        this.handler = new ActorHandlerImpl(venue, new ExecutorShutdownService(executor), jmsContext,
                jmsAdmin.getActorMigrationMode(), actorWrapper, factoryStrategy, spec, actorMetrics);
        // The supplier reads the executor afresh on each call, so the metrics show the current
        // number of queued tasks.
        actorMetrics.setQueueLengthSupplier(new Supplier<Integer>() {
            @Override public Integer get() {
                return executor.getQueueSize();
            }});
    }

    /**
     * These accessors call the handler directly on the caller's thread, without going through the
     * executor.
     */
    public ActorRef getActorRef() {
        return handler.getActorRef();
    }

    public ActorMetrics getActorMetrics() {
        return handler.getActorMetrics();
    }

    public ActorSpec getSpecification() {
        return handler.getSpecification();
    }

    public Actor getActor() {
        return handler.getActor();
    }

    public ActorStatus getStatus() {
        return handler.getStatus();
    }

    /**
     * A RejectedExecutionException, such as after the executor has shut down, becomes an
     * already-failed future, so callers see the failure through the future rather than as a thrown
     * exception.
     */
    private <T> ListenableFuture<T> submit(ActorTaskPriority priority, Callable<T> task) {
        try {
            return executor.submit(priority, task);
        } catch (RejectedExecutionException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * The future yields the actor's reference once the handler's start has run.
     */
    public ListenableFuture<ActorRef> start(final TransitionId transitionId, final Object userData) {
        return submit(ActorTaskPriority.CONTROL_TASK, new Callable<ActorRef>() {
            @Override public ActorRef call() {
                handler.start(transitionId, userData);
                return handler.getActorRef();
            }});
    }

    public ListenableFuture<?> moveIn(final TransitionId transitionId, final ActorHandoverState handoverState) {
        return submit(ActorTaskPriority.CONTROL_TASK, new Callable<Void>() {
            @Override public Void call() {
                handler.moveIn(transitionId, handoverState);
                return null;
            }});
    }

    /**
     * The outer future is done when the move-out has begun; the inner one when the last message
     * has been forwarded.
     */
    public ListenableFuture<ListenableFuture<Void>> moveOut(final TransitionId transitionId, final VenueId destinationVenue) {
        // submit wraps the future the handler returns, so a caller waiting for the forwarding to
        // finish must wait on both levels.
        return submit(ActorTaskPriority.CONTROL_TASK, new Callable<ListenableFuture<Void>>() {
            @Override public ListenableFuture<Void> call() {
                return handler.moveOut(transitionId, destinationVenue);
            }});
    }

    public ListenableFuture<?> terminate(final TransitionId transitionId, final boolean force) {
        return submit(ActorTaskPriority.CONTROL_TASK, new Callable<Void>() {
            @Override public Void call() {
                handler.terminate(transitionId, force);
                return null;
            }});
    }

    public ListenableFuture<?> switchoverPrimaryBroker(final TransitionId transitionId, final BrokerId brokerId) {
        return submit(ActorTaskPriority.CONTROL_TASK, new Callable<Void>() {
            // Callable lets the InterruptedException of the handler's switchover through, so it
            // fails this task's future.
            @Override public Void call() throws InterruptedException {
                handler.switchoverPrimaryBroker(transitionId, brokerId);
                return null;
            }});
    }

    public ListenableFuture<?> addBroker(final TransitionId transitionId, final BrokerId brokerId) {
        return submit(ActorTaskPriority.CONTROL_TASK, new Callable<Void>() {
            @Override public Void call() {
                handler.addBroker(transitionId, brokerId);
                return null;
            }});
    }

    public ListenableFuture<?> removeBroker(final TransitionId transitionId, final BrokerId brokerId) {
        return submit(ActorTaskPriority.CONTROL_TASK, new Callable<Void>() {
            @Override public Void call() {
                handler.removeBroker(transitionId, brokerId);
                return null;
            }});
    }

    public ListenableFuture<?> onInjectedMessage(final Serializable payload, final ActorRef senderRef) {
        // Injected messages queue with inbound messages at DATAPLANE_TASK, yet unlike them return
        // a future, so the caller can learn of a rejection or failure.
        return submit(ActorTaskPriority.DATAPLANE_TASK, new Callable<Void>() {
            @Override public Void call() {
                handler.onInjectedMessage(payload, senderRef);
                return null;
            }});
    }

    /**
     * Fire-and-forget, like the JMS callbacks below: no future is returned.
     */
    public void onForwardedMessage(final ControlMessages.ForwardedMessage msg) {
        dataplane(new Runnable() {
            @Override public void run() {
                handler.onForwardedMessage(msg);
            }});
    }

    @Override
    public void onDirectMessage(final BrokerId brokerId, final ActorRef senderRef, final Serializable payload, final Map<String, ? extends Object> properties) {
        dataplane(new Runnable() {
            @Override public void run() {
                handler.onDirectMessage(brokerId, senderRef, payload, properties);
            }});
    }

    @Override
    public void onPublishedMessage(final BrokerId brokerId, final ActorRef senderRef, final String topicName, final Serializable payload, final Map<String, ? extends Object> properties) {
        dataplane(new Runnable() {
            @Override public void run() {
                handler.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
            }});
    }

    /**
     * Inbound messages have no caller to report to, so a rejected task is only logged at debug
     * level with the actor's status, and the message is dropped.
     */
    private void dataplane(Runnable task) {
        try {
            executor.execute(ActorTaskPriority.DATAPLANE_TASK, task);
        } catch (RejectedExecutionException e) {
            LOG.debug("Actor %s no longer takes messages (%s)", handler.getActorRef(), handler.getStatus());
        }
    }

    /**
     * Not queued: it runs on the caller's thread at once, whatever tasks are waiting on the
     * executor.
     */
    public void venueKilled() {
        handler.venueKilled();
    }
}
