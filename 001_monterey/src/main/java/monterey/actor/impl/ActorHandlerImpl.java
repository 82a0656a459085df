/*
 * Runs one actor inside a venue as a state machine: each public entry point logs and passes the
 * call to the BasicState held in the volatile state field. That state handles the call, ignores
 * it, or rejects it with UnsupportedOperationException. A handler moves from Initializing to
 * Running either through start or through a moving-in state after a handover, leaves Running
 * through a moving-out state, and ends in Dead; venueKilled swaps in VenueKilled and blocks later
 * transitions. All states share the handler's fields, including routeId, which starts at 1.
 * Inbound messages pass through an InboundOrderGuarantor, or through forwarders during migration,
 * so the actor receives them in order.
 */
package monterey.actor.impl;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;

import monterey.actor.Actor;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.concurrent.ExecutorShutdownService;
import monterey.venue.ControlMessages;
import monterey.venue.Venue;
import monterey.venue.jms.JmsActorContext;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.jms.JmsVenueContext;
import monterey.venue.management.ActorHandoverState;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueOutboundListener;
import monterey.venue.management.metrics.ActorMetrics;

/**
 * Managed by a Venue on a single Actor. Holds the Actor through its binding
 * to an ActorContext, and ensures events are delivered in order across state
 * transitions
 * <p>
 * Keeps a track of the current host (JMS broker) and will order messages
 * accordingly if a switch occurs
 * <p>
 * We implement this as a multi-state state-machine!
 */
@SuppressWarnings("WeakerAccess")
public class ActorHandlerImpl {
    private static final Logger LOG = new LoggerFactory().getLogger(ActorHandlerImpl.class);

    private final ActorRef actorRef;
    private final ActorMigrationMode actorMigrationMode;
    /**
     * Every state reaches the actor through this sequencer: start, resume, onMessage, suspend and
     * terminate are all called on it.
     */
    private final ActorSequencer actorSequencer;
    private final ActorMetrics actorMetrics;
    /**
     * Per-actor JMS context. The states start and stop its producer and consumer on it. It also
     * records the actors sent to, the topics published to and subscribed to, and the broker ids,
     * which feed the control messages and the handover state.
     */
    private final JmsActorContext jmsContext;
    /**
     * Handed to the actor on start and resume; a primary-broker switchover pauses and resumes its
     * sends around the route change.
     */
    private final ActorContextImpl actorContext;
    private final ActorSpec spec;
    private final VenueOutboundListener venueOutboundListener;
    private final String factoryStrategy;
    private final VenueId venueId;
    private final JmsVenueContext jmsVenueContext;
    /**
     * Shut down in every Dead constructor and in the MovingOutDurableSubscription constructor,
     * whose forwarder waits for it to terminate.
     */
    private final ExecutorShutdownService executorShutdownService;

    /**
     * Serves as both the kill flag and the lock. venueKilled() and transitionTo synchronize on it,
     * so a kill and a transition never interleave, and once it is true every later transitionTo
     * throws IllegalStateException.
     */
    private final AtomicBoolean venueKilled = new AtomicBoolean(false);

    /**
     * After construction it is written only inside blocks synchronized on venueKilled, but each
     * public entry point reads it without locking.
     */
    private volatile BasicState state; //guarded, and visible

    /**
     * Route number of the outbound producer: 1 after start, the handover's new route id after
     * moveIn, and one more after each primary-broker switchover.
     */
    private int routeId; // no need for volatile, as only used by state guaranteed by Happens-Before

    /**
     * Builds the sequencer and the actor context from the venue and the wrapper, then installs
     * Initializing. That state handles only start and moveIn as lifecycle calls, so one of these
     * must come first: terminate or moveOut would throw there.
     */
    public ActorHandlerImpl(
            Venue venue,
            ExecutorShutdownService executorShutdownService,
            JmsActorContext jmsContext,
            ActorMigrationMode actorMigrationMode,
            ActorWrapper actorWrapper,
            String factoryStrategy,
            ActorSpec spec,
            ActorMetrics actorMetrics) throws JMSException {
        this.actorRef = actorWrapper.getActorRef();
        this.actorMetrics = actorMetrics;
        this.actorSequencer = new ActorSequencer(actorWrapper, actorMetrics, venue.getVenueMetrics());
        this.factoryStrategy = factoryStrategy;
        this.spec = spec;
        this.venueId = venue.getId();
        this.actorMigrationMode = actorMigrationMode;
        this.jmsVenueContext = venue.getJmsVenueContext();
        this.venueOutboundListener = venue.getOutboundControl();
        this.jmsContext = jmsContext;
        // The actor context shares jmsContext and both metrics objects with the states, so the
        // producer the states start and stop is the one this context was given.
        this.actorContext = new ActorContextImpl(venue, jmsContext, actorRef,
                spec.getConfiguration(), actorMetrics, venue.getVenueMetrics());
        this.executorShutdownService = executorShutdownService;
        this.state = new Initializing(this);
    }

    public ActorRef getActorRef() {
        return actorRef;
    }

    public ActorMetrics getActorMetrics() {
        return actorMetrics;
    }

    public Actor getActor() {
        return actorSequencer.getActor();
    }

    public String getFactoryStrategy() {
        return factoryStrategy;
    }

    public ActorSpec getSpecification() {
        return spec;
    }

    /**
     * Status can be queried in any state, and may be returned out-of-order
     *
     * @return current status
     */
    public ActorStatus getStatus() {
        // The values used are INITIALIZING, RUNNING, MOVING_IN, MOVING_OUT, FAILED, TERMINATED and
        // MOVED_OUT. VenueKilled reports TERMINATED, so a killed venue and a normal termination
        // look the same here.
        return state.getStatusEnum();
    }

    public List<ControlMessages.Changeover> getActiveChangeovers() {
        // Running and both moving-in states ask their InboundOrderGuarantor; every other state
        // returns an empty list.
        return state.getActiveChangeovers();
    }

    public void onDirectMessage(
            final BrokerId brokerId,
            final ActorRef senderRef,
            final Serializable payload,
            final Map<String, ? extends Object> properties) {
        // Running passes the message to its guarantor, the moving-in states to their forwardee
        // receiver, and the moving-out states to their passthrough. Dead drops it, while
        // Initializing and VenueKilled throw UnsupportedOperationException.
        LOG.trace("Actor receiving: %s in %s, from actor %s via %s", actorRef, venueId, senderRef, brokerId);
        // `state` will be updated in app threads, but the resulting threads will have a happens-before
        state.onDirectMessage(brokerId, senderRef, payload, properties);
    }

    public void onPublishedMessage(
            final BrokerId brokerId,
            final ActorRef senderRef,
            final String topicName,
            final Serializable payload,
            final Map<String, ? extends Object> properties) {
        // Routed by state exactly like direct messages, with the topic name carried along so the
        // actor's message context can report it.
        LOG.trace("Actor receiving: %s in %s, from actor %s via topic %s @ %s", actorRef, venueId, senderRef, topicName, brokerId);
        state.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
    }

    public void onForwardedMessage(final ControlMessages.ForwardedMessage msg) {
        // `state` will be updated in app threads, but the resulting threads will have a happens-before
        LOG.trace("Actor receiving: %s in %s, has been forwarded %s", actorRef, venueId, msg);
        // Only the two moving-in states accept forwarded messages, passing them to their forwardee
        // receiver. Dead logs and drops them, and every other state, Running included, throws
        // UnsupportedOperationException.
        state.onForwardedMessage(msg);
    }

    /**
     * Accepts an injected message for this Actor
     *
     * @param payload   Injected Message payload
     * @param senderRef Injected Message Sender
     */
    public void onInjectedMessage(Serializable payload, ActorRef senderRef) {
        // `state` will be updated in app threads, but the resulting threads will have a happens-before
        LOG.trace("Actor receiving: %s in %s, has had injected %s", actorRef, venueId, payload);
        // Running and the moving-in states hand it straight to the actor with a null topic,
        // bypassing the guarantor and any forwardee receiver; all other states, Dead included,
        // throw.
        state.onInjectedMessage(payload, senderRef);
    }

    public void start(
            final TransitionId transitionId,
            final Object userData) {
        // Only Initializing accepts start; in any other state it throws
        // UnsupportedOperationException, so a second start fails.
        LOG.trace("Actor starting: %s in %s, transition %s", actorRef, venueId, transitionId);
        // `state` will be updated in app threads, but the resulting threads will have a happens-before
        state.start(transitionId, userData);
    }

    public void moveIn(
            final TransitionId transitionId,
            final ActorHandoverState handoverState) {
        // Only Initializing accepts moveIn. The handover state supplies the route ids, user data,
        // subscribed topics, upstream brokers and peers used to resume the actor, and a null
        // handover fails in this log call before any state is reached.
        LOG.trace("Actor moving in: %s in %s, from %s, transition %s", actorRef, venueId, handoverState.getOldVenueId(), transitionId);
        // `state` will be updated in app threads, but the resulting threads will have a happens-before
        state.moveIn(transitionId, handoverState);
    }

    @SuppressWarnings("UnusedReturnValue")
    public ListenableFuture<Void> moveOut(
            final TransitionId transitionId,
            final VenueId destinationVenue) {
        // Only Running accepts moveOut. The returned future is completed by the moving-out state's
        // forwarding listener, or failed if stopping the JMS context then throws in
        // subscriber-switch mode.
        LOG.trace("Actor moving out: %s in %s, to %s, transition %s", actorRef, venueId, destinationVenue, transitionId);
        // `state` will be updated in app threads, but the resulting threads will have a happens-before
        return state.moveOut(transitionId, destinationVenue);
    }

    public void switchoverPrimaryBroker(final TransitionId transitionId, final BrokerId brokerId) throws InterruptedException {
        // Only Running acts on a switchover; every other state, the moving and killed states
        // included, ignores it.
        LOG.trace("Actor switching primary broker: %s in %s, to broker %s, transition %s", actorRef, venueId, brokerId, transitionId);
        // `state` will be updated in app threads, but the resulting threads will have a happens-before
        state.switchoverPrimaryBroker(transitionId, brokerId);
    }

    public void addBroker(
            final TransitionId transitionId,
            final BrokerId brokerId) {
        // Only Running passes this to the JMS context; every other state ignores it.
        LOG.trace("Actor adding broker: %s in %s, broker %s, transition %s", actorRef, venueId, brokerId, transitionId);
        // `state` will be updated in app threads, but the resulting threads will have a happens-before
        state.addBroker(transitionId, brokerId);
    }

    public void removeBroker(
            final TransitionId transitionId,
            final BrokerId brokerId) {
        // Only Running passes this to the JMS context; every other state ignores it.
        LOG.trace("Actor removing broker: %s in %s, broker %s, transition %s", actorRef, venueId, brokerId, transitionId);
        // `state` will be updated in app threads, but the resulting threads will have a happens-before
        state.removeBroker(transitionId, brokerId);
    }

    public void terminate(
            final TransitionId transitionId,
            final boolean force) {
        // Running and both moving-in states terminate the actor. Initializing, the moving-out
        // states, Dead and VenueKilled throw UnsupportedOperationException, so a second terminate
        // after a successful one throws.
        LOG.trace("Actor terminating: %s in %s, force=%b, transition %s", actorRef, venueId, force, transitionId);
        // `state` will be updated in app threads, but the resulting threads will have a happens-before
        state.terminate(transitionId, force);
    }

    /**
     * Only the first call has an effect: the compare-and-set inside the lock installs VenueKilled
     * once, and later calls find the flag already set and do nothing.
     */
    public void venueKilled() {
        synchronized (venueKilled) {
            if (venueKilled.compareAndSet(false, true)) {
                // The field is assigned directly rather than through transitionTo, which would
                // throw now that the flag is true.
                this.state = new VenueKilled(this);
            }
        }
    }

    /**
     * Default behaviour shared by every state. Message and lifecycle calls throw
     * UnsupportedOperationException naming the actor, venue and status, broker changes do nothing,
     * and there are no active changeovers. Each subclass overrides only the calls its state
     * accepts.
     */
    private static abstract class BasicState implements JmsMessageListener {
        protected final ActorStatus status;
        protected final ActorRef actorRef;
        protected final ActorMigrationMode actorMigrationMode;
        protected final ActorHandlerImpl stateContext;
        protected final JmsActorContext jmsContext;
        protected final JmsVenueContext jmsVenueContext;
        protected final VenueOutboundListener venueOutboundListener;
        protected final ActorSequencer actor;
        protected final ActorContextImpl actorContext;
        protected final ActorSpec spec;
        protected final String factoryStrategy;
        protected final VenueId venueId;
        protected final ActorMetrics actorMetrics;
        protected final ExecutorShutdownService executorShutdownService;

        /**
         * Copies the handler's final fields so subclasses and their anonymous listeners can use
         * them directly. routeId and state change over time, so they are not copied; they are read
         * and written through stateContext instead.
         */
        BasicState(ActorStatus status, ActorHandlerImpl stateContext) {
            this.status = status;
            this.stateContext = stateContext;

            this.actorRef = this.stateContext.actorRef;
            this.actorMigrationMode = this.stateContext.actorMigrationMode;
            this.jmsContext = this.stateContext.jmsContext;
            this.jmsVenueContext = this.stateContext.jmsVenueContext;
            this.actor = this.stateContext.actorSequencer;
            this.actorContext = this.stateContext.actorContext;
            this.spec = this.stateContext.spec;
            this.factoryStrategy = this.stateContext.factoryStrategy;
            this.venueId = this.stateContext.venueId;
            this.venueOutboundListener = this.stateContext.venueOutboundListener;
            this.actorMetrics = this.stateContext.actorMetrics;
            this.executorShutdownService = this.stateContext.executorShutdownService;
        }

        ActorStatus getStatusEnum() {
            return status;
        }

        int getRouteId() {
            return stateContext.routeId;
        }

        /**
         * Stored on the handler, not on the state, so the value survives transitions: Initializing
         * sets it, and Running later reads it and increments it.
         */
        void updateRouteId(int newRouteId) {
            stateContext.routeId = newRouteId;
        }

        /* transition is guarded by checking if the venue has been killed */
        void transitionTo(
                final BasicState nextState) {
            // The check and the assignment happen under the same lock that venueKilled() takes. A
            // kill therefore lands either before this block, making it throw, or after it, in
            // which case VenueKilled replaces the state just installed.
            synchronized (stateContext.venueKilled) {
                if (stateContext.venueKilled.get()) {
                    throw new IllegalStateException("Venue has been killed; cannot transition to state " + nextState.status);
                }
                stateContext.state = nextState;
            }
        }

        @Override
        public void onDirectMessage(
                final BrokerId brokerId,
                final ActorRef senderRef,
                final Serializable payload,
                final Map<String, ? extends Object> properties) {
            throw new UnsupportedOperationException("Cannot handle private-message: actor=" + actorRef + "; venue=" + venueId + "; state=" + status);
        }

        @Override
        public void onPublishedMessage(
                final BrokerId brokerId,
                final ActorRef senderRef,
                final String topicId,
                final Serializable payload,
                final Map<String, ? extends Object> properties) {
            throw new UnsupportedOperationException("Cannot handle published-message: actor=" + actorRef + "; venue=" + venueId + "; state=" + status);
        }

        void onForwardedMessage(final ControlMessages.ForwardedMessage msg) {
            throw new UnsupportedOperationException("Cannot handle forwarded-message: actor=" + actorRef + "; venue=" + venueId + "; state=" + status);
        }

        public void onInjectedMessage(Serializable payload, ActorRef senderRef) {
            throw new UnsupportedOperationException("Cannot handle injected-message: actor=" + actorRef + "; venue=" + venueId + "; state=" + status);
        }

        List<ControlMessages.Changeover> getActiveChangeovers() {
            return Collections.emptyList();
        }

        void start(final TransitionId transitionId, final Object userData) {
            throw new UnsupportedOperationException("Cannot handle start: actor=" + actorRef + "; venue=" + venueId + "; state=" + status);
        }

        ListenableFuture<Void> moveOut(
                final TransitionId transitionId,
                final VenueId destinationVenue) {
            throw new UnsupportedOperationException("Cannot handle moveOut: actor=" + actorRef + "; venue=" + venueId + "; state=" + status);
        }

        void moveIn(
                final TransitionId transitionId,
                final ActorHandoverState handoverState) {
            throw new UnsupportedOperationException("Cannot handle moveIn: actor=" + actorRef + "; venue=" + venueId + "; state=" + status);
        }

        /**
         * Outside Running, a switchover or broker change during start, migration or after death
         * leaves routeId and the JMS context unchanged.
         */
        void switchoverPrimaryBroker(final TransitionId transitionId, final BrokerId brokerId) throws InterruptedException {
            // do nothing
        }

        void addBroker(
                final TransitionId transitionId,
                final BrokerId brokerId) {
            // do nothing
        }

        void removeBroker(
                final TransitionId transitionId,
                final BrokerId brokerId) {
            // do nothing
        }

        void terminate(
                final TransitionId transitionId,
                final boolean force) {
            throw new UnsupportedOperationException("Cannot handle terminate: actor=" + actorRef + "; venue=" + venueId + "; state=" + status);
        }

        @Override
        public String toString() {
            return status.toString();
        }

        /**
         * Sends one payload to each listed actor and then to each listed topic, each tagged with
         * the JMS_monterey_control header set to true. With empty collections nothing is sent. A
         * JMSException on any send ends the loop, so the remaining destinations receive nothing.
         */
        protected void sendControlMessage(
                final Collection<ActorRef> destinationActors,
                final Collection<String> destinationTopics,
                final Object payload) throws JMSException {
            final Map<String, Boolean> headers = Collections.singletonMap(
                    "JMS_monterey_control", true);
            for (ActorRef destination : destinationActors) {
                this.jmsContext.sendTo(destination, payload, headers);
            }
            for (String topic : destinationTopics) {
                this.jmsContext.publish(topic, payload, headers);
            }
        }
    }

    /**
     * First state of every handler: it either starts a fresh actor or resumes one handed over from
     * another venue. On any exception it moves to Dead(FAILED) and rethrows.
     */
    private static class Initializing extends BasicState {
        Initializing(ActorHandlerImpl stateContext) {
            super(ActorStatus.INITIALIZING, stateContext);
        }

        @Override
        void start(
                final TransitionId transitionId,
                final Object userData) {
            try {
                // Route numbering begins at 1 for a freshly started actor; later switchovers and
                // move-outs use the current value plus one.
                final int newRouteId = 1;
                LOG.info("Actor starting: actor %s in venue %s", actorRef, venueId);
                updateRouteId(newRouteId);
                // The producer starts before actor.start so the actor can already send during
                // start; the consumer starts only after start returns, so this actor does not
                // consume before it has started.
                jmsContext.startProducer(getRouteId());
                actor.start(actorContext, userData);
                jmsContext.startNewConsumer();
                // Running gets a new InboundOrderGuarantor; this path is how a started, rather
                // than migrated, actor reaches Running.
                transitionTo(new Running(stateContext, newInboundOrderGuarantor()));
            } catch (Exception e) {
                LOG.error(e, "Error starting actor " + actorRef);
                // If the venue has already been killed, this transitionTo throws
                // IllegalStateException, which then propagates in place of the original error; the
                // original is still logged just above.
                this.transitionTo(new Dead(ActorStatus.FAILED, this.stateContext));
                // Guava's propagate rethrows runtime exceptions and errors unchanged and wraps
                // checked ones such as JMSException in a RuntimeException.
                throw Throwables.propagate(e);
            }
        }

        @Override
        void moveIn(
                final TransitionId transitionId,
                final ActorHandoverState handoverState) {
            try {
                LOG.info("Actor moving in: actor %s from venue %s to %s, routeId from %s to %s",
                        actorRef, handoverState.getOldVenueId(), venueId, handoverState.getOldRouteId(), handoverState.getNewRouteId());
                // Set before either mode starts the producer, because startProducer reads it
                // through getRouteId. Running.moveOut sets this value to its own route id plus
                // one.
                updateRouteId(handoverState.getNewRouteId());

                // Both modes start the producer, announce FirstFromNew, resume the actor and start
                // the migrated consumer. Subscriber-switch mode also moves the topic subscriptions
                // from the old venue to the new one before entering its moving-in state.
                switch (actorMigrationMode) {
                    case USE_DURABLE_SUBSCRIPTION: {
                        moveInWithDurableSubscription(transitionId, handoverState);
                        break;
                    }
                    case USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH: {
                        moveInWithSubscriberSwitch(transitionId, handoverState);
                        break;
                    }
                    default: {
                        // Reached only for a mode outside the two cases; the catch below then
                        // marks the actor FAILED.
                        throw new IllegalStateException("Unsupported mode: " + actorMigrationMode);
                    }
                }
            } catch (Exception e) {
                LOG.error(e, "Error moving in actor " + actorRef);
                this.transitionTo(new Dead(ActorStatus.FAILED, this.stateContext));
                throw Throwables.propagate(e);
            }
        }

        private void moveInWithDurableSubscription(
                final TransitionId transitionId,
                final ActorHandoverState handoverState) throws JMSException {
            jmsContext.startProducer(getRouteId());
            // FirstFromNew goes out before the actor resumes, so peers receive it ahead of
            // anything the resumed actor sends on the new route.
            sendFirstFromNew(handoverState);
            actor.resume(actorContext, handoverState.getUserData());
            jmsContext.startMigratedConsumer(handoverState.getSubscribedTopics());
            // This state routes inbound traffic through its forwardee receiver until forwarding
            // from the old venue completes, then becomes Running with the same guarantor.
            this.transitionTo(new MovingInDurableSubscription(stateContext, handoverState, newInboundOrderGuarantor(), transitionId));
        }

        private void moveInWithSubscriberSwitch(
                final TransitionId transitionId,
                final ActorHandoverState handoverState) throws JMSException {
            jmsContext.startProducer(getRouteId());
            sendFirstFromNew(handoverState);
            actor.resume(actorContext, handoverState.getUserData());
            jmsContext.startMigratedConsumer(handoverState.getSubscribedTopics());
            // Only this mode moves subscriptions here; the durable-subscription mode relies on
            // startMigratedConsumer alone.
            jmsContext.switchoverSubscriptions(handoverState.getSubscribedTopics(), handoverState.getOldVenueId(), handoverState.getNewVenueId());
            transitionTo(new MovingInSubscriberSwitch(stateContext, handoverState, newInboundOrderGuarantor(), transitionId));
        }

        /**
         * FirstFromNew carries both the old and the new route id, and goes to the actors and
         * topics listed in the handover state rather than to this venue's own records, which are
         * still empty for a migrated actor.
         */
        private void sendFirstFromNew(final ActorHandoverState handoverState) throws JMSException {
            final ControlMessages.FirstFromNew firstFromNewMsg = new ControlMessages.FirstFromNew(
                    actorRef,
                    handoverState.getOldRouteId(),
                    handoverState.getNewRouteId()
            );
            this.sendControlMessage(handoverState.getActorsSentTo(), handoverState.getTopicsPublishedTo(), firstFromNewMsg);
        }

        /**
         * Each call builds a separate guarantor. The one made in moveIn is passed unchanged from
         * the moving-in state to Running, so both phases share one ordering buffer.
         */
        private InboundOrderGuarantor newInboundOrderGuarantor() {
            return new InboundOrderGuarantor(actorRef, venueId, new JmsMessageListener() {
                @Override
                public void onDirectMessage(
                        final BrokerId brokerId,
                        final ActorRef senderRef,
                        final Serializable payload,
                        final Map<String, ? extends Object> properties) {
                    // Direct messages have no topic, so the message context gets null; published
                    // messages below carry their topic name.
                    actor.onMessage(payload, new BasicMessageContext(senderRef, null));
                }

                @Override
                public void onPublishedMessage(
                        final BrokerId brokerId,
                        final ActorRef senderRef,
                        final String topicName,
                        final Serializable payload,
                        final Map<String, ? extends Object> properties) {
                    actor.onMessage(payload, new BasicMessageContext(senderRef, topicName));
                }
            });
        }
    }

    /**
     * Moving-in state for durable-subscription mode. Live and forwarded messages both go to the
     * forwardee receiver, which feeds the shared guarantor, while injected messages go straight to
     * the actor. When the receiver reports that forwarding is complete, metrics and the outbound
     * listener are told and the state becomes Running.
     */
    private static class MovingInDurableSubscription extends BasicState {
        private final HandoverForwardeeReceiverForDurableSubscription forwardeeReceiver;
        private final InboundOrderGuarantor inboundOrderGuarantor;

        MovingInDurableSubscription(
                ActorHandlerImpl stateContext,
                final ActorHandoverState handoverState,
                final InboundOrderGuarantor inboundOrderGuarantor,
                final TransitionId transitionId) {
            super(ActorStatus.MOVING_IN, stateContext);

            this.inboundOrderGuarantor = inboundOrderGuarantor;
            this.forwardeeReceiver = new HandoverForwardeeReceiverForDurableSubscription(actorRef, venueId, new HandoverForwardingListener() {
                @Override
                public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
                    inboundOrderGuarantor.onDirectMessage(brokerId, senderRef, payload, properties);
                }

                @Override
                public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
                    inboundOrderGuarantor.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
                }

                @Override
                public void onForwardingComplete() {
                    // Metrics and the venue listener are updated before the transition, so they
                    // are informed even if transitionTo then throws because the venue was killed.
                    actorMetrics.onMoveInComplete();
                    venueOutboundListener.onActorMoveInComplete(transitionId, actorRef);
                    // `transitionTo` guards the transition
                    transitionTo(new Running(stateContext, inboundOrderGuarantor));
                }
            });
        }

        @Override
        List<ControlMessages.Changeover> getActiveChangeovers() {
            // Changeovers come from the same guarantor that Running will keep using.
            return inboundOrderGuarantor.getActiveChangeovers();
        }

        @Override
        public void onDirectMessage(
                final BrokerId brokerId,
                final ActorRef senderRef,
                final Serializable payload,
                final Map<String, ? extends Object> properties) {
            // Live messages from this venue's consumer pass through the same receiver as forwarded
            // ones, rather than going straight to the guarantor as they do in Running.
            this.forwardeeReceiver.onDirectMessage(brokerId, senderRef, payload, properties);
        }

        @Override
        public void onPublishedMessage(
                final BrokerId brokerId,
                final ActorRef senderRef,
                final String topicName,
                final Serializable payload,
                final Map<String, ? extends Object> properties) {
            this.forwardeeReceiver.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
        }

        @Override
        void onForwardedMessage(final ControlMessages.ForwardedMessage msg) {
            this.forwardeeReceiver.onForwardedMessage(msg);
        }

        @Override
        public void onInjectedMessage(Serializable payload, ActorRef senderRef) {
            // Injected messages skip the receiver and the guarantor, so they are not ordered
            // against live or forwarded messages.
            actor.onMessage(payload, new BasicMessageContext(senderRef, null));
        }

        @Override
        void terminate(
                final TransitionId transitionId,
                final boolean force) {
            // The consumer stops before actor.terminate, so no message arrives during termination.
            // The producer stops after it, so the actor can still send while terminating. A
            // JMSException is logged and rethrown, and the state then stays MOVING_IN.
            try {
                LOG.info("Actor terminating(force=" + force + "): actor %s in venue %s", actorRef, venueId);
                jmsContext.stopConsumer();
                actor.terminate(force);
                jmsContext.stopProducer();
                jmsContext.stop();
                transitionTo(new Dead(ActorStatus.TERMINATED, this.stateContext));
            } catch (JMSException e) {
                LOG.error(e, "Error terminating Actor " + actorRef);
                throw Throwables.propagate(e);
            }
        }
    }

    /**
     * Same as the durable-subscription moving-in state, except that its receiver is built from the
     * handover's upstream brokers and subscribed topics.
     */
    private static class MovingInSubscriberSwitch extends BasicState {
        private final HandoverForwardeeReceiver forwardeeReceiver;
        private final InboundOrderGuarantor inboundOrderGuarantor;

        MovingInSubscriberSwitch(
                ActorHandlerImpl stateContext,
                final ActorHandoverState handoverState,
                final InboundOrderGuarantor inboundOrderGuarantor,
                final TransitionId transitionId) {
            super(ActorStatus.MOVING_IN, stateContext);

            this.inboundOrderGuarantor = inboundOrderGuarantor;
            this.forwardeeReceiver = new HandoverForwardeeReceiver(
                    actorRef,
                    venueId,
                    handoverState.getUpstreamBrokers(),
                    handoverState.getSubscribedTopics(),
                    new HandoverForwardingListener() {
                        @Override
                        public void onDirectMessage(
                                final BrokerId brokerId,
                                final ActorRef senderRef,
                                final Serializable payload,
                                final Map<String, ? extends Object> properties) {
                            inboundOrderGuarantor.onDirectMessage(brokerId, senderRef, payload, properties);
                        }

                        @Override
                        public void onPublishedMessage(
                                final BrokerId brokerId,
                                final ActorRef senderRef,
                                final String topicName,
                                final Serializable payload,
                                final Map<String, ? extends Object> properties) {
                            inboundOrderGuarantor.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
                        }

                        @Override
                        public void onForwardingComplete() {
                            // As in the durable variant, metrics and the venue listener are told
                            // before the guarded transition, so they still hear of completion if a
                            // killed venue makes transitionTo throw.
                            actorMetrics.onMoveInComplete();
                            venueOutboundListener.onActorMoveInComplete(transitionId, actorRef);
                            transitionTo(new Running(stateContext, inboundOrderGuarantor));
                        }
                    });
        }

        @Override
        List<ControlMessages.Changeover> getActiveChangeovers() {
            return inboundOrderGuarantor.getActiveChangeovers();
        }

        @Override
        public void onDirectMessage(
                final BrokerId brokerId,
                final ActorRef senderRef,
                final Serializable payload,
                final Map<String, ? extends Object> properties) {
            this.forwardeeReceiver.onDirectMessage(brokerId, senderRef, payload, properties);
        }

        @Override
        public void onPublishedMessage(
                final BrokerId brokerId,
                final ActorRef senderRef,
                final String topicName,
                final Serializable payload,
                final Map<String, ? extends Object> properties) {
            this.forwardeeReceiver.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
        }

        @Override
        void onForwardedMessage(final ControlMessages.ForwardedMessage msg) {
            this.forwardeeReceiver.onForwardedMessage(msg);
        }

        @Override
        public void onInjectedMessage(Serializable payload, ActorRef senderRef) {
            actor.onMessage(payload, new BasicMessageContext(senderRef, null));
        }

        @Override
        void terminate(
                final TransitionId transitionId,
                final boolean force) {
            // Same order and failure handling as the durable-subscription variant: the consumer
            // stops, the actor terminates, then the producer and the context stop, and only then
            // does the state become Dead(TERMINATED).
            try {
                LOG.info("Actor terminating(force=" + force + "): actor %s in venue %s", actorRef, venueId);
                jmsContext.stopConsumer();
                actor.terminate(force);
                jmsContext.stopProducer();
                jmsContext.stop();
                transitionTo(new Dead(ActorStatus.TERMINATED, this.stateContext));
            } catch (JMSException e) {
                LOG.error(e, "Error terminating Actor " + actorRef);
                throw Throwables.propagate(e);
            }
        }
    }

    /**
     * Normal operating state. Direct and published messages go through the guarantor and injected
     * ones straight to the actor. It is the only state that handles broker changes, move-out and
     * switchover.
     */
    private static class Running extends BasicState {
        private final InboundOrderGuarantor inboundOrderGuarantor;

        Running(ActorHandlerImpl stateContext, InboundOrderGuarantor inboundOrderGuarantor) {
            super(ActorStatus.RUNNING, stateContext);

            this.inboundOrderGuarantor = inboundOrderGuarantor;
        }

        @Override
        List<ControlMessages.Changeover> getActiveChangeovers() {
            return inboundOrderGuarantor.getActiveChangeovers();
        }

        /**
         * All messages are ordered by the InboundOrderGuarantor
         */
        @Override
        public void onDirectMessage(
                final BrokerId brokerId,
                final ActorRef senderRef,
                final Serializable payload,
                final Map<String, ? extends Object> properties) {
            inboundOrderGuarantor.onDirectMessage(brokerId, senderRef, payload, properties);
        }

        /**
         * All messages are ordered by the InboundOrderGuarantor
         */
        @Override
        public void onPublishedMessage(
                final BrokerId brokerId,
                final ActorRef senderRef,
                final String topicName,
                final Serializable payload,
                final Map<String, ? extends Object> properties) {
            inboundOrderGuarantor.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
        }

        @Override
        public void onInjectedMessage(Serializable payload, ActorRef senderRef) {
            actor.onMessage(payload, new BasicMessageContext(senderRef, null));
        }

        @Override
        void terminate(
                final TransitionId transitionId,
                final boolean force) {
            // Same order as in the moving-in states, but uses terminateConsumer instead of
            // stopConsumer. On a JMSException the error is logged and rethrown, and the state stays RUNNING.
            try {
                LOG.info("Actor terminating(force=" + force + "): actor %s in venue %s", actorRef, venueId);
                jmsContext.terminateConsumer();
                actor.terminate(force);
                jmsContext.stopProducer();
                jmsContext.stop();
                transitionTo(new Dead(ActorStatus.TERMINATED, this.stateContext));
            } catch (JMSException e) {
                LOG.error(e, "Error terminating Actor " + actorRef);
                throw Throwables.propagate(e);
            }
        }

        @Override
        void switchoverPrimaryBroker(
                final TransitionId transitionId,
                final BrokerId brokerId) throws InterruptedException {
            // Example: with routeId 3, every peer is sent LastViaOld(3,4), the producer is
            // switched to route 4, 4 is stored, and then FirstViaNew(3,4) is sent.
            final int oldRouteId = getRouteId();
            final int newRouteId = oldRouteId + 1;
            try {
                // enter critical section where context cannot send out messages
                // whilst switch is occurring
                actorContext.pauseSends();

                // Read once and reused for both control messages, so every peer that gets
                // LastViaOld also gets FirstViaNew.
                final Set<ActorRef> actorsSentTo = jmsContext.getActorsSentTo();
                final Set<String> topicsPublishedTo = jmsContext.getTopicsPublishedTo();

                // Flush old
                final ControlMessages.LastViaOld lastViaOldMsg = new ControlMessages.LastViaOld(actorRef, oldRouteId, newRouteId);
                // Sent while the old route is still in force, before the JMS switch.
                this.sendControlMessage(actorsSentTo, topicsPublishedTo, lastViaOldMsg);

                jmsContext.switchoverPrimaryBroker(newRouteId);

                // Stored only after the JMS switch succeeds; if the switch throws, routeId keeps
                // its old value.
                updateRouteId(newRouteId);

                // Flush new
                final ControlMessages.FirstViaNew firstViaNewMsg = new ControlMessages.FirstViaNew(actorRef, oldRouteId, newRouteId);
                this.sendControlMessage(actorsSentTo, topicsPublishedTo, firstViaNewMsg);

                // leave critical section, allowing context to send messages again via the new primary
                actorContext.resumeSends();
            } catch (JMSException e) {
                LOG.error(e, "Error switching broker for actor " + actorRef);
                // Sends are resumed on failure as well, so the actor is not left paused; the error
                // is then wrapped and rethrown with the state still Running.
                actorContext.resumeSends();
                throw Throwables.propagate(e);
            }
        }

        @Override
        void addBroker(
                final TransitionId transitionId,
                final BrokerId brokerId) {
            try {
                // On failure the error is logged and rethrown wrapped, and the state stays
                // Running.
                jmsContext.addBroker(transitionId, brokerId);
            } catch (JMSException e) {
                LOG.error(e, "Error adding broker %s for actor %s (transition %s)", brokerId, actorRef, transitionId);
                throw Throwables.propagate(e);
            }
        }

        @Override
        void removeBroker(
                final TransitionId transitionId,
                final BrokerId brokerId) {
            try {
                jmsContext.removeBroker(transitionId, brokerId);
            } catch (JMSException e) {
                LOG.error(e, "Error removing broker %s for actor %s (transition %s)", brokerId, actorRef, transitionId);
                throw Throwables.propagate(e);
            }
        }

        @Override
        ListenableFuture<Void> moveOut(
                final TransitionId transitionId,
                final VenueId destinationVenue) {
            try {
                // The new route id is one past the current one. This venue never stores it; it
                // travels to the destination only inside the handover state. Example: routeId 5
                // gives LastFromOld(5,6) and a handover with old route 5 and new route 6.
                final int oldRouteId = getRouteId();
                final int newRouteId = oldRouteId + 1;
                LOG.info("Actor moving out: actor %s from venue %s to %s, routeId from %s to %s", actorRef, venueId, destinationVenue, oldRouteId, newRouteId);

                // Durable mode stops the consumer before suspending and stops the whole context at
                // once. Subscriber-switch mode keeps the consumer running, stops only the
                // producer, and stops the context once forwarding completes.
                switch (actorMigrationMode) {
                    case USE_DURABLE_SUBSCRIPTION: {
                        return moveOutWithDurableSubscription(transitionId, destinationVenue, newRouteId);
                    }
                    case USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH: {
                        return moveOutWithSubscriberSwitch(transitionId, destinationVenue, newRouteId);
                    }
                    default: {
                        // IllegalStateException is not caught by the JMSException handler below,
                        // so it propagates unlogged and the state stays Running.
                        throw new IllegalStateException("Unsupported mode: " + actorMigrationMode);
                    }
                }
            } catch (JMSException e) {
                LOG.error(e, "Error moving out actor " + actorRef);
                throw Throwables.propagate(e);
            }
        }

        private SettableFuture<Void> moveOutWithDurableSubscription(
                final TransitionId transitionId,
                final VenueId destinationVenue,
                final int newRouteId) throws JMSException {
            final int oldRouteId = getRouteId();

            // Messages still buffered in the guarantor are drained into the passthrough; it is
            // connected to a forwarder only in the moving-out state's constructor.
            final Passthrough passthrough = new Passthrough(actorRef, venueId);
            inboundOrderGuarantor.drainAndRedirectTo(passthrough);

            // The consumer stops before suspend. suspend returns the actor's state, which is cast
            // to Serializable for the handover and throws ClassCastException if it is not
            // serializable.
            jmsContext.stopConsumer();
            final Serializable userData = (Serializable) actor.suspend();

            // LastFromOld is sent after suspend and before the producer stops, so it follows every
            // message the actor sent from this venue.
            sendLastFromOld(newRouteId);

            jmsContext.stopProducer();
            jmsContext.stop();

            final ActorHandoverState handoverState = newHandoverState(transitionId, destinationVenue, oldRouteId, newRouteId, userData);
            // The handover goes to the destination through the venue-level JMS context, since this
            // actor's own context has just been stopped.
            jmsVenueContext.sendTo(destinationVenue, handoverState);

            final SettableFuture<Void> future = SettableFuture.create();
            // The future is returned only after the state has changed, and is completed later by
            // the moving-out state's forwarding listener.
            transitionTo(new MovingOutDurableSubscription(stateContext, handoverState, passthrough, transitionId, future));
            return future;
        }

        private ListenableFuture<Void> moveOutWithSubscriberSwitch(
                final TransitionId transitionId,
                final VenueId destinationVenue,
                final int newRouteId) throws JMSException {
            final int oldRouteId = getRouteId();

            final Passthrough passthrough = new Passthrough(actorRef, venueId);
            inboundOrderGuarantor.drainAndRedirectTo(passthrough);

            // Unlike the durable path, the consumer is not stopped here. Messages that still
            // arrive reach the moving-out state, which passes them on through the passthrough to
            // the forwarder.
            final Serializable userData = (Serializable) actor.suspend();

            sendLastFromOld(newRouteId);

            jmsContext.stopProducer();

            final ActorHandoverState handoverState = newHandoverState(transitionId, destinationVenue, oldRouteId, newRouteId, userData);
            jmsVenueContext.sendTo(destinationVenue, handoverState);

            final SettableFuture<Void> future = SettableFuture.create();
            // The JMS context stays open here; MovingOutSubscriberSwitch stops it only when
            // forwarding completes.
            transitionTo(new MovingOutSubscriberSwitch(stateContext, handoverState, passthrough, transitionId, future));
            return future;
        }

        private void sendLastFromOld(int newRouteId) throws JMSException {
            final Set<ActorRef> actorsSentTo = jmsContext.getActorsSentTo();
            final Set<String> topicsPublishedTo = jmsContext.getTopicsPublishedTo();

            // getRouteId() still returns the old route id here, because move-out never updates it.
            final ControlMessages.LastFromOld lastFromOldMsg = new ControlMessages.LastFromOld(actorRef, getRouteId(), newRouteId);
            this.sendControlMessage(actorsSentTo, topicsPublishedTo, lastFromOldMsg);
        }

        private ActorHandoverState newHandoverState(
                TransitionId transitionId,
                VenueId destinationVenue,
                int oldRouteId, int newRouteId,
                Serializable userData) {
            final Set<ActorRef> actorsSentTo = jmsContext.getActorsSentTo();
            final Set<String> topicsPublishedTo = jmsContext.getTopicsPublishedTo();
            final Set<String> subscribedTopics = jmsContext.getTopicsSubscribedTo();
            // The upstream brokers and subscribed topics are read back from the handover by the
            // subscriber-switch moving-in and moving-out states to build their receiver and
            // forwarder.
            final Collection<BrokerId> upstreamBrokers = jmsContext.getBrokerIds();

            return new ActorHandoverState.Builder()
                    .transitionId(transitionId)
                    .actor(actorRef)
                    .factory(factoryStrategy, spec)
                    .upstreamBrokers(upstreamBrokers)
                    .subscribedTopics(subscribedTopics)
                    .topicsPublishedTo(topicsPublishedTo)
                    .actorsSentTo(actorsSentTo)
                    .oldRouteId(oldRouteId)
                    .newRouteId(newRouteId)
                    .oldVenueId(venueId)
                    .newVenueId(destinationVenue)
                    .userData(userData)
                    .metrics(actorMetrics)
                    .build();
        }
    }

    /**
     * Forwards traffic that still arrives here to the destination venue. Inbound messages go to
     * the passthrough, which feeds a HandoverForwarder that wraps each one as a ForwardedMessage
     * and sends it on. When the forwarder reports completion, the context is stopped and the state
     * becomes Dead(MOVED_OUT).
     */
    private static class MovingOutSubscriberSwitch extends BasicState {
        private final VenueId destinationVenue;
        private final Passthrough passthrough;

        MovingOutSubscriberSwitch(
                ActorHandlerImpl stateContext,
                ActorHandoverState handoverState,
                Passthrough passthrough,
                final TransitionId transitionId,
                final SettableFuture<Void> future) {
            super(ActorStatus.MOVING_OUT, stateContext);

            this.passthrough = passthrough;
            this.destinationVenue = handoverState.getNewVenueId();

            final Collection<BrokerId> upstreamBrokers = handoverState.getUpstreamBrokers();
            final Collection<String> subscribedTopics = handoverState.getSubscribedTopics();
            final HandoverForwarder handoverForwarder = new HandoverForwarder(actorRef, venueId, upstreamBrokers, subscribedTopics, new HandoverForwardingListener() {
                @Override
                public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
                    forwardMessage(ControlMessages.ForwardedMessage.newDirectMessage(brokerId, senderRef, payload, properties));
                }

                @Override
                public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicId, Serializable payload, Map<String, ? extends Object> properties) {
                    forwardMessage(ControlMessages.ForwardedMessage.newSubscriptionMessage(brokerId, senderRef, topicId, payload, properties));
                }

                @Override
                public void onForwardingComplete() {
                    // Steps run in this order: stop the JMS context, switch to Dead(MOVED_OUT),
                    // notify the listener, then complete the future. If stop throws, none of the
                    // later steps runs; the error is logged and fails the future.
                    try {
                        jmsContext.stop();
                        transitionTo(new Dead(ActorStatus.MOVED_OUT, stateContext));
                        venueOutboundListener.onActorMoveOutComplete(transitionId, actorRef);
                        future.set(null);
                    } catch (JMSException e) {
                        LOG.error(e, "Error transitioning actor %s from moving-out to completed", actorRef);
                        future.setException(e);
                    }
                }
            });

            // The passthrough is connected to the forwarder only once the forwarder has been fully
            // built.
            this.passthrough.start(handoverForwarder);
        }

        /**
         * Each forwarded message is tagged with JMS_monterey_actorId. A send failure is only
         * logged, so that message is dropped while forwarding carries on.
         */
        private void forwardMessage(final ControlMessages.ForwardedMessage msg) {
            try {
                jmsVenueContext.sendTo(destinationVenue, msg, Collections.singletonMap(
                        "JMS_monterey_actorId", actorRef.getId()));
            } catch (JMSException e) {
                LOG.error(e, "Error forwarding message on handover of actor %s from venue %s to %s", actorRef, venueId, destinationVenue);
            }
        }

        @Override
        public void onDirectMessage(
                final BrokerId brokerId,
                final ActorRef senderRef,
                Serializable payload,
                final Map<String, ? extends Object> properties) {
            passthrough.onDirectMessage(brokerId, senderRef, payload, properties);
        }

        @Override
        public void onPublishedMessage(
                final BrokerId brokerId,
                final ActorRef senderRef,
                final String topicId,
                final Serializable payload,
                final Map<String, ? extends Object> properties) {
            passthrough.onPublishedMessage(brokerId, senderRef, topicId, payload, properties);
        }
    }

    /**
     * Moving-out state for durable-subscription mode. Its forwarder is given the executor's
     * termination future instead of broker and topic lists. On completion it moves to
     * Dead(MOVED_OUT) without stopping the JMS context, which move-out has already stopped.
     */
    private static class MovingOutDurableSubscription extends BasicState {
        private final VenueId destinationVenue;
        private final Passthrough passthrough;

        MovingOutDurableSubscription(
                ActorHandlerImpl stateContext,
                ActorHandoverState handoverState,
                Passthrough passthrough,
                final TransitionId transitionId,
                final SettableFuture<Void> future) {
            super(ActorStatus.MOVING_OUT, stateContext);

            this.passthrough = passthrough;
            this.destinationVenue = handoverState.getNewVenueId();

            // Shut down the executor; the forwarder is given a future that completes when it has terminated
            executorShutdownService.shutdown();
            // Integer.MAX_VALUE milliseconds is about 24.8 days, so the wait is effectively
            // unbounded; the returned future is what the forwarder receives.
            ListenableFuture<Boolean> completionFuture = executorShutdownService.awaitTermination(Integer.MAX_VALUE, TimeUnit.MILLISECONDS);

            final HandoverForwarderForDurableSubscription handoverForwarder = new HandoverForwarderForDurableSubscription(actorRef, venueId, completionFuture, new HandoverForwardingListener() {
                @Override
                public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
                    forwardMessage(ControlMessages.ForwardedMessage.newDirectMessage(brokerId, senderRef, payload, properties));
                }

                @Override
                public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicId, Serializable payload, Map<String, ? extends Object> properties) {
                    forwardMessage(ControlMessages.ForwardedMessage.newSubscriptionMessage(brokerId, senderRef, topicId, payload, properties));
                }

                @Override
                public void onForwardingComplete() {
                    // The transition comes first, so if the venue has been killed it throws, and
                    // neither the listener nor the future is notified.
                    transitionTo(new Dead(ActorStatus.MOVED_OUT, stateContext));
                    venueOutboundListener.onActorMoveOutComplete(transitionId, actorRef);
                    future.set(null);
                }
            });

            this.passthrough.start(handoverForwarder);
        }

        private void forwardMessage(final ControlMessages.ForwardedMessage msg) {
            try {
                jmsVenueContext.sendTo(destinationVenue, msg, Collections.singletonMap(
                        "JMS_monterey_actorId", actorRef.getId()));
            } catch (JMSException e) {
                LOG.error(e, "Error forwarding message on handover of actor %s from venue %s to %s", actorRef, venueId, destinationVenue);
            }
        }

        @Override
        public void onDirectMessage(
                final BrokerId brokerId,
                final ActorRef senderRef,
                Serializable payload,
                final Map<String, ? extends Object> properties) {
            passthrough.onDirectMessage(brokerId, senderRef, payload, properties);
        }

        @Override
        public void onPublishedMessage(
                final BrokerId brokerId,
                final ActorRef senderRef,
                final String topicId,
                final Serializable payload,
                final Map<String, ? extends Object> properties) {
            passthrough.onPublishedMessage(brokerId, senderRef, topicId, payload, properties);
        }
    }

    /**
     * Terminal state for FAILED, TERMINATED and MOVED_OUT. Direct, published and forwarded
     * messages are dropped with a debug log, while injected messages and lifecycle calls still
     * throw as in BasicState.
     */
    private static class Dead extends BasicState {
        Dead(ActorStatus status, ActorHandlerImpl stateContext) {
            super(status, stateContext);
            // Runs on each construction, so the executor is shut down even when transitionTo then
            // refuses to install this state.
            executorShutdownService.shutdown();
        }

        @Override
        void onForwardedMessage(final ControlMessages.ForwardedMessage msg) {
            // The debug check avoids building the message string when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ignoring fowarded-message: actor=" + actorRef + "; venue=" + venueId + "; state=" + status);
            }
        }

        @Override
        public void onDirectMessage(
                final BrokerId brokerId,
                final ActorRef senderRef,
                final Serializable payload,
                final Map<String, ? extends Object> properties) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ignoring private-message: actor=" + actorRef + "; venue=" + venueId + "; state=" + status);
            }
        }

        @Override
        public void onPublishedMessage(
                final BrokerId brokerId,
                final ActorRef senderRef,
                final String topicId,
                final Serializable payload,
                final Map<String, ? extends Object> properties) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ignoring published-message: actor=" + actorRef + "; venue=" + venueId + "; state=" + status);
            }
        }
    }

    /**
     * For after the venue has been killed
     */
    private static class VenueKilled extends BasicState {
        /**
         * Reports TERMINATED but overrides nothing. Messages and start, moveIn, moveOut and
         * terminate throw UnsupportedOperationException, broker changes do nothing, and unlike
         * Dead it does not shut down the executor.
         */
        VenueKilled(final ActorHandlerImpl stateContext) {
            super(ActorStatus.TERMINATED, stateContext);
        }
    }
}
