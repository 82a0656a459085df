// Stand-in for the broker host: an object of the broker's configuration tree.
package org.apache.qpid.server.model;

public interface ConfiguredObject<X>
{
    String getName();

    ConfiguredObject<?> getParent();
}
