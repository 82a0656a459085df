/*
 * Looks up the actor and both venue managers, failing as unsatisfiable if any is missing. Then,
 * holding write locks on all three, it rechecks that the actor is live, sits at the old venue, and
 * that the new venue is alive. Only then does it ask the old venue to move the actor out. It waits
 * for both venues to report under this transition's id and finally records the actor's new venue.
 */
package monterey.control.transitions;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;

/**
 * To move an actor from one venue to another: the old venue hands the actor over to the new one.
 */
public class ActorMigrationTransition extends Transition {

    private final ActorRef actorRef;
    private final VenueId oldVenueId;
    private final VenueId newVenueId;

    public ActorMigrationTransition(ActorRef actorRef, VenueId oldVenueId, VenueId newVenueId) {
        // Null arguments fail at construction with a NullPointerException naming the argument.
        this.actorRef = Preconditions.checkNotNull(actorRef, "actorRef");
        this.oldVenueId = Preconditions.checkNotNull(oldVenueId, "oldVenueId");
        this.newVenueId = Preconditions.checkNotNull(newVenueId, "newVenueId");
    }

    public ActorMigrationTransition(Transition parent, TransitionId transitionId, ActorRef actorRef, VenueId oldVenueId, VenueId newVenueId) {
        // Runs as a child of the parent transition, under the given id.
        super(parent, transitionId);
        this.actorRef = Preconditions.checkNotNull(actorRef, "actorRef");
        this.oldVenueId = Preconditions.checkNotNull(oldVenueId, "oldVenueId");
        this.newVenueId = Preconditions.checkNotNull(newVenueId, "newVenueId");
    }

    @Override protected void doExecute() throws Exception {
        final ActorManager actor = brooklynAdapter.lookupActorManager(actorRef);
        final VenueManager oldVenue = brooklynAdapter.lookupVenueManager(oldVenueId);
        final VenueManager newVenue = brooklynAdapter.lookupVenueManager(newVenueId);
        // The lookups happen before locking. A missing manager makes the transition unsatisfiable
        // without taking any lock.
        if (actor == null) {
            throw new TransitionUnsatisfiableException("Actor "+actorRef+" not found");
        }
        if (oldVenue == null) {
            throw new TransitionUnsatisfiableException("Venue "+oldVenueId+" not found");
        }
        if (newVenue == null) {
            throw new TransitionUnsatisfiableException("Venue "+newVenueId+" not found");
        }

        // The state checks sit inside the locks, because another transition holding them may
        // change the actor or venues before they are acquired.
        new TransitionLockExecutor(this)
                .writeLock(actor, oldVenue, newVenue)
                .execute(new Callable<Void>() {
                    @Override public Void call() throws InterruptedException, TransitionUnsatisfiableException {
                        if (actor.isTerminated()) {
                            throw new TransitionUnsatisfiableException("Actor "+actorRef+" is terminated");
                        }
                        // For example, if an earlier migration already moved the actor elsewhere,
                        // this one is refused rather than issuing a second move.
                        if (!oldVenueId.equals(actor.getVenueId())) {
                            throw new TransitionUnsatisfiableException("Actor "+actorRef+" is at "+actor.getVenueId()+", not "+oldVenueId);
                        }
                        if (!newVenue.isAlive()) {
                            throw new TransitionUnsatisfiableException("Venue "+newVenueId+" is not alive");
                        }

                        // The handover carries this transition's id, so both venues report its
                        // completion under it.
                        oldVenue.moveOutActor(getTransitionId(), actorRef, newVenueId);
                        // Both venues must finish: the old one letting the actor go, the new one
                        // taking it.
                        oldVenue.waitForTransition(getTransitionId());
                        newVenue.waitForTransition(getTransitionId());
                        // Updated only after both waits return. If a wait is interrupted, the
                        // actor keeps its old venue id.
                        actor.setVenueId(newVenueId);
                        return null;
                    }});
    }

    @Override public String toString() {
        return String.format("ActorMigrationTransition(id=%s,%s,%s->%s)", getTransitionId(), actorRef, oldVenueId, newVenueId);
    }
}
