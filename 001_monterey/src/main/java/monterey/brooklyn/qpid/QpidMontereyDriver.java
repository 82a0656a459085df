package monterey.brooklyn.qpid;

import brooklyn.entity.messaging.qpid.QpidDriver;

/**
 * The driver of a QpidMontereyBroker.
 */
public interface QpidMontereyDriver extends QpidDriver {
}
