// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.messaging.qpid;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import brooklyn.entity.basic.lifecycle.AbstractSshDriver;
import brooklyn.location.basic.SshMachineLocation;

/**
 * Installs a Qpid (Java) broker from its archive on the machine and runs it there.
 */
public class QpidSshDriver extends AbstractSshDriver implements QpidDriver {

    public QpidSshDriver(QpidBroker entity, SshMachineLocation machine) {
        super(entity, machine);
    }

    @Override
    public QpidBroker getEntity() {
        return (QpidBroker) entity;
    }

    @Override
    public String getVersion() {
        return entity.getConfig(QpidBroker.VERSION);
    }

    @Override
    public int getAmqpPort() {
        return entity.getConfig(QpidBroker.AMQP_PORT);
    }

    @Override
    public int getJmxPort() {
        return entity.getConfig(QpidBroker.JMX_PORT);
    }

    /** Name of the install archive. */
    protected String getInstallFilename() {
        return "qpid-java-broker-" + getVersion() + ".tar.gz";
    }

    /** Where the install archive is downloaded from, when it is not already in the install folder. */
    protected String getInstallUrl() {
        String url = entity.getConfig(QpidBroker.DOWNLOAD_URL);
        return (url == null) ? null : url.replace("${version}", getVersion());
    }

    /** Folder of the unpacked broker (its QPID_HOME). */
    public String getExpandedInstallDir() {
        return getInstallDir() + "/dist";
    }

    private String getPidFile() {
        return getRunDir() + "/qpid.pid";
    }

    @Override
    public void install() {
        String file = getInstallDir() + "/" + getInstallFilename();
        String url = getInstallUrl();
        String fetch = (url == null)
                ? "test -f '" + file + "' || { echo 'no install archive " + file + " and no download URL' >&2; exit 1; }"
                : "test -f '" + file + "' || curl -fsSL -o '" + file + "' '" + url + "'";
        executeOrFail("install", Arrays.asList(
                "mkdir -p '" + getExpandedInstallDir() + "'",
                fetch,
                "tar xzf '" + file + "' --strip-components=1 -C '" + getExpandedInstallDir() + "'"),
                Collections.<String, Object>emptyMap());
    }

    @Override
    public void customize() {
        executeOrFail("customize", Arrays.asList(
                "mkdir -p '" + getRunDir() + "'"),
                Collections.<String, Object>emptyMap());
    }

    @Override
    public void launch() {
        executeOrFail("launch", Arrays.asList(
                "cd '" + getRunDir() + "'",
                "nohup '" + getExpandedInstallDir() + "/bin/qpid-server' -p " + getAmqpPort() + " -m " + getJmxPort()
                        + " > console.log 2>&1 < /dev/null &",
                "echo $! > '" + getPidFile() + "'"),
                getShellEnvironment());
    }

    protected Map<String, Object> getShellEnvironment() {
        Map<String, Object> env = new LinkedHashMap<String, Object>();
        env.put("QPID_HOME", getExpandedInstallDir());
        env.put("QPID_WORK", getRunDir());
        return env;
    }

    @Override
    public boolean isRunning() {
        return execute("check running", Arrays.asList(
                "test -f '" + getPidFile() + "'",
                "ps -p $(cat '" + getPidFile() + "') > /dev/null"),
                Collections.<String, Object>emptyMap()) == 0;
    }

    @Override
    public void stop() {
        execute("stop", Arrays.asList(
                "test -f '" + getPidFile() + "' || exit 0",
                "kill $(cat '" + getPidFile() + "') 2> /dev/null || true",
                "rm -f '" + getPidFile() + "'"),
                Collections.<String, Object>emptyMap());
    }

    @Override
    public String getBrokerUrl() {
        return String.format("amqp://guest:guest@/localhost?brokerlist='tcp://%s:%d'", getHostname(), getAmqpPort());
    }

    @Override
    public String getJmxServiceUrl() {
        return String.format("service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi", getHostname(), getJmxPort());
    }
}
