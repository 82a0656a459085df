// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.policy.loadbalancing;

import brooklyn.entity.Entity;
import brooklyn.event.basic.BasicAttributeSensor;

/** An item that a load-balancing policy can move between containers. */
public interface Movable extends Entity {
    @SuppressWarnings("rawtypes")
    BasicAttributeSensor<BalanceableContainer> CONTAINER = new BasicAttributeSensor<BalanceableContainer>(BalanceableContainer.class,
            "movable.item.container", "The container that this item is on");

    String getContainerId();

    void move(Entity destination);
}
