package monterey.venue.management;

/**
 * How an actor's messages are kept while it moves between venues.
 */
public enum ActorMigrationMode {
    USE_DURABLE_SUBSCRIPTION, USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH
}
