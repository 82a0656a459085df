/*
 * Drives a provider built through its factory under a broker, using rule files written to temp
 * files. It checks the rules text the provider extracts and which register calls it refuses.
 */
package org.apache.qpid.server.user.connection.limits.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

import org.apache.qpid.server.model.Broker;

public class RuleBasedVirtualHostConnectionLimitProviderTest
{
    private final Broker<?> _broker = new Broker<>(Collections.singletonMap("name", "broker"));
    private final RuleBasedVirtualHostConnectionLimitProviderImpl _provider =
            new RuleBasedVirtualHostConnectionLimitProviderImplFactory().create(Collections.singletonMap("name", "limits"), _broker);

    private void load(String rules) throws Exception
    {
        File file = File.createTempFile("limits", ".txt");
        Files.write(file.toPath(), rules.getBytes());
        _provider.loadFromFile(file.getPath());
    }

    private String rules() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        _provider.extractRules().write(out);
        return out.toString();
    }

    @Test
    public void loadsAndExtractsTheShippedRules() throws Exception
    {
        _provider.loadFromFile(new File(getClass().getResource("/connection-limits.txt").toURI()).getPath());
        // The shipped file yields these two rules in file order. Clearing them leaves extractRules
        // writing just the trailing newline.
        assertEquals("guest 2\nadmins 10 20 60\n", rules());
        _provider.clearRules();
        assertEquals("\n", rules());
    }

    @Test
    public void connectionPastTheCountLimitIsRefusedUntilOneCloses() throws Exception
    {
        load("guest 2\n");
        _provider.register("guest", Set.of());
        _provider.register("guest", Set.of());
        // Two open connections meet the count limit of 2, so the third is refused. Closing one
        // makes room again, and a user with no matching rule is not limited.
        assertThrows(SecurityException.class, () -> _provider.register("guest", Set.of()));
        _provider.deregister("guest");
        _provider.register("guest", Set.of());
        _provider.register("other", Set.of());
    }

    @Test
    public void groupFrequencyLimitHoldsUntilCountersAreReset() throws Exception
    {
        load("# comment\nadmins 10 2 60\n");
        _provider.register("alice", Set.of("admins"));
        _provider.deregister("alice");
        _provider.register("alice", Set.of("admins"));
        _provider.deregister("alice");
        // Each deregister lowers the open count, but both openings remain within the 60 s period,
        // so the group's frequency limit of 2 refuses the third.
        assertThrows(SecurityException.class, () -> _provider.register("alice", Set.of("admins")));
        _provider.resetCounters();
        _provider.register("alice", Set.of("admins"));
    }

    @Test
    public void missingRulesFileKeepsTheRulesHeld() throws Exception
    {
        load("guest 2\n");
        // The read fails before the held rules would be replaced.
        assertThrows(UncheckedIOException.class, () -> _provider.loadFromFile("no-such-rules.txt"));
        assertEquals("guest 2\n", rules());
    }

    @Test
    public void deniedLoadDoesNotRun() throws Exception
    {
        load("guest 2\n");
        // Access control denies only calls whose path argument is x.txt, so that load throws
        // SecurityException and the rules stay as they were.
        _broker.setAccessControl((object, operation, arguments) -> !"x.txt".equals(arguments.get("path")));
        assertThrows(SecurityException.class, () -> _provider.loadFromFile("x.txt"));
        assertEquals("guest 2\n", rules());
    }
}
