package monterey.venue.management.jmx;

public interface ActorControllerMBean {
}
