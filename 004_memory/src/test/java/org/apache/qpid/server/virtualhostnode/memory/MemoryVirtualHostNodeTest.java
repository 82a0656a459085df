/*
 * Checks that the node factory adds the node as the broker's only MemoryVirtualHostNode child and
 * keeps the given name. It also checks that a context variable set on the node is handed back when
 * it is removed.
 */
package org.apache.qpid.server.virtualhostnode.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

import org.apache.qpid.server.model.Broker;

public class MemoryVirtualHostNodeTest
{
    @Test
    public void nodeIsCreatedUnderTheBrokerAndKeepsContextInMemory()
    {
        Broker<?> broker = new Broker<>(Collections.singletonMap("name", "broker"));
        MemoryVirtualHostNode node = new MemoryVirtualHostNodeFactory().create(Collections.singletonMap("name", "node"), broker);
        assertEquals(Collections.singletonList(node), broker.getChildren(MemoryVirtualHostNode.class));
        assertEquals("node", node.getName());
        assertNull(node.setContextVariable("a", "1"));
        assertEquals("1", node.removeContextVariable("a"));
    }
}
