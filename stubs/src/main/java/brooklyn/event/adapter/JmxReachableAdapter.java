// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.adapter;

import java.lang.reflect.Method;
import java.util.concurrent.ScheduledFuture;

import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.base.Function;

/**
 * Polls whether an MBean is registered (false also when the JMX server cannot be reached).
 */
public class JmxReachableAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(JmxReachableAdapter.class);

    private final JmxSensorAdapter adapter;
    private final ObjectName objectName;

    public JmxReachableAdapter(JmxSensorAdapter adapter, ObjectName objectName) {
        this.adapter = adapter;
        this.objectName = objectName;
    }

    /** Calls the function with the result of each poll. */
    public JmxReachableAdapter poll(final Function<? super Boolean, ?> callback) {
        adapter.addSubscription(new JmxSensorAdapter.Subscription() {
            private volatile ScheduledFuture<?> future;

            @Override
            void start() {
                future = adapter.schedulePoll(new Runnable() {
                    @Override
                    public void run() {
                        callback.apply(isReachable());
                    }
                });
            }

            @Override
            void stop() {
                ScheduledFuture<?> f = future;
                if (f != null) f.cancel(false);
            }
        });
        return this;
    }

    /** For a Groovy closure (or any object with a one-argument call method): calls it with the result of each poll. */
    public JmxReachableAdapter poll(final Object closure) {
        if (closure instanceof Function) {
            @SuppressWarnings("unchecked")
            Function<? super Boolean, ?> f = (Function<? super Boolean, ?>) closure;
            return poll(f);
        }
        final Method call;
        try {
            call = closure.getClass().getMethod("call", Object.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Cannot call " + closure, e);
        }
        return poll(new Function<Boolean, Object>() {
            @Override
            public Object apply(Boolean input) {
                try {
                    return call.invoke(closure, input);
                } catch (Exception e) {
                    throw new IllegalStateException("Error calling " + closure, e);
                }
            }
        });
    }

    public boolean isReachable() {
        try {
            JmxHelper helper = adapter.getHelper();
            return helper != null && helper.isConnected() && helper.isRegistered(objectName);
        } catch (RuntimeException e) {
            LOG.debug("Cannot reach {} for {}: {}", new Object[] {objectName, adapter.getEntity(), e.toString()});
            return false;
        }
    }

    @Override
    public String toString() {
        return "JmxReachableAdapter[" + objectName + "]";
    }
}
