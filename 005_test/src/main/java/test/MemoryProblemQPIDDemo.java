/*
 * Runs a startup singleton that repeatedly pushes batches of messages to a JMS broker and prints
 * running totals. After a 10-second pause at startup it arms a one-shot, non-persistent timer.
 * Each timeout sends 1000 copies of one 10000-character text through the injected sender bean,
 * prints the counters, then arms the next timer, so only one timer is pending at a time. All sends
 * share one cached connection, which is reused until it is found closed or disconnected and is
 * then rebuilt from a factory found through JNDI. One Counters instance lives as long as the bean
 * and is handed to the sender, so both sides add to the same totals.
 */
package test;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.jms.ConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.qpid.jms.JmsConnection;

@Singleton
@Startup
public class MemoryProblemQPIDDemo {

	@EJB
	SendMessageToBrokerForMemoryTest sendMessage;
	
	String brokerAddress = "localhost:5672";
	String userName =  "demo_user";
	String userPassword = "YOUR_PASSWORD";
	Context context      = null;
	JmsConnection myConnection = null;
	char[] messageData = new char[10000];
	/**
	 * Built once and passed as the body of every message, so each send carries 10000 characters.
	 */
	String dataToSend = new String(messageData);
	/**
	 * Time in ms of the previous scheduleTimer call; starting at 0 makes the first computed delay
	 * negative, so the first timer is raised to 1 ms.
	 */
	long lastTimerCall = 0;
	
	/**
	 * Cumulative for the bean's lifetime and never reset, so each printout shows totals since
	 * startup.
	 */
	Counters counters = new Counters();
		
	@PostConstruct
	public void postConstruct() {
		// wait 10 seconds before the first timer is scheduled
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			// do nothing
		}
		// timerService is injected before @PostConstruct runs, so it is usable here.
		scheduleTimer();
	}
	
	// send out 1k messages per call, then schedule the next timer
	@Timeout
	private void sendMessageToBroker() {		
		for (int i=0; i< 1000; i++) {
			try {
				// getConnection is asked on every iteration, so a connection the sender closed
				// after an error is replaced before the next send.
				sendMessage.sendOut(dataToSend, getConnection(counters), counters);
			} catch (Exception e) {
				System.out.println("Exception during send "+e);
			}
		}
		counters.printCounters();
		// Rescheduling only after the loop keeps batches from overlapping; each send's exceptions
		// are caught above, so a failed send does not end the timer chain.
		scheduleTimer();
	}

	// look up the connection factory via JNDI
	public static ConnectionFactory createConnectionFactory(String brokerAddress, int heartbeatInterval) {

	    ConnectionFactory factory = null;
	    try {
	    	Context context = new InitialContext();
	    	// The factory comes from the JNDI name myFactoryLookup; on failure the stack trace is
	    	// printed and null is returned.
	    	factory = (ConnectionFactory)context.lookup("myFactoryLookup");
	    }catch(Exception e) {
	    	e.printStackTrace();
	    }
       
	    return factory;
	}	
	
	// get a connection if there is no open 
	public JmsConnection getConnection(Counters counters) {
		// Rebuilds when there is no connection yet, when it was closed (the sender closes it after
		// a failed send) or when it lost its link; a failed create leaves null here, so the next
		// call tries again.
		if ( myConnection == null || ( myConnection != null &&  ( myConnection.isClosed() || !myConnection.isConnected()  ))) {
			myConnection = createConnection(counters);			
		}
		return myConnection;
	}
	
	// create a new connection
	private JmsConnection createConnection(Counters counters) {
		JmsConnection myConnection = null;
		try{
		    // Get the connection factory
		    ConnectionFactory connectionFactory = createConnectionFactory(brokerAddress, 1);
 
		    // Create a connection through the factory
		    myConnection = (JmsConnection) connectionFactory.createConnection();
		    // Sends block until the broker acknowledges them, and closing waits at most 1000 ms.
		    myConnection.setForceSyncSend(true);
		    myConnection.setCloseTimeout(1000);
		    counters.incConnectionOpen();
		} catch (Exception e) {
			// A null factory also ends here, since calling createConnection on it throws, and null
			// is returned.
			counters.incConnectionOpenErrors();
			System.out.println("Error creating connection");
		}
		return myConnection;
	}
	
	// the timer is scheduled at most 1 sec in the future,
	// sooner (down to 1 ms) when the previous call is already overdue
	private void scheduleTimer() {

		TimerConfig timerConfig = new TimerConfig();
        timerConfig.setPersistent(false);		
		
        long normalTimerCall = 1000;
        long currentTimerCall = System.currentTimeMillis();
		// Aims at a 2000 ms gap between schedulings: 1500 ms since the last one gives 2000 - 1500
		// = 500; 800 ms gives 1200, cut to 1000 below; 2500 ms gives -500, raised to 1 below.
		long nextTimerCall = (normalTimerCall * 2) - (currentTimerCall - lastTimerCall);
		nextTimerCall = Math.max(normalTimerCall / 1000, nextTimerCall);
		nextTimerCall = Math.min(normalTimerCall, nextTimerCall);
		timerService.createSingleActionTimer(nextTimerCall, timerConfig);
		// Recorded after arming, so the next gap includes this timer's delay plus the run time of
		// the following batch.
		lastTimerCall = currentTimerCall;
	}
	
	// communicator for the timer
	@Resource 
	TimerService timerService;
	
	// all the counters
	public class Counters {
		/**
		 * Tried minus successful sends gives the failed sends, since the sender increments the
		 * first before send and the second only after it returns.
		 */
		private int numberTriedSends = 0;
		private int numberSuccessfullSends = 0;
		
		private int connectionOpen = 0;
		private int connectionOpenErrors = 0;
		private int connectionClose = 0;
		private int connectionCloseErrors = 0;
		private int producerClose = 0;
		private int producerCloseErrors = 0;
		private int sessionClose = 0;
		private int sessionCloseErrors = 0;

		public int getNumberSuccessfullSends() {
			return numberSuccessfullSends;
		}
		public void incNumberSuccessfullSends(){
			numberSuccessfullSends++;
		}

		public int getNumberTriedSends() {
			return numberTriedSends;
		}
		public void incNumberTriedSends(){
			numberTriedSends++;
		}		
		
		public int getConnectionCloseErrors(){
			return connectionCloseErrors;
		}
		public void incConnectionCloseErrors(){
			connectionCloseErrors++;
		}
		public int getProducerClose(){
			return producerClose;
		}
		public void incProducerClose(){
			producerClose++;
		}
		public int getProducerCloseErrors(){
			return producerCloseErrors;
		}
		public void incProducerCloseErrors(){
			producerCloseErrors++;
		}
		public int getSessionClose(){
			return sessionClose;
		}
		public void incSessionClose(){
			sessionClose++;
		}
		public int getSessionCloseErrors(){
			return sessionCloseErrors;
		}
		public void incSessionCloseErrors(){
			sessionCloseErrors++;
		}

		public void incConncetionClose(){
		}
		
		public int getConnectionOpen(){
			return this.connectionOpen;
		}
		public void incConnectionOpen() {
			this.connectionOpen++;
		}
		public int getConnectionOpenErrors(){
			return this.connectionOpenErrors;
		}
		public void incConnectionOpenErrors() {
			this.connectionOpenErrors++;
		}
		public int getConnectionClose(){
			return this.connectionClose;
		}		
		public void incConnectionClose() {
			this.connectionClose++;
		}
		
		// print counters to stdout
		public void printCounters() {
			// Prints all ten counters on four lines, each success count next to its failure count.
			System.out.println("Tried sends "+numberTriedSends
					           +"; successfull sends "+numberSuccessfullSends
					           		+"\nopened connections: "+this.connectionOpen+"; failed open connection: "+this.connectionOpenErrors
					           		+"\nclosed connections: "+this.connectionClose+ "; failed close connection: "+this.connectionCloseErrors
					           		+"\nclosed producers: "+this.producerClose+ "; failed close producer "+this.producerCloseErrors
					           		+"\nclosed sessions: "+this.sessionClose+"; failed close session  "+this.sessionCloseErrors
					           );
		}
		
	}
}
