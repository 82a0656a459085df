/*
 * Factory that builds broker file loggers: although its declared type is BrokerFileLoggerImpl,
 * each instance it creates is the BrokerFileLoggerImplWithAccessChecking subclass.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import org.apache.qpid.server.model.AbstractConfiguredObjectTypeFactory;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.model.ConfiguredObject;
import org.apache.qpid.server.plugin.PluggableService;

@PluggableService
public final class BrokerFileLoggerImplFactory extends AbstractConfiguredObjectTypeFactory<BrokerFileLoggerImpl>
{
    public BrokerFileLoggerImplFactory()
    {
        // Gives super the class this factory is declared for.
        super(BrokerFileLoggerImpl.class);
    }

    @Override
    protected BrokerFileLoggerImpl createInstance(Map<String, Object> attributes, ConfiguredObject<?> parent)
    {
        // The raw cast requires the parent to be a Broker; any other parent type fails here with a
        // ClassCastException.
        return new BrokerFileLoggerImplWithAccessChecking(attributes, (Broker)parent);
    }
}
