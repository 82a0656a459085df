/*
 * Registers, as a pluggable service, how connection limit providers are built. createInstance
 * passes the attributes and any parent through unchanged, and it returns the ...WithAccessChecking
 * subclass, so calls on the provider go through that subclass.
 */
package org.apache.qpid.server.user.connection.limits.plugins;

import java.util.Map;

import org.apache.qpid.server.model.AbstractConfiguredObjectTypeFactory;
import org.apache.qpid.server.model.ConfiguredObject;
import org.apache.qpid.server.plugin.PluggableService;

@PluggableService
public final class RuleBasedVirtualHostConnectionLimitProviderImplFactory extends AbstractConfiguredObjectTypeFactory<RuleBasedVirtualHostConnectionLimitProviderImpl>
{
    public RuleBasedVirtualHostConnectionLimitProviderImplFactory()
    {
        super(RuleBasedVirtualHostConnectionLimitProviderImpl.class);
    }

    @Override
    protected RuleBasedVirtualHostConnectionLimitProviderImpl createInstance(Map<String, Object> attributes, ConfiguredObject<?> parent)
    {
        return new RuleBasedVirtualHostConnectionLimitProviderImplWithAccessChecking(attributes, parent);
    }
}
