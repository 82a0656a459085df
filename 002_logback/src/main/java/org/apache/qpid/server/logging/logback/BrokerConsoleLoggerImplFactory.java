/*
 * Plugin factory, registered through @PluggableService, that builds console loggers as children of
 * a broker.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import org.apache.qpid.server.model.AbstractConfiguredObjectTypeFactory;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.model.ConfiguredObject;
import org.apache.qpid.server.plugin.PluggableService;

@PluggableService
public final class BrokerConsoleLoggerImplFactory extends AbstractConfiguredObjectTypeFactory<BrokerConsoleLoggerImpl>
{
    public BrokerConsoleLoggerImplFactory()
    {
        super(BrokerConsoleLoggerImpl.class);
    }

    @Override
    protected BrokerConsoleLoggerImpl createInstance(Map<String, Object> attributes, ConfiguredObject<?> parent)
    {
        // Returns the access-checking subclass; the parent is cast to Broker, so a parent of any
        // other type fails with ClassCastException.
        return new BrokerConsoleLoggerImplWithAccessChecking(attributes, (Broker)parent);
    }
}
