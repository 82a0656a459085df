/*
 * Adds nothing to the broker-level user-or-connection rule except its parent type, which here must
 * be a virtual host logger.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import org.apache.qpid.server.model.VirtualHostLogger;

public class VirtualHostUserOrConnectionLogInclusionRuleImpl extends BrokerUserOrConnectionLogInclusionRuleImpl
{
    VirtualHostUserOrConnectionLogInclusionRuleImpl(Map<String, Object> attributes, VirtualHostLogger<?> virtualHostLogger)
    {
        super(attributes, virtualHostLogger);
    }
}
