/*
 * Subclass of BrokerMemoryLoggerImpl that guards statistics resets and log-entry reads with
 * authorise and routes context-variable changes through tasks given to doOnConfigThread. doSync
 * turns each task's future into the method's result. Every task calls the matching super method in
 * execute and reports itself by this object's toString, the action name and an argument string.
 * getLogEntries passes lastLogId to authorise in a map built under the key lastLogId before
 * delegating, so entries are read only after the check returns normally.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.qpid.server.configuration.updater.Task;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.security.access.Operation;
import org.apache.qpid.server.util.FixedKeyMapCreator;

final class BrokerMemoryLoggerImplWithAccessChecking extends BrokerMemoryLoggerImpl
{
    /**
     * Forwards the attributes and parent broker to BrokerMemoryLoggerImpl without change.
     */
    BrokerMemoryLoggerImplWithAccessChecking(Map<String, Object> attributes,
                                             Broker<?> broker)
    {
        super(attributes, broker);
    }

    /**
     * Pure delegation to super.
     */
    @Override
    public Map<String, Object> getStatistics(final List<String> statistics)
    {
        return super.getStatistics(statistics);
    }

    @Override
    public String setContextVariable(final String name, final String value)
    {
        // doSync turns the future returned by doOnConfigThread into the String given back to the
        // caller.
        return doSync(doOnConfigThread(new Task<CompletableFuture<String>, RuntimeException>()
        {
            @Override
            public CompletableFuture<String> execute()
            {
                // super's setContextVariable runs inside execute; its value goes into an already
                // completed future.
                return CompletableFuture.completedFuture(BrokerMemoryLoggerImplWithAccessChecking.super.setContextVariable(
                        name,
                        value));
            }

            @Override
            public String getObject()
            {
                return BrokerMemoryLoggerImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "setContextVariable";
            }

            // Argument text cache scoped to this one task object.
            private String _args;
            @Override
            public String getArguments()
            {
                if (_args == null)
                {
                    // For name "n" and value "m" this yields name=n,value=m; a null value becomes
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
                return CompletableFuture.completedFuture(BrokerMemoryLoggerImplWithAccessChecking.super.removeContextVariable(
                        name));
            }

            @Override
            public String getObject()
            {
                return BrokerMemoryLoggerImplWithAccessChecking.this.toString();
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
                    // Only the name is recorded, e.g. name=n.
                    _args = "name=" + name;
                }
                return _args;
            }
        }));
    }

    @Override
    public void resetStatistics()
    {
        // The check happens on the calling thread, ahead of task creation, so a throwing authorise
        // prevents the reset entirely.
        authorise(Operation.INVOKE_METHOD("resetStatistics"));

        doSync(doOnConfigThread(new Task<CompletableFuture<Void>, RuntimeException>()
        {
            @Override
            public CompletableFuture<Void> execute()
            {
                BrokerMemoryLoggerImplWithAccessChecking.super.resetStatistics();
                // Void result, so the future completes with null.
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public String getObject()
            {
                return BrokerMemoryLoggerImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "resetStatistics";
            }

            @Override
            public String getArguments()
            {
                // No arguments accompany a reset.
                return null;
            }
        }));
    }

    /**
     * Creator for the map that getLogEntries passes to authorise, keyed lastLogId.
     */
    private static final FixedKeyMapCreator GET_LOG_ENTRIES_MAP_CREATOR = new FixedKeyMapCreator("lastLogId");

    @Override
    public Collection<LogRecord> getLogEntries(final long lastLogId)
    {
        // lastLogId goes into the map with the operation, so the check can see which position the
        // caller asks to read from.
        authorise(Operation.INVOKE_METHOD("getLogEntries"), GET_LOG_ENTRIES_MAP_CREATOR.createMap(lastLogId));

        return super.getLogEntries(lastLogId);
    }
}
