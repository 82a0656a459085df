/*
 * Extends DynamicCluster so that, when members start, the wait step blocks on each member's start
 * task, runs an optional flag-set function on each member that started, and treats
 * EntityStartException as a partial failure by logging the member and removing it. Any other
 * failure is kept, and the first one is rethrown only after every task has been waited on.
 */
package monterey.brooklyn.util;

import brooklyn.entity.Entity;
import brooklyn.entity.group.DynamicCluster;
import brooklyn.event.EntityStartException;
import brooklyn.management.Task;
import brooklyn.util.exceptions.Exceptions;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.base.Function;

import java.util.Map;
import java.util.Set;

import org.jclouds.util.Throwables2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicClusterWithPostStartHook extends DynamicCluster {

    protected static final Logger LOG = LoggerFactory.getLogger(DynamicClusterWithPostStartHook.class);

    /**
     * Set from the flag of the same name; null means no hook, and its return value is ignored.
     */
    @SetFromFlag
    Function<? super Entity,?> postStartEntity;

    public DynamicClusterWithPostStartHook(Entity owner) {
        super(owner);
    }

    public DynamicClusterWithPostStartHook(Map flags) {
        super(flags);
    }

    public DynamicClusterWithPostStartHook(Map flags, Entity owner) {
        super(flags, owner);
    }

    @Override
    protected void waitForTasksOnEntityStart(Map tasks) {
        // Executes tasks and checks for failures; additionally will:
        //    * Call postStartEntity after successful complete
        //    * Log and continue if an entity has an EntityStartException, to handle partial failures
        
        Throwable toPropagate = null;
        
        for (Map.Entry<?,?> entry : (Set<Map.Entry<?,?>>) tasks.entrySet()) {
            Entity entity = (Entity) entry.getKey();
            Task task = (Task) entry.getValue();
            try {
                // The hook runs only after get returns without error; if the hook throws, the same
                // catch handles it, so a hook that throws EntityStartException also gets its
                // entity removed.
                task.get();
                
                if (postStartEntity != null) {
                    postStartEntity.apply(entity);
                }
            } catch (InterruptedException e) {
                // Interruption aborts at once, without waiting on the remaining tasks.
                throw Exceptions.propagate(e);
            } catch (Throwable t) {
                // Searches the whole cause chain, so an EntityStartException wrapped in the task's
                // ExecutionException still counts.
                if (Throwables2.getFirstThrowableOfType(t, EntityStartException.class) != null) {
                    // Partial failure: handle an entity failing to start
                    LOG.error("Cluster "+this+" failed to start entity "+entity, t);
                    removeNode(entity);
                } else {
                    // Complete failure: rethrown after all tasks are checked
                    if (toPropagate == null) toPropagate = t;
                }
            }
        }
        
        // Example: A fails with EntityStartException, B with an IOException, C succeeds; A is
        // removed, C is hooked, and B's error is thrown here.
        if (toPropagate != null) {
            throw Exceptions.propagate(toPropagate);
        }
    }
}
