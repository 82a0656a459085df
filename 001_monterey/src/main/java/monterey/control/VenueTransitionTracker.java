/*
 * Lets threads block until a venue reports the outcome of a given transition. Each callback that
 * signals success adds the transition id to a completed set. onTransitionError records a cause for
 * that id, and onVenueFailed marks the whole venue as failed. All three take the
 * completedTransitions monitor and wake every waiter. waitForTransition sleeps on that monitor
 * until one of those outcomes applies to its id, then returns normally or throws
 * IllegalStateException carrying the recorded cause.
 */
package monterey.control;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueOutboundListener;

public class VenueTransitionTracker implements VenueOutboundListener {

	private static final Logger LOG = new LoggerFactory().getLogger(VenueTransitionTracker.class);

	private final VenueId venueId;
	
	/**
	 * Also serves as the monitor for both collections and the venue-failure fields. Ids are never
	 * removed, so a completion reported before anyone waits is still seen later.
	 */
	private final Set<TransitionId> completedTransitions = new HashSet<TransitionId>();
	
	private final Map<TransitionId, Throwable> failedTransitions = new HashMap<TransitionId, Throwable>();
	
	private final AtomicBoolean failedVenue = new AtomicBoolean(false);

	private volatile Throwable failedVenueCause;
	
	public VenueTransitionTracker(VenueId venueId) {
		this.venueId = Preconditions.checkNotNull(venueId);
	}
	
	public void waitForTransition(TransitionId transitionId) throws InterruptedException {
		synchronized (completedTransitions) {
			LOG.trace("Waiting for transition %s at venue %s to complete", transitionId, venueId);
			// The loop guards against spurious wakeups and against notifications meant for other
			// ids. An id that is never reported blocks until the venue fails or the thread is
			// interrupted.
			while (!failedVenue.get() && !completedTransitions.contains(transitionId) && !failedTransitions.containsKey(transitionId)) {
				completedTransitions.wait();
			}
			// A per-transition failure is checked first, so it takes precedence over a venue
			// failure and over a completion recorded for the same id.
			if (failedTransitions.containsKey(transitionId)) {
				throw new IllegalStateException("Transition "+transitionId+" at venue "+venueId+" failed", failedTransitions.get(transitionId));
			} else if (failedVenue.get()) {
				throw new IllegalStateException("Venue "+venueId+" failed, causing transition "+transitionId+" to fail", failedVenueCause);
			}
			LOG.trace("Transition %s at venue %s complete", transitionId, venueId);
		}
	}
	
	@Override public void onVenueStarted(TransitionId transitionId) {
		onTransitionCompleted(transitionId);
	}
	
	@Override public void onActorCreated(TransitionId transitionId, ActorRef actorRef) {
		onTransitionCompleted(transitionId);
	}

	@Override public void onActorTerminated(TransitionId transitionId, ActorRef actorRef) {
		onTransitionCompleted(transitionId);
	}

	@Override public void onActorMoveOutComplete(TransitionId transitionId, ActorRef actorRef) {
		onTransitionCompleted(transitionId);
	}

	@Override public void onActorMoveInComplete(TransitionId transitionId, ActorRef actorRef) {
		onTransitionCompleted(transitionId);
	}

	@Override public void onVenueShuttingDown(TransitionId transitionId) {
		// Shutting down is not treated as completion of the transition.
	}

	@Override public void onTransitionError(TransitionId transitionId, Throwable cause) {
		synchronized (completedTransitions) {
			failedTransitions.put(transitionId, cause);
			completedTransitions.notifyAll();
		}
	}
	
	@Override public void onBrokerSwitchedOver(TransitionId transitionId, BrokerId newPrimaryBroker) {
		onTransitionCompleted(transitionId);
	}

	@Override public void onBrokerAdded(TransitionId transitionId, BrokerId brokerId) {
		onTransitionCompleted(transitionId);
	}

	@Override public void onBrokerRemoved(TransitionId transitionId, BrokerId brokerId) {
		onTransitionCompleted(transitionId);
	}

	public void onVenueFailed(Throwable cause) {
		synchronized (completedTransitions) {
			// The cause is written before the flag, under the same monitor, so a waiter that sees
			// the flag also sees the cause.
			failedVenueCause = cause;
			failedVenue.set(true);
			completedTransitions.notifyAll();
		}
	}
	
	/**
	 * Duplicate reports of the same id are harmless because the set keeps only one copy.
	 */
	private void onTransitionCompleted(TransitionId transitionId) {
		synchronized (completedTransitions) {
			completedTransitions.add(transitionId);
			completedTransitions.notifyAll();
		}
	}
}
