/*
 * Kills every live venue abruptly, without handing work over to other venues, then marks every
 * known actor as terminated. doExecute repeats rounds until no live venue remains. In each round,
 * getLiveVenueIds keeps only ids whose manager exists and reports alive, and killAll shuts those
 * venues down in parallel on the adapter's executor. Each venue is flagged planned-terminating
 * before its task is submitted and marked terminated once its shutdown returns. A failure is
 * logged and tolerated when a TransitionUnsatisfiableException, InstanceNotFoundException or
 * IOException is found in it; any other failure aborts the kill, and canBeFollowedBy refuses every
 * follower.
 */
package monterey.control.transitions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.management.InstanceNotFoundException;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.Transition;
import monterey.control.TransitionLock;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.Throwables2;
import monterey.venue.management.VenueId;

/**
 * To kill the entire brokernet/venuenet without gracefully handing over brokers etc.
 */
public class NetworkKillTransition extends Transition {
    
    private static final Logger LOG = new LoggerFactory().getLogger(NetworkKillTransition.class);

    @Override
    protected void doExecute() throws Exception {
        // Keep killing all until there is no more to kill.
        // VenueManagers can disappear at any moment as a result of another thread's activity.
        
        boolean first = true;
        // venueIds is read again after killAll, so the loop condition checks the venues still
        // alive after the round, not the list that was just killed.
        Collection<VenueId> venueIds;
        do {
            if (!first) {
                // The one-second pause happens only between rounds, never before the first, so
                // rounds are not issued back to back while venues still report alive.
                Thread.sleep(1000);
            }
            first = false;
            venueIds = getLiveVenueIds();
            killAll(venueIds);
            venueIds = getLiveVenueIds();
        } while (!venueIds.isEmpty());
        // Actors are marked only once the loop ends with no live venue, and the actor refs are
        // looked up at that point.
        markAllTerminated(brooklynAdapter.lookupAllActorRefs());
    }

    /**
     * One shutdown task is submitted per known venue, then every task is awaited; the method
     * returns normally when all failures were of a tolerated kind.
     */
    private void killAll(Collection<VenueId> venueIds) throws Exception {
        ExecutorService executor = brooklynAdapter.getExecutor();
        // The LinkedHashSet keeps futures in submission order, so they are awaited and their
        // failures reported in venue order.
        Collection<Future<?>> futures = new LinkedHashSet<Future<?>>();
        
        for (VenueId venueId : venueIds) {
            final VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
            
            // A venue can vanish between listing and lookup; it is skipped rather than failing the
            // round.
            if (venue == null) {
                LOG.info("Venue "+venueId+" unknown when killing network; continuing...");
                continue;
            }
            // The flag is set before the task is submitted, so it is up before shutdown starts.
            venue.setPlannedTerminating(true);
            Future<?> future = executor.submit(new Callable<Void>() {
                @Override public Void call() throws Exception {
                    // setTerminated runs only if shutdown returns without throwing; otherwise the
                    // failure surfaces through the future.
                    venue.shutdown(getTransitionId());
                    venue.setTerminated();
                    return null;
                }});
            futures.add(future);
        }
        
        List<ExecutionException> exceptions = new ArrayList<ExecutionException>();
        for (Future<?> future : futures) {
            try {
                // Each future is awaited even after an earlier one failed, so every shutdown task
                // has finished before any error is thrown.
                future.get();
            } catch (ExecutionException e) {
                LOG.warn(e, "Part-failed killing network");

                // Exceptions due to racy concurrency (e.g. a concurrent shutdown) are expected; carry on with those.
                if (Throwables2.getFirstThrowableOfType(e, TransitionUnsatisfiableException.class) != null) {
                    LOG.info("Part-failed killing network, continuing - expected exception if for example concurrent shutdown etc: "+e);
                } else if (Throwables2.getFirstThrowableOfType(e, InstanceNotFoundException.class) != null) {
                    LOG.info("Part-failed killing network, continuing - expected exception if for example concurrent shutdown etc: "+e);
                } else if (Throwables2.getFirstThrowableOfType(e, IOException.class) != null) {
                    LOG.info("Part-failed killing network, continuing - expected exception if for example concurrent shutdown etc: "+e);
                } else {
                    LOG.warn(e, "Part-failed killing network");
                    exceptions.add(e);
                }
            }
        }
        // Only the first unexpected failure is rethrown and the rest are only logged; with three
        // venues, where one fails with an IOException and two with other errors, the
        // earlier-submitted of the two is thrown.
        if (exceptions.size() > 0) {
            LOG.warn("Part-failed killing network; aborting");
            // The throw leaves doExecute before markAllTerminated, so no actor is marked after an
            // aborted kill.
            throw exceptions.get(0);
        }
    }
    
    private void markAllTerminated(Collection<ActorRef> actorRefs) {
        for (ActorRef actorRef : actorRefs) {
            ActorManager actorManager = brooklynAdapter.lookupActorManager(actorRef);
            // Actors without a manager are skipped, and managers already terminated are left as
            // they are.
            if (actorManager != null && !actorManager.isTerminated()) {
                actorManager.setTerminated();
            }
        }
    }

    /**
     * A venue counts as live only if it has a manager that reports alive; an empty result ends the
     * loop in doExecute.
     */
    private Collection<VenueId> getLiveVenueIds() {
        Collection<VenueId> result = new ArrayList<VenueId>();
        for (VenueId venueId : brooklynAdapter.lookupAllVenueIds()) {
            VenueManager venueManager = brooklynAdapter.lookupVenueManager(venueId);
            if (venueManager != null && venueManager.isAlive()) {
                result.add(venueId);
            }
        }
        return result;
    }
    
    @Override public boolean canBeFollowedBy(TransitionLock lock, Transition transition) {
        // Returning false for every lock and transition means nothing is allowed to follow this
        // one.
        return false;
    }

    @Override
    public String toString() {
        return String.format("%s(id=%s)", getClass().getSimpleName(), getTransitionId());
    }
}
