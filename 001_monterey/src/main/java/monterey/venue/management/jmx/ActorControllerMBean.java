package monterey.venue.management.jmx;

/**
 * The MBean of one actor in a venue, named monterey:type=Actor,venue=&lt;venueId&gt;,id=&lt;actorId&gt;.
 */
public interface ActorControllerMBean {

    /** The actor's ActorStatus, by name. */
    String getStatus();
}
