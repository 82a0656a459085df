// Stand-in for the AMQP JMS client's JNDI context factory: ActiveMQ's, handing out JmsConnectionFactory.
package org.apache.qpid.jms.jndi;

import java.util.Hashtable;
import java.util.Properties;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.apache.qpid.jms.JmsConnectionFactory;

public class JmsInitialContextFactory extends ActiveMQInitialContextFactory {

    @Override
    protected ActiveMQConnectionFactory createConnectionFactory(Hashtable environment) {
        // This always makes a non-XA factory, unlike ActiveMQ's own version, which honours an xa
        // environment property.
        ActiveMQConnectionFactory answer = new JmsConnectionFactory();
        Properties properties = new Properties();
        properties.putAll(environment);
        answer.setProperties(properties);
        return answer;
    }
}
