/*
 * Joins an already known venue into the brokernet. The transition attaches every known broker to
 * the venue, switches its primary broker to the one the reconfiguration policy picks, and starts
 * it. The venue's manager must exist before locking, or the transition is unsatisfiable. All work
 * runs in a TransitionLockExecutor that holds a read lock on the broker group and write locks on
 * the venue group and the venue. Each step is issued under its own sub-transition id, and all ids
 * are awaited only after every step has been issued.
 */
package monterey.control.transitions;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

import monterey.control.GroupManager;
import monterey.control.ReconfigurationPolicy;
import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;

/**
 * To extend an existing brokernet to add a new venue.
 */
public class VenueAdditionTransition extends Transition {
    
    /**
     * Fixed at construction and never null, because checkNotNull rejects null.
     */
    private final VenueId venueId;
    
    public VenueAdditionTransition(VenueId venueId) {
        this.venueId = Preconditions.checkNotNull(venueId, "venueId");
    }
    
    @Override protected void doExecute() throws Exception {
        // Read-lock the broker group; write-lock the venue group and the new venue
        final GroupManager brokerGroup = brooklynAdapter.getBrokerGroupManager();
        final GroupManager venueGroup = brooklynAdapter.getVenueGroupManager();
        
        // The manager is looked up before any lock is taken; null means no manager is known for
        // venueId.
        final VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
        final ReconfigurationPolicy reconfigurationPolicy = brooklynAdapter.getReconfigurationPolicy();
        
        if (venue == null) {
            throw new TransitionUnsatisfiableException("Venue "+venueId+" not found");
        }
        
        new TransitionLockExecutor(this)
                .readLock(brokerGroup)
                .writeLock(venueGroup, venue)
                .execute(new Callable<Void>() {
                    @Override public Void call() throws InterruptedException, TransitionUnsatisfiableException {
                        Collection<TransitionId> subTransitionIds = new ArrayList<TransitionId>();
                        // The broker ids and the chosen primary are read inside the callable,
                        // after the locks are taken, not when doExecute starts.
                        Collection<BrokerId> brokerIds = brooklynAdapter.lookupAllBrokerIds();
                        BrokerId primaryBrokerId = reconfigurationPolicy.choosePrimaryBroker(venueId);
        
                        for (BrokerId brokerId : brokerIds) {
                            // Each broker gets its own sub-transition id, so each addBroker can be
                            // awaited separately below.
                            TransitionId subTransitionId = newSubTransitionId();
                            subTransitionIds.add(subTransitionId);
                            venue.addBroker(subTransitionId, brokerId);
                        }

                        TransitionId switcherTransitionId = newSubTransitionId();
                        subTransitionIds.add(switcherTransitionId);
                        // The switchover is issued only after every addBroker call, and start only
                        // after the switchover, fixing the order in which the venue receives them.
                        venue.switchoverPrimaryBroker(switcherTransitionId, primaryBrokerId);
                        
                        TransitionId starterTransitionId = newSubTransitionId();
                        subTransitionIds.add(starterTransitionId);
                        venue.start(starterTransitionId);
                        
                        // The waits follow creation order: each broker, then the switchover, then
                        // start; the callable returns only after all of them.
                        for (TransitionId id : subTransitionIds) {
                            venue.waitForTransition(id);
                        }
                        
                        return null;
                    }});
    }
    
    @Override public String toString() {
        return String.format("VenueAdditionTransition(id=%s,%s)", getTransitionId(), venueId);
    }
}
