/*
 * Turns an actor's cumulative per-sender message counts into per-sender rates per second over a
 * sliding time window. Each count map from the MESSAGE_SOURCE_COUNTS sensor is queued with its
 * timestamp, and stale snapshots are pruned. Each sender's rate comes from the difference between
 * the oldest and newest snapshots that remain. The result, keyed by the sending Actor, is written
 * to the target attribute on every event.
 */
package monterey.brooklyn.enricher;

import brooklyn.enricher.basic.AbstractTransformingEnricher;
import brooklyn.entity.basic.EntityLocal;
import brooklyn.event.AttributeSensor;
import brooklyn.event.SensorEvent;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.brooklyn.Actor;
import monterey.brooklyn.MontereyNetwork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ActorAvgUsagePerSecEnricher extends AbstractTransformingEnricher<Map> {
    
    private static final Logger LOG = LoggerFactory.getLogger(ActorAvgUsagePerSecEnricher.class);
    
    private final MontereyNetwork montereyNetwork;
    
    private final long timePeriodMs;
    
    /**
     * Parallel to timestamps: index i of both lists describes the same snapshot, so they must be
     * appended and removed together.
     */
    private final LinkedList<Map<ActorRef,Long>> values = new LinkedList<Map<ActorRef,Long>>();
    
    private final LinkedList<Long> timestamps = new LinkedList<Long>();
    
    public ActorAvgUsagePerSecEnricher(MontereyNetwork network, Actor sourceActor, AttributeSensor<Map> target, long timePeriodMs) {
        super(sourceActor, Actor.MESSAGE_SOURCE_COUNTS, target);
        this.montereyNetwork = network;
        this.timePeriodMs = timePeriodMs;
    }
    
    @Override
    public void setEntity(EntityLocal entity) {
        super.setEntity(entity);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public void onEvent(SensorEvent<Map> event) {
        onEvent(event, event.getTimestamp());
    }
    
    /**
     * Takes the event time explicitly, so the window and the published average are computed as of
     * that time rather than the wall clock.
     */
    @SuppressWarnings("unchecked")
    public void onEvent(SensorEvent<Map> event, long eventTime) {

        values.addLast(event.getValue());
        timestamps.addLast(eventTime);
        entity.setAttribute((AttributeSensor<Map>)target, getAverage(eventTime));
    }
    
    /**
     * Uses the wall clock and, because it prunes, also discards stale snapshots as a side effect.
     */
    public Map<Actor, Double> getAverage() {
        return getAverage(System.currentTimeMillis());
    }
    
    /**
     * Keys come only from the newest snapshot. A sender is skipped if it is absent from the oldest
     * snapshot, its count did not rise, or the network cannot resolve its ref. Example: counts of
     * 100 at t=1000 and 400 at t=4000 give (400-100)/3000*1000 = 100 per second. Fewer than two
     * snapshots yield an empty map.
     */
    public Map<Actor, Double> getAverage(long now) {
        pruneValues(now);
        
        if (values.size() < 2) return Collections.emptyMap();
             
        Map<ActorRef, Long> oldest = values.getFirst();
        Map<ActorRef, Long> newest = values.getLast();
        
        long newestTimestamp = timestamps.getLast();
        long oldestTimestamp = timestamps.getFirst();
        long interval = newestTimestamp - oldestTimestamp;

        Map<Actor, Double> result = Maps.newLinkedHashMap();
        for (ActorRef sourceRef : newest.keySet()) {
            Long v1 = oldest.get(sourceRef);
            Long v2 = newest.get(sourceRef);
            if (v1 != null && v2 != null) {
                long diff = v2 - v1;
                if (diff > 0) {
                    Actor actor = montereyNetwork.getActor(sourceRef);
                    if (actor != null) result.put(actor, (double) diff / (double) interval * 1000);
                }
            }
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Calculated avgUsagePerSec for actor {}, for timestamp {}, based on values at {} and {}: result={}", 
                    new Object[] {entity, now, oldestTimestamp, newestTimestamp, result});
        }
        return result;
    }
    
    /**
     * Drops snapshots older than now minus the period but keeps at least two, so with sparse
     * events the window can stretch past timePeriodMs instead of emptying.
     */
    private void pruneValues(long now) {
        while (timestamps.size() > 2 && timestamps.getFirst() < (now-timePeriodMs)) {
            timestamps.removeFirst();
            values.removeFirst();
        }
    }

}
