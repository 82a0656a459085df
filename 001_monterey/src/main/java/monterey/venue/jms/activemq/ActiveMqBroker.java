/*
 * Runs an ActiveMQ broker inside the JVM. start builds a non-persistent BrokerService without JMX,
 * adds one transport connector at the bind URL, and waits for startup before publishing the
 * connect URL. start and shutdown are synchronized and return early when there is nothing to do,
 * so repeated calls are harmless.
 */
package monterey.venue.jms.activemq;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;

/**
 * An embedded, non-persistent ActiveMQ broker listening on a free local TCP port.
 */
public class ActiveMqBroker implements Broker {
    private static final Logger LOG = new LoggerFactory().getLogger(ActiveMqBroker.class);

    /**
     * Gives each broker created in the JVM a distinct name, such as monterey-broker-1, then
     * monterey-broker-2.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final String name;
    private final String bindUrl;
    private BrokerService brokerService;
    /**
     * Volatile so getUrl reads it without the lock; it is null until the first start completes.
     */
    private volatile String url;

    public ActiveMqBroker() {
        this("tcp://localhost:0");
    }

    /** @param bindUrl the transport to listen on; port 0 picks a free port */
    public ActiveMqBroker(String bindUrl) {
        this.name = "monterey-broker-" + COUNTER.incrementAndGet();
        this.bindUrl = bindUrl;
    }

    @Override
    public synchronized void start() throws Exception {
        if (brokerService != null) {
            return;
        }
        BrokerService service = new BrokerService();
        service.setBrokerName(name);
        // Messages live in memory only and are lost on shutdown.
        service.setPersistent(false);
        service.setUseJmx(false);
        // With no JVM shutdown hook, the broker is stopped only by shutdown.
        service.setUseShutdownHook(false);
        TransportConnector connector = service.addConnector(bindUrl);
        service.start();
        service.waitUntilStarted();
        // Assigned only after a successful start, so a failed start leaves it null and a later
        // start tries again.
        brokerService = service;
        // Read from the connector after startup, so with a bind port of 0 it holds the port
        // actually bound.
        url = connector.getConnectUri().toString();
        LOG.info("Embedded broker %s started at %s", name, url);
    }

    @Override
    public synchronized void shutdown() throws Exception {
        if (brokerService == null) {
            return;
        }
        try {
            brokerService.stop();
            brokerService.waitUntilStopped();
        } finally {
            // Cleared even when stop throws, so a later start builds a fresh service; url keeps
            // its last value.
            brokerService = null;
            LOG.info("Embedded broker %s at %s stopped", name, url);
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "ActiveMqBroker[" + name + "," + url + "]";
    }

    /** Makes embedded ActiveMQ brokers and ActiveMqAdmins. */
    public static class Factory implements Broker.BrokerFactory {
        @Override
        public Broker newBroker() {
            // Each call returns a new broker that has not been started.
            return new ActiveMqBroker();
        }

        @Override
        public JmsAdmin newEmptyJmsAdmin() {
            return new ActiveMqAdmin();
        }
    }
}
