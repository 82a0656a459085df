/*
 * Sends one message per call to a JMS topic over a connection supplied by the caller, recording
 * each step in the caller's Counters. For each message it opens a session, builds the message
 * through a JMSMessageCreator, looks up the destination via JNDI, creates a producer, optionally
 * applies a TTL, sends, and then closes the producer and session. When creating the producer,
 * applying the TTL or sending fails, it also closes the given connection, which makes the caller's
 * connection check build a fresh one. The session and producer are held in static fields that
 * closeSession and the cleanup code read.
 */
package test;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.qpid.jms.JmsConnection;
import org.apache.qpid.jms.message.JmsMessage;

@Stateless
public class SendMessageToBrokerForMemoryTest  {
		
	String destinationName = "mytopic";
	String queueType = "mytopic";
	Context context      = null;
	/**
	 * Static, so shared by all instances of this bean; reset to null at the start of every send.
	 */
	static MessageProducer messageProducer = null;
	static Session session       = null;
	
	
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void sendOneMessage(JMSMessageCreator messageCreator, JmsConnection connection, MemoryProblemQPIDDemo.Counters counters ) throws NamingException
	{
    	JmsMessage jmsMessage = null;
    	
    	// Clearing first keeps the cleanup from touching a producer or session left over from a
    	// previous send.
    	messageProducer = null;
    	session      = null;

    	Exception sendException = null;
    	
    	context = new InitialContext();
    	
    	try {
			// Non-transacted with automatic acknowledgement; on failure the context is closed and
			// nothing is counted.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		} catch (JMSException e1) {
			System.out.println("Error in create session");
			e1.printStackTrace();
			context.close();
			return;
		}

    	try {
			// On failure only the session needs closing, since no producer exists yet.
			jmsMessage = (JmsMessage) messageCreator.create(session);
		} catch (JMSException e1) {
			e1.printStackTrace();
			System.out.println("Error creating message");
			closeSession(counters);
			context.close();
			return;
		}
		
		Destination destination = null;
		try {
			destination = (Destination)context.lookup("myTopicLookup");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Closed once here so both the success path and the null-destination path release it.
		context.close();
		if (destination == null ) {
			System.out.println("Error getting a valid destination");
			closeSession(counters);
			return;
		}
			
		try {
			messageProducer = session.createProducer(destination);
		} catch (JMSException e1) {
			e1.printStackTrace();
			// Kept instead of returning, so the cleanup below still runs and the connection is
			// closed at the end.
			sendException = e1;
		}
			
		try {
			setTTLIfApplicable(messageCreator, messageProducer, jmsMessage);
		} catch (JMSException e1) {
			e1.printStackTrace();
			sendException = e1;
		}

        try {
        	// Counted before the send, so a throwing send leaves tried one higher than successful.
        	counters.incNumberTriedSends();
			messageProducer.send(jmsMessage);
			counters.incNumberSuccessfullSends();
		} catch( Exception e) {
			sendException = e;
		} catch (Throwable e) {
			// Throwables that are not Exceptions get the same cleanup and are then rethrown; the
			// connection is closed here only when an earlier step had already failed.
			try {
				messageProducer.close();
				counters.incProducerClose();
		} catch (JMSException e1) {
			counters.incProducerCloseErrors();
		}
		closeSession(counters);

	    if ( sendException != null) {
	    	try {
				connection.close();
				counters.incConnectionClose();
			} catch (JMSException e1) {
				counters.incConnectionCloseErrors();
		    	System.out.println("Error closing connection "+e1);
			}
	    }
			throw e;	// just pass Throwable on
		}

		try {
			if (messageProducer != null) {
				messageProducer.close();
				counters.incProducerClose();
			}
		} catch (JMSException e) {
			counters.incProducerCloseErrors();
		}
		closeSession(counters);

	    // Closing the connection after any recorded failure makes the caller's getConnection see
	    // it closed and open a new one.
	    if ( sendException != null) {
	    	try {
				connection.close();
				counters.incConnectionClose();
			} catch (JMSException e) {
				counters.incConnectionCloseErrors();
		    	System.out.println("Error closing connection "+e);
			}
	    }
    }

    // close the session, counting the close or its error
    private void closeSession(MemoryProblemQPIDDemo.Counters counters) {
		try {
			// Uses the static session set by sendOneMessage.
			session.close();
			counters.incSessionClose();
		} catch (JMSException e) {
			counters.incSessionCloseErrors();
		}
	}

    // set the TTL and the business date property when the creator has a TTL
    public static void setTTLIfApplicable(JMSMessageCreator messageCreator, MessageProducer messageProducer,
			Message jmsMessage) throws JMSException {
		// A TTL of 0, the creator's default, leaves the producer's time to live and the message's
		// properties unchanged.
		if (messageCreator.getTTLInSeconds() != 0) {
			// Seconds to milliseconds, e.g. 30 becomes 30000.
			messageProducer.setTimeToLive(messageCreator.getTTLInSeconds()*1000);
			jmsMessage.setStringProperty("BusinessDate", messageCreator.getYYYYMMDDBusinessDate());
		}
	}
    
    // return the topic, or null when the name has more than two parts
	private Destination determineDestination(String destinationName, String queueType, Session session, JmsMessage jmsMessage) throws JMSException {
		Topic topic = null;
		// 1. plain name -> topic from the queue type, the name is stored as JMS type
		// 2. "topic/type" -> topic from the front, the rest is stored as JMS type
		String[] nameSplit = destinationName.split("/");
		// "orders" gives a topic named after queueType with JMS type orders; "news/sport" gives
		// topic news and type sport; "a/b/c" matches neither branch, so null is returned and the
		// message is left as it is.
		if (nameSplit.length == 1) {
			topic = session.createTopic(queueType);
			jmsMessage.setJMSType(nameSplit[0]);
		} else if (nameSplit.length==2){
			topic = session.createTopic(nameSplit[0]);
			jmsMessage.setJMSType(nameSplit[1]);
		}
		return topic;
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void sendOut( String dataToSend, JmsConnection connection, MemoryProblemQPIDDemo.Counters counters ) throws InvalidDestinationException {			
		// Wraps the text in a TextMessageCreator with the default TTL of 0, so setTTLIfApplicable
		// changes nothing for these sends.
		sendOut(new TextMessageCreator(dataToSend), connection, counters);
	}

	// do the actual send and print any exception
	public void sendOut(JMSMessageCreator messageCreator, JmsConnection connection, MemoryProblemQPIDDemo.Counters counters) {
		try {
				// Exceptions from sendOneMessage, such as a NamingException from creating the
				// InitialContext, are printed and not passed on to the caller.
				sendOneMessage(messageCreator, connection, counters);
		} catch (Exception e) {
				e.printStackTrace();
		} 
	}
	
	public class TextMessageCreator extends JMSMessageCreator{
		
		private String message;
		
		public TextMessageCreator(String message) {
			super();
			this.message = message;
		}
		
		@Override
		public Message create(Session session) throws JMSException {
			// Each call makes a new text message on the given session with the same stored text.
			return session.createTextMessage(message);
		}
		
		@Override
		public String toString(){
			return message;
		}

		@Override
		public Object getMessage() {
			return message;
		}

	}
	
	// Creates the JMS message to send; optionally carries a TTL and a business date.
	public abstract class JMSMessageCreator {
		
		String yyyyMMDDBusinessDate = null;
		/**
		 * 0 means no TTL; setTTLIfApplicable acts only when this is non-zero.
		 */
		long ttlInSeconds = 0;
		
		/**
		 * create a JMS message
		 * 
		 * @param session - JMS session to create the message with
		 * @return Message - the JMS message to send
		 */
		public abstract Message create(Session session) throws JMSException;
		public abstract Object  getMessage();

		private String getYYYYMMDDBusinessDate() {
			return yyyyMMDDBusinessDate;
		}


		private long getTTLInSeconds() {
			return ttlInSeconds;
		}
		
	}
}
