package monterey.control;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Provides serialization of Monterey Transitions. There should be one lock per Transition 
 * "side-effect-domain". e.g. if a transition moves actor1 from venue1 to venue2, then its 
 * side-effect domain is actor1, venue1, and venue2.
 *  
 * Usage:
 *  
 *  TransitionLock l;
 *  Transition t = new Transition() { ... }
 *  
 *  try {
 *     l.lock(t);
 *     // Do t's side-effects
 *  } finally {
 *     l.unlock(t);
 *  }
 *   
 */
public class TransitionLock implements Comparable<TransitionLock> {

    private final AbstractMontereyManager lockee;

    // There are the following collections:
    //  - the entrants, i.e. the locker plus any transitions that have
    //    entered because the locker is themselves or one of their parents.
    //  - the pending queue, of transitions that wait to become the locker.
    //
    // The locker is cleared when the last entrant unlocks.

    // Synchronizes access to all data below
    private final Object mutex = new Object();
    private Stack<Transition> entrants = new Stack<Transition>();
    private Queue<Transition> pending = new ConcurrentLinkedQueue<Transition>();
    
    private Transition locker = null;

    /**
     * Creates a new lock for this lockee manager.
     * 
     * @param lockee Non-null manager for which this is a lock.
     * @throws NullPointerException If lockee is null.
     */
    public TransitionLock(AbstractMontereyManager lockee) {
        this.lockee = Preconditions.checkNotNull(lockee, "lockee");
    }
    
    public void lock(Transition t) throws InterruptedException, TransitionUnsatisfiableException {
        // We wait on "mutex"; if we'll enter the queue and succeed, "locker"
        // will become t.
        synchronized (mutex) {
        	// Re-entry: if t or an ancestor is the locker, t enters at once. It skips the queue
        	// and the canBeFollowedBy checks.
        	if (t.holdsLock(this)) {
        		entrants.add(t);
        		return;
        	}

        	// The current locker and every pending transition must accept t. This is checked
        	// before queueing, so a rejected t never joins the queue.
        	for (Transition pending : getAllLockersAndPenders()) {
        		if (!pending.canBeFollowedBy(this, t)) {
        			throw new TransitionUnsatisfiableException("Cannot exeucte "+t+"; it cannot follow "+pending);
        		}
        	}
        	
            // pending is FIFO, so new lockers are chosen in arrival order.
            pending.add(t);
            boolean acquired = false;
            
            // Now wait until we gain entrance to the queue.
            while (!acquired) {
                if (t.holdsLock(this)) {
                	pending.remove(t);
                	entrants.add(t);
                	return;
                } else if ((locker == null) && (pending.size() > 0) && (pending.peek() == t)) {
                    // Everyone above us in the queue has gotten through,
                    // and the queue's not currently entered... we're in!
                    pending.remove();
                    locker = t;
                    entrants.add(t);
                    acquired = true;
                    // Wakes waiters whose ancestor is now the locker, so they can enter through
                    // holdsLock.
                    mutex.notifyAll();
                } else {
                    // wait releases mutex. It is woken by an acquire or by the final unlock. An
                    // interrupted waiter leaves the queue, so it cannot block those behind it.
                    try {
                        mutex.wait();
                    } catch (InterruptedException e) {
                        pending.remove(t);
                        mutex.notifyAll();
                        throw e;
                    }
                }
            }
        }
    }

    public void unlock(Transition t) {
        synchronized (mutex) {
            // Only a transition that has entered may unlock.
            if (!entrants.contains(t))
                throw new IllegalArgumentException("Cannot unlock with transition "+t+
                        "; is not locker "+entrants);

            // Each entry is counted, so only the last entrant to unlock releases the lock.
            removeLast(entrants, t);
            if (entrants.isEmpty()) {
            	// The locker is cleared only when no entrant remains. notifyAll lets the queue
            	// head re-check and take the lock.
            	locker = null;
            	// Notify all, since queue should be cleared
            	mutex.notifyAll();
            }
        }
    }
    
    /**
     * Removes one entry, the last occurrence. Example: if t entered twice there are two entries.
     * The first unlock leaves one, and the second empties entrants.
     */
    private static <T> void removeLast(List<? super T> col, T val) {
    	int lastIndex = col.lastIndexOf(val);
    	if (lastIndex >= 0) col.remove(lastIndex);
    }

    public AbstractMontereyManager getLockee() {
        return lockee;
    }
    
    public Transition getLocker() {
    	synchronized(mutex) { 
    		return locker;
    	}
    }

    public List<Transition> getEntrants() {
    	synchronized(mutex) { 
    		return ImmutableList.copyOf(entrants);
    	}
    }

    /**
     * TransitionLockExecutor sorts by this order, so every caller acquires locks in the same
     * sequence. Locks whose lockee ids have equal strings compare as equal.
     */
    public int compareTo(TransitionLock o) {
        // Orders locks by the string form of the lockee's id.
        return lockee.getId().toString().compareTo(o.getLockee().getId().toString());
    }

    public String toString() {
        return "TransitionLock("+lockee+")";
    }
    
    private Collection<Transition> getAllLockersAndPenders() {
    	// pending and locker must be read together under mutex. The assert only runs when
    	// assertions are enabled.
    	assert Thread.holdsLock(mutex);
        // A set drops duplicates. The locker is added separately because it has already been
        // removed from pending.
        ImmutableSet.Builder<Transition> builder = ImmutableSet.<Transition>builder().addAll(pending);
        if (locker != null)
        	builder.add(locker);
        return builder.build();
    }

    @VisibleForTesting
    public List<Transition> getQueue() {
    	synchronized(mutex) { 
    		return ImmutableList.copyOf(pending);
    	}
    }
}
