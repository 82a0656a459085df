// Stand-in for the broker host: a virtual host's logger, the parent of its log inclusion rules.
package org.apache.qpid.server.model;

import java.util.Map;

public class VirtualHostLogger<X> extends AbstractConfiguredObject<X>
{
    public VirtualHostLogger(Map<String, Object> attributes, ConfiguredObject<?> parent)
    {
        super(attributes, parent);
    }
}
