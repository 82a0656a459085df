// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.management;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractGroup;
import brooklyn.event.Sensor;
import brooklyn.event.SensorEvent;
import brooklyn.event.SensorEventListener;

/**
 * Knows the entities it manages, delivers sensor events to subscribers (in the publishing thread)
 * and runs tasks on a thread pool.
 */
public class ManagementContext {
    private static final Logger LOG = LoggerFactory.getLogger(ManagementContext.class);

    private static volatile ManagementContext defaultInstance;

    /** The context shared by entities that are given no other. */
    public static ManagementContext getDefault() {
        if (defaultInstance == null) {
            synchronized (ManagementContext.class) {
                if (defaultInstance == null) defaultInstance = new ManagementContext();
            }
        }
        return defaultInstance;
    }

    /** A subscription of one listener to one sensor of one producer (or of any producer, when null). */
    public static final class SubscriptionHandle {
        final Object subscriber;
        final Entity producer;
        final Sensor<?> sensor;
        final SensorEventListener<Object> listener;

        SubscriptionHandle(Object subscriber, Entity producer, Sensor<?> sensor, SensorEventListener<Object> listener) {
            this.subscriber = subscriber;
            this.producer = producer;
            this.sensor = sensor;
            this.listener = listener;
        }

        boolean matches(SensorEvent<?> event) {
            return (producer == null || producer == event.getSource()) && sensor.getName().equals(event.getSensor().getName());
        }

        @Override
        public String toString() {
            return "Subscription("+subscriber+" to "+sensor.getName()+" on "+(producer == null ? "*" : producer)+")";
        }
    }

    private static final AtomicInteger POOL_COUNT = new AtomicInteger();

    private final Map<String, Entity> entities = Collections.synchronizedMap(new LinkedHashMap<String, Entity>());
    private final List<SubscriptionHandle> subscriptions = new CopyOnWriteArrayList<SubscriptionHandle>();
    private final ExecutorService executor;

    public ManagementContext() {
        final int pool = POOL_COUNT.incrementAndGet();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "management-"+pool+"-"+count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    public void manage(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    /** Stops managing the entity and its owned children, drops their subscriptions and their group memberships. */
    public void unmanage(Entity entity) {
        for (Entity child : new ArrayList<Entity>(entity.getOwnedChildren())) {
            unmanage(child);
        }
        if (entities.remove(entity.getId()) == null) return;
        for (SubscriptionHandle handle : subscriptions) {
            if (handle.subscriber == entity) subscriptions.remove(handle);
        }
        for (Entity e : getEntities()) {
            if (e instanceof AbstractGroup) ((AbstractGroup) e).removeMember(entity);
        }
    }

    public boolean isManaged(Entity entity) {
        return entities.containsKey(entity.getId());
    }

    public Collection<Entity> getEntities() {
        synchronized (entities) {
            return new ArrayList<Entity>(entities.values());
        }
    }

    public Entity getEntity(String id) {
        return entities.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T> SubscriptionHandle subscribe(Object subscriber, Entity producer, Sensor<T> sensor, SensorEventListener<? super T> listener) {
        SubscriptionHandle handle = new SubscriptionHandle(subscriber, producer, sensor, (SensorEventListener<Object>) listener);
        subscriptions.add(handle);
        return handle;
    }

    public boolean unsubscribe(SubscriptionHandle handle) {
        return subscriptions.remove(handle);
    }

    /** Delivers the event, in this thread, to each matching subscription; a failing listener is logged. */
    @SuppressWarnings("unchecked")
    public void publish(SensorEvent<?> event) {
        for (SubscriptionHandle handle : subscriptions) {
            if (handle.matches(event)) {
                try {
                    // The listener runs in the publishing thread, unlike brooklyn's own
                    // subscription manager, which hands each delivery to its execution manager as
                    // a task. So a slow or blocking listener here holds up the publisher and every
                    // later subscription.
                    handle.listener.onEvent((SensorEvent<Object>) event);
                } catch (Exception e) {
                    LOG.warn("Error delivering "+event+" to "+handle, e);
                }
            }
        }
    }

    public <T> Task<T> submit(Callable<T> callable) {
        return new Task<T>(executor.submit(callable));
    }

    public Task<?> submit(Runnable runnable) {
        return new Task<Object>(executor.submit(runnable, null));
    }

    @Override
    public String toString() {
        return "ManagementContext@"+Integer.toHexString(System.identityHashCode(this));
    }
}
