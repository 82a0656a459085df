/*
 * Factory for user-or-connection inclusion rules that creates the
 * BrokerUserOrConnectionLogInclusionRuleImplWithAccessChecking subclass under a BrokerLogger
 * parent.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import org.apache.qpid.server.model.AbstractConfiguredObjectTypeFactory;
import org.apache.qpid.server.model.BrokerLogger;
import org.apache.qpid.server.model.ConfiguredObject;
import org.apache.qpid.server.plugin.PluggableService;

@PluggableService
public final class BrokerUserOrConnectionLogInclusionRuleImplFactory extends AbstractConfiguredObjectTypeFactory<BrokerUserOrConnectionLogInclusionRuleImpl>
{
    public BrokerUserOrConnectionLogInclusionRuleImplFactory()
    {
        // Gives super the class this factory is declared for.
        super(BrokerUserOrConnectionLogInclusionRuleImpl.class);
    }

    @Override
    protected BrokerUserOrConnectionLogInclusionRuleImpl createInstance(Map<String, Object> attributes, ConfiguredObject<?> parent)
    {
        // The raw cast requires a BrokerLogger parent; any other type throws ClassCastException.
        return new BrokerUserOrConnectionLogInclusionRuleImplWithAccessChecking(attributes, (BrokerLogger)parent);
    }
}
