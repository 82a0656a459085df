/*
 * Adapts one venue entity to the VenueManager interface. Each request method forwards straight to
 * the VenueInboundControl and returns without waiting. The tracker, exposed as the venue's
 * outbound listener, is what waitForTransition blocks on, so a caller pairs a request with a wait
 * on the same TransitionId. Terminated, failed and planned-terminating state live in the entity's
 * attributes rather than in fields, so readers of the entity see the same values.
 */
package monterey.brooklyn;

import brooklyn.entity.basic.AbstractEntity;

import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.TransitionLock;
import monterey.control.VenueManager;
import monterey.control.VenueTransitionTracker;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundListener;

/**
 * The VenueManager of a venue entity: requests go to the venue's inbound control, completions come
 * back through its transition tracker, and the state flags are the entity's sensors.
 */
public class VenueLockManagerImpl implements VenueManager {

    private final AbstractEntity entity;
    private final VenueId venueId;
    private final VenueInboundControl inboundControl;
    private final VenueTransitionTracker tracker;
    /**
     * One lock per venue, taken by transitions through TransitionLockExecutor.
     */
    private final TransitionLock mutex = new TransitionLock(this);

    public VenueLockManagerImpl(AbstractEntity entity, VenueId venueId, VenueInboundControl inboundControl) {
        this.entity = entity;
        this.venueId = venueId;
        this.inboundControl = inboundControl;
        // Keyed by this venue's id. Completions only reach waitForTransition if the venue reports
        // to getVenueOutboundListener().
        this.tracker = new VenueTransitionTracker(venueId);
    }

    @Override public VenueId getId() { return venueId; }
    @Override public TransitionLock mutex() { return mutex; }
    @Override public VenueOutboundListener getVenueOutboundListener() { return tracker; }

    @Override public void start(TransitionId transitionId) { inboundControl.start(transitionId); }
    @Override public void shutdown(TransitionId transitionId) { inboundControl.shutdown(transitionId); }
    @Override public void addBroker(TransitionId transitionId, BrokerId brokerId) { inboundControl.addBroker(transitionId, brokerId); }
    @Override public void switchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId) throws InterruptedException {
        inboundControl.switchoverPrimaryBroker(transitionId, brokerId);
    }
    @Override public void moveOutActor(TransitionId transitionId, ActorRef actorRef, VenueId destinationVenue) {
        inboundControl.moveOutActor(transitionId, actorRef, destinationVenue);
    }
    @Override public void terminateActor(TransitionId transitionId, ActorRef actorRef, boolean force) {
        inboundControl.terminateActor(transitionId, actorRef, force);
    }
    @Override public void waitForTransition(TransitionId transitionId) throws InterruptedException {
        tracker.waitForTransition(transitionId);
    }
    @Override public Set<ActorRef> getActorsMatching(ActorSpec.ActorMovability movability) {
        return inboundControl.getActorsMatching(movability);
    }

    /**
     * Boolean.TRUE.equals treats an attribute that was never set (null) as false. The same applies
     * to the other flags below.
     */
    @Override public boolean isPlannedTerminating() { return Boolean.TRUE.equals(entity.getAttribute(Venue.PLANNED_TERMINATING)); }
    @Override public void setPlannedTerminating(boolean val) { entity.setAttribute(Venue.PLANNED_TERMINATING, val); }
    @Override public boolean isTerminated() { return Boolean.TRUE.equals(entity.getAttribute(Venue.TERMINATED)); }
    @Override public void setTerminated() { entity.setAttribute(Venue.TERMINATED, true); }
    @Override public boolean isFailed() { return Boolean.TRUE.equals(entity.getAttribute(Venue.FAILED)); }
    /**
     * The flag is set before the tracker is told, so anything the tracker triggers already sees
     * isFailed() as true.
     */
    @Override public void setFailed(Throwable cause) {
        entity.setAttribute(Venue.FAILED, true);
        tracker.onVenueFailed(cause);
    }
    /**
     * A venue that is only planned to terminate still counts as alive.
     */
    @Override public boolean isAlive() { return !isTerminated() && !isFailed(); }

    @Override public String toString() { return "VenueManager("+venueId+")"; }
}
