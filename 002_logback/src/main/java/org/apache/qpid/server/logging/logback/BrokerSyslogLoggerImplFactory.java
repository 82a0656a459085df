/*
 * Factory for syslog loggers that returns the BrokerSyslogLoggerImplWithAccessChecking subclass
 * from every createInstance call, casting the parent to Broker.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import org.apache.qpid.server.model.AbstractConfiguredObjectTypeFactory;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.model.ConfiguredObject;
import org.apache.qpid.server.plugin.PluggableService;

@PluggableService
public final class BrokerSyslogLoggerImplFactory extends AbstractConfiguredObjectTypeFactory<BrokerSyslogLoggerImpl>
{
    public BrokerSyslogLoggerImplFactory()
    {
        // Gives super the class this factory is declared for.
        super(BrokerSyslogLoggerImpl.class);
    }

    @Override
    protected BrokerSyslogLoggerImpl createInstance(Map<String, Object> attributes, ConfiguredObject<?> parent)
    {
        // The raw cast fails with ClassCastException when the parent is not a Broker.
        return new BrokerSyslogLoggerImplWithAccessChecking(attributes, (Broker)parent);
    }
}
