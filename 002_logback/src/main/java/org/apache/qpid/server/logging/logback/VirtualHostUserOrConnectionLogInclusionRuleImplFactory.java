/*
 * Registers, as a pluggable service, how virtual-host user-or-connection rules are built.
 * createInstance casts the parent to VirtualHostLogger, so any other parent fails with a
 * ClassCastException. It hands back the ...WithAccessChecking subclass rather than the plain
 * class.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import org.apache.qpid.server.model.AbstractConfiguredObjectTypeFactory;
import org.apache.qpid.server.model.ConfiguredObject;
import org.apache.qpid.server.model.VirtualHostLogger;
import org.apache.qpid.server.plugin.PluggableService;

@PluggableService
public final class VirtualHostUserOrConnectionLogInclusionRuleImplFactory extends AbstractConfiguredObjectTypeFactory<VirtualHostUserOrConnectionLogInclusionRuleImpl>
{
    public VirtualHostUserOrConnectionLogInclusionRuleImplFactory()
    {
        super(VirtualHostUserOrConnectionLogInclusionRuleImpl.class);
    }

    @Override
    protected VirtualHostUserOrConnectionLogInclusionRuleImpl createInstance(Map<String, Object> attributes, ConfiguredObject<?> parent)
    {
        return new VirtualHostUserOrConnectionLogInclusionRuleImplWithAccessChecking(attributes, (VirtualHostLogger)parent);
    }
}
