package monterey.venue.management.metrics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import com.google.common.base.Supplier;

import monterey.actor.ActorRef;
import monterey.actor.MetricProvider;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.BasicActorRef;

/**
 * Metrics of one actor: counted by the actor runtime while the actor runs, refreshed
 * periodically by the venue, and carried along with the actor when it moves to another venue.
 */
public class ActorMetrics implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Logger LOG = new LoggerFactory().getLogger(ActorMetrics.class);

    public static final String ACTOR_ID = "actorId";
    public static final String TOTAL_MESSAGES_RECEIVED = "totalMessagesReceived";
    public static final String TOTAL_MESSAGES_SENT = "totalMessagesSent";
    public static final String QUEUE_LENGTH = "queueLength";
    public static final String UP_TIME = "upTime";
    public static final String PROCESSING_TIME = "processingTime";
    public static final String CUSTOM_PROPERTIES = "customProperties";
    public static final String CUSTOM_METRICS = "customMetrics";
    public static final String MESSAGE_SOURCE_COUNTS = "messageSourceCounts";

    private static final String ENTRY_KEY = "key";
    private static final String ENTRY_VALUE = "value";

    /** A map of string to string, as a JMX table of key/value rows (custom properties and metrics). */
    public static final TabularType STRING_MAP_TYPE;

    /** A map of actor id to message count, as a JMX table of key/value rows. */
    public static final TabularType COUNT_MAP_TYPE;

    /** The JMX form of one actor's metrics. */
    public static final CompositeType COMPOSITE_TYPE;

    /** The JMX form of the metrics of many actors, indexed by actor id. */
    public static final TabularType TABULAR_TYPE;

    static {
        try {
            CompositeType stringEntry = new CompositeType("StringMapEntry", "Map entry", 
                    new String[] {ENTRY_KEY, ENTRY_VALUE}, new String[] {"Key", "Value"}, 
                    new OpenType<?>[] {SimpleType.STRING, SimpleType.STRING});
            STRING_MAP_TYPE = new TabularType("StringMap", "Map of strings", stringEntry, 
                    new String[] {ENTRY_KEY});

            CompositeType countEntry = new CompositeType("CountMapEntry", "Map entry", 
                    new String[] {ENTRY_KEY, ENTRY_VALUE}, new String[] {"Key", "Count"}, 
                    new OpenType<?>[] {SimpleType.STRING, SimpleType.LONG});
            COUNT_MAP_TYPE = new TabularType("CountMap", "Map of counts", countEntry, 
                    new String[] {ENTRY_KEY});

            String[] itemNames = new String[] {ACTOR_ID, TOTAL_MESSAGES_RECEIVED, TOTAL_MESSAGES_SENT, 
                    QUEUE_LENGTH, UP_TIME, PROCESSING_TIME, CUSTOM_PROPERTIES, CUSTOM_METRICS, 
                    MESSAGE_SOURCE_COUNTS};
            String[] itemDescriptions = new String[] {"Actor id", "Total messages received", 
                    "Total messages sent", "Messages queued for the actor", "Up time (ms)", 
                    "Total processing time (ms)", "Custom properties set by the actor", 
                    "Custom metrics provided by the actor", "Messages received per source actor"};
            OpenType<?>[] itemTypes = new OpenType<?>[] {SimpleType.STRING, SimpleType.LONG, 
                    SimpleType.LONG, SimpleType.INTEGER, SimpleType.LONG, SimpleType.LONG, 
                    STRING_MAP_TYPE, STRING_MAP_TYPE, COUNT_MAP_TYPE};
            COMPOSITE_TYPE = new CompositeType("ActorMetrics", "Metrics of an actor", itemNames, 
                    itemDescriptions, itemTypes);
            TABULAR_TYPE = new TabularType("ActorMetricsTable", "Metrics of actors, by actor id", 
                    COMPOSITE_TYPE, new String[] {ACTOR_ID});
        } catch (OpenDataException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final ActorRef actorRef;

    private transient Supplier<Integer> queueLengthSupplier;
    private transient MetricProvider metricProvider;

    /** When the up-time clock last (re)started in this venue; not meaningful in another JVM */
    private transient long activeSince;

    /** Up time accumulated before activeSince (e.g. in the venues the actor lived in before) */
    private long previousUpTime;

    private boolean messageSourceCountingEnabled;

    private long totalMessagesReceived;
    private long totalMessagesSent;
    private long processingTime;
    private int queueLength;
    private long upTime;
    private final Map<String, Long> messageSourceCounts = new LinkedHashMap<String, Long>();
    private final Map<String, String> customProperties = new LinkedHashMap<String, String>();
    private final Map<String, Object> customMetrics = new LinkedHashMap<String, Object>();

    public ActorMetrics(ActorRef actorRef) {
        this.actorRef = (actorRef == null || actorRef instanceof Serializable) ? actorRef : 
                new BasicActorRef(actorRef.getId());
        this.activeSince = System.currentTimeMillis();
    }

    /**
     * Reads the JMX form written by {@link #toJmxCompositeData()}.
     */
    public static ActorMetrics fromJmxCompositeData(CompositeData data) throws OpenDataException {
        if (data == null) {
            throw new OpenDataException("No actor metrics data");
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (String key : data.getCompositeType().keySet()) {
            map.put(key, data.get(key));
        }
        return fromMap(map);
    }

    /**
     * Reads a map of metric name to value, as got by turning a row of {@link #TABULAR_TYPE} into
     * a map. The map-valued entries may be maps or the JMX tables written by this class. A
     * missing number counts as 0 and a missing map as empty.
     */
    public static ActorMetrics fromMap(Map<String, ?> map) {
        Object actorId = map.get(ACTOR_ID);
        ActorMetrics result = new ActorMetrics(actorId != null ? new BasicActorRef(actorId.toString()) : null);
        result.totalMessagesReceived = toLong(map.get(TOTAL_MESSAGES_RECEIVED));
        result.totalMessagesSent = toLong(map.get(TOTAL_MESSAGES_SENT));
        result.queueLength = (int) toLong(map.get(QUEUE_LENGTH));
        result.upTime = toLong(map.get(UP_TIME));
        result.previousUpTime = result.upTime;
        result.processingTime = toLong(map.get(PROCESSING_TIME));
        for (Map.Entry<String, Object> entry : toMap(map.get(CUSTOM_PROPERTIES)).entrySet()) {
            result.customProperties.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
        }
        for (Map.Entry<String, Object> entry : toMap(map.get(CUSTOM_METRICS)).entrySet()) {
            result.customMetrics.put(entry.getKey(), parseMetricValue(entry.getValue()));
        }
        for (Map.Entry<String, Object> entry : toMap(map.get(MESSAGE_SOURCE_COUNTS)).entrySet()) {
            result.messageSourceCounts.put(entry.getKey(), toLong(entry.getValue()));
        }
        result.messageSourceCountingEnabled = !result.messageSourceCounts.isEmpty();
        return result;
    }

    /**
     * Builds the JMX table of the given actors' metrics (as last refreshed), one row per actor.
     */
    public static TabularData toJmxTabularData(Collection<ActorMetrics> metricses) throws OpenDataException {
        TabularDataSupport result = new TabularDataSupport(TABULAR_TYPE);
        for (ActorMetrics metrics : metricses) {
            result.put(metrics.toJmxCompositeData());
        }
        return result;
    }

    /**
     * The JMX form of these metrics, as last refreshed.
     */
    public synchronized CompositeData toJmxCompositeData() throws OpenDataException {
        Map<String, Object> items = new LinkedHashMap<String, Object>();
        items.put(ACTOR_ID, actorRef != null ? actorRef.getId() : null);
        items.put(TOTAL_MESSAGES_RECEIVED, totalMessagesReceived);
        items.put(TOTAL_MESSAGES_SENT, totalMessagesSent);
        items.put(QUEUE_LENGTH, queueLength);
        items.put(UP_TIME, upTime);
        items.put(PROCESSING_TIME, processingTime);
        items.put(CUSTOM_PROPERTIES, toStringTable(customProperties));
        items.put(CUSTOM_METRICS, toStringTable(customMetrics));
        TabularDataSupport counts = new TabularDataSupport(COUNT_MAP_TYPE);
        for (Map.Entry<String, Long> entry : messageSourceCounts.entrySet()) {
            counts.put(new CompositeDataSupport(COUNT_MAP_TYPE.getRowType(), 
                    new String[] {ENTRY_KEY, ENTRY_VALUE}, new Object[] {entry.getKey(), entry.getValue()}));
        }
        items.put(MESSAGE_SOURCE_COUNTS, counts);
        return new CompositeDataSupport(COMPOSITE_TYPE, items);
    }

    public void setQueueLengthSupplier(Supplier<Integer> val) {
        queueLengthSupplier = val;
    }

    /**
     * Counts a message received by the actor; when source counting is enabled, also counts it
     * against its source (if known).
     */
    public synchronized void onMessageReceived(ActorRef source) {
        totalMessagesReceived++;
        if (messageSourceCountingEnabled && source != null) {
            Long count = messageSourceCounts.get(source.getId());
            messageSourceCounts.put(source.getId(), (count != null ? count : 0L) + 1);
        }
    }

    public void onMessageReceived() {
        onMessageReceived(null);
    }

    public synchronized void onMessageSent() {
        totalMessagesSent++;
    }

    /** Adds the time (in milliseconds) the actor took to process a message. */
    public synchronized void onProcessingTime(long millis) {
        processingTime += millis;
    }

    /**
     * Called once the actor has completed moving into its new venue: its up-time clock restarts
     * there, so the time spent moving is not counted.
     */
    public synchronized void onMoveInComplete() {
        activeSince = System.currentTimeMillis();
        refreshMetrics();
    }

    /**
     * Enables or disables counting of messages per source actor; disabling drops the counts.
     */
    public synchronized void setMessageSourceCountingEnablement(boolean enabled) {
        messageSourceCountingEnabled = enabled;
        if (!enabled) {
            messageSourceCounts.clear();
        }
    }

    public synchronized boolean isMessageSourceCountingEnabled() {
        return messageSourceCountingEnabled;
    }

    public synchronized void setCustomProperty(String key, String val) {
        customProperties.put(key, val);
    }

    public synchronized void clearCustomProperty(String key) {
        customProperties.remove(key);
    }

    public synchronized void clearCustomProperties() {
        customProperties.clear();
    }

    public synchronized void setMetricProvider(MetricProvider provider) {
        metricProvider = provider;
    }

    public synchronized void clearMetricProvider() {
        metricProvider = null;
        customMetrics.clear();
    }

    /**
     * Recomputes the sampled values: queue length, up time and the custom metrics of the actor's
     * metric provider.
     */
    public synchronized void refreshMetrics() {
        if (queueLengthSupplier != null) {
            Integer val = queueLengthSupplier.get();
            queueLength = (val != null) ? val : 0;
        }
        upTime = previousUpTime + (System.currentTimeMillis() - activeSince);
        if (metricProvider != null) {
            try {
                Map<String, Object> provided = metricProvider.getMetrics();
                customMetrics.clear();
                if (provided != null) {
                    for (Map.Entry<String, Object> entry : provided.entrySet()) {
                        Object val = entry.getValue();
                        customMetrics.put(entry.getKey(), 
                                (val == null || val instanceof Serializable) ? val : val.toString());
                    }
                }
            } catch (RuntimeException e) {
                LOG.warn(e, "Error getting custom metrics of actor %s; keeping previous values", actorRef);
            }
        }
    }

    public ActorRef getActorRef() {
        return actorRef;
    }

    public synchronized long getTotalMessagesReceived() {
        return totalMessagesReceived;
    }

    public synchronized long getTotalMessagesSent() {
        return totalMessagesSent;
    }

    public synchronized int getQueueLength() {
        return queueLength;
    }

    public synchronized long getUpTime() {
        return upTime;
    }

    public synchronized long getProcessingTime() {
        return processingTime;
    }

    public synchronized Map<String, String> getCustomProperties() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, String>(customProperties));
    }

    public synchronized Map<String, Object> getCustomMetrics() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(customMetrics));
    }

    /** Keyed by the sending actor. */
    public synchronized Map<ActorRef, Long> getMessageSourceCounts() {
        Map<ActorRef, Long> result = new LinkedHashMap<ActorRef, Long>();
        for (Map.Entry<String, Long> entry : messageSourceCounts.entrySet()) {
            result.put(new BasicActorRef(entry.getKey()), entry.getValue());
        }
        return Collections.unmodifiableMap(result);
    }

    @Override
    public synchronized String toString() {
        return "ActorMetrics[actor=" + actorRef + ", received=" + totalMessagesReceived + ", sent=" + 
                totalMessagesSent + ", queueLength=" + queueLength + ", upTime=" + upTime + 
                ", processingTime=" + processingTime + "]";
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // Fold the up time so far into previousUpTime: the clock of the receiving JVM restarts it
        long now = System.currentTimeMillis();
        previousUpTime += now - activeSince;
        activeSince = now;
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        activeSince = System.currentTimeMillis();
    }

    private static TabularData toStringTable(Map<String, ?> map) throws OpenDataException {
        TabularDataSupport result = new TabularDataSupport(STRING_MAP_TYPE);
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            Object val = entry.getValue();
            result.put(new CompositeDataSupport(STRING_MAP_TYPE.getRowType(), 
                    new String[] {ENTRY_KEY, ENTRY_VALUE}, 
                    new Object[] {entry.getKey(), val != null ? val.toString() : null}));
        }
        return result;
    }

    private static long toLong(Object val) {
        if (val == null) {
            return 0;
        } else if (val instanceof Number) {
            return ((Number) val).longValue();
        } else {
            return Long.parseLong(val.toString().trim());
        }
    }

    /** Custom metrics travel over JMX as strings; numbers are turned back into numbers. */
    private static Object parseMetricValue(Object val) {
        if (!(val instanceof String)) {
            return val;
        }
        String str = ((String) val).trim();
        try {
            return Long.valueOf(str);
        } catch (NumberFormatException e) {
            // not an integer
        }
        try {
            return Double.valueOf(str);
        } catch (NumberFormatException e) {
            return val;
        }
    }

    private static Map<String, Object> toMap(Object val) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (val instanceof TabularData) {
            for (Object row : ((TabularData) val).values()) {
                CompositeData data = (CompositeData) row;
                result.put(String.valueOf(data.get(ENTRY_KEY)), data.get(ENTRY_VALUE));
            }
        } else if (val instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) val).entrySet()) {
                // A JMX table turned into a map may be keyed by single-element index lists, with
                // each row itself a map (or composite) of key and value
                Object key = entry.getKey();
                if (key instanceof List && ((List<?>) key).size() == 1) {
                    key = ((List<?>) key).get(0);
                }
                Object value = entry.getValue();
                if (value instanceof CompositeData) {
                    value = ((CompositeData) value).get(ENTRY_VALUE);
                } else if (value instanceof Map && ((Map<?, ?>) value).containsKey(ENTRY_VALUE)) {
                    value = ((Map<?, ?>) value).get(ENTRY_VALUE);
                }
                result.put(String.valueOf(key), value);
            }
        } else if (val != null) {
            throw new IllegalArgumentException("Expected a map or a table, but got " + val.getClass().getName());
        }
        return result;
    }
}
