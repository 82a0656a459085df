/*
 * Serialises every call into an ActorWrapper with one monitor, so start, resume, suspend,
 * terminate and message delivery never overlap, even when callers use several threads. A delivery
 * updates the received counts before the actor runs and the processing time after it, even when
 * the actor throws.
 */
package monterey.actor.impl;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.MessageContext;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * Passes the handler's calls to the actor one at a time, counting each message and the time the
 * actor spends on it in the actor's and the venue's metrics.
 */
public class ActorSequencer {

    private final ActorWrapper actorWrapper;
    private final ActorMetrics actorMetrics;
    private final VenueMetrics venueMetrics;

    public ActorSequencer(ActorWrapper actorWrapper, ActorMetrics actorMetrics, VenueMetrics venueMetrics) {
        this.actorWrapper = actorWrapper;
        this.actorMetrics = actorMetrics;
        this.venueMetrics = venueMetrics;
    }

    /**
     * Not synchronized, so it reads the wrapper's current actor without waiting for a call in
     * progress.
     */
    public Actor getActor() {
        return actorWrapper.getActor();
    }

    public synchronized void start(ActorContext context, Object userData) throws Exception {
        actorWrapper.start(context, userData);
    }

    public synchronized void resume(ActorContext context, Object state) {
        actorWrapper.resume(context, state);
    }

    public synchronized Object suspend() {
        return actorWrapper.suspend();
    }

    public synchronized void terminate(boolean force) {
        actorWrapper.terminate(force);
    }

    public synchronized void onMessage(Object payload, MessageContext messageContext) {
        // Counted before delivery, so a message whose handling throws still counts as received.
        actorMetrics.onMessageReceived(messageContext.getSource());
        venueMetrics.onMessageReceived();
        long start = System.currentTimeMillis();
        try {
            actorWrapper.onMessage(payload, messageContext);
        } finally {
            // In finally, so the time spent before an exception is recorded too; wall-clock
            // milliseconds, so a message handled in under a millisecond may record 0.
            actorMetrics.onProcessingTime(System.currentTimeMillis() - start);
        }
    }
}
