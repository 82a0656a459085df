/*
 * Supplies JmsAdmin with connection factories for Qpid brokers: each call builds a new Qpid JMS
 * client factory aimed at the BrokerId's URL, and JmsAdmin then creates, authenticates, starts and
 * caches the connections it makes from it.
 */
package monterey.venue.jms.qpid;

import java.util.Collections;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.qpid.jms.JmsConnectionFactory;

import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BrokerId;

/**
 * JmsAdmin for Qpid brokers, reached with the Qpid JMS client at the URL of each BrokerId.
 */
public class QpidAdmin extends JmsAdmin {

    public QpidAdmin() {
        // With no properties, JmsAdmin falls back to connections without a user name and to its
        // default migration mode.
        this(Collections.<String, String>emptyMap());
    }

    public QpidAdmin(Map<String, String> properties) {
        super(properties);
    }

    @Override
    protected ConnectionFactory newConnectionFactory(BrokerId brokerId) throws JMSException {
        if (brokerId == null || brokerId.getUrl() == null) {
            throw new JMSException("No broker URL in " + brokerId);
        }
        JmsConnectionFactory factory = new JmsConnectionFactory();
        factory.setBrokerURL(brokerId.getUrl());
        factory.setTrustAllPackages(true);
        return factory;
    }
}
