/*
 * Routes changes to context variables on a virtual host log inclusion rule through a `Task` that
 * is passed to `doOnConfigThread`, with the outcome handed to `doSync`. Each task's `execute`
 * calls the superclass method of the same name. The task also reports the target object, an action
 * name and an argument string. Statistics requests go straight to the superclass.
 */
package org.apache.qpid.server.logging.logback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.qpid.server.configuration.updater.Task;
import org.apache.qpid.server.model.VirtualHostLogger;

final class VirtualHostUserOrConnectionLogInclusionRuleImplWithAccessChecking
        extends VirtualHostUserOrConnectionLogInclusionRuleImpl
{

    VirtualHostUserOrConnectionLogInclusionRuleImplWithAccessChecking(final Map<String, Object> attributes,
                                                                      final VirtualHostLogger<?> virtualHostLogger)
    {
        super(attributes, virtualHostLogger);
    }

    @Override
    public Map<String, Object> getStatistics(final List<String> statistics)
    {
        // Delegates with no task wrapper, so statistics reads do not go through
        // `doOnConfigThread`.
        return super.getStatistics(statistics);
    }

    @Override
    public String setContextVariable(final String name, final String value)
    {
        // The task's `execute` returns an already completed future, so the superclass change runs
        // at the moment `execute` itself is invoked.
        return doSync(doOnConfigThread(new Task<CompletableFuture<String>,RuntimeException>()
        {
            // Built on the first `getArguments` call and reused after that.
            private String _args;
            @Override
            public CompletableFuture<String> execute()
            {
                return CompletableFuture.completedFuture(VirtualHostUserOrConnectionLogInclusionRuleImplWithAccessChecking.super.setContextVariable(name, value));
            }

            @Override
            public String getObject()
            {
                // Qualified `this` gives the rule's `toString`, not the anonymous task's.
                return VirtualHostUserOrConnectionLogInclusionRuleImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "setContextVariable";
            }

            @Override
            public String getArguments()
            {
                if (_args == null)
                {
                    // For name "a" and value "b", this gives "name=a,value=b". The value is
                    // included exactly as passed.
                    _args = "name=" + name + ",value=" + value;
                }
                return _args;
            }
        }));
    }

    @Override
    public String removeContextVariable(final String name)
    {
        return doSync(doOnConfigThread(new Task<CompletableFuture<String>,RuntimeException>()
        {
            private String _args;
            @Override
            public CompletableFuture<String> execute()
            {
                // Follows the same pattern as `setContextVariable`, with only the name as input.
                return CompletableFuture.completedFuture(VirtualHostUserOrConnectionLogInclusionRuleImplWithAccessChecking.super.removeContextVariable(name));
            }

            @Override
            public String getObject()
            {
                return VirtualHostUserOrConnectionLogInclusionRuleImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "removeContextVariable";
            }

            @Override
            public String getArguments()
            {
                if (_args == null)
                {
                    // For name "a", this gives "name=a".
                    _args = "name=" + name;
                }
                return _args;
            }
        }));
    }
}
