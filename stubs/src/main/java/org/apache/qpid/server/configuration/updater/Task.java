// Stand-in for the broker host: a unit of work that a configured object runs on its config thread.
package org.apache.qpid.server.configuration.updater;

public interface Task<X, E extends Exception>
{
    X execute() throws E;

    String getObject();

    String getAction();

    String getArguments();
}
