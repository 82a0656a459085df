// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.messaging.qpid;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.messaging.MessageBroker;
import brooklyn.entity.trait.Startable;
import brooklyn.event.basic.BasicAttributeSensorAndConfigKey;
import brooklyn.location.Location;
import brooklyn.location.basic.SshMachineLocation;
import brooklyn.util.flags.SetFromFlag;

/**
 * A Qpid broker run by a driver on an SshMachineLocation. The driver is the class named after the
 * entity's class, with "SshDriver" in place of a trailing "Broker" or else appended (so QpidSshDriver
 * for QpidBroker; for a subclass without one, that of its nearest superclass), made with a public
 * constructor taking the entity and the machine.
 */
public class QpidBroker extends AbstractEntity implements MessageBroker, Startable {

    @SetFromFlag("version")
    public static final BasicAttributeSensorAndConfigKey<String> VERSION = new BasicAttributeSensorAndConfigKey<String>(String.class,
            "qpid.version", "Version of the broker to install", "0.14");

    @SetFromFlag("amqpPort")
    public static final BasicAttributeSensorAndConfigKey<Integer> AMQP_PORT = new BasicAttributeSensorAndConfigKey<Integer>(Integer.class,
            "amqp.port", "AMQP port", 5672);

    @SetFromFlag("jmxPort")
    public static final BasicAttributeSensorAndConfigKey<Integer> JMX_PORT = new BasicAttributeSensorAndConfigKey<Integer>(Integer.class,
            "jmx.port", "JMX port", 9999);

    /** Where the install archive is downloaded from; "${version}" is replaced by the version. */
    @SetFromFlag("downloadUrl")
    public static final BasicAttributeSensorAndConfigKey<String> DOWNLOAD_URL = new BasicAttributeSensorAndConfigKey<String>(String.class,
            "qpid.downloadUrl", "URL of the broker's install archive");

    protected volatile QpidDriver driver;

    public QpidBroker() {
        this(Collections.emptyMap(), null);
    }

    public QpidBroker(Map flags) {
        this(flags, null);
    }

    public QpidBroker(Entity owner) {
        this(Collections.emptyMap(), owner);
    }

    public QpidBroker(Map flags, Entity owner) {
        super(flags, owner);
    }

    @Override
    public void start(Collection<? extends Location> locations) {
        SshMachineLocation machine = null;
        for (Location location : locations) {
            if (location instanceof SshMachineLocation) {
                machine = (SshMachineLocation) location;
                break;
            }
        }
        // Only an SshMachineLocation already in the list can be used here. Brooklyn's
        // software-process entities can also obtain a machine from a MachineProvisioningLocation.
        if (machine == null) {
            throw new IllegalArgumentException("No SshMachineLocation in " + locations + " for " + this);
        }
        if (!getLocations().contains(machine)) getLocations().add(machine);
        setAttribute(Attributes.HOSTNAME, machine.getHostname());

        driver = newDriver(machine);
        driver.start();

        setAttribute(VERSION, getConfig(VERSION));
        setAttribute(AMQP_PORT, driver.getAmqpPort());
        setAttribute(JMX_PORT, driver.getJmxPort());
        setAttribute(Attributes.JMX_SERVICE_URL, driver.getJmxServiceUrl());
        setBrokerUrl();
        setAttribute(SERVICE_UP, driver.isRunning());
    }

    @Override
    public void stop() {
        QpidDriver d = driver;
        if (d != null) d.stop();
        setAttribute(SERVICE_UP, false);
    }

    @Override
    public void restart() {
        stop();
        start(getLocations());
    }

    @Override
    public void setBrokerUrl() {
        setAttribute(BROKER_URL, driver.getBrokerUrl());
    }

    /** Makes the driver named after this entity's class (see the class comment). */
    protected QpidDriver newDriver(SshMachineLocation machine) {
        for (Class<?> c = getClass(); c != null && QpidBroker.class.isAssignableFrom(c); c = c.getSuperclass()) {
            Class<?> driverClass = findDriverClass(c);
            if (driverClass == null) continue;
            for (Constructor<?> ctor : driverClass.getConstructors()) {
                Class<?>[] params = ctor.getParameterTypes();
                if (params.length == 2 && params[0].isInstance(this) && params[1].isInstance(machine)) {
                    try {
                        return (QpidDriver) ctor.newInstance(this, machine);
                    } catch (Exception e) {
                        throw new IllegalStateException("Cannot make driver " + driverClass.getName() + " for " + this, e);
                    }
                }
            }
        }
        return new QpidSshDriver(this, machine);
    }

    private static Class<?> findDriverClass(Class<?> entityClass) {
        String name = entityClass.getName();
        List<String> candidates = new ArrayList<String>();
        if (name.endsWith("Broker")) candidates.add(name.substring(0, name.length() - "Broker".length()) + "SshDriver");
        candidates.add(name + "SshDriver");
        for (String candidate : candidates) {
            try {
                Class<?> result = Class.forName(candidate, true, entityClass.getClassLoader());
                if (QpidDriver.class.isAssignableFrom(result)) return result;
            } catch (ClassNotFoundException e) {
                // try the next name
            }
        }
        return null;
    }
}
