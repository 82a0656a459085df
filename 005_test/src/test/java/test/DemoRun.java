package test;

import javax.ejb.embeddable.EJBContainer;

import org.apache.activemq.broker.BrokerService;

// Starts a broker on this machine and the demo in the embedded EJB container.
public class DemoRun {

    static final String BROKER_URL = System.getProperty("java.naming.provider.url", "tcp://localhost:61616");

    static BrokerService startBroker() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(BROKER_URL);
        broker.start();
        return broker;
    }

    public static void main(String[] args) throws Exception {
        startBroker();
        EJBContainer.createEJBContainer();
        Thread.sleep(Long.MAX_VALUE);
    }
}
