// Stand-in for the broker host: an operation that the access control is asked about.
package org.apache.qpid.server.security.access;

public final class Operation
{
    private final String _name;

    private Operation(String name)
    {
        _name = name;
    }

    public static Operation INVOKE_METHOD(String methodName)
    {
        return new Operation("INVOKE_METHOD(" + methodName + ")");
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
