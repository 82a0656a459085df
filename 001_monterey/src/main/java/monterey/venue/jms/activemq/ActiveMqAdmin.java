package monterey.venue.jms.activemq;

import java.util.Collections;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BrokerId;

/**
 * JmsAdmin for ActiveMQ brokers, reached with ActiveMQ's own client at the URL of each BrokerId
 * (e.g. tcp://host:61616 or vm://name).
 */
public class ActiveMqAdmin extends JmsAdmin {

    public ActiveMqAdmin() {
        this(Collections.<String, String>emptyMap());
    }

    public ActiveMqAdmin(Map<String, String> properties) {
        super(properties);
    }

    @Override
    protected ConnectionFactory newConnectionFactory(BrokerId brokerId) throws JMSException {
        if (brokerId == null || brokerId.getUrl() == null) {
            throw new JMSException("No broker URL in " + brokerId);
        }
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerId.getUrl());
        // Actor payloads are arbitrary application classes
        factory.setTrustAllPackages(true);
        return factory;
    }
}
