/*
 * Adapts a Venue to VenueInboundControl. Queries read through to the venue, copying collections
 * where a fresh list or set is returned and refreshing metrics before handing them out. Most
 * commands have an async form that returns the venue's future and a blocking form that waits on it
 * through waitFor, which turns failures into unchecked exceptions. Moving an actor in or out calls
 * the venue without waiting. The class also relays onActorAdded and onActorRemoved to the
 * registered lifecycle listeners.
 */
package monterey.venue;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.ActorHandoverState;
import monterey.venue.management.ActorLifecycleListener;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BrokerId;
import monterey.venue.management.NodeDescriptions;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * The inbound control of a local {@link Venue}: delegates each command and query to it.
 * 
 * The blocking forms of the commands wait for the venue's future, except for moving an actor in
 * or out: those complete only when the handover completes (which is reported as an outbound
 * event), and moving in is requested from the venue's own message-listener thread, which must
 * not block.
 */
public class VenueInboundControlImpl implements VenueInboundControl {

    private static final Logger LOG = new LoggerFactory().getLogger(VenueInboundControlImpl.class);

    private final Venue venue;

    /**
     * Copy-on-write, so the venue can notify while other threads add or remove listeners; each
     * notification iterates a snapshot.
     */
    private final List<ActorLifecycleListener> actorLifecycleListeners = 
            new CopyOnWriteArrayList<ActorLifecycleListener>();

    public VenueInboundControlImpl(Venue venue) {
        // A null venue is rejected here with a NullPointerException naming "venue", so no later
        // method needs a null check.
        this.venue = Preconditions.checkNotNull(venue, "venue");
    }

    /** Called by the venue once an actor is created in, or moved into, the venue. */
    public void onActorAdded(ActorRef actorRef) {
        LOG.debug("Venue %s added actor %s (%d lifecycle listeners)", venue.getId(), actorRef, 
                actorLifecycleListeners.size());
        // Listeners run on the caller's thread in registration order. One that throws stops
        // delivery to the rest and the exception propagates to the caller.
        for (ActorLifecycleListener listener : actorLifecycleListeners) {
            listener.onActorAdded(actorRef);
        }
    }

    /** Called by the venue once an actor is terminated in, or moved out of, the venue. */
    public void onActorRemoved(ActorRef actorRef) {
        LOG.debug("Venue %s removed actor %s (%d lifecycle listeners)", venue.getId(), actorRef, 
                actorLifecycleListeners.size());
        for (ActorLifecycleListener listener : actorLifecycleListeners) {
            listener.onActorRemoved(actorRef);
        }
    }

    @Override
    public VenueId getVenueId() {
        return venue.getId();
    }

    @Override
    public Collection<String> getActorIds() {
        Collection<ActorRef> refs = venue.getActorRefs();
        // Builds a new list with one id per ref, in the order venue.getActorRefs returns them.
        List<String> result = new ArrayList<String>(refs.size());
        for (ActorRef ref : refs) {
            result.add(ref.getId());
        }
        return result;
    }

    @Override
    public Set<ActorRef> getActorRefs() {
        // Copied into a LinkedHashSet, so callers get their own set in the venue's order and
        // changing it leaves the venue untouched.
        return new LinkedHashSet<ActorRef>(venue.getActorRefs());
    }

    @Override
    public boolean hasActor(ActorRef actorRef) {
        return venue.hasActor(actorRef);
    }

    @Override
    public Set<ActorRef> getActorsMatching(ActorSpec.ActorMovability movability) {
        // Returned as the venue gives it, with no copy, unlike getActorRefs.
        return venue.getActorsMatching(movability);
    }

    @Override
    public NodeDescriptions.VenueDescription getVenueDescription() {
        return new NodeDescriptions.VenueDescription(venue.getId(), venue.getDisplayName());
    }

    @Override
    public boolean isRunning() {
        return venue.isRunning();
    }

    @Override
    public ActorSpec getActorSpec(ActorRef actorRef) {
        return venue.getActorHandler(actorRef).getSpecification();
    }

    @Override
    public ActorStatus getActorStatus(ActorRef actorRef) {
        return venue.getActorHandler(actorRef).getStatus();
    }

    @Override
    public void addActorLifecycleListener(ActorLifecycleListener listener) {
        // A null listener is rejected at registration, so notification loops never meet one.
        // Duplicates are accepted and would be notified once per registration.
        actorLifecycleListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    @Override
    public void removeActorLifecycleListener(ActorLifecycleListener listener) {
        // Removes only the first occurrence; a listener that was never added is ignored.
        actorLifecycleListeners.remove(listener);
    }

    @Override
    public VenueMetrics getVenueMetrics() {
        return venue.getVenueMetrics();
    }

    @Override
    public ActorMetrics getActorMetrics(ActorRef actorRef) {
        ActorMetrics result = venue.getActorHandler(actorRef).getActorMetrics();
        // The metrics object is refreshed on every read, before it is returned to the caller.
        result.refreshMetrics();
        return result;
    }

    @Override
    public Map<ActorRef, ActorMetrics> getAllActorMetrics() {
        Map<ActorRef, ActorMetrics> result = venue.getAllActorMetrics();
        // Every actor's metrics are refreshed in place, and the map is returned as the venue gave
        // it.
        for (ActorMetrics metrics : result.values()) {
            metrics.refreshMetrics();
        }
        return result;
    }

    @Override
    public void setMetricsNotificationPeriod(int periodMillis) {
        venue.setMetricsNotificationPeriod(periodMillis);
    }

    @Override
    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        venue.setActorMetricsMessageSourceCountingEnablement(enabled);
    }

    @Override
    public BrokerId getPrimaryBroker() {
        return venue.getPrimaryBroker();
    }

    @Override
    public Collection<BrokerId> getBrokers() {
        return venue.getBrokers();
    }

    @Override
    public void setBrokerType(String brokerType, Map<String, String> properties) {
        venue.setBrokerType(brokerType, properties);
    }

    @Override
    public void start(TransitionId transitionId) {
        venue.start(transitionId);
    }

    @Override
    public void shutdown(TransitionId transitionId) {
        venue.shutdown(transitionId);
    }

    @Override
    public ActorRef createActor(TransitionId transitionId, String strategy, ActorSpec spec) {
        // Blocks until the venue's future completes and returns its ActorRef. A failure is
        // rethrown as described at waitFor.
        return waitFor(asyncCreateActor(transitionId, strategy, spec));
    }

    @Override
    public void injectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef) {
        waitFor(asyncInjectActorMessage(actorRef, payload, pseudoSenderRef));
    }

    @Override
    public void moveOutActor(TransitionId transitionId, ActorRef actorRef, VenueId destinationVenue) {
        venue.moveOutActor(transitionId, actorRef, destinationVenue);
    }

    @Override
    public void moveInActor(TransitionId transitionId, ActorHandoverState payload) {
        // venue.moveInActor returns a future (see asyncMoveInActor) that is dropped here, so this
        // call does not block and its failures are not rethrown to the caller.
        venue.moveInActor(transitionId, payload);
    }

    @Override
    public void terminateActor(TransitionId transitionId, ActorRef actorRef, boolean force) {
        waitFor(asyncTerminateActor(transitionId, actorRef, force));
    }

    @Override
    public void switchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId) throws InterruptedException {
        ListenableFuture<?> future = asyncSwitchoverPrimaryBroker(transitionId, brokerId);
        try {
            // Unlike waitFor, an interrupt while waiting is thrown as the declared
            // InterruptedException, with the thread's interrupt status left cleared by get.
            future.get();
        } catch (ExecutionException e) {
            // Throwables.propagate rethrows a RuntimeException or Error cause as it is and wraps a
            // checked cause in RuntimeException.
            throw Throwables.propagate(e.getCause());
        }
    }

    @Override
    public void addBroker(TransitionId transitionId, BrokerId brokerId) {
        waitFor(asyncAddBroker(transitionId, brokerId));
    }

    @Override
    public void removeBroker(TransitionId transitionId, BrokerId brokerId) {
        waitFor(asyncRemoveBroker(transitionId, brokerId));
    }

    @Override
    public ListenableFuture<ActorRef> asyncCreateActor(TransitionId transitionId, String strategy, ActorSpec spec) {
        return venue.createActor(transitionId, strategy, spec, null);
    }

    @Override
    public ListenableFuture<?> asyncInjectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef) {
        return venue.injectActorMessage(actorRef, payload, pseudoSenderRef);
    }

    @Override
    public ListenableFuture<?> asyncMoveInActor(TransitionId transitionId, ActorHandoverState payload) {
        return venue.moveInActor(transitionId, payload);
    }

    @Override
    public ListenableFuture<?> asyncTerminateActor(TransitionId transitionId, ActorRef actorRef, boolean force) {
        return venue.terminateActor(transitionId, actorRef, force);
    }

    @Override
    public ListenableFuture<?> asyncSwitchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId) throws InterruptedException {
        return venue.switchoverPrimaryBroker(transitionId, brokerId);
    }

    @Override
    public ListenableFuture<?> asyncAddBroker(TransitionId transitionId, BrokerId brokerId) {
        return venue.addBroker(transitionId, brokerId);
    }

    @Override
    public ListenableFuture<?> asyncRemoveBroker(TransitionId transitionId, BrokerId brokerId) {
        return venue.removeBroker(transitionId, brokerId);
    }

    @Override
    public String toString() {
        return "VenueInboundControl(" + venue.getId() + ")";
    }

    /**
     * Waits with no timeout on the venue's future, so a future that never completes blocks the
     * caller indefinitely.
     */
    private static <T> T waitFor(ListenableFuture<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            // get cleared the interrupt status when it threw, so it is restored before the
            // exception is wrapped in RuntimeException, letting code further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw Throwables.propagate(e);
        } catch (ExecutionException e) {
            // The ExecutionException is unwrapped to its cause. For example, an
            // IllegalStateException from the venue reaches the caller as that same exception,
            // while a checked IOException arrives wrapped in RuntimeException.
            throw Throwables.propagate(e.getCause());
        }
    }
}
