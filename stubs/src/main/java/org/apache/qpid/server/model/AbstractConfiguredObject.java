// Stand-in for the broker host: the base of configured objects. Attributes are held in a map
// (defaults from @ManagedAttribute), tasks run on one config thread, access is asked of the broker.
package org.apache.qpid.server.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.google.common.reflect.TypeToken;

import org.apache.qpid.server.configuration.updater.Task;
import org.apache.qpid.server.security.access.Operation;

public abstract class AbstractConfiguredObject<X> implements ConfiguredObject<X>
{
    /**
     * This stub runs the tasks of every object on one daemon thread shared across the JVM, unlike
     * the broker, where each configured object uses the task executor of its own tree.
     */
    private static final ExecutorService CONFIG_THREAD = Executors.newSingleThreadExecutor(r ->
    {
        Thread thread = new Thread(r, "config");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<String, Object> _attributes;
    private final ConfiguredObject<?> _parent;
    private final List<ConfiguredObject<?>> _children = new CopyOnWriteArrayList<>();
    private final Map<String, String> _context = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> _statistics = new ConcurrentHashMap<>();

    protected AbstractConfiguredObject(Map<String, Object> attributes, ConfiguredObject<?> parent)
    {
        _attributes = new HashMap<>(attributes);
        _parent = parent;
        if (parent instanceof AbstractConfiguredObject)
        {
            ((AbstractConfiguredObject<?>) parent)._children.add(this);
        }
    }

    @Override
    public String getName()
    {
        return (String) getAttribute("name");
    }

    @Override
    public ConfiguredObject<?> getParent()
    {
        return _parent;
    }

    public <C> List<C> getChildren(Class<C> type)
    {
        return _children.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    public Object getAttribute(String name)
    {
        Object value = _attributes.get(name);
        if (value != null)
        {
            return value;
        }
        // Defaults come back here as the raw annotation string, with no context variable expansion
        // and no conversion to the getter's type, unlike the broker, which resolves and converts
        // attribute values.
        String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Class<?> type : TypeToken.of(getClass()).getTypes().interfaces().rawTypes())
        {
            try
            {
                ManagedAttribute attribute = type.getMethod(getter).getAnnotation(ManagedAttribute.class);
                if (attribute != null && !attribute.defaultValue().isEmpty())
                {
                    return attribute.defaultValue();
                }
            }
            catch (NoSuchMethodException e)
            {
                // not declared by this interface
            }
        }
        return null;
    }

    public String setContextVariable(String name, String value)
    {
        return _context.put(name, value);
    }

    public String removeContextVariable(String name)
    {
        return _context.remove(name);
    }

    public Map<String, Object> getStatistics(List<String> statistics)
    {
        Map<String, Object> values = new HashMap<>();
        _statistics.forEach((name, value) ->
        {
            if (statistics == null || statistics.isEmpty() || statistics.contains(name))
            {
                values.put(name, value.get());
            }
        });
        return values;
    }

    protected void incrementStatistic(String name)
    {
        _statistics.computeIfAbsent(name, key -> new AtomicLong()).incrementAndGet();
    }

    public void resetStatistics()
    {
        _statistics.values().forEach(value -> value.set(0));
    }

    protected <T, E extends Exception> CompletableFuture<T> doOnConfigThread(Task<CompletableFuture<T>, E> task)
    {
        return CompletableFuture.supplyAsync(() ->
        {
            try
            {
                return task.execute();
            }
            catch (Exception e)
            {
                throw new CompletionException(e);
            }
        }, CONFIG_THREAD).thenCompose(future -> future);
    }

    protected <T> T doSync(CompletableFuture<T> future)
    {
        try
        {
            return future.get();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        catch (ExecutionException e)
        {
            Throwable cause = e.getCause() instanceof CompletionException ? e.getCause().getCause() : e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }

    protected void authorise(Operation operation)
    {
        authorise(operation, Collections.emptyMap());
    }

    protected void authorise(Operation operation, Map<String, Object> arguments)
    {
        ConfiguredObject<?> object = this;
        while (object != null && !(object instanceof Broker))
        {
            object = object.getParent();
        }
        Broker.AccessControl accessControl = object == null ? null : ((Broker<?>) object).getAccessControl();
        if (accessControl != null && !accessControl.authorise(this, operation, arguments))
        {
            throw new SecurityException("Permission " + operation + " is denied for " + this);
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[name=" + getName() + "]";
    }
}
