// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.adapter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.base.Function;
import com.google.common.base.Functions;

import brooklyn.event.AttributeSensor;

/**
 * Polls one MBean attribute and sets its value on sensors of the entity.
 */
public class JmxAttributeAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(JmxAttributeAdapter.class);

    private final JmxSensorAdapter adapter;
    private final ObjectName objectName;
    private final String attributeName;

    public JmxAttributeAdapter(JmxSensorAdapter adapter, ObjectName objectName, String attributeName) {
        this.adapter = adapter;
        this.objectName = objectName;
        this.attributeName = attributeName;
    }

    /** Sets the attribute's value, converted to the sensor's type, on the sensor each poll. */
    public <T> JmxAttributeAdapter subscribe(final AttributeSensor<T> sensor) {
        return subscribe(sensor, Functions.<Object>identity());
    }

    /** Sets the attribute's value, passed through postProcessor and converted to the sensor's type, on the sensor each poll. */
    public <T> JmxAttributeAdapter subscribe(final AttributeSensor<T> sensor, final Function<Object, ?> postProcessor) {
        adapter.addSubscription(new JmxSensorAdapter.Subscription() {
            private volatile ScheduledFuture<?> future;

            @Override
            void start() {
                future = adapter.schedulePoll(new Runnable() {
                    @Override
                    public void run() {
                        poll(sensor, postProcessor);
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

    private <T> void poll(AttributeSensor<T> sensor, Function<Object, ?> postProcessor) {
        Object value;
        try {
            value = adapter.getHelper().getAttribute(objectName, attributeName);
        } catch (RuntimeException e) {
            LOG.debug("Cannot poll {} of {} for {}: {}", new Object[] {attributeName, objectName, adapter.getEntity(), e.toString()});
            return;
        }
        adapter.getEntity().setAttribute(sensor, coerce(postProcessor.apply(value), sensor.getType()));
    }

    @SuppressWarnings("unchecked")
    static <T> T coerce(Object value, Class<T> type) {
        if (value == null || type == null || type.isInstance(value)) return (T) value;
        if (Collection.class.isAssignableFrom(type) && value.getClass().isArray()) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return (T) list;
        }
        if (type == String.class) return (T) value.toString();
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Integer.class) return (T) Integer.valueOf(n.intValue());
            if (type == Long.class) return (T) Long.valueOf(n.longValue());
            if (type == Double.class) return (T) Double.valueOf(n.doubleValue());
            if (type == Float.class) return (T) Float.valueOf(n.floatValue());
        }
        throw new ClassCastException("Cannot convert " + value + " (" + value.getClass().getName() + ") to " + type.getName());
    }

    @Override
    public String toString() {
        return "JmxAttributeAdapter[" + objectName + ":" + attributeName + "]";
    }
}
