/*
 * Subclass of BrokerNameAndLevelLogInclusionRuleImpl whose context-variable changes run as tasks
 * through doOnConfigThread, with doSync turning each future into the returned String. Each task
 * calls the super method inside execute and wraps its result in an already completed future, and
 * names this object, the action and the argument text. getStatistics delegates unchanged; unlike
 * the logger subclasses, it has no resetStatistics override and no authorise call.
 */
package org.apache.qpid.server.logging.logback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.qpid.server.configuration.updater.Task;
import org.apache.qpid.server.model.BrokerLogger;

final class BrokerNameAndLevelLogInclusionRuleImplWithAccessChecking extends BrokerNameAndLevelLogInclusionRuleImpl
{
    /**
     * The parent is a BrokerLogger, passed with the attributes straight to the superclass.
     */
    BrokerNameAndLevelLogInclusionRuleImplWithAccessChecking(Map<String, Object> attributes,
                                                             BrokerLogger<?> brokerLogger)
    {
        super(attributes, brokerLogger);
    }


    /**
     * Returns super's map without change.
     */
    @Override
    public Map<String, Object> getStatistics(final List<String> statistics)
    {
        return super.getStatistics(statistics);
    }

    @Override
    public String setContextVariable(final String name, final String value)
    {
        // doSync turns the future from doOnConfigThread into the String returned by super's
        // setContextVariable.
        return doSync(doOnConfigThread(new Task<CompletableFuture<String>, RuntimeException>()
        {
            @Override
            public CompletableFuture<String> execute()
            {
                // The super call happens inside execute and its result is wrapped in a completed
                // future.
                return CompletableFuture.completedFuture(BrokerNameAndLevelLogInclusionRuleImplWithAccessChecking.super.setContextVariable(
                        name,
                        value));
            }

            @Override
            public String getObject()
            {
                return BrokerNameAndLevelLogInclusionRuleImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "setContextVariable";
            }

            // Per-task cache of the argument text, so repeated getArguments calls reuse one
            // string.
            private String _args;
            @Override
            public String getArguments()
            {
                if (_args == null)
                {
                    // For name "p" and value "q" it is name=p,value=q; a null value reads
                    // value=null.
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
                return CompletableFuture.completedFuture(BrokerNameAndLevelLogInclusionRuleImplWithAccessChecking.super.removeContextVariable(
                        name));
            }

            @Override
            public String getObject()
            {
                return BrokerNameAndLevelLogInclusionRuleImplWithAccessChecking.this.toString();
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
                    // Just the name, e.g. name=p.
                    _args = "name=" + name;
                }
                return _args;
            }
        }));
    }

}
