/*
 * Extends DynamicFabric so that, when children start, it waits on each child's start task in the
 * map's order and runs an optional flag-set function on each child right after that child's task
 * succeeds.
 */
package monterey.brooklyn.util;

import brooklyn.entity.Entity;
import brooklyn.entity.group.DynamicFabric;
import brooklyn.management.Task;
import brooklyn.util.exceptions.Exceptions;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.base.Function;

import java.util.Map;
import java.util.Set;

public class DynamicFabricWithPostStartHook extends DynamicFabric {

    @SetFromFlag
    Function<? super Entity,?> postStartEntity;

    public DynamicFabricWithPostStartHook(Entity owner) {
        super(owner);
    }

    public DynamicFabricWithPostStartHook(Map flags) {
        super(flags);
    }

    public DynamicFabricWithPostStartHook(Map flags, Entity owner) {
        super(flags, owner);
    }

    @Override
    protected void waitForTasksOnStart(Map tasks) {
        for (Map.Entry<?,?> entry : (Set<Map.Entry<?,?>>) tasks.entrySet()) {
            Entity entity = (Entity) entry.getKey();
            Task task = (Task) entry.getValue();
            try {
                // Any failure, including interruption, is rethrown at once, so children later in
                // the map are neither waited on nor hooked, while those already hooked stay
                // hooked.
                task.get();
            } catch (Exception e) {
                throw Exceptions.propagate(e);
            }
            
            if (postStartEntity != null) {
                postStartEntity.apply(entity);
            }
        }
    }
}
