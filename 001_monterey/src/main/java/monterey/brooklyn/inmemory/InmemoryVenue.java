/*
 * Runs a Monterey venue in the current process and exposes it as a Brooklyn entity that
 * load-balancing policies can work on. Configure must run once before start: it builds a dynamic
 * group of the actors that report this venue's id and re-emits that group's membership changes as
 * balanceable item events. Start builds the venue, connects to its MBean over JMX, and builds the
 * lock manager from a proxy of that MBean. It then records the venue in the shared entity registry
 * and runs the addition transition. Last, it sets up polled and notification-driven sensors,
 * including a reachability check that marks the venue failed. Stop runs the shutdown transition if
 * the registry still knows the venue, then closes sensors and the JMX connection.
 */
package monterey.brooklyn.inmemory;

import brooklyn.enricher.RollingTimeWindowMeanEnricher;
import brooklyn.enricher.TimeWeightedDeltaEnricher;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.java.JavaAppUtils;
import brooklyn.entity.trait.Startable;
import brooklyn.event.SensorEvent;
import brooklyn.event.SensorEventListener;
import brooklyn.event.adapter.ConfigSensorAdapter;
import brooklyn.event.adapter.JmxHelper;
import brooklyn.event.adapter.JmxObjectNameAdapter;
import brooklyn.event.adapter.JmxPostProcessors;
import brooklyn.event.adapter.JmxSensorAdapter;
import brooklyn.event.adapter.SensorRegistry;
import brooklyn.location.Location;
import brooklyn.policy.loadbalancing.BalanceableContainer;
import brooklyn.util.JavaGroovyEquivalents;
import brooklyn.util.MutableMap;
import brooklyn.util.exceptions.Exceptions;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import monterey.actor.ActorSpec;
import monterey.actor.factory.ActorFactoryRegistry;
import monterey.actor.factory.pojo.PojoFactory;
import monterey.brooklyn.Actor;
import monterey.brooklyn.MontereyEntityRegistry;
import monterey.brooklyn.Venue;
import monterey.brooklyn.VenueLockManagerImpl;
import monterey.brooklyn.Venues;
import monterey.control.TransitionFailureException;
import monterey.control.VenueManager;
import monterey.control.transitions.VenueAdditionTransition;
import monterey.control.transitions.VenueShutdownTransition;
import monterey.venue.DelegatingVenueOutboundControl;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.jmx.VenueInboundControlToJmx;
import monterey.venue.management.jmx.VenueNotificationListenerToVenueOutboundListener;
import monterey.venue.management.metrics.VenueMetrics;

public class InmemoryVenue extends AbstractEntity implements Venue, Startable {

    /**
     * Members are the Actor entities whose VENUE_ID attribute equals this venue's id; created in
     * configure, so getBalanceableItems needs configure to have run.
     */
    DynamicGroup actors;
    
    /**
     * Handed to the venue builder in start.
     */
    @SetFromFlag(immutable = true)
    private MBeanServer mbeanServer;
    
    /**
     * Used only to obtain an empty JmsAdmin for the venue in start.
     */
    @SetFromFlag(immutable = true)
    private Broker.BrokerFactory brokerFactory;
    
    /**
     * This field and the JMX fields below are assigned in start; methods that use them, such as
     * the two setters below, fail before start has run.
     */
    private VenueManager venueLockManager;
    private MontereyEntityRegistry montereyEntityRegistry;
    private monterey.venue.Venue venue;
    private VenueInboundControl inboundControl;
    private DelegatingVenueOutboundControl outboundControl;
    private SensorRegistry sensorRegistry;
    private JmxHelper jmxHelper;
    private JmxSensorAdapter jmxAdapter;
    private ObjectName venueObjectName;
    
    /**
     * Makes configure a one-shot call.
     */
    private boolean configured;
    
    public InmemoryVenue() {
        this(MutableMap.of(), null);
    }
    
    public InmemoryVenue(Map flags) {
        this(flags, null);
    }
    
    public InmemoryVenue(Entity owner) {
        this(MutableMap.of(), owner);
    }
    
    public InmemoryVenue(Map properties, Entity owner) {
        super(properties, owner);

        // Totals come from the venue metrics notification set up in start; these enrichers turn
        // them into per-second rates. For example, a received total going from 1000 to 1500 over 5
        // seconds gives 100 per second.
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(this, TOTAL_MESSAGES_RECEIVED, MESSAGES_RECEIVED_PER_SECOND));
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(this, TOTAL_MESSAGES_SENT, MESSAGES_SENT_PER_SECOND));
        // Each rate is then averaged over a rolling window of MESSAGING_PER_SECOND_PERIOD.
        addEnricher(new RollingTimeWindowMeanEnricher<>(this, MESSAGES_RECEIVED_PER_SECOND, AVG_MESSAGES_RECEIVED_PER_SECOND, MESSAGING_PER_SECOND_PERIOD.intValue()));
        addEnricher(new RollingTimeWindowMeanEnricher<>(this, MESSAGES_SENT_PER_SECOND, AVG_MESSAGES_SENT_PER_SECOND, MESSAGING_PER_SECOND_PERIOD.intValue()));
    }

    @Override
    public Entity configure(Map properties) {
        if (configured) throw new IllegalStateException("cannot call configure maunally on MontereyNetwork");
        // Set before any other work, so a call that fails partway through still cannot be
        // repeated.
        configured = true;

        actors = new DynamicGroup(MutableMap.of("displayName", "Actors at "+getVenueId()), this);
        Predicate<Entity> sameVenueActor = new Predicate<Entity>() {
            @Override public boolean apply(Entity e) {
                // An actor with no VENUE_ID attribute is excluded, since equals(null) is false.
                if (e instanceof Actor && (getVenueId().equals(e.getAttribute(Actor.VENUE_ID)))) { 
                    return true;
                } else {
                    return false;
                }
            }
        };
        actors.setEntityFilter(sameVenueActor);

        setAttribute(Venue.PLANNED_TERMINATING, false);
        setAttribute(Venue.TERMINATED, false);
        // Removed from the properties so super.configure never sees it; a missing value fails with
        // a NullPointerException naming the key.
        setAttribute(Venue.JMX_SERVICE_URL, (String) Preconditions.checkNotNull(properties.remove("jmxConnectorUrl"), "jmxConnectorUrl"));
        
        super.configure(properties);

        // re-evaluate group membership whenever any entity's actor venue id changes
        actors.addSubscription(null, Actor.VENUE_ID, Predicates.alwaysTrue());
        
        // Re-emitting membership changes as BalanceableContainer events lets load-balancing
        // policies watching this venue see actors arrive and leave.
        subscribe(actors, DynamicGroup.MEMBER_ADDED, new SensorEventListener<Entity>() {
            @Override public void onEvent(SensorEvent<Entity> event) {
                emit(BalanceableContainer.ITEM_ADDED, event.getValue());
            }});
        
        subscribe(actors, DynamicGroup.MEMBER_REMOVED, new SensorEventListener<Entity>() {
            @Override public void onEvent(SensorEvent<Entity> event) {
                emit(BalanceableContainer.ITEM_REMOVED, event.getValue());
            }});
        
        return this;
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
        // Builds a new VenueId on each call from the same config value.
        return new VenueId(getConfig(VENUE_ID));
    }

    @Override 
    public VenueManager getVenueLockManager() { 
        return venueLockManager; 
    }
    
    /**
     * Sets the metrics notification period, in milliseconds
     */
    @Override
    public void setMetricsNotificationPeriod(int periodMillis) {
        // Writes the MBean attribute first, then mirrors the value into the sensor, so the sensor
        // is not updated if the JMX write throws.
        jmxHelper.setAttribute(venueObjectName, "MetricsNotificationPeriod", periodMillis);
        setAttribute(Venue.METRICS_NOTIFICATION_PERIOD, periodMillis);
    }
    
    /**
     * Enables or disables counting of message sources in actor metrics
     */
    @Override
    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        jmxHelper.setAttribute(venueObjectName, "ActorMetricsMessageSourceCountingEnablement", enabled);
        setAttribute(Venue.ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT, enabled);
    }

    @Override
    public void start(Collection<? extends Location> locs) {
        // Exactly one location is accepted; passing two fails with a message that includes the
        // count 2 and the locations.
        Preconditions.checkArgument(locs.size() == 1, "expected one location, but was "+locs.size()+": "+locs);
        Location loc = Iterables.get(locs, 0);
        
        getLocations().add(loc);
        emit(Attributes.LOCATION_CHANGED, null);
        
        JmsAdmin jmsAdmin = brokerFactory.newEmptyJmsAdmin();
        // The venue's JMS layer takes the configured actor migration mode by its enum name.
        jmsAdmin.configure(MutableMap.of(JmsAdmin.ACTOR_MIGRATION_MODE_PROPERTY, getConfig(ACTOR_MIGRATION_MODE).name()));
        venue = monterey.venue.Venue.builder(getVenueId())
                .actorFactoryRegistry(new ActorFactoryRegistry(MutableMap.of("pojo", new PojoFactory())))
                .displayName(getDisplayName())
                .jmsAdmin(jmsAdmin)
                .mbeanServer(mbeanServer)
                .build();
        venue.protoStart();

        jmxHelper = new JmxHelper(this);
        jmxHelper.connect(JmxSensorAdapter.JMX_CONNECTION_TIMEOUT_MS);
        
        venueObjectName = Venues.getVenueMBeanName(getVenueId());
        // Waits up to 5000 ms for the venue's MBean to be registered before any attribute is set
        // on it.
        jmxHelper.assertMBeanExistsEventually(venueObjectName, 5000);
        // Pushes the configured values through the setters so the MBean and the sensors start out
        // in agreement.
        setMetricsNotificationPeriod(getConfig(METRICS_NOTIFICATION_PERIOD));
        setActorMetricsMessageSourceCountingEnablement(getConfig(ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT));
        
        // Inbound control goes through a JMX proxy of the venue MBean, and the lock manager is
        // built on top of it.
        VenueControllerMBean venueControllerMBean = jmxHelper.getProxyObject(venueObjectName, VenueControllerMBean.class);
        VenueInboundControlToJmx venueInboundControl = new VenueInboundControlToJmx(getVenueIdStronglyTyped(), venueControllerMBean);
        venueLockManager = new VenueLockManagerImpl(this, getVenueIdStronglyTyped(), venueInboundControl);
        // Needs setMontereyEntityRegistry to have been called before start; otherwise this line
        // throws.
        montereyEntityRegistry.add(getVenueIdStronglyTyped(), this);
        
        jmxHelper.addNotificationListener(venueObjectName, new NotificationListener() {
            @Override
            public void handleNotification(Notification notif, Object callback) {
                // Only requestNewActor notifications are handled here; their ActorSpec payload is
                // re-emitted as a REQUEST_ACTOR sensor event.
                if (notif.getType().equals("monterey.event.requestNewActor")) {
                    emit(InmemoryVenue.REQUEST_ACTOR, (ActorSpec)notif.getUserData());
                }
            }});
        
        // Venue notifications are also passed to the lock manager's outbound listener.
        jmxHelper.addNotificationListener(venueObjectName, new VenueNotificationListenerToVenueOutboundListener(venueLockManager.getVenueOutboundListener()));

        // The venue was added to the registry above, and the transition is handed that same
        // registry.
        VenueAdditionTransition transition = new VenueAdditionTransition(getVenueIdStronglyTyped());
        transition.setBrooklynAdapter(montereyEntityRegistry);
        try {
            transition.execute();
        } catch (TransitionFailureException e) {
            throw Exceptions.propagate(e);
        }
        
        // Reached only if the transition succeeded; a TransitionFailureException propagates and
        // leaves SERVICE_UP unset.
        setAttribute(SERVICE_UP, true);

        sensorRegistry = new SensorRegistry(this);
        sensorRegistry.register(new ConfigSensorAdapter());
        // The JMX sensor adapter polls every 500 ms.
        jmxAdapter = sensorRegistry.register(new JmxSensorAdapter(MutableMap.of("period", 500)));
        JmxObjectNameAdapter venueMBeanAdapter = jmxAdapter.objectName(venueObjectName);
        venueMBeanAdapter.attribute("BrokerUrls").subscribe(BROKER_URLS);
        venueMBeanAdapter.attribute("PrimaryBrokerUrl").subscribe(PRIMARY_BROKER_URL);
        
        venueMBeanAdapter.notification("monterey.event.metrics.venue").subscribe(new NotificationListener() {
            @Override
            public void handleNotification(Notification notif, Object callback) {
                VenueMetrics metrics;
                try {
                    // The payload is open-type CompositeData; a malformed payload is rethrown
                    // unchecked.
                    metrics = VenueMetrics.fromJmxCompositeData((CompositeData) notif.getUserData());
                } catch (OpenDataException e) {
                    throw Exceptions.propagate(e);
                }
                // These totals feed the rate and average enrichers added in the constructor.
                setAttribute(NUM_ACTORS, metrics.getNumActors());
                setAttribute(TOTAL_MESSAGES_RECEIVED, metrics.getTotalMessagesReceived());
                setAttribute(TOTAL_MESSAGES_SENT, metrics.getTotalMessagesSent());
                setAttribute(QUEUE_LENGTH, metrics.getQueueLength());
            }});
        
        venueMBeanAdapter.notification("monterey.event.metrics.actors").subscribe(new NotificationListener() {
            @Override
            public void handleNotification(Notification notif, Object callback) {
                Map<List<?>, Map<String, ?>> table = JmxPostProcessors.tabularDataToMapOfMaps((TabularData) notif.getUserData());

                // each row is keyed by actor id; pass its metrics on to the matching actor entity
                for (Map.Entry<List<?>, Map<String, ?>> entry : table.entrySet()) {
                    // The first element of each row key is taken as the actor id, converted to a
                    // string.
                    String actorId = JavaGroovyEquivalents.asString(entry.getKey().get(0));
                    Actor actor = montereyEntityRegistry.lookupActor(new BasicActorRef(actorId));
                    // Rows for actors the registry does not know are skipped.
                    if (actor != null) {
                        actor.onMetricsChanged(entry.getValue());
                    }
                }
            }});
        
        venueMBeanAdapter.reachable().poll(new Function<Boolean,Void>() {
            @Override public Void apply(Boolean input) {
                // Null is treated as unknown; only an explicit false counts as unreachable.
                if (input != null && !input) {
                    // The isFailed check means a venue that stays unreachable is logged and marked
                    // failed once, not on every poll.
                    if (!venueLockManager.isFailed()) {
                        String msg = String.format("Detected failure of %s; cannot reach %s over JMX via %s",
                                InmemoryVenue.this, venueObjectName, jmxAdapter.getConnectionUrl());
                        LOG.warn(msg);
                        setAttribute(SERVICE_UP, false);
                        venueLockManager.setFailed(new Exception(msg));
                    }
                }
                return null;
            }});

        
        // JVM MXBean sensors share the same adapter; activateAdapters runs last so polling starts
        // only after every subscription above is registered.
        JavaAppUtils.connectMXBeanSensors(this, jmxAdapter);
        sensorRegistry.activateAdapters();
    }

    @Override
    public void stop() {
        // Marked down first, before the shutdown transition runs.
        setAttribute(SERVICE_UP, false);

        // The shutdown transition runs only if the registry holds a venue manager for this id, so
        // a venue that never finished start skips it.
        if (montereyEntityRegistry != null && montereyEntityRegistry.lookupVenueManager(getVenueIdStronglyTyped()) != null) {
            VenueShutdownTransition transition = new VenueShutdownTransition(getVenueIdStronglyTyped());
            transition.setBrooklynAdapter(montereyEntityRegistry);
            try {
                transition.execute();
            } catch (TransitionFailureException e) {
                throw Exceptions.propagate(e);
            }
        }
        
        // The null checks let stop run even if start never got this far.
        if (sensorRegistry != null) sensorRegistry.close();
        if (jmxHelper != null) jmxHelper.disconnect();
    }

    @Override
    public void restart() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Actor> getBalanceableItems() {
        Set<Actor> result = new HashSet<Actor>();
        for (Entity e : actors.getMembers()) {
            // The group filter admits only Actor instances, so this cast holds for each member.
            result.add((Actor)e);
        }
        return result;
    }
}
