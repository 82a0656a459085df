/*
 * Subclass of BrokerLogbackSocketLoggerImpl that wraps context-variable changes and statistics
 * resets in tasks run through doOnConfigThread, with doSync turning each future into the result.
 * In each task, execute calls the super method and wraps its outcome in a completed future, while
 * the other three methods report this object's toString, the action name and the argument text.
 * resetStatistics calls authorise first; getStatistics only delegates.
 */
package org.apache.qpid.server.logging.logback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.qpid.server.configuration.updater.Task;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.security.access.Operation;

final class BrokerLogbackSocketLoggerImplWithAccessChecking extends BrokerLogbackSocketLoggerImpl
{
    /**
     * Passes attributes and the parent broker through to BrokerLogbackSocketLoggerImpl.
     */
    BrokerLogbackSocketLoggerImplWithAccessChecking(Map<String, Object> attributes,
                                                    Broker<?> broker)
    {
        super(attributes, broker);
    }


    /**
     * Returns super's statistics map unchanged.
     */
    @Override
    public Map<String, Object> getStatistics(final List<String> statistics)
    {
        return super.getStatistics(statistics);
    }

    @Override
    public String setContextVariable(final String name, final String value)
    {
        // The anonymous task captures name and value; doSync yields the String that super's
        // setContextVariable produced inside execute.
        return doSync(doOnConfigThread(new Task<CompletableFuture<String>, RuntimeException>()
        {
            @Override
            public CompletableFuture<String> execute()
            {
                // Wraps the synchronous super result in an already completed future.
                return CompletableFuture.completedFuture(BrokerLogbackSocketLoggerImplWithAccessChecking.super.setContextVariable(
                        name,
                        value));
            }

            @Override
            public String getObject()
            {
                return BrokerLogbackSocketLoggerImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "setContextVariable";
            }

            // Cache for the argument text, belonging to this single task instance only.
            private String _args;
            @Override
            public String getArguments()
            {
                if (_args == null)
                {
                    // Built on first call: name "k" with value "v" gives name=k,value=v, and a
                    // null value shows as value=null.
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
                return CompletableFuture.completedFuture(BrokerLogbackSocketLoggerImplWithAccessChecking.super.removeContextVariable(
                        name));
            }

            @Override
            public String getObject()
            {
                return BrokerLogbackSocketLoggerImplWithAccessChecking.this.toString();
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
                    // Records the name alone, e.g. name=k.
                    _args = "name=" + name;
                }
                return _args;
            }
        }));
    }

    @Override
    public void resetStatistics()
    {
        // Runs on the caller's thread before the task is built, so the reset is never scheduled
        // when authorise throws.
        authorise(Operation.INVOKE_METHOD("resetStatistics"));

        doSync(doOnConfigThread(new Task<CompletableFuture<Void>, RuntimeException>()
        {
            @Override
            public CompletableFuture<Void> execute()
            {
                BrokerLogbackSocketLoggerImplWithAccessChecking.super.resetStatistics();
                // Void task, so the completed future holds null.
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public String getObject()
            {
                return BrokerLogbackSocketLoggerImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "resetStatistics";
            }

            @Override
            public String getArguments()
            {
                // A reset has no arguments to report.
                return null;
            }
        }));
    }
}
