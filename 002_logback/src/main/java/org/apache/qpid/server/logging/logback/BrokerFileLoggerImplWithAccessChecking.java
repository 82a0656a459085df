/*
 * Subclass of BrokerFileLoggerImpl that puts authorise checks in front of statistics resets and
 * file downloads, and routes context-variable changes through tasks given to doOnConfigThread and
 * awaited by doSync. Each task runs the matching super method in execute and reports itself
 * through getObject, getAction and getArguments. getFile and getFiles pass their argument to
 * authorise as a map built by a FixedKeyMapCreator under the key fileName. getAllFiles authorises
 * with the operation alone. In every authorised method the check comes first, so super is reached
 * only when authorise returns normally.
 */
package org.apache.qpid.server.logging.logback;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.qpid.server.configuration.updater.Task;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.model.Content;
import org.apache.qpid.server.security.access.Operation;
import org.apache.qpid.server.util.FixedKeyMapCreator;

final class BrokerFileLoggerImplWithAccessChecking extends BrokerFileLoggerImpl
{
    /**
     * Hands attributes and the parent broker to BrokerFileLoggerImpl unchanged.
     */
    BrokerFileLoggerImplWithAccessChecking(Map<String, Object> attributes,
                                    Broker<?> broker)
    {
        super(attributes, broker);
    }

    /**
     * Delegates to super with nothing added.
     */
    @Override
    public Map<String, Object> getStatistics(final List<String> statistics)
    {
        return super.getStatistics(statistics);
    }

    @Override
    public String setContextVariable(final String name, final String value)
    {
        // doSync turns the future produced by doOnConfigThread into the returned String.
        return doSync(doOnConfigThread(new Task<CompletableFuture<String>, RuntimeException>()
        {
            @Override
            public CompletableFuture<String> execute()
            {
                // The super call runs inside execute and its result is wrapped in an already
                // completed future.
                return CompletableFuture.completedFuture(BrokerFileLoggerImplWithAccessChecking.super.setContextVariable(
                        name,
                        value));
            }

            @Override
            public String getObject()
            {
                return BrokerFileLoggerImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "setContextVariable";
            }

            // Per-task cache of the argument text, filled on the first getArguments call.
            private String _args;
            @Override
            public String getArguments()
            {
                if (_args == null)
                {
                    // For name "x" and value "y" this gives name=x,value=y; a null value appears
                    // as value=null.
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
                return CompletableFuture.completedFuture(BrokerFileLoggerImplWithAccessChecking.super.removeContextVariable(
                        name));
            }

            @Override
            public String getObject()
            {
                return BrokerFileLoggerImplWithAccessChecking.this.toString();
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
                    // Only the name is recorded, e.g. name=x.
                    _args = "name=" + name;
                }
                return _args;
            }
        }));
    }

    @Override
    public void resetStatistics()
    {
        // Checked on the calling thread before the task is created, so a throwing authorise stops
        // the reset before it is scheduled.
        authorise(Operation.INVOKE_METHOD("resetStatistics"));

        doSync(doOnConfigThread(new Task<CompletableFuture<Void>, RuntimeException>()
        {
            @Override
            public CompletableFuture<Void> execute()
            {
                BrokerFileLoggerImplWithAccessChecking.super.resetStatistics();
                // Void future, so it completes with null.
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public String getObject()
            {
                return BrokerFileLoggerImplWithAccessChecking.this.toString();
            }

            @Override
            public String getAction()
            {
                return "resetStatistics";
            }

            @Override
            public String getArguments()
            {
                // No arguments to describe for a reset.
                return null;
            }
        }));
    }

    /**
     * Creator for the argument map that getFile passes to authorise, holding the file name under
     * the key fileName.
     */
    private static final FixedKeyMapCreator GET_FILE_MAP_CREATOR = new FixedKeyMapCreator("fileName");

    @Override
    public Content getFile(final String fileName)
    {
        // The check precedes the super call, so no file content is produced unless authorise
        // returns normally.
        authorise(Operation.INVOKE_METHOD("getFile"), GET_FILE_MAP_CREATOR.createMap(fileName));
        return super.getFile(fileName);
    }

    /**
     * A separate creator with the same key as GET_FILE_MAP_CREATOR; here the whole set of names is
     * passed as the single value.
     */
    private static final FixedKeyMapCreator GET_FILES_MAP_CREATOR = new FixedKeyMapCreator("fileName");

    @Override
    public Content getFiles(final Set<String> fileName)
    {
        // The set is handed over as one value under fileName, so the check sees every requested
        // name at once.
        authorise(Operation.INVOKE_METHOD("getFiles"), GET_FILES_MAP_CREATOR.createMap(fileName));
        return super.getFiles(fileName);
    }


    @Override
    public Content getAllFiles()
    {
        // No argument map is given, since getAllFiles takes no parameters.
        authorise(Operation.INVOKE_METHOD("getAllFiles"));
        return super.getAllFiles();
    }


}
