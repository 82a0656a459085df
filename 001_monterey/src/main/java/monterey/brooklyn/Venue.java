/*
 * Declares the contract of a venue entity: one that can be started and stopped, hosts actors as
 * the movable items of a balanceable container, and exposes JVM metrics through MXBeans. The
 * static keys fall into three groups. Configuration is read when the venue is created: venue id,
 * actor factories, migration mode and metric options. Attribute sensors are published by the
 * implementation: broker URLs, lifecycle flags, message counts and rates. A notification sensor
 * asks for a new actor to be created. The two effectors are bound by method name to the two
 * setters declared at the end, so management code can invoke them as effectors.
 */
package monterey.brooklyn;

import brooklyn.entity.Effector;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.Description;
import brooklyn.entity.basic.MethodEffector;
import brooklyn.entity.basic.NamedParameter;
import brooklyn.entity.java.UsesJavaMXBeans;
import brooklyn.entity.trait.Startable;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicAttributeSensorAndConfigKey;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.event.basic.BasicNotificationSensor;
import brooklyn.policy.loadbalancing.BalanceableContainer;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorSpec;
import monterey.control.VenueManager;
import monterey.venue.management.ActorMigrationMode;

public interface Venue extends Entity, Startable, BalanceableContainer<Actor>, UsesJavaMXBeans {

    /**
     * Serves as both a config key and a sensor, so the id given through the "venueId" flag can
     * also be read back as an attribute.
     */
    @SetFromFlag("venueId")
    public static final BasicAttributeSensorAndConfigKey<String> VENUE_ID = new BasicAttributeSensorAndConfigKey<String>(String.class,
            "monterey.venue.venueId", "The unique id of the venue");
    
    /**
     * Maps factory names to factory values; the default is an empty insertion-ordered map, so a
     * venue built without the flag sees an empty map rather than null.
     */
    @SetFromFlag("actorFactories")
    public static final BasicConfigKey<Map<String, String>> ACTOR_FACTORIES = new BasicConfigKey(Map.class,
            "monterey.venue.actorFactories", "Actor factories to register", Maps.<String, String>newLinkedHashMap());

    /**
     * Reuses the network's key object, so one key name covers the migration mode whether it is set
     * on the network or on a venue.
     */
    @SetFromFlag("actorMigrationMode")
    public static final BasicConfigKey<ActorMigrationMode> ACTOR_MIGRATION_MODE = MontereyNetwork.ACTOR_MIGRATION_MODE;
    
    public static final BasicAttributeSensor<String> PRIMARY_BROKER_URL = new BasicAttributeSensor<String>(String.class,
            "monterey.venue.primaryBrokerUrl", "URL of the primary broker");
    
    public static final BasicAttributeSensor<Collection<String>> BROKER_URLS = new BasicAttributeSensor<Collection<String>>(Collection.class,
            "monterey.venue.brokerUrls", "List of JMS Broker URLs");

    /**
     * Lifecycle conditions are three separate Boolean attributes, so a consumer can watch each one
     * on its own.
     */
    public static final BasicAttributeSensor<Boolean> PLANNED_TERMINATING = new BasicAttributeSensor<Boolean>(Boolean.class,
            "monterey.venue.plannedTerminating", "Monterey Venue scheduled for termination");

    public static final BasicAttributeSensor<Boolean> TERMINATED = new BasicAttributeSensor<Boolean>(Boolean.class,
            "monterey.venue.terminated", "Monterey Venue terminated");

    public static final BasicAttributeSensor<Boolean> FAILED = new BasicAttributeSensor<Boolean>(Boolean.class,
            "monterey.venue.failed", "Monterey Venue failed");
    
    /**
     * Defaults to 500 ms; as a config key and a sensor, the current period can be read back after
     * the effector below changes it.
     */
    @SetFromFlag("metricsNotificationPeriod")
    public static final BasicAttributeSensorAndConfigKey<Integer> METRICS_NOTIFICATION_PERIOD = new BasicAttributeSensorAndConfigKey<Integer>(Integer.class,
            "monterey.venue.metricsNotificationPeriod", "Monterey Venue metric publication period", 500);

    /**
     * Defaults to false and can be switched at run time through the effector declared below.
     */
    @SetFromFlag("actorMetricsMessageSourceCountingEnablement")
    public static final BasicAttributeSensorAndConfigKey<Boolean> ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT = new BasicAttributeSensorAndConfigKey<Boolean>(Boolean.class,
            "monterey.venue.actorMetricsMessageSourceCountingEnablement", "Whether the venue tracks/counts which actors the inbound messages are from (e.g. for latency-minimization policies)", false);

    /**
     * Averaging window in milliseconds for the two average-rate sensors below; its value is built
     * into their names and descriptions, so 5000 gives
     * "monterey.actor.messagesReceivedPerSecond.avg.5000". Changing it renames those sensors.
     */
    public static final Integer MESSAGING_PER_SECOND_PERIOD = 5000;
    
    public static final BasicAttributeSensor<Integer> NUM_ACTORS = new BasicAttributeSensor(
            Integer.class, "monterey.venue.numActors", "number of live actors in the venue");
    public static final BasicAttributeSensor<Long> TOTAL_MESSAGES_RECEIVED = new BasicAttributeSensor(
            Long.class, "monterey.venue.totalMessagesReceived", "Total number of messages that have been delivered to actors in this venue");
    public static final BasicAttributeSensor<Long> TOTAL_MESSAGES_SENT = new BasicAttributeSensor(
            Long.class, "monterey.venue.totalMessagesSent", "Total number of messages that have been sent by actors in this venue");
    public static final BasicAttributeSensor<Long> QUEUE_LENGTH = new BasicAttributeSensor(
            Long.class, "monterey.venue.queueLength", "Total number of queued tasks for actors in this venue");
    public static final BasicAttributeSensor<Double> MESSAGES_RECEIVED_PER_SECOND = new BasicAttributeSensor(
            Double.class, "monterey.venue.messagesReceivedPerSecond", "Rate of number of messages that have been delivered to actors in this venue");
    public static final BasicAttributeSensor<Double> MESSAGES_SENT_PER_SECOND = new BasicAttributeSensor(
            Double.class, "monterey.venue.messagesSentPerSecond", "Rate of number of messages that have been sent by actors in this venue");

    public static final BasicAttributeSensor<Double> AVG_MESSAGES_RECEIVED_PER_SECOND = new BasicAttributeSensor(
            Double.class, "monterey.actor.messagesReceivedPerSecond.avg."+MESSAGING_PER_SECOND_PERIOD, 
            "Average rate of messages that have been delivered to actors in this venue (over the last "+MESSAGING_PER_SECOND_PERIOD+"ms)");
    public static final BasicAttributeSensor<Double> AVG_MESSAGES_SENT_PER_SECOND = new BasicAttributeSensor(
            Double.class, "monterey.actor.messagesSentPerSecond.avg."+MESSAGING_PER_SECOND_PERIOD, 
            "Average rate of messages that have been sent by this actors in this venue (over the last "+MESSAGING_PER_SECOND_PERIOD+"ms)");

    /**
     * A notification sensor: each emission carries one ActorSpec describing an actor to create, as
     * an event rather than a stored attribute value.
     */
    public static final BasicNotificationSensor<ActorSpec> REQUEST_ACTOR = new BasicNotificationSensor(ActorSpec.class,
            "monterey.event.requestNewActor", "Request new Actor creation");
    
    /**
     * Same key object as the generic JMX URL attribute, so code written against
     * Attributes.JMX_SERVICE_URL reads this venue's value.
     */
    public static final BasicAttributeSensorAndConfigKey<String> JMX_SERVICE_URL = Attributes.JMX_SERVICE_URL;

    /**
     * MethodEffector locates the method by this name string, so renaming
     * setMetricsNotificationPeriod without updating the string breaks the effector.
     */
    public static final Effector<Void> SET_METRICS_NOTIFICATION_PERIOD = new MethodEffector<Void>(Venue.class, "setMetricsNotificationPeriod");
    public static final Effector<Void> SET_ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT = new MethodEffector<Void>(Venue.class, "setActorMetricsMessageSourceCountingEnablement");

    public void setMontereyEntityRegistry(MontereyEntityRegistry montereyEntityRegistry);

    public  String getVenueId();

    public  VenueManager getVenueLockManager();
    
    /**
     * Narrows the container's items to the actors this venue currently hosts, which a
     * load-balancing policy treats as what it can move.
     */
    @Override
    public Set<Actor> getBalanceableItems();
    
    @Description("Sets the period between metric publications (<= 0 means disable notifications)")
    public void setMetricsNotificationPeriod(@NamedParameter("periodMillis") int periodMillis);

    @Description("Sets whether to track and count which actors are sending messages to actors in this venue (e.g. for use by a latency-minimization policy); this can result in a lot of data when there are many actors.")
    public void setActorMetricsMessageSourceCountingEnablement(@NamedParameter("enabled") boolean val);
}
