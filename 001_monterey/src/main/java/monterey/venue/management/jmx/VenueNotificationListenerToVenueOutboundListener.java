/*
 * Translates JMX notifications from a venue into calls on a VenueOutboundListener.
 * handleNotification dispatches on the notification type string, reads fields by name from the
 * user-data map, wraps the strings as TransitionId, BasicActorRef or BrokerId and invokes the
 * matching callback. Request, ping and metrics notifications are accepted and dropped; any other
 * type is logged and rejected with an exception.
 */
package monterey.venue.management.jmx;

import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueOutboundListener;

/**
 * Receives JMX notifications and transforms into calls on {@link VenueOutboundListener}.
 */
public class VenueNotificationListenerToVenueOutboundListener implements NotificationListener {

    /**
     * Used only to warn about unknown notification types.
     */
    private static final Logger LOG = new LoggerFactory().getLogger(VenueNotificationListenerToVenueOutboundListener.class);

    /**
     * Receives one callback per recognised event; handback objects are ignored.
     */
    private final VenueOutboundListener delegate;
    
    public VenueNotificationListenerToVenueOutboundListener(VenueOutboundListener delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public void handleNotification(Notification notification, Object callback) {
        // A null type fails at the first equals call. Every handled type expects its user data to
        // be a Map with String keys; anything else fails the cast with ClassCastException.
        String type = notification.getType();
        Object rawPayload = notification.getUserData();
        
        if (type.equals("monterey.event.onActorMoveOutComplete")) {
            // The cast is unchecked; a missing key yields null, which is passed straight into the
            // id constructors.
            Map<String, ?> payload = (Map<String, ?>) rawPayload;
            String transitionId = (String) payload.get("transitionId");
            // The "actorRef" entry holds the actor's id string, wrapped here as a BasicActorRef.
            String actorRef = (String) payload.get("actorRef");
            delegate.onActorMoveOutComplete(new TransitionId(transitionId), new BasicActorRef(actorRef));
            
        } else if (type.equals("monterey.event.onActorMoveInComplete")) {
            Map<String, ?> payload = (Map<String, ?>) rawPayload;
            String transitionId = (String) payload.get("transitionId");
            String actorRef = (String) payload.get("actorRef");
            delegate.onActorMoveInComplete(new TransitionId(transitionId), new BasicActorRef(actorRef));
            
        } else if (type.equals("monterey.event.onActorCreated")) {
            Map<String, ?> payload = (Map<String, ?>) rawPayload;
            String transitionId = (String) payload.get("transitionId");
            String actorRef = (String) payload.get("actorRef");
            delegate.onActorCreated(new TransitionId(transitionId), new BasicActorRef(actorRef));
            
        } else if (type.equals("monterey.event.onActorTerminated")) {
            Map<String, ?> payload = (Map<String, ?>) rawPayload;
            String transitionId = (String) payload.get("transitionId");
            String actorRef = (String) payload.get("actorRef");
            delegate.onActorTerminated(new TransitionId(transitionId), new BasicActorRef(actorRef));
            
        } else if (type.equals("monterey.event.onBrokerSwitchedOver")) {
            Map<String, ?> payload = (Map<String, ?>) rawPayload;
            String transitionId = (String) payload.get("transitionId");
            String newPrimaryBroker = (String) payload.get("newPrimaryBroker");
            // Switchover uses the key "newPrimaryBroker", unlike add and remove, which read
            // "brokerId".
            delegate.onBrokerSwitchedOver(new TransitionId(transitionId), new BrokerId(newPrimaryBroker));
            
        } else if (type.equals("monterey.event.onBrokerAdded")) {
            Map<String, ?> payload = (Map<String, ?>) rawPayload;
            String transitionId = (String) payload.get("transitionId");
            String brokerId = (String) payload.get("brokerId");
            delegate.onBrokerAdded(new TransitionId(transitionId), new BrokerId(brokerId));
            
        } else if (type.equals("monterey.event.onBrokerRemoved")) {
            Map<String, ?> payload = (Map<String, ?>) rawPayload;
            String transitionId = (String) payload.get("transitionId");
            String brokerId = (String) payload.get("brokerId");
            delegate.onBrokerRemoved(new TransitionId(transitionId), new BrokerId(brokerId));
            
        } else if (type.equals("monterey.event.onVenueStarted")) {
            Map<String, ?> payload = (Map<String, ?>) rawPayload;
            String transitionId = (String) payload.get("transitionId");
            // Venue lifecycle events carry only the transition id.
            delegate.onVenueStarted(new TransitionId(transitionId));
            
        } else if (type.equals("monterey.event.onVenueShuttingDown")) {
            Map<String, ?> payload = (Map<String, ?>) rawPayload;
            String transitionId = (String) payload.get("transitionId");
            delegate.onVenueShuttingDown(new TransitionId(transitionId));
            
        } else if (type.equals("monterey.event.onTransitionError")) {
            Map<String, ?> payload = (Map<String, ?>) rawPayload;
            String transitionId = (String) payload.get("transitionId");
            String stringifiedCause = (String) payload.get("cause");
            // Only the cause's text arrives, so it is rebuilt as a two-level exception:
            // transitionId "t1" and cause "boom" give Exception("Error for transition t1") caused
            // by Exception("boom").
            Throwable cause = new Exception("Error for transition "+transitionId, new Exception(stringifiedCause));
            // The rebuilt cause carries stack traces from this listener, not from the venue.
            delegate.onTransitionError(new TransitionId(transitionId), cause);
            
        } else if (type.equals("monterey.event.requestNewActor")) {
            // no-op
            
        } else if (type.equals("monterey.event.ping")) {
            // no-op
            
        } else if (type.equals("monterey.event.metrics.venue") || type.equals("monterey.event.metrics.actors")) {
            // no-op
            
        } else {
            // Unknown types are logged, then the exception propagates to whatever delivered the
            // notification.
            LOG.warn("Unexpected notification type: %s", notification);
            throw new IllegalStateException("Unexpected notification type: "+notification);
        }
    }
}
