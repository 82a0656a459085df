// Stand-in for the AMQP JMS client's connection: an ActiveMQ connection whose sessions make JmsMessages.
package org.apache.qpid.jms;

import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.IdGenerator;
import org.apache.qpid.jms.message.JmsTextMessage;

public class JmsConnection extends ActiveMQConnection {

    protected JmsConnection(Transport transport, IdGenerator clientIdGenerator, IdGenerator connectionIdGenerator,
            JMSStatsImpl factoryStats) throws Exception {
        super(transport, clientIdGenerator, connectionIdGenerator, factoryStats);
    }

    public boolean isConnected() {
        return !isClosed() && !isTransportFailed();
    }

    public void setForceSyncSend(boolean forceSyncSend) {
        setAlwaysSyncSend(forceSyncSend);
    }

    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        checkClosedOrFailed();
        ensureConnectionInfoSent();
        return new ActiveMQSession(this, getNextSessionId(), transacted ? Session.SESSION_TRANSACTED : acknowledgeMode,
                isDispatchAsync(), isAlwaysSessionAsync()) {
            @Override
            public javax.jms.TextMessage createTextMessage(String text) throws JMSException {
                ActiveMQTextMessage message = new JmsTextMessage();
                message.setText(text);
                configureMessage(message);
                return message;
            }
        };
    }
}
