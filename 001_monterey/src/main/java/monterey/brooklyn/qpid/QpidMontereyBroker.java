package monterey.brooklyn.qpid;

import brooklyn.entity.Entity;
import brooklyn.entity.messaging.qpid.QpidBroker;

import java.util.Map;

/**
 * A Qpid broker installed from the monterey build of the broker.
 */
public class QpidMontereyBroker extends QpidBroker {

    public QpidMontereyBroker(Map flags, Entity owner) {
        super(flags, owner);
    }
}
