/*
 * Sends context-variable changes to the configuration thread as tasks: each task runs the parent's
 * own method, and doSync returns the result of the future that doOnConfigThread gives back. Each
 * task also reports the object, the action name and its arguments. getStatistics simply passes
 * through to the parent.
 */
package org.apache.qpid.server.logging.logback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.qpid.server.configuration.updater.Task;
import org.apache.qpid.server.model.BrokerLogger;

final class BrokerUserOrConnectionLogInclusionRuleImplWithAccessChecking extends BrokerUserOrConnectionLogInclusionRuleImpl
{
    BrokerUserOrConnectionLogInclusionRuleImplWithAccessChecking(Map<String, Object> attributes,
                                                                 BrokerLogger<?> brokerLogger)
    {
        super(attributes, brokerLogger);
    }


    @Override
    public Map<String, Object> getStatistics(final List<String> statistics)
    {
        // Delegates unchanged.
        return super.getStatistics(statistics);
    }

    @Override
    public String setContextVariable(final String name, final String value)
    {
        return doSync(doOnConfigThread(new Task<CompletableFuture<String>, RuntimeException>()
        {
            @Override
            public CompletableFuture<String> execute()
            {
                // The qualified super call reaches the parent's implementation; calling
                // setContextVariable here instead would re-enter this override. The result is
                // already known, so it is wrapped in a completed future.
                return CompletableFuture.completedFuture(BrokerUserOrConnectionLogInclusionRuleImplWithAccessChecking.super.setContextVariable(
                        name,
                        value));
            }

            @Override
            public String getObject()
            {
                // Qualified this names the rule, not the anonymous task.
                return BrokerUserOrConnectionLogInclusionRuleImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "setContextVariable";
            }

            // Built on first request and cached for this task; for example, name "a" and value "b"
            // give "name=a,value=b".
            private String _args;
            @Override
            public String getArguments()
            {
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
                // Same qualified super call as in setContextVariable, to avoid re-entering this
                // override.
                return CompletableFuture.completedFuture(BrokerUserOrConnectionLogInclusionRuleImplWithAccessChecking.super.removeContextVariable(
                        name));
            }

            @Override
            public String getObject()
            {
                return BrokerUserOrConnectionLogInclusionRuleImplWithAccessChecking.this.toString();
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
                    // For example, name "a" gives "name=a".
                    _args = "name=" + name;
                }
                return _args;
            }
        }));
    }

}
