/*
 * Factory for socket loggers whose createInstance always returns the
 * BrokerLogbackSocketLoggerImplWithAccessChecking subclass rather than a plain
 * BrokerLogbackSocketLoggerImpl.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import org.apache.qpid.server.model.AbstractConfiguredObjectTypeFactory;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.model.ConfiguredObject;
import org.apache.qpid.server.plugin.PluggableService;

@PluggableService
public final class BrokerLogbackSocketLoggerImplFactory extends AbstractConfiguredObjectTypeFactory<BrokerLogbackSocketLoggerImpl>
{
    public BrokerLogbackSocketLoggerImplFactory()
    {
        // Passes super the class this factory is declared for.
        super(BrokerLogbackSocketLoggerImpl.class);
    }

    @Override
    protected BrokerLogbackSocketLoggerImpl createInstance(Map<String, Object> attributes, ConfiguredObject<?> parent)
    {
        // The raw cast to Broker throws ClassCastException if the parent is any other kind of
        // object.
        return new BrokerLogbackSocketLoggerImplWithAccessChecking(attributes, (Broker)parent);
    }
}
