// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.location.basic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A location for this machine. Commands that an ssh driver would send over ssh are run here
 * locally, through bash started with a ProcessBuilder.
 */
public class SshMachineLocation extends AbstractLocation {
    private static final Logger LOG = LoggerFactory.getLogger(SshMachineLocation.class);

    private final InetAddress address;

    public SshMachineLocation() {
        this(Collections.emptyMap());
    }

    /** Flags: those of AbstractLocation, and "address" (an InetAddress or host name; default the loopback address). */
    public SshMachineLocation(Map<?, ?> flags) {
        super(flags);
        this.address = toAddress(flags.get("address"));
    }

    private static InetAddress toAddress(Object address) {
        if (address instanceof InetAddress) return (InetAddress) address;
        try {
            return (address == null) ? InetAddress.getLoopbackAddress() : InetAddress.getByName(address.toString());
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Unknown host " + address, e);
        }
    }

    public String getHostname() {
        return address.getHostName();
    }

    public int execCommands(String summary, List<String> commands) {
        return execCommands(summary, commands, Collections.<String, String>emptyMap());
    }

    /**
     * Runs the commands in one bash shell, stopping at the first that fails; returns the exit code.
     */
    public int execCommands(String summary, List<String> commands, Map<String, ?> env) {
        StringBuilder script = new StringBuilder("set -e\n");
        for (String command : commands) {
            script.append(command).append("\n");
        }
        ProcessBuilder pb = new ProcessBuilder("bash", "-c", script.toString());
        pb.redirectErrorStream(true);
        for (Map.Entry<String, ?> e : env.entrySet()) {
            pb.environment().put(e.getKey(), String.valueOf(e.getValue()));
        }
        LOG.debug("{} on {}: running {}", new Object[] {summary, this, commands});
        try {
            Process process = pb.start();
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    LOG.debug("{} on {}: {}", new Object[] {summary, this, line});
                }
            }
            int exitCode = process.waitFor();
            LOG.debug("{} on {}: exit code {}", new Object[] {summary, this, exitCode});
            return exitCode;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot run " + summary + " on " + this, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted running " + summary + " on " + this, e);
        }
    }

    @Override
    public String toString() {
        return "SshMachineLocation[" + getName() + ":" + address.getHostName() + "]";
    }
}
