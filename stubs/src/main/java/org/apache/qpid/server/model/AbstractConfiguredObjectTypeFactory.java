// Stand-in for the broker host: the factory of one type of configured object.
package org.apache.qpid.server.model;

import java.util.Map;

public abstract class AbstractConfiguredObjectTypeFactory<X extends ConfiguredObject<?>>
{
    private final Class<X> _type;

    protected AbstractConfiguredObjectTypeFactory(Class<X> type)
    {
        _type = type;
    }

    public Class<X> getType()
    {
        return _type;
    }

    public X create(Map<String, Object> attributes, ConfiguredObject<?> parent)
    {
        return createInstance(attributes, parent);
    }

    protected abstract X createInstance(Map<String, Object> attributes, ConfiguredObject<?> parent);
}
