/*
 * Periodically samples the TransitionLock of every manager reachable through the BrooklynAdapter
 * and warns when one has been held by the same transition for too long. The constructor reads
 * three periods from system properties and schedules run() on a single-thread executor with a
 * fixed delay, starting at once. Each run builds a fresh map with one LockStatusSnapshot per
 * manager id. Each snapshot is derived from the previous run's snapshot so that durations
 * accumulate, and the new map then replaces the volatile lockStatuses field. If any manager
 * exceeds the warning threshold, a dump of all managers goes to the log, at most once per
 * auto-dump period. shutdown() stops the schedule.
 */
package monterey.control;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;

/**
 * Checks health of the locks on entity proxies, such as VenueManager, BrokerManager and ActorManagers.
 */
public class TransitionLockHealthChecker {
    private static final Logger LOG = new LoggerFactory().getLogger(TransitionLockHealthChecker.class);
    
    /**
     * Names of the system properties, read once in the constructor, that override the defaults
     * below. All values are in milliseconds.
     */
    public static final String LOCKER_DURATION_WARNING_THRESHOLD_SYSPROP = "lockerHealthCheckDurationWarningThresholdMs";
    public static final String MAX_AUTO_DUMP_PERIOD_SYSPROP = "lockerHealthCheckMaxAutoDumpPeriodMs";
    public static final String CHECK_PERIOD_SYSPROP = "lockerHealthCheckPeriodMs";
    
    private static final long DEFAULT_LOCKER_DURATION_WARNING_THRESHOLD_MS = 20*1000; // 20 seconds
    private static final long DEFAULT_MAX_AUTO_DUMP_PERIOD_MS = 5*60*1000; // 5 minutes
    private static final long DEFAULT_CHECK_PERIOD_MS = 10*1000; // 10 seconds
    
    /**
     * A single thread, so successive checks never overlap. lastAutoDumpTime is read and written
     * only from these runs.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(); 
    
    private final BrooklynAdapter brooklynAdapter;
    
    private final Future<?> future;
    
    private final long lockerDurationWarningThresholdMs;
    private final long maxAutoDumpPeriodMs;
    private final long checkPeriodMs;
    
    /**
     * Keyed by manager id. Each run replaces the whole map rather than changing it, so dumpAll and
     * the next run always see a complete map from one check.
     */
    private volatile Map<Object, LockStatusSnapshot> lockStatuses = new LinkedHashMap<Object, LockStatusSnapshot>();
    
    /**
     * Zero means no dump has happened yet. The current time far exceeds the period, so the first
     * unhealthy check always dumps.
     */
    private long lastAutoDumpTime = 0L;
    
    public TransitionLockHealthChecker(BrooklynAdapter brooklynAdapter) {
        this.brooklynAdapter = brooklynAdapter;

        lockerDurationWarningThresholdMs = fromSystemProperty(LOCKER_DURATION_WARNING_THRESHOLD_SYSPROP, DEFAULT_LOCKER_DURATION_WARNING_THRESHOLD_MS);
        maxAutoDumpPeriodMs = fromSystemProperty(MAX_AUTO_DUMP_PERIOD_SYSPROP, DEFAULT_MAX_AUTO_DUMP_PERIOD_MS);
        checkPeriodMs = fromSystemProperty(CHECK_PERIOD_SYSPROP, DEFAULT_CHECK_PERIOD_MS);
        LOG.debug("Starting transition-lock health-checker: checkPeriod=%d; lockerDurationWarningThreshold=%d; maxAutoDumpPeriod=%d",
                checkPeriodMs, lockerDurationWarningThresholdMs, maxAutoDumpPeriodMs);
        
        // With an initial delay of 0 the first check runs immediately, and scheduleWithFixedDelay
        // waits checkPeriodMs after each run ends. Exceptions are caught because one escaping a
        // run would cancel every later run of a scheduled task.
        this.future = executor.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    TransitionLockHealthChecker.this.run();
                } catch (InterruptedException e) {
                    LOG.debug("Checking of transition-lock health interrupted");
                    // Restores the interrupt flag, which shutdown() sets through cancel(true) and
                    // shutdownNow().
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    LOG.warn(e, "Error checking transition-lock health");
                }
            }}, 0L, checkPeriodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Example: -DlockerHealthCheckPeriodMs=5000 gives 5000. An unset property, or a value such as
     * 5s that fails to parse, gives the default.
     */
    private static long fromSystemProperty(String systemProperty, long defaultValue) {
        long result = defaultValue;
        String val = System.getProperty(systemProperty);
        if (val != null) {
            try {
                result = Long.parseLong(val);
            } catch (NumberFormatException e) {
                LOG.warn("Invalid long for %s, value=%s, defaulting to %d", systemProperty, val, defaultValue);
            }
        }
        return result;
    }
    
    public void shutdown() {
        // cancel(true) interrupts a check in progress, then shutdownNow stops the executor thread.
        this.future.cancel(true);
        this.executor.shutdownNow();
    }
    
    private void run() throws Exception {
        // Reads the volatile map once, so the whole run compares against the same previous check.
        Map<Object, LockStatusSnapshot> oldLockStatuses = lockStatuses;
        Map<Object, LockStatusSnapshot> newLockStatuses = new LinkedHashMap<Object, LockStatusSnapshot>();
        Iterable<? extends AbstractMontereyManager> managers = getAllManagers();
        
        Map<AbstractMontereyManager, String> unhealthyManagers = Maps.newLinkedHashMap();
        
        for (AbstractMontereyManager manager : managers) {
            Object managerId = manager.getId();
            LockStatusSnapshot oldLockStatus = oldLockStatuses.get(managerId);
            // Passing the old snapshot lets the new one continue the duration count while the same
            // transition still holds the lock.
            LockStatusSnapshot newLockStatus = new LockStatusSnapshot(oldLockStatus, manager.mutex());
            newLockStatuses.put(managerId, newLockStatus);
            
            // if any lock held for too long then dump all
            if (newLockStatus.lockerDuration > lockerDurationWarningThresholdMs) {
                // Example: with the default 20000 ms threshold, a locker seen for 30000 ms is
                // recorded here. Managers not in this map still appear in the dump.
                unhealthyManagers.put(manager, manager+" lock held by "+newLockStatus.lockerId+" for at least "+ newLockStatus.lockerDuration+"ms");
            }
        }
        
        // Published before logging, so dumpAll reads this run's snapshots instead of taking new
        // ones.
        lockStatuses = newLockStatuses;
        
        if (unhealthyManagers.size() > 0) {
            // Passes every checked manager, healthy or not, so the dump lists them all.
            logAllIfNotDoneRecently(managers, unhealthyManagers.values());
        }
    }
    
    private Iterable<? extends AbstractMontereyManager> getAllManagers() {
        // Group managers come first, then venue, broker and actor managers in the order the
        // adapter returns them.
        Collection<VenueId> venueIds = brooklynAdapter.lookupAllVenueIds();
        Collection<BrokerId> brokerIds = brooklynAdapter.lookupAllBrokerIds();
        Collection<ActorRef> actorRefs = brooklynAdapter.lookupAllActorRefs();
        GroupManager venueGroupManager = brooklynAdapter.getVenueGroupManager();
        GroupManager brokerGroupManager = brooklynAdapter.getBrokerGroupManager();
        
        // The three lookup maps have their null values filtered out. Iterables.concat returns a
        // view, which run iterates once and any dump iterates again.
        return Iterables.concat(
                ImmutableList.of(venueGroupManager),
                ImmutableList.of(brokerGroupManager),
                removeNulls(brooklynAdapter.lookupVenueManagers(venueIds).values()),
                removeNulls(brooklynAdapter.lookupBrokerManagers(brokerIds).values()),
                removeNulls(brooklynAdapter.lookupActorManagers(actorRefs).values()));
    }
    
    private <T> Iterable<T> removeNulls(Iterable<T> orig) {
        return Iterables.filter(orig, Predicates.notNull());
    }

    private void dumpAllIfNotDoneRecently(PrintStream out, Iterable<? extends AbstractMontereyManager> managers, Collection<String> errs) {
        // Example: with the default five-minute period, a dump at time T suppresses full dumps
        // until more than 300000 ms later. In between, only one line naming the first error is
        // printed.
        long timeSinceLastDump = System.currentTimeMillis() - lastAutoDumpTime;
        
        if (timeSinceLastDump > maxAutoDumpPeriodMs) {
            // The time is stamped before dumping, so a dump that throws still counts toward the
            // period.
            lastAutoDumpTime = System.currentTimeMillis();
            dumpAll(out, managers, errs);
        } else {
            out.println("Detected suspicious locking behaviour, but have auto-dumped recently"
                    + (errs.isEmpty() ? "" : "; e.g. "+Iterables.get(errs, 0)));
        }
    }

    private void logAllIfNotDoneRecently(Iterable<? extends AbstractMontereyManager> managers, Collection<String> errs) {
        try {
            // Builds the whole dump in memory so that it reaches the log as a single warning
            // message.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dumpAllIfNotDoneRecently(new PrintStream(baos), managers, errs);
            LOG.warn(baos.toString());
        } catch (OutOfMemoryError e) {
            // If buffering the dump runs out of memory, the dump is printed directly to standard
            // output instead.
            dumpAll(System.out, managers, errs);
        }
    }
    
    private void dumpAll(PrintStream out, Iterable<? extends AbstractMontereyManager> managers, Collection<String> errs) {
        out.println("Lock-dump:");
        if (errs != null && errs.size() > 0) {
            out.println("\tSuspicious behaviour detected:");
            for (String err : errs) {
                out.println("\t\t"+err);
            }
        }
        out.println("\tManagers:");
        for (AbstractMontereyManager manager : managers) {
            // Falls back to a fresh snapshot, with zero duration, for a manager whose id has no
            // entry in the current map.
            LockStatusSnapshot lockStatus = lockStatuses.get(manager.getId());
            if (lockStatus == null) {
                lockStatus = new LockStatusSnapshot(null, manager.mutex());
            }
            out.println("\t\t"+manager+": "+lockStatus);
        }
    }

    /**
     * Records the state of one lock at one moment. All fields are set at construction and never
     * change.
     */
    private static class LockStatusSnapshot {
        final long timestamp = System.currentTimeMillis();
        final TransitionId lockerId;
        final int queueLength;
        final long lockerDuration;
        
        LockStatusSnapshot(LockStatusSnapshot old, TransitionLock lock) {
            Transition locker = lock.getLocker();
            // A null locker means the lock is free. lockerId then stays null and the duration is
            // zero.
            lockerId = (locker != null) ? locker.getTransitionId() : null;
            queueLength = lock.getQueue().size();
            // Duration is 0 when unlocked, when the lock is first seen, or when the locker
            // changed; otherwise it adds up across checks. Example: the same id seen at
            // timestamps 1000, 11000 and 21000 gives 10000, then 20000.
            lockerDuration = (lockerId == null || old == null || !lockerId.equals(old.lockerId)) ? 0L : (old.lockerDuration + timestamp - old.timestamp);
        }
        
        public String toString() {
            // When there is no locker, prints not-locked alone and leaves out the queue length.
            return (lockerId != null)
                    ? ("locker="+lockerId+"; duration="+lockerDuration+"ms"+"; queueLength="+queueLength)
                    : ("not-locked");
        }
    }
}
