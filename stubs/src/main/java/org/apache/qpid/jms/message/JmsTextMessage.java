// Stand-in for the AMQP JMS client's text message: an ActiveMQ text message.
package org.apache.qpid.jms.message;

import org.apache.activemq.command.ActiveMQTextMessage;

public class JmsTextMessage extends ActiveMQTextMessage implements JmsMessage {
}
