// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.adapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import brooklyn.entity.basic.EntityLocal;

/**
 * The sensor adapters of one entity, with the thread that runs their pollers.
 */
public class SensorRegistry {
    private static final Logger LOG = LoggerFactory.getLogger(SensorRegistry.class);

    private final EntityLocal entity;
    private final List<AbstractSensorAdapter> adapters = new CopyOnWriteArrayList<AbstractSensorAdapter>();
    private ScheduledExecutorService scheduler;
    private boolean activated;
    private boolean closed;

    public SensorRegistry(EntityLocal entity) {
        this.entity = entity;
    }

    public EntityLocal getEntity() {
        return entity;
    }

    /** Gives the adapter this registry's entity, and returns it; if already activated, activates it too. */
    public <T extends AbstractSensorAdapter> T register(T adapter) {
        boolean activateNow;
        synchronized (this) {
            if (closed) throw new IllegalStateException(this + " is closed");
            adapter.register(this);
            adapters.add(adapter);
            activateNow = activated;
        }
        if (activateNow) adapter.activateAdapter();
        return adapter;
    }

    /** Activates every registered adapter that is not yet active. */
    public void activateAdapters() {
        synchronized (this) {
            if (closed) throw new IllegalStateException(this + " is closed");
            activated = true;
        }
        for (AbstractSensorAdapter adapter : adapters) {
            if (!adapter.isActivated()) adapter.activateAdapter();
        }
    }

    /** Deactivates the adapters (stopping their pollers and listeners) and ends the poller thread. */
    public void close() {
        ScheduledExecutorService oldScheduler;
        synchronized (this) {
            closed = true;
            activated = false;
            oldScheduler = scheduler;
            scheduler = null;
        }
        for (AbstractSensorAdapter adapter : adapters) {
            try {
                adapter.deactivateAdapter();
            } catch (RuntimeException e) {
                LOG.warn("Error deactivating " + adapter + " of " + entity, e);
            }
        }
        if (oldScheduler != null) oldScheduler.shutdownNow();
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /** Runs the job every periodMillis, starting at once, until cancelled or the registry is closed. */
    public synchronized ScheduledFuture<?> scheduleAtFixedRate(final Runnable job, long periodMillis) {
        if (closed) throw new IllegalStateException(this + " is closed");
        if (scheduler == null) {
            final String threadName = "sensor-poller-" + entity.getId();
            scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, threadName);
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        Runnable safeJob = new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } catch (Throwable t) {
                    // an exception would stop all later runs of the job
                    LOG.warn("Error polling for " + entity + ": " + t, t);
                }
            }
        };
        return scheduler.scheduleAtFixedRate(safeJob, 0, Math.max(1, periodMillis), TimeUnit.MILLISECONDS);
    }

    @Override
    public String toString() {
        return "SensorRegistry[" + entity + "]";
    }
}
