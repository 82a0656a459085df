/*
 * Plugin factory, registered through @PluggableService, that builds memory loggers under a broker.
 * Like the console factory, it returns the access-checking subclass and casts the parent to
 * Broker.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import org.apache.qpid.server.model.AbstractConfiguredObjectTypeFactory;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.model.ConfiguredObject;
import org.apache.qpid.server.plugin.PluggableService;

@PluggableService
public final class BrokerMemoryLoggerImplFactory extends AbstractConfiguredObjectTypeFactory<BrokerMemoryLoggerImpl>
{
    public BrokerMemoryLoggerImplFactory()
    {
        super(BrokerMemoryLoggerImpl.class);
    }

    @Override
    protected BrokerMemoryLoggerImpl createInstance(Map<String, Object> attributes, ConfiguredObject<?> parent)
    {
        return new BrokerMemoryLoggerImplWithAccessChecking(attributes, (Broker)parent);
    }
}
