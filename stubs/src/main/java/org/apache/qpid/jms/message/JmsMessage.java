// Stand-in for the AMQP JMS client's message type: marks the messages its sessions create.
package org.apache.qpid.jms.message;

public interface JmsMessage extends javax.jms.Message {
}
