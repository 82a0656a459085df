/*
 * Models one Monterey actor as a Brooklyn entity that can be moved between venues and terminated.
 * Configuration supplies the actor id and spec, and the constructor builds an ActorManager whose
 * venue and termination flags live in this entity's own sensors. The constructor also adds
 * enrichers that turn cumulative counters into per-second rates and rolling averages. Raw metrics
 * arrive through onMetricsChanged, while the status is polled over JMX from the hosting venue once
 * a venue is assigned. The migrate and terminate effectors run Monterey transitions against the
 * entity registry, so setMontereyEntityRegistry must be called before setVenueId, migrate or
 * terminate.
 */
package monterey.brooklyn

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import brooklyn.entity.Effector
import brooklyn.entity.Entity
import brooklyn.entity.basic.AbstractEntity
import brooklyn.entity.basic.Description
import brooklyn.entity.basic.MethodEffector
import brooklyn.entity.basic.NamedParameter
import brooklyn.enricher.RollingTimeWindowMeanEnricher
import brooklyn.enricher.TimeWeightedDeltaEnricher
import brooklyn.event.adapter.ConfigSensorAdapter
import brooklyn.event.adapter.JmxHelper
import brooklyn.event.adapter.JmxSensorAdapter
import brooklyn.event.adapter.SensorRegistry
import brooklyn.event.basic.BasicAttributeSensor
import brooklyn.event.basic.BasicAttributeSensorAndConfigKey
import brooklyn.policy.loadbalancing.Movable
import brooklyn.util.flags.SetFromFlag

import java.util.concurrent.TimeUnit

import javax.management.ObjectName

import com.google.common.base.Preconditions

import monterey.actor.ActorRef
import monterey.actor.ActorSpec
import monterey.control.ActorManager
import monterey.control.TransitionLock
import monterey.control.transitions.ActorMigrationTransition
import monterey.control.transitions.ActorTerminationTransition
import monterey.venue.management.BasicActorRef
import monterey.venue.management.VenueId
import monterey.venue.management.jmx.ActorControllerMBean
import monterey.venue.management.jmx.VenueControllerMBean
import monterey.venue.management.metrics.ActorMetrics

class Actor extends AbstractEntity implements Entity, Movable {
    private static final Logger LOG = LoggerFactory.getLogger(Actor)

    /**
     * Format string with two placeholders, filled with a venue id and then an actor id.
     */
    public static final String ACTOR = "monterey:type=Actor,venue=%s,id=%s"

    @SetFromFlag("actorId")
    public static final BasicAttributeSensorAndConfigKey<String> ACTOR_ID = [ String, "monterey.actor.id", "Monterey unique Actor ID" ]
    @SetFromFlag("description")
    public static final BasicAttributeSensorAndConfigKey<String> DESCRIPTION = [ String, "monterey.actor.description", "Monterey Actor description" ]
    @SetFromFlag("actorSpec")
    public static final BasicAttributeSensorAndConfigKey<ActorSpec> ACTOR_SPEC = [ ActorSpec, "monterey.actor.spec", "Monterey Actor Spec" ]

    public static final BasicAttributeSensor<String> VENUE_ID = [ String, "monterey.actor.venueId", "Monterey Actor Venue ID" ]
    public static final BasicAttributeSensor<String> ACTOR_STATUS = [ String, "monterey.actor.status", "Monterey Actor Status" ]
    public static final BasicAttributeSensor<Boolean> PLANNED_TERMINATING = [ Boolean, "monterey.actor.plannedTerminating", "Monterey Actor scheduled for termination" ]
    public static final BasicAttributeSensor<Boolean> TERMINATED = [ Boolean, "monterey.actor.terminated", "Monterey Actor terminated" ]

    public static Integer MESSAGING_PER_SECOND_PERIOD = 5*1000

    public static final BasicAttributeSensor<Long> TOTAL_MESSAGES_RECEIVED = [ Long, "monterey.actor.totalMessagesReceived", "Total number of messages that have been delivered to this actor" ]
    public static final BasicAttributeSensor<Long> TOTAL_MESSAGES_SENT = [ Long, "monterey.actor.totalMessagesSent", "Total number of messages that have been sent by this actor" ]
    public static final BasicAttributeSensor<Long> QUEUE_LENGTH = [ Long, "monterey.actor.queueLength", "Number of queued messages, waiting to be processed by the actor" ]
    
    public static final BasicAttributeSensor<Double> MESSAGES_RECEIVED_PER_SECOND = [ Double, "monterey.actor.messagesReceivedPerSecond", "Rate of messages that have been delivered to this actor" ]
    public static final BasicAttributeSensor<Double> MESSAGES_SENT_PER_SECOND = [ Double, "monterey.actor.messagesSentPerSecond", "Rate of messages that have been sent by this actor" ]
    public static final BasicAttributeSensor<Double> AVG_MESSAGES_RECEIVED_PER_SECOND = [ Double, "monterey.actor.messagesReceivedPerSecond.avg.${MESSAGING_PER_SECOND_PERIOD}", "Average rate of messages that have been delivered to this actor (over the last ${MESSAGING_PER_SECOND_PERIOD}ms)" ]
    public static final BasicAttributeSensor<Double> AVG_MESSAGES_SENT_PER_SECOND = [ Double, "monterey.actor.messagesSentPerSecond.avg.${MESSAGING_PER_SECOND_PERIOD}", "Average rate of messages that have been sent by this actor (over the last ${MESSAGING_PER_SECOND_PERIOD}ms)" ]

    public static final BasicAttributeSensor<Long> UP_TIME = [ Long, "monterey.actor.upTime", "Total time (millis) that actor has been non-paused" ]
    public static final BasicAttributeSensor<Long> TOTAL_PROCESSING_TIME = [ Long, "monterey.actor.totalProcessingTime", "total time (millis) that actor has spent processing requests" ]
    public static final BasicAttributeSensor<Double> RELATIVE_PROCESSING_TIME = [ Double, "monterey.actor.relativeProcessingTime", "relative time (between 0 and 1) spent processing requests recently" ]
    
    public static final BasicAttributeSensor<Map> CUSTOM_PROPERTIES = [ Map, "monterey.actor.custom.properties", "map of custom property strings" ]
    public static final BasicAttributeSensor<Map> CUSTOM_METRICS = [ Map, "monterey.actor.custom.metrics", "map of custom metric objects" ]
    public static final BasicAttributeSensor<Map> MESSAGE_SOURCE_COUNTS = [ Map, "monterey.actor.messageSourceCounts", "count of messaage received, split up by the source actor who sent the message" ]

    public static final Effector TERMINATE = new MethodEffector<Void>(Actor.&terminate)
    public static final Effector MIGRATE = new MethodEffector<Void>(Actor.&migrate)

    /**
     * Fixed at construction from the ACTOR_ID config; it keys the registry entry, the actor MBean
     * name and the actor reference.
     */
    final String actorId
    final ActorRef actorRef
    private ActorManager actorLockManager
    private MontereyEntityRegistry montereyEntityRegistry

    protected Venue venue
    protected String venueId
    protected ObjectName venueObjectName
    protected ObjectName actorObjectName

    /** sensor registry used to activate sensors from Monterey entity. */
    protected transient SensorRegistry sensorRegistry
    /** jmxAdapter created by the above */
    protected transient JmxSensorAdapter jmxAdapter
    /** Proxy to the Venue's MBean. */
    protected transient VenueControllerMBean venueMBean
    /** Proxy to the actor's MBean. */
    protected transient ActorControllerMBean actorMBean
    

    Actor(Map properties, Entity owner) {
        super(properties, owner)
        
        // A missing actorId config makes construction fail with a NullPointerException whose
        // message is "actorId".
        actorId = Preconditions.checkNotNull(getConfig(ACTOR_ID), "actorId")
        actorRef = new BasicActorRef(actorId)
        // The manager, and the TransitionLock inside it, are created once per actor and returned
        // by getActorLockManager for the actor's whole life.
        actorLockManager = new BrooklynActorManager(actorRef, getConfig(ACTOR_SPEC))
        
        // Initial values so that isPlannedTerminating and isTerminated on the manager read false
        // rather than null before any transition runs.
        setAttribute(ACTOR_STATUS, "UNINITIALIZED")
        setAttribute(PLANNED_TERMINATING, false)
        setAttribute(TERMINATED, false)

        // Derives a rate from the cumulative counter. For example, if the total received goes from
        // 100 to 150 over 2 seconds, the per-second value is 25.
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(
                this, TOTAL_MESSAGES_RECEIVED, MESSAGES_RECEIVED_PER_SECOND))
            
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(
                this, TOTAL_MESSAGES_SENT, MESSAGES_SENT_PER_SECOND))

        // Smooths the per-second rate over a window of MESSAGING_PER_SECOND_PERIOD ms, which is
        // 5000 by default, into the avg sensor.
        addEnricher(new RollingTimeWindowMeanEnricher<Double>(
                this, MESSAGES_RECEIVED_PER_SECOND, AVG_MESSAGES_RECEIVED_PER_SECOND, MESSAGING_PER_SECOND_PERIOD))
        
        addEnricher(new RollingTimeWindowMeanEnricher<Double>(
                this, MESSAGES_SENT_PER_SECOND, AVG_MESSAGES_SENT_PER_SECOND, MESSAGING_PER_SECOND_PERIOD))

        // Processing milliseconds per 1000 ms, divided by 1000.0, give a fraction of busy time.
        // For example, 300 ms spent processing during one second yields 0.3.
        addEnricher(new TimeWeightedDeltaEnricher<Long, Double>(
                this, TOTAL_PROCESSING_TIME, RELATIVE_PROCESSING_TIME, 1000, { (double) (it / 1000.0) }))

        addEnricher(new TimeWeightedDeltaEnricher<Long, Double>(
                this, TOTAL_PROCESSING_TIME, RELATIVE_PROCESSING_TIME, 1000, { (double) (it / 1000.0) }))
    }
    
    Actor(Map properties) {
        this(properties, null)
    }

    Actor() {
        this([:], null)
    }
    
    void setMontereyEntityRegistry(MontereyEntityRegistry val) {
        montereyEntityRegistry = val
        // Registers this entity under a fresh BasicActorRef built from actorId, so the registry
        // can map Monterey actor references back to this entity.
        montereyEntityRegistry.add(new BasicActorRef(actorId), this)
    }

    ActorManager getActorLockManager() {
        return actorLockManager
    }

    /**
     * Reads venueId and venue, so it must run only after setVenueId has assigned both.
     */
    private void startSensorPollers() {
        venueObjectName = Venues.getVenueMBeanName(venueId)
        actorObjectName = Venues.getActorMBeanName(venueId, actorId)

        JmxHelper jmxHelper = new JmxHelper(venue)
        sensorRegistry = new SensorRegistry(this)
        
        sensorRegistry.register(new ConfigSensorAdapter())

        // Polls the actor MBean through the hosting venue's JMX connection every 500 milliseconds.
        jmxAdapter = sensorRegistry.register(new JmxSensorAdapter(period:500*TimeUnit.MILLISECONDS, jmxHelper))
        
        jmxAdapter
                .objectName(actorObjectName)
                .with {
                    // Only the Status attribute is polled. Message counts and timings come instead
                    // from onMetricsChanged.
                    attribute("Status").subscribe(ACTOR_STATUS)
                }

        sensorRegistry.activateAdapters()
     }
    
    private void stopSensorsPollers() {
        // The guard covers an actor that never had a venue assigned. Closing again on a later
        // terminate or onTerminated call reuses the same registry.
        if (sensorRegistry) {
            sensorRegistry.close()
        }
    }
    
    String getVenueId() {
        return venueId
    }

    /**
     * Requires montereyEntityRegistry to be set, because it looks up the venue entity there.
     */
    void setVenueId(VenueId newVenueId) {
        if (LOG.isDebugEnabled()) LOG.debug("Actor {} setting venue to {}, previously {}", actorId, newVenueId, venueId)
        // Stops the old venue's poller first, so status is not read from the previous venue after
        // the move.
        stopSensorsPollers()
        venueId = newVenueId.id
        venue = montereyEntityRegistry.lookupVenue(newVenueId)
        setAttribute(VENUE_ID, venueId)
        // Publishing the venue as the Movable container lets placement logic see where this actor
        // lives.
        setAttribute(Movable.CONTAINER, montereyEntityRegistry.lookupVenue(newVenueId))
        // Restarts polling against the MBean names for the new venue.
        startSensorPollers()
    }

    @Description("Terminates this actor")
    void terminate() {
        // Polling stops before the transition runs. If execute throws, ACTOR_STATUS is left
        // unchanged.
        stopSensorsPollers()
        ActorTerminationTransition transition = new ActorTerminationTransition(actorRef)
        transition.setBrooklynAdapter(montereyEntityRegistry)
        transition.execute()
        setAttribute(ACTOR_STATUS, "TERMINATED")
    }
    
    /**
     * Unlike terminate, this also removes the entity from management. The safe-navigation call
     * skips that step when the entity has no management context.
     */
    void onTerminated() {
        stopSensorsPollers()
        setAttribute(ACTOR_STATUS, "TERMINATED")
        getManagementContext()?.unmanage(this)
    }

    /**
     * Each call overwrites the counter sensors with the latest cumulative totals, and the
     * enrichers derive rates from the changes.
     */
    void onMetricsChanged(Map<String,?> rawMetrics) {
        ActorMetrics metrics = ActorMetrics.fromMap(rawMetrics)
        
        setAttribute(TOTAL_MESSAGES_RECEIVED, metrics.totalMessagesReceived)
        setAttribute(TOTAL_MESSAGES_SENT, metrics.totalMessagesSent)
        setAttribute(QUEUE_LENGTH, metrics.queueLength)
        setAttribute(UP_TIME, metrics.upTime)
        setAttribute(TOTAL_PROCESSING_TIME, metrics.processingTime)
        setAttribute(CUSTOM_PROPERTIES, metrics.customProperties)
        setAttribute(CUSTOM_METRICS, metrics.customMetrics)

        // Groovy truth skips null or empty maps, so the last non-empty source breakdown stays
        // published.
        if (metrics.messageSourceCounts) {
            setAttribute(MESSAGE_SOURCE_COUNTS, metrics.messageSourceCounts)
        }
    }

    @Description("Migrates this actor from the old venue to the new venue")
    void migrate(
    @NamedParameter("oldVenueId") @Description("The old venue, where the actor currently is")
    String oldVenueId,

    @NamedParameter("newVenueId") @Description("The new venue, where the actor will be migrated to")
    String newVenueId) {
        // The elapsed time is used only for the debug log below.
        long preMigrateTime = System.currentTimeMillis()

        // Both ids are plain strings wrapped as VenueIds. The transition uses the registry to
        // reach the venue entities.
        ActorMigrationTransition transition = new ActorMigrationTransition(actorRef, new VenueId(oldVenueId), new VenueId(newVenueId))
        transition.setBrooklynAdapter(montereyEntityRegistry)
        transition.execute()

        if (LOG.isDebugEnabled()) {
            long migrateTime = System.currentTimeMillis() - preMigrateTime
            LOG.debug("Migrated actor {} from {} -> {}, too {}ms", actorId, oldVenueId, newVenueId, migrateTime)
        }
    }
    
    String getContainerId() {
        // Requires setVenueId to have run first. Before that, venue is null.
        return venue.id
    }

    void move(Entity destination) {
        // A non-Venue destination raises IllegalArgumentException. Otherwise the actor migrates
        // from its current venueId.
        Preconditions.checkArgument(destination instanceof Venue, "Actor can only be migrated to Venue entities")
        migrate(venueId, ((Venue)destination).venueId)
    }

    /**
     * Non-static inner class, so its getAttribute and setAttribute calls act on the enclosing
     * Actor. The manager therefore holds no state of its own beyond the ref, spec and lock.
     */
    class BrooklynActorManager implements ActorManager {
        final ActorRef actorRef
        final ActorSpec actorSpec
        private final TransitionLock mutex
        
        BrooklynActorManager(ActorRef actorRef, ActorSpec actorSpec) {
            this.actorRef = actorRef
            this.actorSpec = actorSpec
            // The lock is bound to this manager instance.
            this.mutex = new TransitionLock(this)
        }

        TransitionLock mutex() { return mutex }
        ActorRef getId() { actorRef }

        VenueId getVenueId() {
            // Reads the sensor rather than Actor.venueId. Before any venue is set, this wraps a
            // null id.
            String id = getAttribute(VENUE_ID)
            return new VenueId(id)
        }
        /**
         * Actor.setVenueId sets VENUE_ID again and also re-points the JMX poller and the Movable
         * container.
         */
        void setVenueId(VenueId val) {
            setAttribute(VENUE_ID, val.id)
            Actor.this.setVenueId(val)
        }

        boolean isPlannedTerminating() {
            // Relies on the constructor's initial false value, so the Boolean never unboxes from
            // null.
            getAttribute(PLANNED_TERMINATING)
        }
        void setPlannedTerminating(boolean val) {
            setAttribute(PLANNED_TERMINATING, val)
        }
        
        boolean isTerminated() {
            getAttribute(TERMINATED)
        }
        /**
         * One-way: there is no setter to clear it. It then stops polling and unmanages the entity
         * through onTerminated.
         */
        void setTerminated() {
            setAttribute(TERMINATED, true)
            Actor.this.onTerminated()
        }
        
        String toString() {
            return "ActorManager("+actorRef+")"
        }
    }
}
