/*
 * Gracefully shuts down one venue. Its movable actors are migrated to venues chosen by the
 * reconfiguration policy; then the venue is shut down and marked terminated, and its immovable
 * actors are marked terminated as well. doExecute flags the venue planned-terminating for the
 * whole run and write-locks the venue and the venue group. It retries offloadVenue while that
 * fails with a TransitionUnsatisfiableException, and stops early if the venue is already
 * terminated or failed. offloadVenue write-locks the venue, each actor to move and each target
 * venue, runs one ActorMigrationTransition per actor in parallel, and gathers all failures into
 * one CompoundRuntimeException. canBeFollowedBy lets only a shutdown of the same venue follow on
 * that venue's mutex.
 */
package monterey.control.transitions;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.ActorManager;
import monterey.control.GroupManager;
import monterey.control.ReconfigurationPolicy;
import monterey.control.Transition;
import monterey.control.TransitionLock;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.exception.CompoundRuntimeException;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.Throwables2;
import monterey.venue.management.VenueId;

/**
 * To (gracefully) take down a venue, which means to migrate all movable business logic to 
 * other (live) venues.
 */
public class VenueShutdownTransition extends Transition {
    
    private static final Logger LOG = new LoggerFactory().getLogger(VenueShutdownTransition.class);

    /**
     * Fixed at construction and never null.
     */
    private final VenueId venueId;
    
    public VenueShutdownTransition(VenueId venueId) {
        this.venueId = Preconditions.checkNotNull(venueId, "venueId");
    }
    
    @Override protected void doExecute() throws Exception {
        final VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
        final GroupManager venueGroup = brooklynAdapter.getVenueGroupManager();
        if (venue == null) {
            throw new TransitionUnsatisfiableException("Venue "+venueId+" not found");
        }

        // The flag is raised before the locks are taken and cleared in the finally below, whatever
        // the outcome.
        venue.setPlannedTerminating(true);
        try {
            new TransitionLockExecutor(this)
                    .writeLock(venue, venueGroup)
                    .execute(new Callable<Void>() {
                        @Override public Void call() throws Exception {
                            // offloaded becomes true only when offloadVenue returns normally;
                            // retries have no count limit and no delay.
                            boolean offloaded = false;
                            do {
                                // The terminated and failed states are checked again before every
                                // attempt, so a venue that ends between retries stops the loop
                                // instead of being offloaded again.
                                if (venue.isTerminated()) {
                                    LOG.info("Venue %s is already terminated; cannot execute %s", venueId, VenueShutdownTransition.this);
                                    return null;
                                } else if (venue.isFailed()) {
                                    LOG.warn("Venue %s is already failed; cannot execute %s", venueId, VenueShutdownTransition.this);
                                    return null;
                                } else {
                                    try {
                                        offloadVenue(venue);
                                        offloaded = true;
                                    } catch (Exception e) {
                                        // Only an unsatisfiable condition, such as an actor or
                                        // target venue not found at lookup, causes another
                                        // attempt; any other exception ends the transition.
                                        if (Throwables2.getFirstThrowableOfType(e, TransitionUnsatisfiableException.class) != null) {
                                            LOG.warn(e, "Incompatible changes when offload venue %s for shutdown; will try again...", venueId);
                                        } else {
                                            throw e;
                                        }
                                    }
                                }
                            } while (!offloaded);
                            
                            // This check runs only when assertions are enabled; it confirms the
                            // offload left no movable actors on the venue.
                            assert venue.getActorsMatching(ActorSpec.ActorMovability.MOVABLE).isEmpty() : "venue still has actors after offload: "+venue.getActorsMatching(ActorSpec.ActorMovability.MOVABLE);
                            // The immovable actors are captured before shutdown, while the venue
                            // can still report them.
                            Set<ActorRef> immovableActors = venue.getActorsMatching(ActorSpec.ActorMovability.IMMOVABLE);

                            // shutdown is given this transition's own id, not a sub-transition id.
                            venue.shutdown(getTransitionId());
                            venue.setTerminated();
                            
                            for (ActorRef actorRef : immovableActors) {
                                ActorManager immovableActor = brooklynAdapter.lookupActorManager(actorRef);
                                // Immovable actors are never migrated; they are only marked
                                // terminated after their venue is.
                                immovableActor.setTerminated();
                            }
                            return null;
                        }});
        } finally {
            // Runs on every exit path: normal completion, early return for a terminated or failed
            // venue, and exceptions.
            venue.setPlannedTerminating(false);
        }
    }
    
    @Override public boolean canBeFollowedBy(TransitionLock lock, Transition transition) {
        VenueManager venueManager = brooklynAdapter.lookupVenueManager(venueId);
        // A venue that is no longer known, or any lock other than this venue's mutex, places no
        // limit on followers.
        if (venueManager == null || lock != venueManager.mutex()) return true;
        
        // On this venue's mutex, only another shutdown of the same venue may follow
        boolean isNoop = (transition instanceof VenueShutdownTransition) && venueId.equals(((VenueShutdownTransition)transition).venueId);
        if (isNoop) {
            return true;
        } else {
            if (transition instanceof VenueShutdownTransition) {
                // This prints only for a shutdown of a different venue; that case and every other
                // transition type get false.
                System.out.println(transition+" trying to follow "+this);
            }
            return false;
        }
    }

    @Override public String toString() {
        return String.format("VenueShutdownTransition(id=%s,%s)", getTransitionId(), venueId);
    }
    
    /**
     * Migrates all movable actors on the given venue to venues chosen by the reconfiguration policy.
     */
    private void offloadVenue(final VenueManager venue) throws Exception {
        final ExecutorService executor = brooklynAdapter.getExecutor();
        ReconfigurationPolicy reconfigurationPolicy = brooklynAdapter.getReconfigurationPolicy();
        
        // The movable set is taken fresh on each attempt, and the policy maps each of these actors
        // to a target venue id.
        Set<ActorRef> movableActors = venue.getActorsMatching(ActorSpec.ActorMovability.MOVABLE);
        final Map<ActorRef, VenueId> migrations = reconfigurationPolicy.chooseNewVenues(movableActors, venueId);
        // The returned maps can hold null values for unknown keys; the checks below rely on that.
        final Map<ActorRef, ActorManager> actorsInvolved = brooklynAdapter.lookupActorManagers(migrations.keySet());
        final Map<VenueId, VenueManager> venuesInvolved = brooklynAdapter.lookupVenueManagers(migrations.values());
        
        // A missing actor or venue raises TransitionUnsatisfiableException, which doExecute
        // retries; if target venue V2 has vanished, the message lists V2 and the next attempt asks
        // the policy again.
        if (actorsInvolved.values().contains(null)) {
            throw new TransitionUnsatisfiableException("Actors "+findKeysWithNullValues(actorsInvolved)+" not found; cannot offload venue "+venueId);
        }
        if (venuesInvolved.values().contains(null)) {
            throw new TransitionUnsatisfiableException("Venues "+findKeysWithNullValues(venuesInvolved)+" not found; cannot offload venue "+venueId);
        }

        // The venue is write-locked again here, nested inside the lock doExecute already holds on
        // it.
        new TransitionLockExecutor(this)
                .writeLock(venue)
                .writeLock(actorsInvolved.values())
                .writeLock(venuesInvolved.values())
                .execute(new Callable<Void>() {
                    @Override public Void call() throws InterruptedException {
                        LOG.info("Preparing to shutdown venue %s; first migrating %d actors", venueId, migrations.size());
                        LOG.debug("Preparing to shutdown venue %s; first migrating %d actors: %s", venueId, migrations.size(), migrations);
                        
                        Map<ActorRef, Future<?>> futures = new LinkedHashMap<ActorRef, Future<?>>();

                        for (final Map.Entry<ActorRef, VenueId> entry : migrations.entrySet()) {
                            final ActorRef actorRef = entry.getKey();
                            final VenueId newVenue = entry.getValue();
                            
                            // Each migration gets its own sub-transition id with this transition
                            // as parent, and is given the adapter before it runs.
                            final ActorMigrationTransition subTransition = new ActorMigrationTransition(VenueShutdownTransition.this, newSubTransitionId(), 
                                    actorRef, venueId, newVenue);
                            subTransition.setBrooklynAdapter(brooklynAdapter);
                            
                            // All migrations are submitted before any is awaited, so they run
                            // concurrently on the executor.
                            Future<?> future = executor.submit(new Callable<Void>() {
                                @Override public Void call() throws Exception {
                                    subTransition.execute();
                                    return null;
                                }});
                            futures.put(actorRef, future);
                        }

                        List<ExecutionException> exceptions = new ArrayList<ExecutionException>();
                        // The futures are awaited in submission order, and each one even after an
                        // earlier failure, so every migration has finished before an error is
                        // thrown.
                        for (Map.Entry<ActorRef, Future<?>> entry : futures.entrySet()) {
                            ActorRef actorRef = entry.getKey();
                            Future<?> future = entry.getValue();
                            try {
                                future.get();
                            } catch (ExecutionException e) {
                                LOG.warn(e, "Failed to migrate actor %s from %s->%s, when shutting down venue %s", 
                                        entry.getKey(), venueId, migrations.get(actorRef), venueId);
                                exceptions.add(e);
                            }
                        }
                        if (exceptions.size() > 0) {
                            // All failures are wrapped together; with 5 actors of which 2 fail to
                            // migrate, one CompoundRuntimeException holding 2 ExecutionExceptions
                            // is thrown.
                            throw new CompoundRuntimeException("Failed to migrate actor(s) when shutting down venue "+venueId, exceptions);
                        }
                        return null;
                    }});
    }

    /**
     * Returns, in map iteration order, the keys whose value is null; it is used only to build the
     * unsatisfiable-offload messages.
     */
    private <K> Set<K> findKeysWithNullValues(Map<K, ?> map) {
        Set<K> result = new LinkedHashSet<K>();
        for (Map.Entry<K, ?> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
