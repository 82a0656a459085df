// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.enricher;

import brooklyn.enricher.basic.AbstractTransformingEnricher;
import brooklyn.entity.Entity;
import brooklyn.event.AttributeSensor;
import brooklyn.event.Sensor;
import brooklyn.event.SensorEvent;

import com.google.common.base.Function;
import com.google.common.base.Functions;

import groovy.lang.Closure;

/**
 * Publishes the rate of change of a numeric sensor: (value - lastValue) / (time - lastTime) * unitMillis,
 * passed through an optional post-processor. T is the source's type, R the target's.
 */
public class TimeWeightedDeltaEnricher<T extends Number, R> extends AbstractTransformingEnricher<T> {
    private final int unitMillis;
    private final Function<? super Double, ? extends R> postProcessor;
    private Number lastValue;
    private long lastTime;

    public static <T extends Number> TimeWeightedDeltaEnricher<T, Double> getPerSecondDeltaEnricher(Entity producer, Sensor<T> source, Sensor<Double> target) {
        return new TimeWeightedDeltaEnricher<T, Double>(producer, source, target, 1000);
    }

    @SuppressWarnings("unchecked")
    public TimeWeightedDeltaEnricher(Entity producer, Sensor<T> source, Sensor<R> target, int unitMillis) {
        this(producer, source, target, unitMillis, (Function<? super Double, ? extends R>) (Function<?, ?>) Functions.identity());
    }

    public TimeWeightedDeltaEnricher(Entity producer, Sensor<T> source, Sensor<R> target, int unitMillis, Function<? super Double, ? extends R> postProcessor) {
        super(producer, source, target);
        this.unitMillis = unitMillis;
        this.postProcessor = postProcessor;
    }

    public TimeWeightedDeltaEnricher(Entity producer, Sensor<T> source, Sensor<R> target, int unitMillis, final Closure<? extends R> postProcessor) {
        this(producer, source, target, unitMillis, new Function<Double, R>() {
            @Override public R apply(Double input) {
                return postProcessor.call(input);
            }
        });
    }

    @Override
    public void onEvent(SensorEvent<T> event) {
        onEvent(event, event.getTimestamp());
    }

    @SuppressWarnings("unchecked")
    public synchronized void onEvent(SensorEvent<T> event, long eventTime) {
        Number current = event.getValue();
        if (current == null) return;
        if (lastValue != null && eventTime > lastTime) {
            double delta = (current.doubleValue() - lastValue.doubleValue()) / (eventTime - lastTime) * unitMillis;
            entity.setAttribute((AttributeSensor<R>) target, postProcessor.apply(delta));
        }
        if (lastValue == null || eventTime > lastTime) {
            lastValue = current;
            lastTime = eventTime;
        }
    }
}
