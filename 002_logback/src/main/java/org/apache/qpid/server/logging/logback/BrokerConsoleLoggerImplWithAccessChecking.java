/*
 * Subclass of BrokerConsoleLoggerImpl that sends context-variable changes and statistics resets
 * through tasks handed to doOnConfigThread, with doSync turning each returned future into the
 * method's result. Each task's execute calls the matching super method and wraps its outcome in an
 * already completed future. getObject, getAction and getArguments describe the task by this
 * object's toString, the method name and the argument text. resetStatistics calls authorise before
 * its task is built, while getStatistics goes straight to super.
 */
package org.apache.qpid.server.logging.logback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.qpid.server.configuration.updater.Task;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.security.access.Operation;

final class BrokerConsoleLoggerImplWithAccessChecking extends BrokerConsoleLoggerImpl
{
    /**
     * Passes the attributes and parent broker unchanged to BrokerConsoleLoggerImpl and adds no
     * state of its own.
     */
    BrokerConsoleLoggerImplWithAccessChecking(Map<String, Object> attributes,
                                              Broker<?> broker)
    {
        super(attributes, broker);
    }


    /**
     * Returns super's map as is.
     */
    @Override
    public Map<String, Object> getStatistics(final List<String> statistics)
    {
        return super.getStatistics(statistics);
    }

    @Override
    public String setContextVariable(final String name, final String value)
    {
        // The anonymous Task captures name and value; doSync turns the future from
        // doOnConfigThread into the String returned to the caller.
        return doSync(doOnConfigThread(new Task<CompletableFuture<String>, RuntimeException>()
        {
            @Override
            public CompletableFuture<String> execute()
            {
                // The super call runs inside execute, so it happens wherever the task is run, and
                // its result is wrapped in a future that is already complete.
                return CompletableFuture.completedFuture(BrokerConsoleLoggerImplWithAccessChecking.super.setContextVariable(
                        name,
                        value));
            }

            @Override
            public String getObject()
            {
                return BrokerConsoleLoggerImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "setContextVariable";
            }

            // Argument text cache, local to this one task instance, so each call to
            // setContextVariable starts with it null.
            private String _args;
            @Override
            public String getArguments()
            {
                // Built on first use only: name "a" and value "b" give name=a,value=b, and a null
                // value shows as value=null by Java string concatenation.
                if (_args == null)
                {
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
                return CompletableFuture.completedFuture(BrokerConsoleLoggerImplWithAccessChecking.super.removeContextVariable(
                        name));
            }

            @Override
            public String getObject()
            {
                return BrokerConsoleLoggerImplWithAccessChecking.this.toString();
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
                // Same lazy build as for setContextVariable, but only the name is recorded, e.g.
                // name=a.
                if (_args == null)
                {
                    _args = "name=" + name;
                }
                return _args;
            }
        }));
    }

    @Override
    public void resetStatistics()
    {
        // Runs on the calling thread before any task exists, so the reset reaches super only if
        // authorise returns without throwing.
        authorise(Operation.INVOKE_METHOD("resetStatistics"));

        doSync(doOnConfigThread(new Task<CompletableFuture<Void>, RuntimeException>()
        {
            @Override
            public CompletableFuture<Void> execute()
            {
                BrokerConsoleLoggerImplWithAccessChecking.super.resetStatistics();
                // The task's type is Void, so null is the only value the completed future can
                // carry.
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public String getObject()
            {
                return BrokerConsoleLoggerImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "resetStatistics";
            }

            @Override
            public String getArguments()
            {
                // resetStatistics takes no arguments, so there is no text to report.
                return null;
            }
        }));
    }
}
