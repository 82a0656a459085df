/*
 * Runs the demo in an embedded EJB container. One test uses a broker started here, then counts the
 * messages reaching a topic subscriber and the send totals printed to stdout. The other points
 * JNDI at a configuration with no topic and checks that nothing is sent.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.embeddable.EJBContainer;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class MemoryProblemQPIDDemoTest {

    @Test
    public void singletonTimerSendsBatchesToTheTopic() throws Exception {
        BrokerService broker = DemoRun.startBroker();
        Connection subscriber = new ActiveMQConnectionFactory(DemoRun.BROKER_URL).createConnection();
        subscriber.start();
        Session session = subscriber.createSession(false, Session.AUTO_ACKNOWLEDGE);
        AtomicInteger received = new AtomicInteger();
        // The subscriber is listening before the container starts, so no batch sent to mytopic is
        // missed.
        session.createConsumer(session.createTopic("mytopic")).setMessageListener(m -> received.incrementAndGet());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        EJBContainer container = EJBContainer.createEJBContainer();
        try {
            // Polls the captured output every 500 ms for up to 60 rounds (about 30 s), stopping
            // early once 1000 successful sends are reported.
            for (int i = 0; i < 60 && !out.toString().contains("successfull sends 1000"); i++) Thread.sleep(500);
        } finally {
            // Restores stdout before closing the container, and does both even if the polling is
            // interrupted.
            System.setOut(stdout);
            container.close();
        }
        System.out.print(out);
        assertTrue(out.toString().contains("Tried sends 1000; successfull sends 1000"));
        // Delivery to the listener is asynchronous, so the count is read only after a short wait.
        Thread.sleep(500);
        assertTrue(received.get() >= 1000);
        subscriber.close();
        broker.stop();
    }

    @Test
    public void missingTopicIsReportedAndNothingSent() throws Exception {
        Path dir = Files.createTempDirectory("jndi");
        // The configuration names a connection factory but no topic.
        Files.write(dir.resolve("jndi.properties"), ("java.naming.factory.initial=org.apache.qpid.jms.jndi.JmsInitialContextFactory\n"
                + "java.naming.provider.url=vm://missing?broker.persistent=false&broker.useJmx=false\n"
                + "connectionFactoryNames=myFactoryLookup\n").getBytes());
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // The wrapped loader answers lookups of jndi.properties with the temp file, so the JNDI
        // context built by the demo reads this configuration. Every other name goes to the normal
        // loader.
        thread.setContextClassLoader(new ClassLoader(loader) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                return name.equals("jndi.properties") ? Collections.enumeration(Collections.singleton(dir.resolve(name).toUri().toURL()))
                        : super.getResources(name);
            }
        });
        try {
            MemoryProblemQPIDDemo demo = new MemoryProblemQPIDDemo();
            MemoryProblemQPIDDemo.Counters counters = demo.counters;
            new SendMessageToBrokerForMemoryTest().sendOut("data", demo.getConnection(counters), counters);
            assertEquals(1, counters.getConnectionOpen());
            assertEquals(0, counters.getNumberTriedSends());
        } finally {
            // Puts the original loader back even when an assertion fails, so later tests on this
            // thread see normal resources.
            thread.setContextClassLoader(loader);
        }
    }
}
