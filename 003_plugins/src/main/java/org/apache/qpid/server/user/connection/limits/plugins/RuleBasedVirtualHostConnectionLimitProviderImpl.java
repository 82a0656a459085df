/*
 * Keeps the rules, keyed by identity in file order, along with per-user counts of open connections
 * and the times each user opened one; all of these are guarded by the object's monitor. register
 * checks every identity of the user against the rules before it counts a new connection.
 * deregister undoes only the open count, so past openings keep counting toward frequency limits
 * until resetCounters clears them. loadFromFile parses into a fresh map outside the lock and then
 * swaps it in, so a read error leaves the held rules as they were.
 */
package org.apache.qpid.server.user.connection.limits.plugins;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.qpid.server.model.AbstractConfiguredObject;
import org.apache.qpid.server.model.ConfiguredObject;
import org.apache.qpid.server.model.Content;

/**
 * Limits the connections of users to a virtual host by rules, each for a user or a group:
 * how many connections a user may hold at once and, optionally, how many he may open within a
 * period. A rules file holds one rule a line, {@code identity countLimit [frequencyLimit periodSeconds]};
 * lines starting with # are comments.
 */
public class RuleBasedVirtualHostConnectionLimitProviderImpl extends AbstractConfiguredObject<RuleBasedVirtualHostConnectionLimitProviderImpl>
{
    /**
     * A LinkedHashMap, so extractRules lists rules in file order. A later line with the same
     * identity replaces the earlier rule but keeps its position.
     */
    private final Map<String, Rule> _rules = new LinkedHashMap<>();
    private final Map<String, Integer> _openConnections = new HashMap<>();
    private final Map<String, Deque<Long>> _openingTimes = new HashMap<>();

    RuleBasedVirtualHostConnectionLimitProviderImpl(Map<String, Object> attributes, ConfiguredObject<?> parent)
    {
        super(attributes, parent);
    }

    public Content extractRules()
    {
        List<String> lines = new ArrayList<>();
        synchronized (this)
        {
            _rules.forEach((identity, rule) -> lines.add(identity + " " + rule));
        }
        // The lines are copied under the lock, so the returned Content writes a snapshot. With no
        // rules it writes a single newline.
        return out -> out.write(String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
    }

    public void loadFromFile(String path)
    {
        Map<String, Rule> rules = new LinkedHashMap<>();
        try
        {
            for (String line : Files.readAllLines(Paths.get(path)))
            {
                // Trimming first means a blank line splits into one empty field, which the check
                // below skips.
                String[] fields = line.trim().split("\\s+");
                if (!fields[0].isEmpty() && !fields[0].startsWith("#"))
                {
                    rules.put(fields[0], new Rule(fields));
                }
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot read connection limit rules from " + path, e);
        }
        synchronized (this)
        {
            _rules.clear();
            _rules.putAll(rules);
        }
    }

    public synchronized void clearRules()
    {
        _rules.clear();
    }

    public synchronized void resetCounters()
    {
        _openConnections.clear();
        _openingTimes.clear();
    }

    /**
     * Counts a connection that the user opens, or refuses it when a rule of the user or of one of
     * his groups would be broken.
     */
    public synchronized void register(String username, Set<String> groups)
    {
        long now = System.currentTimeMillis();
        int open = _openConnections.getOrDefault(username, 0);
        Deque<Long> openingTimes = _openingTimes.computeIfAbsent(username, name -> new ArrayDeque<>());
        List<String> identities = new ArrayList<>(groups);
        // The user's own rule is checked first, then a rule for each group in the set's order. The
        // count compared is always the user's own open connections, even against a group rule.
        identities.add(0, username);
        for (String identity : identities)
        {
            Rule rule = _rules.get(identity);
            if (rule != null && open >= rule._countLimit)
            {
                throw new SecurityException("User " + username + " breaks the connection count limit " + rule._countLimit + " of " + identity);
            }
            // Example: with rule "10 2 60" and openings at 0 s and 10 s, a third opening at 30 s
            // is refused, because both earlier openings fall within the last 60 s.
            if (rule != null && rule._frequencyLimit > 0
                && openingTimes.stream().filter(time -> time > now - rule._periodMillis).count() >= rule._frequencyLimit)
            {
                throw new SecurityException("User " + username + " breaks the connection frequency limit " + rule._frequencyLimit + " of " + identity);
            }
        }
        _openConnections.put(username, open + 1);
        openingTimes.add(now);
    }

    public synchronized void deregister(String username)
    {
        // Returning null removes the entry when the last connection closes; an unknown user is
        // left untouched.
        _openConnections.computeIfPresent(username, (name, open) -> open > 1 ? open - 1 : null);
    }

    private static final class Rule
    {
        private final int _countLimit;
        private final int _frequencyLimit;
        private final long _periodMillis;

        private Rule(String[] fields)
        {
            _countLimit = Integer.parseInt(fields[1]);
            // Fields after the count are optional. A missing frequency limit reads as 0, which
            // turns the frequency check off.
            _frequencyLimit = fields.length > 2 ? Integer.parseInt(fields[2]) : 0;
            _periodMillis = fields.length > 3 ? Long.parseLong(fields[3]) * 1000 : 0;
        }

        @Override
        public String toString()
        {
            // Writes the frequency fields back only when a frequency limit is set, so a loaded
            // line comes back out in the same shape.
            return _frequencyLimit > 0 ? _countLimit + " " + _frequencyLimit + " " + _periodMillis / 1000 : String.valueOf(_countLimit);
        }
    }
}
