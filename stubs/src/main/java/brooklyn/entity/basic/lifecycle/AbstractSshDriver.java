// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.basic.lifecycle;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import brooklyn.entity.basic.EntityLocal;
import brooklyn.location.basic.SshMachineLocation;

/**
 * A driver that runs shell commands on an SshMachineLocation: start() is install(), customize()
 * and launch() in turn.
 */
public abstract class AbstractSshDriver implements StartStopDriver {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractSshDriver.class);

    /** Base folder of installs and run folders, unless the system property "monterey.managedProcesses.dir" gives another. */
    public static final String BASE_DIR = System.getProperty("monterey.managedProcesses.dir",
            new File(System.getProperty("java.io.tmpdir"), "managed-processes").getAbsolutePath());

    protected final EntityLocal entity;
    protected final SshMachineLocation machine;

    public AbstractSshDriver(EntityLocal entity, SshMachineLocation machine) {
        this.entity = entity;
        this.machine = machine;
    }

    public EntityLocal getEntity() {
        return entity;
    }

    @Override
    public SshMachineLocation getLocation() {
        return machine;
    }

    public String getHostname() {
        return machine.getHostname();
    }

    /** Version of the software, used in the install folder's name. */
    public abstract String getVersion();

    public String getInstallDir() {
        return BASE_DIR + "/installs/" + entity.getClass().getSimpleName() + "_" + getVersion();
    }

    public String getRunDir() {
        return BASE_DIR + "/apps/" + entity.getId();
    }

    public abstract void install();

    public abstract void customize();

    public abstract void launch();

    @Override
    public void start() {
        install();
        customize();
        launch();
    }

    @Override
    public void restart() {
        stop();
        start();
    }

    protected int execute(String summary, String... commands) {
        return execute(summary, Arrays.asList(commands), Collections.<String, Object>emptyMap());
    }

    protected int execute(String summary, List<String> commands, Map<String, ?> env) {
        LOG.debug("{} for {} on {}", new Object[] {summary, entity, machine});
        return machine.execCommands(summary + " " + entity, commands, env);
    }

    /** Like execute, but throws IllegalStateException when the commands fail. */
    protected void executeOrFail(String summary, List<String> commands, Map<String, ?> env) {
        int exitCode = execute(summary, commands, env);
        if (exitCode != 0) {
            throw new IllegalStateException(summary + " of " + entity + " on " + machine + " failed with exit code " + exitCode);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + entity + "@" + machine + "]";
    }
}
