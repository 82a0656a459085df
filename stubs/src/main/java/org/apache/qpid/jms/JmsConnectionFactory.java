// Stand-in for the AMQP JMS client's connection factory: hands on to ActiveMQ's javax.jms client.
package org.apache.qpid.jms;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;

public class JmsConnectionFactory extends ActiveMQConnectionFactory {

    @Override
    protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats) throws Exception {
        return new JmsConnection(transport, getClientIdGenerator(), getConnectionIdGenerator(), stats);
    }
}
