/*
 * Combines an actor's queue length, relative processing time and received-message rate into one
 * workload figure, published as a Double on the target sensor. setEntity subscribes to the three
 * sensors and seeds the fields from the entity's current attributes. Each later event updates one
 * field and recomputes. Nothing is published until the first such event arrives.
 */
package monterey.brooklyn.enricher;

import brooklyn.enricher.basic.AbstractEnricher;
import brooklyn.entity.basic.EntityLocal;
import brooklyn.event.AttributeSensor;
import brooklyn.event.Sensor;
import brooklyn.event.SensorEvent;
import brooklyn.event.SensorEventListener;
import brooklyn.util.GroovyJavaMethods;

import monterey.brooklyn.Actor;

class ActorWorkloadEnricher extends AbstractEnricher {
    
    protected AttributeSensor<Double> target;
    
    long queueLength;

    double relativeProcessingTime;

    double messagesReceivedPerSec;
    
    /**
     * One listener serves all three subscriptions and tells them apart by sensor; any other sensor
     * is rejected with IllegalArgumentException.
     */
    SensorEventListener<Object> eventListener = new SensorEventListener<Object>() {
            @Override 
            public void onEvent(SensorEvent<Object> event) {
                assert entity.equals(event.getSource());
                Sensor<?> sensor = event.getSensor();
                Object value = event.getValue();

                if (sensor.equals(Actor.QUEUE_LENGTH)) {
                    queueLength = (Long) value;
                } else if (sensor.equals(Actor.RELATIVE_PROCESSING_TIME)) {
                    relativeProcessingTime = (Double) value;
                } else if (sensor.equals(Actor.MESSAGES_RECEIVED_PER_SECOND)) {
                    messagesReceivedPerSec = (Double) value;
                } else {
                    throw new IllegalArgumentException("Unexpected event type "+sensor+": "+event);
                }
                recalculate();
            }
        };

    public ActorWorkloadEnricher(AttributeSensor<Double> target) {
        this.target = target;
    }
    
    @Override
    public void setEntity(EntityLocal entity) {
        super.setEntity(entity);
        subscribe(entity, Actor.QUEUE_LENGTH, eventListener);
        subscribe(entity, Actor.RELATIVE_PROCESSING_TIME, eventListener);
        subscribe(entity, Actor.MESSAGES_RECEIVED_PER_SECOND, eventListener);

        // Missing attributes default to zero, so recalculate never unboxes a null before the first
        // event.
        queueLength = (Long) GroovyJavaMethods.elvis(entity.getAttribute(Actor.QUEUE_LENGTH), Long.valueOf(0L));
        relativeProcessingTime = (Double) GroovyJavaMethods.elvis(entity.getAttribute(Actor.RELATIVE_PROCESSING_TIME), Double.valueOf(0.0));
        messagesReceivedPerSec = (Double) GroovyJavaMethods.elvis(entity.getAttribute(Actor.MESSAGES_RECEIVED_PER_SECOND), Double.valueOf(0.0));
    }
    
    void recalculate() {
        // Guards the division; with no received messages the time per message is 0, which makes
        // the whole workload 0 whatever the queue length.
        double timePerMsgSecs = messagesReceivedPerSec > 0 ? relativeProcessingTime / messagesReceivedPerSec : 0;
        double newVal = 0;

        // Example: 10 msg/s and relative time 0.5 give 0.05 s per message. A queue of 500 gives a
        // factor of 0.25, adding 500*0.05*0.25 = 6.25 to the base 0.5, for 6.75. From a queue of
        // 1000 upward the factor stays at 1.
        if (queueLength > 0) {
            // Want to increase on the queue size, but not too much (or else will increase too much when given lots of messages).
            // The queue term is scaled by (queueLength / 1000)^2, capped at 1.
            newVal = (messagesReceivedPerSec * timePerMsgSecs) + 
                    (queueLength*timePerMsgSecs) * Math.min(1, Math.pow(queueLength / 1000d, 2));
        } else {
            // Equals relativeProcessingTime whenever messagesReceivedPerSec is positive, since the
            // rate cancels out.
            newVal = messagesReceivedPerSec * timePerMsgSecs;
        }
        
        entity.setAttribute(target, newVal);
    }
}
