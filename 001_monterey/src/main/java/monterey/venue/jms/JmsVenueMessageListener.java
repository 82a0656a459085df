package monterey.venue.jms;

import java.io.Serializable;
import java.util.Map;

import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Receives the messages sent to a venue (handover states and forwarded messages).
 */
public interface JmsVenueMessageListener {

    void onMessage(BrokerId brokerId, VenueId senderId, Serializable payload,
            Map<String, ? extends Object> properties);
}
