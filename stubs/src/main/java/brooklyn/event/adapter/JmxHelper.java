// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.adapter;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.management.Attribute;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.Attributes;

/**
 * A JMX connection to the MBean server named by an entity's JMX_SERVICE_URL attribute.
 */
public class JmxHelper {
    private static final Logger LOG = LoggerFactory.getLogger(JmxHelper.class);

    private static final long RETRY_INTERVAL_MS = 100;

    private final Entity entity;
    private final String url;
    private volatile JMXConnector connector;
    private volatile MBeanServerConnection connection;

    public JmxHelper(Entity entity) {
        this.entity = entity;
        this.url = entity.getAttribute(Attributes.JMX_SERVICE_URL);
    }

    public JmxHelper(String url) {
        this.entity = null;
        this.url = url;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getUrl() {
        return url;
    }

    public String getConnectionUrl() {
        return url;
    }

    public boolean isConnected() {
        return connection != null;
    }

    /** Connects, trying again until connected or the timeout has passed. */
    public synchronized void connect(long timeoutMillis) {
        if (connection != null) return;
        if (url == null) {
            throw new IllegalStateException("No JMX service URL for " + entity);
        }
        long deadline = System.currentTimeMillis() + timeoutMillis;
        Exception last = null;
        do {
            try {
                connect();
                return;
            } catch (IOException e) {
                last = e;
                LOG.debug("JMX connection to {} failed, will retry: {}", url, e.toString());
            } catch (SecurityException e) {
                last = e;
                LOG.debug("JMX connection to {} refused, will retry: {}", url, e.toString());
            }
            sleep(RETRY_INTERVAL_MS);
        } while (System.currentTimeMillis() < deadline);
        throw new IllegalStateException("Could not connect to JMX at " + url + " within " + timeoutMillis + "ms", last);
    }

    public synchronized void connect() throws IOException {
        if (connection != null) return;
        JMXConnector newConnector = JMXConnectorFactory.connect(new JMXServiceURL(url), null);
        connection = newConnector.getMBeanServerConnection();
        connector = newConnector;
        LOG.debug("Connected to JMX at {}", url);
    }

    public synchronized void disconnect() {
        JMXConnector old = connector;
        connector = null;
        connection = null;
        if (old != null) {
            try {
                old.close();
            } catch (IOException e) {
                LOG.debug("Error closing JMX connection to {}: {}", url, e.toString());
            }
        }
    }

    public void terminate() {
        disconnect();
    }

    public MBeanServerConnection getConnection() {
        MBeanServerConnection result = connection;
        if (result == null) {
            throw new IllegalStateException("Not connected to JMX at " + url);
        }
        return result;
    }

    public static ObjectName toObjectName(String name) {
        try {
            return new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException("Invalid object name " + name, e);
        }
    }

    /** The registered MBean names matching the name (which may be a pattern). */
    public Set<ObjectName> findMBeans(ObjectName name) {
        try {
            Set<ObjectName> result = getConnection().queryNames(name, null);
            return (result == null) ? Collections.<ObjectName>emptySet() : result;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot query " + name + " at " + url, e);
        }
    }

    public boolean isRegistered(ObjectName name) {
        try {
            return getConnection().isRegistered(name);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot query " + name + " at " + url, e);
        }
    }

    public void assertMBeanExistsEventually(String name, long timeoutMillis) {
        assertMBeanExistsEventually(toObjectName(name), timeoutMillis);
    }

    /** Waits until the MBean is registered; throws IllegalStateException if it is not within the timeout. */
    public void assertMBeanExistsEventually(ObjectName name, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            if (!findMBeans(name).isEmpty()) return;
            if (System.currentTimeMillis() >= deadline) {
                throw new IllegalStateException("MBean " + name + " not found at " + url + " within " + timeoutMillis + "ms");
            }
            sleep(RETRY_INTERVAL_MS);
        }
    }

    public <T> T getProxyObject(String name, Class<T> mbeanInterface) {
        return getProxyObject(toObjectName(name), mbeanInterface);
    }

    public <T> T getProxyObject(ObjectName name, Class<T> mbeanInterface) {
        if (JMX.isMXBeanInterface(mbeanInterface)) {
            return JMX.newMXBeanProxy(getConnection(), name, mbeanInterface, true);
        } else {
            return JMX.newMBeanProxy(getConnection(), name, mbeanInterface, true);
        }
    }

    public Object getAttribute(String name, String attribute) {
        return getAttribute(toObjectName(name), attribute);
    }

    public Object getAttribute(ObjectName name, String attribute) {
        try {
            return getConnection().getAttribute(name, attribute);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot get " + attribute + " of " + name + " at " + url, e);
        }
    }

    public void setAttribute(String name, String attribute, Object value) {
        setAttribute(toObjectName(name), attribute, value);
    }

    public void setAttribute(ObjectName name, String attribute, Object value) {
        try {
            getConnection().setAttribute(name, new Attribute(attribute, value));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot set " + attribute + " of " + name + " at " + url, e);
        }
    }

    public Object operation(ObjectName name, String operation, Object... args) {
        String[] signature = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            signature[i] = (args[i] == null) ? Object.class.getName() : args[i].getClass().getName();
        }
        try {
            return getConnection().invoke(name, operation, args, signature);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot invoke " + operation + " on " + name + " at " + url, e);
        }
    }

    public void addNotificationListener(String name, NotificationListener listener) {
        addNotificationListener(toObjectName(name), listener, null);
    }

    public void addNotificationListener(ObjectName name, NotificationListener listener) {
        addNotificationListener(name, listener, null);
    }

    public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter) {
        try {
            getConnection().addNotificationListener(name, listener, filter, null);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot listen to " + name + " at " + url, e);
        }
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener) {
        MBeanServerConnection current = connection;
        if (current == null) return;
        try {
            current.removeNotificationListener(name, listener);
        } catch (Exception e) {
            LOG.debug("Cannot remove listener from {} at {}: {}", new Object[] {name, url, e.toString()});
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted", e);
        }
    }

    @Override
    public String toString() {
        return "JmxHelper[" + url + "]";
    }
}
