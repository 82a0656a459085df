/*
 * Base class for a unit of work that runs through execute(). execute() checks that an adapter has
 * been set, calls the subclass's doExecute() and wraps any exception in a
 * TransitionFailureException. Transitions form a tree through parent links. holdsLock walks that
 * chain, so a child counts as holding any TransitionLock whose locker is itself or an ancestor,
 * and TransitionLock.lock then admits it without queueing. Sub-transition ids are built from this
 * transition's id plus a per-instance counter.
 */
package monterey.control;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.venue.management.TransitionId;

public abstract class Transition {

	private static final Logger LOG = new LoggerFactory().getLogger(Transition.class);

	private final Transition parent;
	
	private final TransitionId transitionId;
	
	private final long timeCreated;

	/**
	 * Atomic, so concurrent calls to newSubTransitionId still get distinct suffixes such as id-1
	 * and id-2.
	 */
	private final AtomicInteger nextSubTransitionIdSuffix = new AtomicInteger(1);
	
	protected BrooklynAdapter brooklynAdapter;

	public Transition(Transition parent, TransitionId transitionId) {
		this.parent = parent;
		this.transitionId = transitionId;
		this.timeCreated = System.currentTimeMillis();
	}
	
	public Transition() {
		// A root transition, with no parent and a freshly generated random id.
		this(null, new TransitionId(IdGenerator.makeRandomId(8)));
	}
	
	public void setBrooklynAdapter(BrooklynAdapter brooklynAdapter) {
		this.brooklynAdapter = brooklynAdapter;
	}

	/**
	 * Executes this transition.
	 * 
	 * @throws TransitionFailureException if there is an error executing the transition
	 */
	public final void execute() throws TransitionFailureException {
		LOG.info("Executing transition %s", this);
		try {
			// setBrooklynAdapter must be called before execute. A null adapter fails here and,
			// like any error from doExecute, surfaces as TransitionFailureException.
			Preconditions.checkNotNull(brooklynAdapter, "brooklynAdapter");
			doExecute();
			LOG.debug("Executed transition %s", this);
		} catch (Exception e) {
			throw new TransitionFailureException("Error executing " + this, e);
		}
	}
	
	public final TransitionId getTransitionId() {
		return transitionId;
	}

	public final long getCreateTimeMs() {
		return timeCreated;
	}

	public Transition getParent() {
		return parent;
	}
	
	protected abstract void doExecute() throws Exception;
	
	public boolean holdsLock(TransitionLock lock) {
		Transition locker = lock.getLocker();
		// Returns true when the locker is this transition or any ancestor. For example, a child of
		// the current locker re-enters the lock.
		for (Transition p = this; p != null; p = p.getParent()) {
			if (p.equals(locker)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean canBeFollowedBy(TransitionLock lock, Transition t) {
		// Allows any follower by default. TransitionLock.lock throws
		// TransitionUnsatisfiableException when the current locker or any pending transition
		// returns false here.
		return true;
	}

	
	/**
	 * Creates a sub-transition-id for this transition. e.g. for transition id "id",
	 * the sub-transition-ids will be "id-1", "id-2", etc.
	 */
	protected TransitionId newSubTransitionId() {
		return new TransitionId(transitionId.getId()+"-"+nextSubTransitionIdSuffix.getAndIncrement());
	}
	
	@Override public String toString() {
		return getClass().getSimpleName()+"(id="+getTransitionId()+")";
	}
}
