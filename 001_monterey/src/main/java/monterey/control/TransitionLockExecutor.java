package monterey.control;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Collects the locks of several managers for one transition, then acquires them all, runs a task,
 * and releases them.
 */
public class TransitionLockExecutor {

	private final List<TransitionLock> locks = new ArrayList<TransitionLock>();
	private final Transition transition;
	
	public TransitionLockExecutor(Transition val) {
		Preconditions.checkNotNull(val, "val");
		this.transition = val;
	}
	
	/** @see writeLock - equivalent to writeLock; there are no separate read locks. */
	public TransitionLockExecutor readLock(AbstractMontereyManager val) {
		return writeLock(val);
	}

	/** @see writeLock - equivalent to writeLock; there are no separate read locks. */
	public TransitionLockExecutor readLock(AbstractMontereyManager... vals) {
		return writeLock(vals);
	}
    
	/** @see writeLock - equivalent to writeLock; there are no separate read locks. */
	public TransitionLockExecutor readLock(Iterable<? extends AbstractMontereyManager> vals) {
		return writeLock(vals);
	}
	
	public TransitionLockExecutor writeLock(AbstractMontereyManager val) {
		Preconditions.checkNotNull(val, "val");
		// Adding the same manager twice gives two entries. The second lock call re-enters through
		// holdsLock, and each entry is unlocked once.
		locks.add(val.mutex());
		return this;
	}

	public TransitionLockExecutor writeLock(AbstractMontereyManager... vals) {
		Preconditions.checkNotNull(vals, "vals");
		for (AbstractMontereyManager val: vals) {
			// Each element is checked; the message shows the whole array.
			Preconditions.checkNotNull(val, "vals=%s", Arrays.toString(vals));
			locks.add(val.mutex());
		}
		return this;
	}

	public TransitionLockExecutor writeLock(Iterable<? extends AbstractMontereyManager> vals) {
		Preconditions.checkNotNull(vals, "vals");
		for (AbstractMontereyManager val: vals) {
			Preconditions.checkNotNull(val, "vals=%s", vals);
			locks.add(val.mutex());
		}
		return this;
	}
	
	/**
	 * Using the given locks, runs this task and returns the result.
	 * The locks are only held while executing the task.
	 */
	public <T> T execute(Callable<T> task) throws Exception {
		Preconditions.checkNotNull(task, "task");
		
		// Sort locks so we ensure consistent ordering and avoid deadlocks!
		Collections.sort(locks);
		
		// Only locks actually acquired are released. If lock throws part-way, for example when
		// interrupted or unsatisfiable, the earlier ones are still unlocked.
		Collection<TransitionLock> locked = new ArrayList<TransitionLock>();
		try {
			for (TransitionLock lock : locks) {
				lock.lock(transition);
				locked.add(lock);
			}
			
			// Run the task with the locks held
			return task.call();
			
		} finally {
			for (TransitionLock lock : locked) {
				lock.unlock(transition);
			}
		}
	}
	
	/**
	 * Using the given locks, runs this task.
	 * The locks are only held while executing the task.
	 */
	public void execute(final Runnable task) {
		try {
			// Executors.callable yields a task whose result is null.
			execute(Executors.callable(task));
		} catch (Exception e) {
			// Checked exceptions such as InterruptedException are rethrown wrapped in a
			// RuntimeException.
			throw Throwables.propagate(e);
		}
	}
}
