/*
 * Marks the actor as planned to terminate for as long as the transition runs. Under write locks on
 * the actor and its current venue, it asks that venue to terminate the actor without force, waits
 * for the venue's report, and marks the actor terminated.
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

/**
 * To terminate an actor at the venue where it lives.
 */
public class ActorTerminationTransition extends Transition {

    private final ActorRef actorRef;

    public ActorTerminationTransition(ActorRef actorRef) {
        this.actorRef = Preconditions.checkNotNull(actorRef, "actorRef");
    }

    @Override protected void doExecute() throws Exception {
        final ActorManager actor = brooklynAdapter.lookupActorManager(actorRef);
        if (actor == null) {
            throw new TransitionUnsatisfiableException("Actor "+actorRef+" not found");
        }
        // The venue is resolved from the actor's recorded venue before locking.
        final VenueManager venue = brooklynAdapter.lookupVenueManager(actor.getVenueId());
        if (venue == null) {
            throw new TransitionUnsatisfiableException("Venue "+actor.getVenueId()+" of actor "+actorRef+" not found");
        }

        // Set before the locks are requested, so the flag is already true while waiting for them.
        // The finally block clears it whatever the outcome.
        actor.setPlannedTerminating(true);
        try {
            new TransitionLockExecutor(this)
                    .writeLock(actor, venue)
                    .execute(new Callable<Void>() {
                        @Override public Void call() throws InterruptedException {
                            if (actor.isTerminated()) {
                                // An actor already terminated makes this a no-op success rather
                                // than an error.
                                return null;
                            }
                            // Passes false for force, so the venue is asked for a non-forced
                            // termination.
                            venue.terminateActor(getTransitionId(), actorRef, false);
                            venue.waitForTransition(getTransitionId());
                            actor.setTerminated();
                            return null;
                        }});
        } finally {
            actor.setPlannedTerminating(false);
        }
    }

    @Override public String toString() {
        return String.format("ActorTerminationTransition(id=%s,%s)", getTransitionId(), actorRef);
    }
}
