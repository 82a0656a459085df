// Stand-in for the broker host: the root of the configuration tree, holding the access control.
package org.apache.qpid.server.model;

import java.util.Map;

import org.apache.qpid.server.security.access.Operation;

public class Broker<X> extends AbstractConfiguredObject<X>
{
    public interface AccessControl
    {
        boolean authorise(ConfiguredObject<?> object, Operation operation, Map<String, Object> arguments);
    }

    private volatile AccessControl _accessControl;

    public Broker(Map<String, Object> attributes)
    {
        super(attributes, null);
    }

    public AccessControl getAccessControl()
    {
        return _accessControl;
    }

    public void setAccessControl(AccessControl accessControl)
    {
        _accessControl = accessControl;
    }
}
