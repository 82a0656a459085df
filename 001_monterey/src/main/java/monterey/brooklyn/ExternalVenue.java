/*
 * Represents a venue that runs outside Brooklyn and is reached over JMX. The constructor reads the
 * connector URL, broker type and JMS admin properties and chains the message-rate enrichers.
 * connect() opens JMX, waits for the venue MBean, pushes settings, builds the lock manager,
 * registers with the MontereyEntityRegistry, configures the broker and runs a venue-addition
 * transition. It then starts the listeners that feed sensors and actor metrics.
 * setMontereyEntityRegistry must be called before connect(), and stop() undoes this work with a
 * shutdown transition and a disconnect.
 */
package monterey.brooklyn;

import brooklyn.enricher.RollingTimeWindowMeanEnricher;
import brooklyn.enricher.TimeWeightedDeltaEnricher;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.java.JavaAppUtils;
import brooklyn.entity.trait.Startable;
import brooklyn.event.adapter.ConfigSensorAdapter;
import brooklyn.event.adapter.JmxHelper;
import brooklyn.event.adapter.JmxObjectNameAdapter;
import brooklyn.event.adapter.JmxPostProcessors;
import brooklyn.event.adapter.JmxSensorAdapter;
import brooklyn.event.adapter.SensorRegistry;
import brooklyn.location.Location;
import brooklyn.util.JavaGroovyEquivalents;
import brooklyn.util.MutableMap;
import brooklyn.util.exceptions.Exceptions;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Sets;

import groovy.time.TimeDuration;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import monterey.actor.ActorSpec;
import monterey.control.TransitionFailureException;
import monterey.control.VenueManager;
import monterey.control.transitions.VenueAdditionTransition;
import monterey.control.transitions.VenueShutdownTransition;
import monterey.venue.DelegatingVenueOutboundControl;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.jmx.VenueInboundControlToJmx;
import monterey.venue.management.jmx.VenueNotificationListenerToVenueOutboundListener;
import monterey.venue.management.metrics.VenueMetrics;

public class ExternalVenue extends AbstractEntity implements Venue, Startable {

    /**
     * Group of the actors whose VENUE_ID attribute matches this venue.
     */
    DynamicGroup actors = new DynamicGroup(
            MutableMap.of("displayName", "Actors at venue "+getVenueId()),
            this);
    {
        // An entity joins the group only if it is a monterey.brooklyn.Actor whose VENUE_ID
        // attribute equals this venue's id. getVenueId() is read on each check and equals is
        // called on it, so a venue id must be configured.
        actors.setEntityFilter(new Predicate<Entity>() {
            @Override
            public boolean apply(Entity e) {
                if ((e instanceof monterey.brooklyn.Actor) && getVenueId().equals(e.getAttribute(monterey.brooklyn.Actor.VENUE_ID))) {
                    return true;
                }
                return false;
            }});
        // A null producer with an always-true filter subscribes to VENUE_ID on every entity. The
        // group is therefore told whenever an actor's venue id changes, for example after a
        // migration.
        actors.addSubscription(null, monterey.brooklyn.Actor.VENUE_ID, Predicates.alwaysTrue());
    }
    
    private final String brokerType;
    private final Map<String, String> jmsAdminProperties;

    /**
     * Created in connect(); until then getVenueLockManager returns null.
     */
    private VenueManager venueLockManager;
    private MontereyEntityRegistry montereyEntityRegistry;

    private VenueInboundControl inboundControl;
    private DelegatingVenueOutboundControl outboundControl;
    /**
     * The sensor registry, JMX helper and adapter are created in connect() and released in stop(),
     * which null-checks them so stop works even if connect never ran.
     */
    private SensorRegistry sensorRegistry;
    private JmxHelper jmxHelper;
    private JmxSensorAdapter jmxAdapter;

    /**
     * Set in connect(). The two metric setters use it with jmxHelper, so calling them before
     * connect fails.
     */
    private ObjectName venueObjectName;

    public ExternalVenue() {
        this(MutableMap.of(), null);
    }
    public ExternalVenue(Map flags) {
        this(flags, null);
    }
    public ExternalVenue(Entity owner) {
        this(MutableMap.of(), owner);
    }
    /**
     * The flags jmxConnectorUrl, brokerType and jmsAdminProperties are required. A missing one
     * throws NullPointerException with the flag name as its message.
     */
    public ExternalVenue(Map flags, Entity owner) {
        super(flags, owner);

        setAttribute(Venue.PLANNED_TERMINATING, false);
        setAttribute(Venue.TERMINATED, false);

        setAttribute(JMX_SERVICE_URL, Preconditions.checkNotNull((String)flags.get("jmxConnectorUrl"), "jmxConnectorUrl"));
        brokerType = (String) Preconditions.checkNotNull(flags.get("brokerType"), "brokerType");
        jmsAdminProperties = (Map) Preconditions.checkNotNull(flags.get("jmsAdminProperties"), "jmsAdminProperties");

        // Per-second rates are derived from the message totals that the venue-metrics listener
        // sets. A rolling mean over MESSAGING_PER_SECOND_PERIOD is then taken of those rates.
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(this, TOTAL_MESSAGES_RECEIVED, MESSAGES_RECEIVED_PER_SECOND));
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(this, TOTAL_MESSAGES_SENT, MESSAGES_SENT_PER_SECOND));
        addEnricher(new RollingTimeWindowMeanEnricher<Double>(this, MESSAGES_RECEIVED_PER_SECOND, AVG_MESSAGES_RECEIVED_PER_SECOND, MESSAGING_PER_SECOND_PERIOD.intValue()));
        addEnricher(new RollingTimeWindowMeanEnricher<Double>(this, MESSAGES_SENT_PER_SECOND, AVG_MESSAGES_SENT_PER_SECOND, MESSAGING_PER_SECOND_PERIOD.intValue()));

        // The location flag is optional. Supplying one here makes a later setLocation fail its
        // empty-locations check.
        if (flags.get("location") != null)
            getLocations().add((Location) flags.get("location"));
    }

    @Override
    public void setMontereyEntityRegistry(MontereyEntityRegistry val) {
        montereyEntityRegistry = val;
    }

    @Override
    public String getVenueId() {
        return getConfig(VENUE_ID);
    }
    public VenueId getVenueIdStronglyTyped() {
        // Wraps the configured id in a new VenueId on every call.
        return new VenueId(getConfig(VENUE_ID));
    }

    @Override
    public VenueManager getVenueLockManager() {
        return venueLockManager;
    }

    @Override
    public void setMetricsNotificationPeriod(int periodMillis) {
        // The remote MBean is written first. If the JMX write throws, the local sensor keeps its
        // old value.
        jmxHelper.setAttribute(venueObjectName, "MetricsNotificationPeriod", periodMillis);
        setAttribute(METRICS_NOTIFICATION_PERIOD, periodMillis);
    }
    
    @Override
    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        jmxHelper.setAttribute(venueObjectName, "ActorMetricsMessageSourceCountingEnablement", enabled);
        setAttribute(ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT, enabled);
    }
    
    
    /**
     * Can succeed only once, while the entity has no location; it emits LOCATION_CHANGED with a
     * null payload.
     */
    public void setLocation(Location location) {
        Preconditions.checkState(getLocations().isEmpty(), "locations already "+getLocations()+"; cannot set to "+location);
        LOG.info("Setting location of external venue "+getVenueId()+" to "+location);
        getLocations().add(location);
        emit(Attributes.LOCATION_CHANGED, null);
    }

    public void connect() {
        jmxHelper = new JmxHelper(this);
        jmxHelper.connect( JmxSensorAdapter.JMX_CONNECTION_TIMEOUT_MS );

        venueObjectName = Venues.getVenueMBeanName(getVenueId());
        // Waits up to 60000 ms for the venue to register its MBean before any attribute is set on
        // it.
        jmxHelper.assertMBeanExistsEventually(venueObjectName, 60000L);

        // Pushes the configured metric settings to the remote venue and mirrors them as sensors.
        setMetricsNotificationPeriod(getConfig(METRICS_NOTIFICATION_PERIOD));
        setActorMetricsMessageSourceCountingEnablement(
                getConfig(ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT));

        VenueControllerMBean venueControllerMBean = jmxHelper.getProxyObject(venueObjectName, VenueControllerMBean.class);
        VenueInboundControlToJmx venueInboundControl = new VenueInboundControlToJmx(getVenueIdStronglyTyped(), venueControllerMBean);
        // The lock manager must exist before the registry add below, because add stores
        // getVenueLockManager() in a map that rejects nulls.
        venueLockManager = new VenueLockManagerImpl(this, getVenueIdStronglyTyped(), venueInboundControl);
        
        montereyEntityRegistry.add(getVenueIdStronglyTyped(), this);

        jmxHelper.addNotificationListener(venueObjectName, new NotificationListener() {
            @Override
            public void handleNotification(Notification notif, Object callback) {
                // Re-emits the venue's request for a new actor as REQUEST_ACTOR carrying the
                // ActorSpec; this listener ignores every other notification type.
                if (notif.getType().equals("monterey.event.requestNewActor")) {
                    emit(REQUEST_ACTOR, (ActorSpec) notif.getUserData());
                }
            }
        });

        jmxHelper.addNotificationListener(venueObjectName, new VenueNotificationListenerToVenueOutboundListener(venueLockManager.getVenueOutboundListener()));
        Map<String, String> adminProperties = new LinkedHashMap<String, String>();
        // Migration mode is inserted first and jmsAdminProperties after it. A same-named key in
        // jmsAdminProperties therefore overrides the mode.
        adminProperties.put(JmsAdmin.ACTOR_MIGRATION_MODE_PROPERTY, getConfig(ACTOR_MIGRATION_MODE).name());
        adminProperties.putAll(jmsAdminProperties);
        venueInboundControl.setBrokerType(brokerType, adminProperties);

        VenueAdditionTransition transition = new VenueAdditionTransition(getVenueIdStronglyTyped());
        transition.setBrooklynAdapter(montereyEntityRegistry);
        // A failed transition propagates unchecked. SERVICE_UP is then never set, although the
        // venue is already in the registry.
        try {
            transition.execute();
        } catch (TransitionFailureException e) {
            throw Exceptions.propagate(e);
        }

        setAttribute(SERVICE_UP, true);
        
        sensorRegistry = new SensorRegistry(this);
        sensorRegistry.register(new ConfigSensorAdapter());
        // Polls the venue MBean every 500 ms (hours, minutes, seconds, millis).
        jmxAdapter = sensorRegistry.register(new JmxSensorAdapter(MutableMap.of("period", new TimeDuration(0,0,0, 500))));
        JmxObjectNameAdapter venueMBeanAdapter = jmxAdapter.objectName(venueObjectName);

        venueMBeanAdapter.attribute("BrokerUrls").subscribe(BROKER_URLS);
        venueMBeanAdapter.attribute("PrimaryBrokerUrl").subscribe(PRIMARY_BROKER_URL);

        venueMBeanAdapter.notification("monterey.event.metrics.venue").subscribe(new NotificationListener() {
            @Override
            public void handleNotification(Notification notif, Object callback) {
                VenueMetrics metrics;
                try {
                    // A conversion failure is rethrown unchecked from the listener, and the
                    // attributes are then left unchanged.
                    metrics = VenueMetrics.fromJmxCompositeData((CompositeData) notif.getUserData());
                } catch (OpenDataException e) {
                    throw Exceptions.propagate(e);
                }
                // These totals feed the per-second enrichers set up in the constructor.
                setAttribute(NUM_ACTORS, metrics.getNumActors());
                setAttribute(TOTAL_MESSAGES_RECEIVED, metrics.getTotalMessagesReceived());
                setAttribute(TOTAL_MESSAGES_SENT, metrics.getTotalMessagesSent());
            }
        });
        
        venueMBeanAdapter.notification("monterey.event.metrics.actors").subscribe(new NotificationListener() {
            @Override
            public void handleNotification(Notification notif, Object callback) {
                Map<List<?>, Map<String, ?>> table = JmxPostProcessors.tabularDataToMapOfMaps((TabularData)notif.getUserData());
                for (Map.Entry<List<?>, Map<String, ?>> entry : table.entrySet()) {
                    // The first element of each row key is the actor id; actors unknown to the
                    // registry are skipped.
                    String actorId = JavaGroovyEquivalents.asString(entry.getKey().get(0));
                    monterey.brooklyn.Actor actor = montereyEntityRegistry.lookupActor(new BasicActorRef(actorId));
                    if (actor != null) {
                        actor.onMetricsChanged(entry.getValue());
                    }
                }
            }
        });

        venueMBeanAdapter.reachable().poll(new Function<Boolean, Void>() {
            @Override
            public Void apply(Boolean input) {
                // Only a definite false counts as failure, and only while the lock manager is not
                // yet failed. The isFailed check stops each later 500 ms poll from repeating the
                // warning; nothing here restores SERVICE_UP.
                if (input != null && Boolean.FALSE.equals(input) && !venueLockManager.isFailed()) {
                    String msg = String.format("Detected failure of %s; cannot reach %s over JMX via %s",
                            ExternalVenue.this, venueObjectName, jmxAdapter.getConnectionUrl());
                    LOG.warn(msg);
                    setAttribute(SERVICE_UP, false);
                    venueLockManager.setFailed(new Exception(msg));
                }
    
                return null;
            }
        });

        JavaAppUtils.connectMXBeanSensors(this, jmxAdapter);

        // Activated last, so every subscription above is in place before polling begins.
        sensorRegistry.activateAdapters();
    }

    @Override
    public void start(@SuppressWarnings("rawtypes") Collection<? extends Location> locs) {
    }

    @Override
    public void stop() {
        // The shutdown transition runs only if the registry holds a manager for this venue, that
        // is after connect registered it.
        if (montereyEntityRegistry != null && montereyEntityRegistry.lookupVenueManager(getVenueIdStronglyTyped()) != null) {
            VenueShutdownTransition transition = new VenueShutdownTransition(getVenueIdStronglyTyped());
            transition.setBrooklynAdapter(montereyEntityRegistry);
            try {
                transition.execute();
            } catch (TransitionFailureException e) {
                throw Exceptions.propagate(e);
            }
        }
        
        if (sensorRegistry != null) sensorRegistry.close();
        if (jmxHelper != null) jmxHelper.disconnect();
        // Unmanages the entity and clears its owner after the JMX resources are closed.
        if (getManagementContext() != null) { getManagementContext().unmanage(this); }
        clearOwner();
    }

    @Override
    public void restart() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Actor> getBalanceableItems() {
        // Copies the current group members into a new ordered set. The cast relies on the group
        // filter admitting only monterey.brooklyn.Actor.
        Set<Actor> result = Sets.newLinkedHashSet();
        for (Entity e : actors.getMembers()) {
            result.add((Actor) e);
        }
        return result;
    }
}
