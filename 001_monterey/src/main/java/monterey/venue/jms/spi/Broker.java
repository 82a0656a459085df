package monterey.venue.jms.spi;

/**
 * A message broker that this process runs itself, e.g. an embedded broker for in-memory venues.
 */
public interface Broker {

    void start() throws Exception;

    void shutdown() throws Exception;

    /** The URL clients use to connect; valid once started. */
    String getUrl();

    /**
     * Makes brokers of one kind, and JmsAdmin objects that can talk to them.
     */
    interface BrokerFactory {

        Broker newBroker();

        /** A JmsAdmin of the matching kind with no broker added yet. */
        JmsAdmin newEmptyJmsAdmin();
    }
}
