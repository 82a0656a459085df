/*
 * The operations and attributes a JMX client can use on a venue. Arguments and results are
 * strings, booleans or open types, so a generic client can make the calls. Operations that take a
 * transition id tag the venue's resulting event notifications with that same id.
 */
package monterey.venue.management.jmx;

import java.io.Serializable;
import java.util.Map;

import javax.management.openmbean.CompositeData;

import monterey.venue.management.NodeDescriptions;

/**
 * JMX interface of a venue's controller.
 */
public interface VenueControllerMBean {
    String[] getActorIds();
    boolean hasActor(String actorId);
    String[] getImmovableActorIds();
    String[] getMovableActorIds();
    NodeDescriptions.VenueDescription getVenueDescription();
    boolean isRunning();
    CompositeData getVenueMetrics();
    CompositeData getActorMetrics(String actorId);
    void setMetricsNotificationPeriod(int periodMillis);
    void setActorMetricsMessageSourceCountingEnablement(boolean enabled);
    String getPrimaryBrokerUrl();
    String[] getBrokerUrls();
    void setBrokerType(String brokerType, Map<String,String> properties);
    void start(String transitionId);
    void shutdown(String transitionId);
    /**
     * Returns the id of the created actor. configuration may be null, and immovable chooses the
     * actor's movability.
     */
    String createActor(String transitionId, String specId, String strategy, String type, String displayName,
            String description, Map<String, ? extends Object> configuration, boolean immovable);
    /**
     * pseudoSenderId may be null, meaning no sender.
     */
    void injectActorMessage(String actorId, Serializable payload, String pseudoSenderId);
    void moveOutActor(String transitionId, String actorId, String destinationVenueId);
    void terminateActor(String transitionId, String actorId, boolean force);
    void switchoverPrimaryBroker(String transitionId, String brokerUrl) throws InterruptedException;
    void addBroker(String transitionId, String brokerUrl);
    void removeBroker(String transitionId, String brokerUrl);
}
