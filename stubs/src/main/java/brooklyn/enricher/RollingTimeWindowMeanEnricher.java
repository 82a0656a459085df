// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.enricher;

import java.util.LinkedList;

import brooklyn.enricher.basic.AbstractTransformingEnricher;
import brooklyn.entity.Entity;
import brooklyn.event.AttributeSensor;
import brooklyn.event.Sensor;
import brooklyn.event.SensorEvent;

/**
 * Publishes the time-weighted mean of the source's values over the last timePeriodMillis:
 * each value counts for the time until the next value (or until now), within the window.
 */
public class RollingTimeWindowMeanEnricher<T extends Number> extends AbstractTransformingEnricher<T> {
    private final long timePeriodMillis;
    private final LinkedList<Double> values = new LinkedList<Double>();
    private final LinkedList<Long> timestamps = new LinkedList<Long>();

    public RollingTimeWindowMeanEnricher(Entity producer, Sensor<T> source, Sensor<Double> target, long timePeriodMillis) {
        super(producer, source, target);
        this.timePeriodMillis = timePeriodMillis;
    }

    @Override
    public void onEvent(SensorEvent<T> event) {
        onEvent(event, event.getTimestamp());
    }

    @SuppressWarnings("unchecked")
    public synchronized void onEvent(SensorEvent<T> event, long eventTime) {
        if (event.getValue() == null) return;
        values.addLast(event.getValue().doubleValue());
        timestamps.addLast(eventTime);
        entity.setAttribute((AttributeSensor<Double>) target, getAverage(eventTime));
    }

    public synchronized Double getAverage() {
        return getAverage(System.currentTimeMillis());
    }

    /** The time-weighted mean over the window ending at now; null when no value has been seen. */
    public synchronized Double getAverage(long now) {
        long windowStart = now - timePeriodMillis;
        // keep the last value received before the window: it holds at the window's start
        while (timestamps.size() > 1 && timestamps.get(1) <= windowStart) {
            timestamps.removeFirst();
            values.removeFirst();
        }
        if (values.isEmpty()) return null;
        double weightedSum = 0;
        long totalTime = 0;
        for (int i = 0; i < values.size(); i++) {
            long start = Math.max(timestamps.get(i), windowStart);
            long end = (i + 1 < values.size()) ? Math.min(timestamps.get(i + 1), now) : now;
            if (end > start) {
                weightedSum += values.get(i) * (end - start);
                totalTime += end - start;
            }
        }
        if (totalTime == 0) return values.getLast();
        return weightedSum / totalTime;
    }
}
