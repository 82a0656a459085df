/*
 * Exposes one venue over JMX. MBean calls arrive with plain strings, which are wrapped as
 * TransitionId, BasicActorRef, VenueId or BrokerId and passed to the venue's inbound control. The
 * venue's outbound events go the other way: each becomes a notification with a rising sequence
 * number, sent through a single broadcaster. register wraps this object in a StandardEmitterMBean
 * that shares that broadcaster, then listens for actor lifecycle changes so each added actor gets
 * its own status MBean. unregister stops that listening, drops the actor MBeans and then the
 * venue's own MBean. Metrics reports are turned into open types before they are sent, so a generic
 * JMX client can read them.
 */
package monterey.venue.management.impl.jmx;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;
import javax.management.StandardMBean;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.ActorLifecycleListener;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.NodeDescriptions;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundListener;
import monterey.venue.management.jmx.ActorControllerMBean;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * The venue's JMX MBean: each operation is delegated to the venue's inbound control, and each
 * outbound event of the venue is sent as a JMX notification of type "monterey.event.[method]".
 * 
 * The user data of an event notification is a map of strings (see
 * {@link monterey.venue.management.jmx.VenueNotificationListenerToVenueOutboundListener}); a
 * request for a new actor carries the {@link ActorSpec}; metrics reports carry the venue's
 * metrics as {@link CompositeData} and the actors' metrics as {@link TabularData}.
 */
public class VenueController implements VenueControllerMBean, VenueOutboundListener {

    private static final Logger LOG = new LoggerFactory().getLogger(VenueController.class);

    /** The object name of a venue's MBean, formatted with the venue id */
    public static final String OBJECT_NAME_FORMAT = "monterey:type=Venue,id=%s";
    /**
     * Formatted with the venue id and then the actor id; for venue v1 and actor a7 this gives
     * monterey:type=Actor,venue=v1,id=a7. Both ids are inserted unquoted, so they must be legal
     * ObjectName values.
     */
    public static final String ACTOR_OBJECT_NAME_FORMAT = "monterey:type=Actor,venue=%s,id=%s";

    /**
     * sendEvent appends the outbound method's name to this prefix, so onActorCreated is sent as
     * monterey.event.onActorCreated.
     */
    public static final String NOTIFICATION_PREFIX = "monterey.event.";
    /**
     * The two metrics types share the prefix but do not match any method name; they are sent by
     * onVenueMetricsReport and onActorMetricsReport.
     */
    public static final String VENUE_METRICS_NOTIFICATION = "monterey.event.metrics.venue";
    public static final String ACTOR_METRICS_NOTIFICATION = "monterey.event.metrics.actors";

    /**
     * There are thirteen types: one per listener method, requestNewActor, and the two metrics
     * reports. They are advertised through the MBeanNotificationInfo built in the constructor, so
     * any new event type should also be listed here.
     */
    private static final String[] EVENT_TYPES = new String[] {
            "monterey.event.onVenueStarted", "monterey.event.onActorCreated", 
            "monterey.event.onActorTerminated", "monterey.event.onActorMoveOutComplete", 
            "monterey.event.onActorMoveInComplete", "monterey.event.onVenueShuttingDown", 
            "monterey.event.onTransitionError", "monterey.event.onBrokerSwitchedOver", 
            "monterey.event.onBrokerAdded", "monterey.event.onBrokerRemoved", 
            "monterey.event.requestNewActor", VENUE_METRICS_NOTIFICATION, ACTOR_METRICS_NOTIFICATION};

    /** The JMX form of a venue's metrics, as read by {@link VenueMetrics#fromJmxCompositeData} */
    public static final CompositeType VENUE_METRICS_TYPE;

    static {
        try {
            // The item names must be exactly the keys that toJmxCompositeData puts. The values
            // must match these open types in order: String, Integer, then three Longs. Otherwise
            // CompositeDataSupport throws OpenDataException.
            VENUE_METRICS_TYPE = new CompositeType("VenueMetrics", "Metrics of a venue", 
                    new String[] {"venueId", "numActors", "queueLength", "totalMessagesReceived", 
                            "totalMessagesSent"}, 
                    new String[] {"Venue id", "Number of actors", "Messages queued in the venue", 
                            "Total messages received", "Total messages sent"}, 
                    new OpenType<?>[] {SimpleType.STRING, SimpleType.INTEGER, SimpleType.LONG, 
                            SimpleType.LONG, SimpleType.LONG});
        } catch (OpenDataException e) {
            // The type definition is fixed, so failing here means the definition itself is wrong.
            // Failing class loading is also the only way to leave this path, because the final
            // static field must be assigned on every path that completes.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Every MBean operation and attribute is answered by this object; the constructor rejects
     * null.
     */
    private final VenueInboundControl inboundControl;
    /**
     * May be null; register then only logs, and nothing is ever registered.
     */
    private final MBeanServer mbeanServer;
    /**
     * Read once at construction. It fills in both object names and stands in for a missing venue
     * id in metrics.
     */
    private final VenueId venueId;
    private final ObjectName objectName;
    /**
     * Shared with the StandardEmitterMBean built in register, so notifications sent here reach
     * listeners added through the MBean server.
     */
    private final NotificationBroadcasterSupport broadcaster;
    /**
     * Each notification takes the next value, starting at 1. Being atomic, concurrent senders
     * never get the same number and need no lock.
     */
    private final AtomicLong sequenceNumber = new AtomicLong();
    /**
     * Written only under the lock of register and unregister. It is volatile so that isRegistered
     * can read it without that lock.
     */
    private volatile boolean registered;

    /**
     * Calls inboundControl.getVenueId at once, so the inbound control must already know its venue
     * id. A venue id that does not form a valid ObjectName makes the constructor throw an
     * unchecked exception.
     */
    public VenueController(VenueInboundControl inboundControl, MBeanServer mbeanServer) {
        this.inboundControl = Preconditions.checkNotNull(inboundControl, "inboundControl");
        this.mbeanServer = mbeanServer;
        this.venueId = inboundControl.getVenueId();
        this.objectName = getObjectName(venueId);
        this.broadcaster = new NotificationBroadcasterSupport(new MBeanNotificationInfo(EVENT_TYPES, 
                Notification.class.getName(), "Events and metrics reports of the venue"));
    }

    /** Registers the MBean of each actor added to the venue, and unregisters it when removed. */
    private final ActorLifecycleListener actorMBeans = new ActorLifecycleListener() {
        // The status is read from the inbound control on each getStatus call, so it stays current
        // without updates. A registration failure is only logged, so adding an actor never fails
        // because of JMX.
        @Override public void onActorAdded(final ActorRef actorRef) {
            try {
                mbeanServer.registerMBean(new StandardMBean(new ActorControllerMBean() {
                    @Override public String getStatus() {
                        return inboundControl.getActorStatus(actorRef).name();
                    }}, ActorControllerMBean.class), getActorObjectName(actorRef));
            } catch (JMException e) {
                LOG.warn(e, "Venue %s failed to register the MBean of actor %s", venueId, actorRef);
            }
        }
        // A missing MBean, for example one whose registration failed earlier, is logged at debug
        // level only.
        @Override public void onActorRemoved(ActorRef actorRef) {
            try {
                mbeanServer.unregisterMBean(getActorObjectName(actorRef));
            } catch (JMException e) {
                LOG.debug("Venue %s had no MBean of actor %s", venueId, actorRef);
            }
        }};

    private ObjectName getActorObjectName(ActorRef actorRef) throws MalformedObjectNameException {
        return new ObjectName(String.format(ACTOR_OBJECT_NAME_FORMAT, venueId.getId(), actorRef.getId()));
    }

    /**
     * Wraps the checked MalformedObjectNameException in an unchecked exception, so callers and the
     * constructor need no throws clause.
     */
    public static ObjectName getObjectName(VenueId venueId) {
        try {
            return new ObjectName(String.format(OBJECT_NAME_FORMAT, venueId.getId()));
        } catch (MalformedObjectNameException e) {
            throw Throwables.propagate(e);
        }
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    /**
     * Registers this controller in the MBean server (if any), replacing an MBean left under the
     * same name.
     */
    public synchronized void register() {
        // Leaves registered false, so a later unregister returns at once.
        if (mbeanServer == null) {
            LOG.info("Venue %s has no MBean server; not registering %s", venueId, objectName);
            return;
        }
        // Makes repeated calls harmless; together with synchronized, the MBean is registered at
        // most once per controller.
        if (registered) {
            return;
        }
        try {
            // Exposes the VenueControllerMBean methods of this object and routes listener
            // registration to the shared broadcaster.
            StandardEmitterMBean mbean = new StandardEmitterMBean(this, VenueControllerMBean.class, broadcaster);
            try {
                mbeanServer.registerMBean(mbean, objectName);
            } catch (InstanceAlreadyExistsException e) {
                LOG.warn("Venue %s replacing MBean already registered as %s", venueId, objectName);
                mbeanServer.unregisterMBean(objectName);
                mbeanServer.registerMBean(mbean, objectName);
            }
            // Set only after registration succeeds. The lifecycle listener is added after it, so
            // actor MBeans are created only while this controller is registered.
            registered = true;
            inboundControl.addActorLifecycleListener(actorMBeans);
            LOG.info("Venue %s registered MBean %s", venueId, objectName);
        } catch (JMException e) {
            LOG.warn(e, "Venue %s failed to register MBean %s", venueId, objectName);
            // Rethrown as an unchecked exception; registered stays false, so register may be
            // called again.
            throw Throwables.propagate(e);
        }
    }

    /** Unregisters this controller from the MBean server; does nothing if not registered. */
    public synchronized void unregister() {
        if (!registered) {
            return;
        }
        // Cleared first, so a concurrent or repeated call returns at once even if the steps below
        // fail.
        registered = false;
        // The listener is removed before the loop, so no new actor MBean appears while the
        // existing ones are dropped. Each current actor's MBean is then unregistered, and any
        // missing one is only logged.
        inboundControl.removeActorLifecycleListener(actorMBeans);
        for (ActorRef actorRef : inboundControl.getActorRefs()) {
            actorMBeans.onActorRemoved(actorRef);
        }
        // Neither catch rethrows, so unregister never fails; registered is already false either
        // way.
        try {
            mbeanServer.unregisterMBean(objectName);
            LOG.info("Venue %s unregistered MBean %s", venueId, objectName);
        } catch (InstanceNotFoundException e) {
            LOG.debug("Venue %s MBean %s was already unregistered", venueId, objectName);
        } catch (JMException e) {
            LOG.warn(e, "Venue %s failed to unregister MBean %s", venueId, objectName);
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    // ---------------------------------------------------------------------------------------
    // MBean operations and attributes

    @Override
    public String[] getActorIds() {
        Collection<String> ids = inboundControl.getActorIds();
        // Sized to the collection, so toArray fills the given array rather than allocating
        // another.
        return ids.toArray(new String[ids.size()]);
    }

    @Override
    public boolean hasActor(String actorId) {
        return inboundControl.hasActor(new BasicActorRef(actorId));
    }

    @Override
    public String[] getImmovableActorIds() {
        return toIds(inboundControl.getActorsMatching(ActorSpec.ActorMovability.IMMOVABLE));
    }

    @Override
    public String[] getMovableActorIds() {
        return toIds(inboundControl.getActorsMatching(ActorSpec.ActorMovability.MOVABLE));
    }

    @Override
    public NodeDescriptions.VenueDescription getVenueDescription() {
        return inboundControl.getVenueDescription();
    }

    @Override
    public boolean isRunning() {
        return inboundControl.isRunning();
    }

    @Override
    public CompositeData getVenueMetrics() {
        // A failure to build the open data is rethrown as an unchecked exception, since this
        // attribute getter declares no checked exceptions.
        try {
            return toJmxCompositeData(inboundControl.getVenueMetrics());
        } catch (OpenDataException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public CompositeData getActorMetrics(String actorId) {
        try {
            // Delegates the conversion to ActorMetrics, which has its own open type; the result is
            // the metrics as last refreshed.
            return inboundControl.getActorMetrics(new BasicActorRef(actorId)).toJmxCompositeData();
        } catch (OpenDataException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void setMetricsNotificationPeriod(int periodMillis) {
        inboundControl.setMetricsNotificationPeriod(periodMillis);
    }

    @Override
    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        inboundControl.setActorMetricsMessageSourceCountingEnablement(enabled);
    }

    @Override
    public String getPrimaryBrokerUrl() {
        BrokerId primary = inboundControl.getPrimaryBroker();
        // With no primary broker the attribute reads as null rather than failing.
        return (primary != null) ? primary.getUrl() : null;
    }

    @Override
    public String[] getBrokerUrls() {
        Collection<BrokerId> brokers = inboundControl.getBrokers();
        List<String> result = new ArrayList<String>(brokers.size());
        for (BrokerId broker : brokers) {
            result.add(broker.getUrl());
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public void setBrokerType(String brokerType, Map<String, String> properties) {
        inboundControl.setBrokerType(brokerType, properties);
    }

    @Override
    public void start(String transitionId) {
        inboundControl.start(new TransitionId(transitionId));
    }

    @Override
    public void shutdown(String transitionId) {
        inboundControl.shutdown(new TransitionId(transitionId));
    }

    @Override
    public String createActor(String transitionId, String specId, String strategy, String type, 
            String displayName, String description, Map<String, ? extends Object> configuration, 
            boolean immovable) {
        // Copies the caller's wildcard-typed map into a Map of String to Object in the same order.
        // A null configuration becomes an empty map, so ActorSpec never receives null.
        Map<String, Object> config = new LinkedHashMap<String, Object>();
        if (configuration != null) {
            config.putAll(configuration);
        }
        // Maps the boolean flag to the movability the spec expects: true gives IMMOVABLE and false
        // gives MOVABLE.
        ActorSpec spec = new ActorSpec(type, specId, displayName, description, config, 
                immovable ? ActorSpec.ActorMovability.IMMOVABLE : ActorSpec.ActorMovability.MOVABLE);
        ActorRef result = inboundControl.createActor(new TransitionId(transitionId), strategy, spec);
        // Returns the id of the reference the venue actually created, which a client can pass to
        // the other actor operations.
        return result.getId();
    }

    @Override
    public void injectActorMessage(String actorId, Serializable payload, String pseudoSenderId) {
        // A null pseudo sender id is passed on as a null sender instead of wrapping null in a
        // BasicActorRef.
        inboundControl.injectActorMessage(new BasicActorRef(actorId), payload, 
                (pseudoSenderId != null) ? new BasicActorRef(pseudoSenderId) : null);
    }

    @Override
    public void moveOutActor(String transitionId, String actorId, String destinationVenueId) {
        inboundControl.moveOutActor(new TransitionId(transitionId), new BasicActorRef(actorId), 
                new VenueId(destinationVenueId));
    }

    @Override
    public void terminateActor(String transitionId, String actorId, boolean force) {
        inboundControl.terminateActor(new TransitionId(transitionId), new BasicActorRef(actorId), force);
    }

    @Override
    public void switchoverPrimaryBroker(String transitionId, String brokerUrl) throws InterruptedException {
        inboundControl.switchoverPrimaryBroker(new TransitionId(transitionId), new BrokerId(brokerUrl));
    }

    @Override
    public void addBroker(String transitionId, String brokerUrl) {
        inboundControl.addBroker(new TransitionId(transitionId), new BrokerId(brokerUrl));
    }

    @Override
    public void removeBroker(String transitionId, String brokerUrl) {
        inboundControl.removeBroker(new TransitionId(transitionId), new BrokerId(brokerUrl));
    }

    // ---------------------------------------------------------------------------------------
    // Outbound events, sent as notifications

    public void requestNewActor(ActorSpec spec) {
        // Not a listener method. Its notification carries the ActorSpec itself as user data, not
        // the string map used for events.
        sendNotification(NOTIFICATION_PREFIX + "requestNewActor", spec);
    }

    @Override
    public void onVenueStarted(TransitionId transitionId) {
        // With no key, the payload holds only transitionId.
        sendEvent("onVenueStarted", transitionId, null, null);
    }

    @Override
    public void onActorCreated(TransitionId transitionId, ActorRef actorRef) {
        sendEvent("onActorCreated", transitionId, "actorRef", idOf(actorRef));
    }

    @Override
    public void onActorTerminated(TransitionId transitionId, ActorRef actorRef) {
        sendEvent("onActorTerminated", transitionId, "actorRef", idOf(actorRef));
    }

    @Override
    public void onActorMoveOutComplete(TransitionId transitionId, ActorRef actorRef) {
        sendEvent("onActorMoveOutComplete", transitionId, "actorRef", idOf(actorRef));
    }

    @Override
    public void onActorMoveInComplete(TransitionId transitionId, ActorRef actorRef) {
        sendEvent("onActorMoveInComplete", transitionId, "actorRef", idOf(actorRef));
    }

    @Override
    public void onVenueShuttingDown(TransitionId transitionId) {
        sendEvent("onVenueShuttingDown", transitionId, null, null);
    }

    @Override
    public void onTransitionError(TransitionId transitionId, Throwable cause) {
        // Only the cause's toString is sent, so listeners receive a string: the stack trace and
        // exception type as an object are not carried. A null cause is sent as a null value.
        sendEvent("onTransitionError", transitionId, "cause", (cause != null) ? cause.toString() : null);
    }

    @Override
    public void onBrokerSwitchedOver(TransitionId transitionId, BrokerId newPrimaryBroker) {
        sendEvent("onBrokerSwitchedOver", transitionId, "newPrimaryBroker", urlOf(newPrimaryBroker));
    }

    @Override
    public void onBrokerAdded(TransitionId transitionId, BrokerId brokerId) {
        sendEvent("onBrokerAdded", transitionId, "brokerId", urlOf(brokerId));
    }

    @Override
    public void onBrokerRemoved(TransitionId transitionId, BrokerId brokerId) {
        sendEvent("onBrokerRemoved", transitionId, "brokerId", urlOf(brokerId));
    }

    /** Publishes the venue's metrics (as last refreshed). */
    public void onVenueMetricsReport(VenueMetrics metrics) throws OpenDataException {
        // OpenDataException reaches the caller; no notification is sent if the conversion fails.
        sendNotification(VENUE_METRICS_NOTIFICATION, toJmxCompositeData(metrics));
    }

    /** Publishes the actors' metrics (as last refreshed), one table row per actor. */
    public void onActorMetricsReport(Map<ActorRef, ActorMetrics> metrics) throws OpenDataException {
        // Only the map's values are used; each row is indexed by the ActorMetrics' own actor id,
        // not by the map key. TabularDataSupport rejects a second row with the same actor id.
        sendNotification(ACTOR_METRICS_NOTIFICATION, ActorMetrics.toJmxTabularData(metrics.values()));
    }

    // ---------------------------------------------------------------------------------------

    private CompositeData toJmxCompositeData(VenueMetrics metrics) throws OpenDataException {
        Map<String, Object> items = new LinkedHashMap<String, Object>();
        // The id inside the metrics wins; when it is absent, this controller's venue id is used
        // instead.
        VenueId id = (metrics.getVenueId() != null) ? metrics.getVenueId() : venueId;
        items.put("venueId", id.getId());
        items.put("numActors", metrics.getNumActors());
        items.put("queueLength", metrics.getQueueLength());
        items.put("totalMessagesReceived", metrics.getTotalMessagesReceived());
        items.put("totalMessagesSent", metrics.getTotalMessagesSent());
        return new CompositeDataSupport(VENUE_METRICS_TYPE, items);
    }

    private void sendEvent(String methodName, TransitionId transitionId, String key, String value) {
        // A HashMap accepts null values. A null transition id is therefore stored under the
        // transitionId key rather than the key being left out, and the same holds for a null
        // value.
        Map<String, String> payload = new HashMap<String, String>();
        payload.put("transitionId", (transitionId != null) ? transitionId.getId() : null);
        if (key != null) {
            payload.put(key, value);
        }
        sendNotification(NOTIFICATION_PREFIX + methodName, payload);
    }

    private void sendNotification(String type, Object userData) {
        if (LOG.isTraceEnabled()) LOG.trace("Venue %s sending notification %s", venueId, type);
        // The source is the venue's object name rather than this object, so listeners can tell
        // venues apart.
        Notification notification = new Notification(type, objectName, sequenceNumber.incrementAndGet(), 
                System.currentTimeMillis());
        notification.setUserData(userData);
        // The broadcaster is built without an executor, so listeners run in the sending thread
        // before this returns.
        broadcaster.sendNotification(notification);
    }

    private static String[] toIds(Collection<ActorRef> refs) {
        // Sized from refs.size(); the collection must not change while it is copied, or the loop
        // can overrun or leave nulls at the end.
        String[] result = new String[refs.size()];
        int i = 0;
        for (ActorRef ref : refs) {
            result[i++] = ref.getId();
        }
        return result;
    }

    /**
     * Null-safe so that an event with a null actor is still sent, with a null value.
     */
    private static String idOf(ActorRef ref) {
        return (ref != null) ? ref.getId() : null;
    }

    private static String urlOf(BrokerId brokerId) {
        return (brokerId != null) ? brokerId.getUrl() : null;
    }

    @Override
    public String toString() {
        return "VenueController(" + objectName + ")";
    }
}
