/*
 * Subclass of BrokerSyslogLoggerImpl that wraps context-variable changes and statistics resets in
 * tasks handed to doOnConfigThread and waited on through doSync. Each task's execute runs the
 * super method and returns an already completed future, while getObject, getAction and
 * getArguments report this object's toString, the method name and the argument text.
 * resetStatistics calls authorise before any task is built; getStatistics goes straight to super.
 */
package org.apache.qpid.server.logging.logback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.qpid.server.configuration.updater.Task;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.security.access.Operation;

final class BrokerSyslogLoggerImplWithAccessChecking extends BrokerSyslogLoggerImpl
{
    /**
     * Passes attributes and the parent broker unchanged to BrokerSyslogLoggerImpl.
     */
    BrokerSyslogLoggerImplWithAccessChecking(Map<String, Object> attributes,
                                             Broker<?> broker)
    {
        super(attributes, broker);
    }

    /**
     * Returns super's result directly.
     */
    @Override
    public Map<String, Object> getStatistics(final List<String> statistics)
    {
        return super.getStatistics(statistics);
    }

    @Override
    public String setContextVariable(final String name, final String value)
    {
        // doSync turns the future from doOnConfigThread into the String handed back to the caller.
        return doSync(doOnConfigThread(new Task<CompletableFuture<String>, RuntimeException>()
        {
            @Override
            public CompletableFuture<String> execute()
            {
                // The super call runs inside execute, and its result is wrapped in a future that
                // is already complete.
                return CompletableFuture.completedFuture(BrokerSyslogLoggerImplWithAccessChecking.super.setContextVariable(
                        name,
                        value));
            }

            @Override
            public String getObject()
            {
                return BrokerSyslogLoggerImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "setContextVariable";
            }

            // Argument text cache, private to this one task instance.
            private String _args;
            @Override
            public String getArguments()
            {
                if (_args == null)
                {
                    // For name "s" and value "t" this produces name=s,value=t; null values print
                    // as null.
                    _args = "name=" + name + ",value=" + value;
                }
                return _args;
            }
        }));
    }

    @Override
    public String removeContextVariable(final String name)
    {
        return doSync(doOnConfigThread(new Task<CompletableFuture<String>, RuntimeException>()
        {
            @Override
            public CompletableFuture<String> execute()
            {
                return CompletableFuture.completedFuture(BrokerSyslogLoggerImplWithAccessChecking.super.removeContextVariable(
                        name));
            }

            @Override
            public String getObject()
            {
                return BrokerSyslogLoggerImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "removeContextVariable";
            }

            private String _args;
            @Override
            public String getArguments()
            {
                if (_args == null)
                {
                    // Only the name is recorded, e.g. name=s.
                    _args = "name=" + name;
                }
                return _args;
            }
        }));
    }

    @Override
    public void resetStatistics()
    {
        // Checked on the calling thread first, so the reset task is never created if authorise
        // throws.
        authorise(Operation.INVOKE_METHOD("resetStatistics"));

        doSync(doOnConfigThread(new Task<CompletableFuture<Void>, RuntimeException>()
        {
            @Override
            public CompletableFuture<Void> execute()
            {
                BrokerSyslogLoggerImplWithAccessChecking.super.resetStatistics();
                // Void future, completed with null.
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public String getObject()
            {
                return BrokerSyslogLoggerImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "resetStatistics";
            }

            @Override
            public String getArguments()
            {
                // A reset carries no arguments.
                return null;
            }
        }));
    }
}
