package org.apache.qpid.server.virtualhostnode.memory;

import java.util.Map;

import org.apache.qpid.server.model.AbstractConfiguredObject;
import org.apache.qpid.server.model.Broker;

/**
 * A virtual host node whose configuration lives only in its attributes in memory: nothing is
 * written to disk, and it is gone when the broker stops.
 */
public class MemoryVirtualHostNode extends AbstractConfiguredObject<MemoryVirtualHostNode>
{
    MemoryVirtualHostNode(Map<String, Object> attributes, Broker<?> broker)
    {
        super(attributes, broker);
    }
}
