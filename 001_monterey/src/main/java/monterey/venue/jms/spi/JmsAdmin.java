package monterey.venue.jms.spi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * A venue's access to its brokers: one shared connection per broker, plus (when actors move with
 * durable subscriptions) one connection per actor and broker whose client id identifies the actor.
 * Subclasses say how to reach a broker of their kind.
 */
public abstract class JmsAdmin {
    private static final Logger LOG = new LoggerFactory().getLogger(JmsAdmin.class);

    /** Property: the {@link ActorMigrationMode} name; defaults to USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH. */
    public static final String ACTOR_MIGRATION_MODE_PROPERTY = "actorMigrationMode";
    /** Property: user name for broker connections (optional). */
    public static final String USERNAME_PROPERTY = "username";
    /** Property: password for broker connections (optional). */
    public static final String PASSWORD_PROPERTY = "password";

    private final Map<String, String> properties = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private volatile JmsNaming naming;

    /** guarded by this */
    private final Map<BrokerId, Connection> connections = new LinkedHashMap<BrokerId, Connection>();

    /** guarded by this */
    private final Map<ActorRef, Map<BrokerId, Connection>> actorConnections = new HashMap<ActorRef, Map<BrokerId, Connection>>();

    private volatile BrokerId primaryBroker;

    private volatile boolean closed;

    protected JmsAdmin() {
    }

    protected JmsAdmin(Map<String, String> properties) {
        configure(properties);
    }

    public void configure(Map<String, String> props) {
        if (props != null) {
            properties.putAll(props);
        }
    }

    public Map<String, String> getProperties() {
        synchronized (properties) {
            return Collections.unmodifiableMap(new LinkedHashMap<String, String>(properties));
        }
    }

    protected String getProperty(String key) {
        return properties.get(key);
    }

    /** Binds this admin to its venue; the venue's names are used from then on. */
    public void start(VenueId venueId) {
        naming = new JmsNaming(venueId);
        closed = false;
        LOG.debug("JmsAdmin started for venue %s", venueId);
    }

    /** The venue's naming, or null if not yet started. */
    public JmsNaming getNaming() {
        return naming;
    }

    public ActorMigrationMode getActorMigrationMode() {
        String mode = getProperty(ACTOR_MIGRATION_MODE_PROPERTY);
        return (mode == null || mode.trim().isEmpty())
                ? ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH
                : ActorMigrationMode.valueOf(mode.trim());
    }

    /** A factory for connections to the given broker. */
    protected abstract ConnectionFactory newConnectionFactory(BrokerId brokerId) throws JMSException;

    protected Connection newConnection(BrokerId brokerId, String clientId) throws JMSException {
        ConnectionFactory factory = newConnectionFactory(brokerId);
        String username = getProperty(USERNAME_PROPERTY);
        Connection connection = (username != null)
                ? factory.createConnection(username, getProperty(PASSWORD_PROPERTY))
                : factory.createConnection();
        try {
            if (clientId != null) {
                connection.setClientID(clientId);
            }
            connection.start();
            return connection;
        } catch (JMSException e) {
            closeQuietly(connection);
            throw e;
        }
    }

    /**
     * Connects to the broker. Returns false if the broker was already known. The first broker
     * added becomes the primary.
     */
    public boolean addBroker(BrokerId brokerId) throws JMSException {
        synchronized (this) {
            if (connections.containsKey(brokerId)) {
                return false;
            }
        }
        Connection connection = newConnection(brokerId, null);
        synchronized (this) {
            if (connections.containsKey(brokerId)) {
                closeQuietly(connection);
                return false;
            }
            connections.put(brokerId, connection);
            if (primaryBroker == null) {
                primaryBroker = brokerId;
            }
        }
        LOG.info("JmsAdmin of venue %s added broker %s", naming == null ? null : naming.getVenueId(), brokerId);
        return true;
    }

    /**
     * Disconnects from the broker, closing the actors' connections to it too. Returns false if
     * the broker was not known. If it was the primary, the next remaining broker becomes primary.
     */
    public boolean removeBroker(BrokerId brokerId) throws JMSException {
        Connection connection;
        List<Connection> actorConns = new ArrayList<Connection>();
        synchronized (this) {
            connection = connections.remove(brokerId);
            if (connection == null) {
                return false;
            }
            for (Map<BrokerId, Connection> conns : actorConnections.values()) {
                Connection c = conns.remove(brokerId);
                if (c != null) actorConns.add(c);
            }
            if (brokerId.equals(primaryBroker)) {
                primaryBroker = connections.isEmpty() ? null : connections.keySet().iterator().next();
            }
        }
        for (Connection c : actorConns) {
            closeQuietly(c);
        }
        connection.close();
        LOG.info("JmsAdmin of venue %s removed broker %s", naming == null ? null : naming.getVenueId(), brokerId);
        return true;
    }

    public BrokerId getPrimaryBroker() {
        return primaryBroker;
    }

    public synchronized void setPrimaryBroker(BrokerId brokerId) {
        if (!connections.containsKey(brokerId)) {
            throw new IllegalArgumentException("Unknown broker " + brokerId + "; known are " + connections.keySet());
        }
        primaryBroker = brokerId;
    }

    public synchronized Set<BrokerId> getBrokerIds() {
        return Collections.unmodifiableSet(new LinkedHashSet<BrokerId>(connections.keySet()));
    }

    /** The venue's shared connection to the broker. */
    public synchronized Connection getConnection(BrokerId brokerId) throws JMSException {
        Connection result = connections.get(brokerId);
        if (result == null) {
            throw new JMSException("Unknown broker " + brokerId + " (closed=" + closed + ")");
        }
        return result;
    }

    public Session createSession(BrokerId brokerId) throws JMSException {
        return getConnection(brokerId).createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /** A session on the primary broker; the owner is named in the error when there is none. */
    public Session createPrimarySession(String owner) throws JMSException {
        BrokerId primary = getPrimaryBroker();
        if (primary == null) {
            throw new JMSException("No primary broker for " + owner);
        }
        return createSession(primary);
    }

    /**
     * The connection an actor consumes on. With durable subscriptions it is the actor's own
     * connection, whose client id names the actor so that its subscriptions survive a move;
     * otherwise it is the venue's shared connection.
     */
    public Connection getActorConnection(ActorRef actorRef, BrokerId brokerId) throws JMSException {
        if (getActorMigrationMode() != ActorMigrationMode.USE_DURABLE_SUBSCRIPTION) {
            return getConnection(brokerId);
        }
        synchronized (this) {
            getConnection(brokerId); // checks the broker is known
            Map<BrokerId, Connection> conns = actorConnections.get(actorRef);
            Connection result = (conns == null) ? null : conns.get(brokerId);
            if (result != null) {
                return result;
            }
        }
        Connection connection = newConnection(brokerId, requireNaming().getActorClientId(actorRef));
        synchronized (this) {
            Map<BrokerId, Connection> conns = actorConnections.get(actorRef);
            if (conns == null) {
                conns = new LinkedHashMap<BrokerId, Connection>();
                actorConnections.put(actorRef, conns);
            }
            Connection existing = conns.get(brokerId);
            if (existing != null || !connections.containsKey(brokerId)) {
                closeQuietly(connection);
                if (existing == null) throw new JMSException("Broker " + brokerId + " removed");
                return existing;
            }
            conns.put(brokerId, connection);
            return connection;
        }
    }

    public Session createActorSession(ActorRef actorRef, BrokerId brokerId) throws JMSException {
        return getActorConnection(actorRef, brokerId).createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    public Queue getActorQueue(Session session, ActorRef actorRef) throws JMSException {
        return session.createQueue(requireNaming().getActorQueueName(actorRef));
    }

    public Queue getVenueQueue(Session session, VenueId venueId) throws JMSException {
        return session.createQueue(requireNaming().getVenueQueueName(venueId));
    }

    public Topic getTopic(Session session, String topic) throws JMSException {
        return session.createTopic(requireNaming().getTopicName(topic));
    }

    /**
     * Prepares an actor's comms on every broker before the actor is created: its queue exists,
     * so messages sent before it starts consuming are kept.
     */
    public void initSubscriptions(ActorRef actorRef) throws JMSException {
        for (BrokerId brokerId : getBrokerIds()) {
            Session session = createActorSession(actorRef, brokerId);
            try {
                session.createConsumer(getActorQueue(session, actorRef)).close();
            } finally {
                session.close();
            }
        }
    }

    /** Closes the actor's own connections (if any); its durable subscriptions stay on the brokers. */
    public void closeActorComms(ActorRef actorRef) {
        Map<BrokerId, Connection> conns;
        synchronized (this) {
            conns = actorConnections.remove(actorRef);
        }
        if (conns != null) {
            for (Connection c : conns.values()) {
                closeQuietly(c);
            }
        }
    }

    /** Closes every connection. */
    public void close() {
        List<Connection> all = drainConnections();
        for (Connection c : all) {
            try {
                c.close();
            } catch (JMSException e) {
                LOG.warn(e, "Error closing JMS connection of venue %s", naming == null ? null : naming.getVenueId());
            }
        }
    }

    /** Drops every connection at once, without waiting for graceful close. */
    public void kill() {
        for (Connection c : drainConnections()) {
            closeQuietly(c);
        }
    }

    private synchronized List<Connection> drainConnections() {
        closed = true;
        List<Connection> result = new ArrayList<Connection>();
        for (Map<BrokerId, Connection> conns : actorConnections.values()) {
            result.addAll(conns.values());
        }
        actorConnections.clear();
        result.addAll(connections.values());
        connections.clear();
        primaryBroker = null;
        return result;
    }

    protected JmsNaming requireNaming() {
        JmsNaming result = naming;
        if (result == null) {
            throw new IllegalStateException("JmsAdmin not started: " + this);
        }
        return result;
    }

    protected static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (Exception e) {
            LOG.debug("Error closing JMS connection (ignored): %s", e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (naming == null ? "unstarted" : naming.getVenueId()) + "]";
    }
}
