/*
 * Wraps a rule-based virtual host connection limit provider so that its management operations go
 * through permission checks and, for the ones that change state, through the configuration thread.
 * setContextVariable, removeContextVariable, loadFromFile and clearRules each build a Task whose
 * execute calls the superclass method. They pass it to doOnConfigThread and block in doSync until
 * the returned future completes. The Task also reports the object, action and arguments of the
 * call. extractRules, loadFromFile, clearRules and resetCounters call authorise before anything
 * else.
 */
package org.apache.qpid.server.user.connection.limits.plugins;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.qpid.server.configuration.updater.Task;
import org.apache.qpid.server.model.ConfiguredObject;
import org.apache.qpid.server.model.Content;
import org.apache.qpid.server.security.access.Operation;
import org.apache.qpid.server.util.FixedKeyMapCreator;

final class RuleBasedVirtualHostConnectionLimitProviderImplWithAccessChecking extends RuleBasedVirtualHostConnectionLimitProviderImpl
{
    RuleBasedVirtualHostConnectionLimitProviderImplWithAccessChecking(final Map<String, Object> attributes,
                                                                      final ConfiguredObject<?> configuredObject)
    {
        super(attributes, configuredObject);
    }


    @Override
    public Map<String, Object> getStatistics(final List<String> statistics)
    {
        // Delegates unchanged, with no authorise call and no switch to the configuration thread.
        return super.getStatistics(statistics);
    }

    @Override
    public String setContextVariable(final String name, final String value)
    {
        // No authorise call is made here. The superclass call sits inside execute, so it runs
        // wherever doOnConfigThread runs the task, and doSync hands back the string that the
        // superclass returned.
        return doSync(doOnConfigThread(new Task<CompletableFuture<String>, RuntimeException>()
        {
            @Override
            public CompletableFuture<String> execute()
            {
                return CompletableFuture.completedFuture(RuleBasedVirtualHostConnectionLimitProviderImplWithAccessChecking.super.setContextVariable(name, value));
            }

            @Override
            public String getObject()
            {
                // The qualified this is needed because a plain toString here would describe the
                // anonymous Task rather than the provider.
                return RuleBasedVirtualHostConnectionLimitProviderImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "setContextVariable";
            }

            private String _args;
            @Override
            public String getArguments()
            {
                // Built on first request and cached in _args; for example, name "a" and value "b"
                // give "name=a,value=b".
                if(_args == null)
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
        return  doSync(doOnConfigThread(new Task<CompletableFuture<String>, RuntimeException>()
        {
            @Override
            public CompletableFuture<String> execute()
            {
                // Same pattern as setContextVariable: the superclass result is wrapped in an
                // already-completed future for doSync to return.
                return CompletableFuture.completedFuture(RuleBasedVirtualHostConnectionLimitProviderImplWithAccessChecking.super.removeContextVariable(name));
            }

            @Override
            public String getObject()
            {
                return RuleBasedVirtualHostConnectionLimitProviderImplWithAccessChecking.this.toString();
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
                if(_args == null)
                {
                    _args = "name=" + name;
                }
                return _args;
            }
        }));


    }

    @Override
    public Content extractRules()
    {
        // Only the operation name is passed, with no argument map, since the method takes no
        // parameters.
        authorise(Operation.INVOKE_METHOD("extractRules"));

        return super.extractRules();
    }

    /**
     * The single key "path" lets createMap pair the caller's path with that key, so authorisation
     * can see which file is being loaded.
     */
    private static final FixedKeyMapCreator LOAD_FROM_FILE_MAP_CREATOR = new FixedKeyMapCreator("path");

    @Override
    public void loadFromFile(final String path)
    {
        // The check runs on the calling thread before the task is scheduled, so the load itself is
        // only queued after authorise returns.
        authorise(Operation.INVOKE_METHOD("loadFromFile"), LOAD_FROM_FILE_MAP_CREATOR.createMap(path));
        doSync(doOnConfigThread(new Task<CompletableFuture<Void>, RuntimeException>()
        {
            @Override
            public CompletableFuture<Void> execute()
            {
                RuleBasedVirtualHostConnectionLimitProviderImplWithAccessChecking.super.loadFromFile(path);
                // There is no result to report, so the future is completed with null.
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public String getObject()
            {
                return RuleBasedVirtualHostConnectionLimitProviderImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "loadFromFile";
            }

            private String _args;
            @Override
            public String getArguments()
            {
                if(_args == null)
                {
                    _args = "path=" + path;
                }
                return _args;
            }
        }));

    }

    @Override
    public void clearRules()
    {
        // Authorised on the caller's thread first; the actual clearing then runs through the
        // configuration thread like the other changes.
        authorise(Operation.INVOKE_METHOD("clearRules"));

        doSync(doOnConfigThread(new Task<CompletableFuture<Void>, RuntimeException>()
        {
            @Override
            public CompletableFuture<Void> execute()
            {
                RuleBasedVirtualHostConnectionLimitProviderImplWithAccessChecking.super.clearRules();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public String getObject()
            {
                return RuleBasedVirtualHostConnectionLimitProviderImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "clearRules";
            }

            @Override
            public String getArguments()
            {
                // clearRules has no parameters, so there are no arguments to describe.
                return null;
            }
        }));

    }

    @Override
    public void resetCounters()
    {
        authorise(Operation.INVOKE_METHOD("resetCounters"));

        // Unlike clearRules, this runs the superclass directly on the caller's thread rather than
        // through doOnConfigThread.
        super.resetCounters();
    }

}
