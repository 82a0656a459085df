package monterey.venue.management;

/**
 * The venue's outbound side: where it reports its events.
 */
public interface VenueOutboundControl extends VenueOutboundListener {
}
