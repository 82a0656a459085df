/*
 * Holds serializable description types for nodes; the one here pairs a venue id with a display
 * name for reporting.
 */
package monterey.venue.management;

import java.io.Serializable;

public class NodeDescriptions {

    /**
     * Immutable value without equals or hashCode, so two descriptions compare by identity.
     */
    public static class VenueDescription implements Serializable {
        private static final long serialVersionUID = 1L;
        private final VenueId venueId;
        private final String displayName;

        public VenueDescription(VenueId venueId, String displayName) {
            this.venueId = venueId;
            this.displayName = displayName;
        }

        public VenueId getVenueId() { return venueId; }
        public String getDisplayName() { return displayName; }

        @Override
        public String toString() { return "Venue[" + venueId + "," + displayName + "]"; }
    }
}
