/*
 * Registers a pluggable factory that builds in-memory virtual host nodes. Whenever the base type
 * factory asks it for an instance, it returns the access-checking subclass instead of a plain
 * node.
 */
package org.apache.qpid.server.virtualhostnode.memory;

import java.util.Map;

import org.apache.qpid.server.model.AbstractConfiguredObjectTypeFactory;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.model.ConfiguredObject;
import org.apache.qpid.server.plugin.PluggableService;

@PluggableService
public final class MemoryVirtualHostNodeFactory extends AbstractConfiguredObjectTypeFactory<MemoryVirtualHostNode>
{
    public MemoryVirtualHostNodeFactory()
    {
        super(MemoryVirtualHostNode.class);
    }

    @Override
    protected MemoryVirtualHostNode createInstance(final Map<String, Object> attributes,
                                                   final ConfiguredObject<?> parent)
    {
        // The parent is cast to Broker, so a parent of any other type fails here with a
        // ClassCastException.
        return new MemoryVirtualHostNodeWithAccessChecking(attributes, (Broker)parent);
    }

}
