// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.enricher.basic;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.EntityLocal;
import brooklyn.event.Sensor;
import brooklyn.event.SensorEventListener;

/** Subscribes to the source sensor on the producer; subclasses publish to the target sensor on the enricher's entity. */
public abstract class AbstractTransformingEnricher<T> extends AbstractEnricher implements SensorEventListener<T> {
    protected final Entity producer;
    protected final Sensor<T> source;
    protected final Sensor<?> target;

    public AbstractTransformingEnricher(Entity producer, Sensor<T> source, Sensor<?> target) {
        this.producer = producer;
        this.source = source;
        this.target = target;
    }

    @Override
    public void setEntity(EntityLocal entity) {
        super.setEntity(entity);
        subscribe(producer, source, this);
    }
}
