// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.adapter;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

import javax.management.ObjectName;

/**
 * Feeds an entity's sensors over JMX: polled MBean attributes, MBean notifications and whether an
 * MBean is reachable. The JMX connection is made when the adapter is activated, to the entity's
 * JMX_SERVICE_URL unless a JmxHelper is given.
 */
public class JmxSensorAdapter extends AbstractSensorAdapter {
    public static final long JMX_CONNECTION_TIMEOUT_MS = 120 * 1000L;
    public static final long DEFAULT_PERIOD_MS = 500;

    /** Something that runs while the adapter is active. */
    abstract static class Subscription {
        abstract void start();
        abstract void stop();
    }

    private final long periodMillis;
    private volatile JmxHelper helper;
    private volatile boolean connectedHere;
    private volatile boolean active;
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

    public JmxSensorAdapter() {
        this(Collections.emptyMap(), null);
    }

    /** Flags: "period", the polling period (a number of milliseconds, or a duration with toMilliseconds()). */
    public JmxSensorAdapter(Map<?, ?> flags) {
        this(flags, null);
    }

    public JmxSensorAdapter(Map<?, ?> flags, JmxHelper helper) {
        this.periodMillis = toMillis(flags.containsKey("period") ? flags.get("period") : DEFAULT_PERIOD_MS);
        this.helper = helper;
    }

    static long toMillis(Object period) {
        if (period instanceof Number) return ((Number) period).longValue();
        if (period instanceof CharSequence) return Long.parseLong(period.toString().trim());
        try {
            Method toMilliseconds = period.getClass().getMethod("toMilliseconds");
            return ((Number) toMilliseconds.invoke(period)).longValue();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid period " + period, e);
        }
    }

    public JmxHelper getHelper() {
        return helper;
    }

    public String getConnectionUrl() {
        JmxHelper h = helper;
        if (h != null) return h.getConnectionUrl();
        return (entity != null) ? new JmxHelper(entity).getConnectionUrl() : null;
    }

    public JmxObjectNameAdapter objectName(String name) {
        return new JmxObjectNameAdapter(this, JmxHelper.toObjectName(name));
    }

    public JmxObjectNameAdapter objectName(ObjectName name) {
        return new JmxObjectNameAdapter(this, name);
    }

    /** Starts the subscription now if the adapter is active, else when it is activated. */
    void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
        if (active) subscription.start();
    }

    ScheduledFuture<?> schedulePoll(Runnable job) {
        return registry.scheduleAtFixedRate(job, periodMillis);
    }

    @Override
    public void activateAdapter() {
        super.activateAdapter();
        if (helper == null) helper = new JmxHelper(entity);
        if (!helper.isConnected()) {
            helper.connect(JMX_CONNECTION_TIMEOUT_MS);
            connectedHere = true;
        }
        active = true;
        for (Subscription subscription : subscriptions) {
            subscription.start();
        }
    }

    @Override
    public void deactivateAdapter() {
        active = false;
        for (Subscription subscription : subscriptions) {
            subscription.stop();
        }
        if (connectedHere && helper != null) {
            helper.disconnect();
            connectedHere = false;
        }
        super.deactivateAdapter();
    }

    @Override
    public String toString() {
        return "JmxSensorAdapter[" + (helper != null ? helper.getConnectionUrl() : entity) + "]";
    }
}
