/*
 * Implements ActorContext for one actor in a venue. Direct sends and publishes share one
 * synchronized path that either writes to JMS and counts the message, or queues it while paused.
 * pauseSends and resumeSends bracket a pause, and resumeSends replays the queue under the same
 * lock, so no new send can slip in ahead of the held ones. Subscriptions go straight to JMS, while
 * termination, lookup and creation are delegated to the venue.
 */
package monterey.actor.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import com.google.common.base.Throwables;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MetricSupport;
import monterey.util.IdGenerator;
import monterey.venue.Venue;
import monterey.venue.jms.JmsActorContext;
import monterey.venue.management.TransitionId;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * The context an actor runs in: its sends and subscriptions go over its JmsActorContext, and are
 * counted in the actor's and the venue's metrics. While sends are paused (a broker switchover)
 * they are held, and sent in order on resume.
 */
public class ActorContextImpl implements ActorContext {

    private final Venue venue;
    private final JmsActorContext jmsContext;
    private final ActorRef self;
    private final Map<String, Object> configuration;
    private final ActorMetrics actorMetrics;
    private final VenueMetrics venueMetrics;
    /**
     * Each held send is {target, topic, payload}, kept in call order; a null target marks a
     * publish.
     */
    private final List<Object[]> pausedSends = new ArrayList<Object[]>();
    /**
     * Read and written only under this object's lock, like pausedSends.
     */
    private boolean paused;

    public ActorContextImpl(Venue venue, JmsActorContext jmsContext, ActorRef self, Map<String, Object> configuration,
            ActorMetrics actorMetrics, VenueMetrics venueMetrics) {
        this.venue = venue;
        this.jmsContext = jmsContext;
        this.self = self;
        this.configuration = configuration;
        this.actorMetrics = actorMetrics;
        this.venueMetrics = venueMetrics;
    }

    @Override
    public ActorRef getSelf() {
        return self;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, ? extends Serializable> getConfigurationParams() {
        return (Map) configuration;
    }

    @Override
    public void sendTo(ActorRef target, Object payload) {
        // A null topic makes send take its direct branch.
        send(target, null, payload);
    }

    @Override
    public void publish(String topic, Object payload) {
        // A null target makes send take its publish branch.
        send(null, topic, payload);
    }

    private synchronized void send(ActorRef target, String topic, Object payload) {
        // While paused nothing reaches JMS, and the metrics are only counted when the send is
        // replayed.
        if (paused) {
            pausedSends.add(new Object[] {target, topic, payload});
            return;
        }
        try {
            if (target != null) {
                jmsContext.sendTo(target, payload);
            } else {
                jmsContext.publish(topic, payload);
            }
        } catch (JMSException e) {
            // Rethrown unchecked, since ActorContext declares no checked exceptions; the metrics
            // below are then not incremented.
            throw Throwables.propagate(e);
        }
        // Counted only after the JMS call returns, so sends that throw are not counted.
        actorMetrics.onMessageSent();
        venueMetrics.onMessageSent();
    }

    public synchronized void pauseSends() {
        paused = true;
    }

    public synchronized void resumeSends() {
        // Cleared first so the replayed sends go to JMS instead of being queued again; send
        // re-enters the lock this thread already holds.
        paused = false;
        for (Object[] send : pausedSends) {
            send((ActorRef) send[0], (String) send[1], send[2]);
        }
        // Cleared only after the loop; an exception from a replay leaves the list as it was.
        pausedSends.clear();
    }

    @Override
    public void subscribe(String topic) {
        try {
            jmsContext.subscribe(topic);
        } catch (JMSException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void unsubscribe(String topic) {
        try {
            jmsContext.unsubscribe(topic);
        } catch (JMSException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void terminate() {
        // Termination is asked of the venue with a new random transition id and force set to
        // false.
        venue.terminateActor(new TransitionId(IdGenerator.makeRandomId(8)), self, false);
    }

    @Override
    public ActorRef lookupActor(String id) {
        return venue.lookupActorRef(id);
    }

    @Override
    public ActorRef newActor(ActorSpec spec) {
        return venue.requestNewActor(spec);
    }

    @Override
    public MetricSupport getMetricSupport() {
        // A new MetricSupportImpl is built on each call, over the same ActorMetrics.
        return new MetricSupportImpl(actorMetrics);
    }
}
