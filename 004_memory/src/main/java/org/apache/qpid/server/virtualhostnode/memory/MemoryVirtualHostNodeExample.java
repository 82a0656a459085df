package org.apache.qpid.server.virtualhostnode.memory;

import java.util.Collections;
import java.util.Set;

import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.user.connection.limits.plugins.RuleBasedVirtualHostConnectionLimitProviderImpl;
import org.apache.qpid.server.user.connection.limits.plugins.RuleBasedVirtualHostConnectionLimitProviderImplFactory;

/**
 * Does the broker host's part: creates a stand-in broker, a memory virtual host node and a
 * connection limit provider through their factories, loads a rules file (the first argument),
 * opens guest connections until one is refused, and prints the rules.
 */
public class MemoryVirtualHostNodeExample
{
    public static void main(String[] args) throws Exception
    {
        Broker<?> broker = new Broker<>(Collections.singletonMap("name", "broker"));
        MemoryVirtualHostNode node = new MemoryVirtualHostNodeFactory().create(Collections.singletonMap("name", "node"), broker);
        System.out.println("created " + node + " under " + broker.getChildren(MemoryVirtualHostNode.class));
        RuleBasedVirtualHostConnectionLimitProviderImpl provider = new RuleBasedVirtualHostConnectionLimitProviderImplFactory().create(Collections.singletonMap("name", "limits"), node);
        provider.loadFromFile(args.length > 0 ? args[0] : "003_plugins/src/main/resources/connection-limits.txt");
        try
        {
            for (int connection = 1; ; connection++)
            {
                provider.register("guest", Set.of());
                System.out.println("guest connection " + connection + " opened");
            }
        }
        catch (SecurityException e)
        {
            System.out.println("refused: " + e.getMessage());
        }
        System.out.println("rules:");
        provider.extractRules().write(System.out);
    }
}
