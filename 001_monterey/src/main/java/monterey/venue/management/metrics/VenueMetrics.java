/*
 * Keeps per-venue counters: callers report actors joining or leaving and each message received or
 * sent through synchronized event methods. refreshMetrics copies the live actor-set size and the
 * current supplier value into the snapshot fields that two of the getters return. numActors and
 * queueLength therefore change only when refreshMetrics runs, while the message totals change at
 * once. fromJmxCompositeData rebuilds such a snapshot from JMX open data.
 */
package monterey.venue.management.metrics;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import com.google.common.base.Supplier;

import monterey.actor.ActorRef;
import monterey.venue.management.VenueId;

public class VenueMetrics implements Serializable {
    private static final long serialVersionUID = 1L;

    private final VenueId venueId;
    /**
     * A set, so an actor reported twice (by ActorRef equality) is held once and counted once by
     * refreshMetrics.
     */
    private final Set<ActorRef> actors = new LinkedHashSet<ActorRef>();
    /**
     * Transient, so it is not serialized: after deserialization it is null and refreshMetrics
     * leaves queueLength at its last value.
     */
    private transient Supplier<Integer> queueLengthSupplier;
    private int numActors;
    private int queueLength;
    private long totalMessagesReceived;
    private long totalMessagesSent;

    public VenueMetrics(VenueId venueId) {
        this.venueId = venueId;
    }

    public static VenueMetrics fromJmxCompositeData(CompositeData data) throws OpenDataException {
        // Rebuilt metrics have a null venue id and an empty actor set, so a later refreshMetrics
        // call would reset numActors to 0.
        VenueMetrics result = new VenueMetrics(null);
        // Reading through Number accepts any numeric item type, for example an Integer item read
        // into the long totals below.
        result.numActors = ((Number) data.get("numActors")).intValue();
        result.queueLength = ((Number) data.get("queueLength")).intValue();
        result.totalMessagesReceived = ((Number) data.get("totalMessagesReceived")).longValue();
        result.totalMessagesSent = ((Number) data.get("totalMessagesSent")).longValue();
        return result;
    }

    public void setQueueLengthSupplier(Supplier<Integer> val) { queueLengthSupplier = val; }

    public synchronized void onActorAdded(ActorRef actor) { actors.add(actor); }
    public synchronized void onActorRemoved(ActorRef actor) { actors.remove(actor); }
    public synchronized void onMessageReceived() { totalMessagesReceived++; }
    public synchronized void onMessageSent() { totalMessagesSent++; }

    public synchronized void refreshMetrics() {
        numActors = actors.size();
        // With no supplier set, queueLength keeps its previous value, which starts at 0.
        if (queueLengthSupplier != null) queueLength = queueLengthSupplier.get();
    }

    public VenueId getVenueId() { return venueId; }
    public synchronized int getNumActors() { return numActors; }
    public synchronized long getQueueLength() { return queueLength; }
    public synchronized long getTotalMessagesReceived() { return totalMessagesReceived; }
    public synchronized long getTotalMessagesSent() { return totalMessagesSent; }
}
