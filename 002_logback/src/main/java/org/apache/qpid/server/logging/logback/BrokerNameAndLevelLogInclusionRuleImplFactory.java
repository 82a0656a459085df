/*
 * Factory for name-and-level inclusion rules that always creates the
 * BrokerNameAndLevelLogInclusionRuleImplWithAccessChecking subclass, with a BrokerLogger rather
 * than a Broker as parent.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import org.apache.qpid.server.model.AbstractConfiguredObjectTypeFactory;
import org.apache.qpid.server.model.BrokerLogger;
import org.apache.qpid.server.model.ConfiguredObject;
import org.apache.qpid.server.plugin.PluggableService;

@PluggableService
public final class BrokerNameAndLevelLogInclusionRuleImplFactory extends AbstractConfiguredObjectTypeFactory<BrokerNameAndLevelLogInclusionRuleImpl>
{
    public BrokerNameAndLevelLogInclusionRuleImplFactory()
    {
        // Gives super the class this factory is declared for.
        super(BrokerNameAndLevelLogInclusionRuleImpl.class);
    }

    @Override
    protected BrokerNameAndLevelLogInclusionRuleImpl createInstance(Map<String, Object> attributes, ConfiguredObject<?> parent)
    {
        // The raw cast needs the parent to be a BrokerLogger; any other parent makes it throw
        // ClassCastException.
        return new BrokerNameAndLevelLogInclusionRuleImplWithAccessChecking(attributes, (BrokerLogger)parent);
    }
}
