// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.policy.loadbalancing;

import java.util.Set;

import brooklyn.entity.Entity;
import brooklyn.event.basic.BasicNotificationSensor;

/** A container of items that a load-balancing policy can move. */
public interface BalanceableContainer<T extends Movable> extends Entity {
    BasicNotificationSensor<Entity> ITEM_ADDED = new BasicNotificationSensor<Entity>(Entity.class,
            "balanceablecontainer.item.added", "Movable item added to balanceable container");
    BasicNotificationSensor<Entity> ITEM_REMOVED = new BasicNotificationSensor<Entity>(Entity.class,
            "balanceablecontainer.item.removed", "Movable item removed from balanceable container");

    Set<T> getBalanceableItems();
}
