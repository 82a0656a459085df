package monterey.brooklyn

import brooklyn.location.Location
import brooklyn.location.basic.SimulatedLocation
import brooklyn.management.ManagementContext

import java.lang.management.ManagementFactory
import java.rmi.registry.LocateRegistry
import java.util.concurrent.ConcurrentHashMap
import javax.management.MBeanServer
import javax.management.MBeanServerFactory
import javax.management.remote.JMXConnectorServer
import javax.management.remote.JMXConnectorServerFactory
import javax.management.remote.JMXServiceURL

import monterey.actor.ActorContext
import monterey.actor.ActorSpec
import monterey.actor.MessageContext
import monterey.actor.factory.ActorFactoryRegistry
import monterey.actor.factory.pojo.PojoFactory
import monterey.brooklyn.enricher.ActorAvgUsagePerSecEnricher
import monterey.brooklyn.enricher.ActorWorkloadEnricher
import monterey.brooklyn.inmemory.InmemoryBroker
import monterey.brooklyn.inmemory.InmemoryVenue
import monterey.brooklyn.util.ActorProdder
import monterey.brooklyn.util.NoApiActorProdder
import monterey.control.Transition
import monterey.control.TransitionLockHealthChecker
import brooklyn.event.basic.BasicAttributeSensor
import monterey.integration.noapi.ProxyServiceActor
import monterey.venue.jms.activemq.ActiveMqAdmin
import monterey.venue.jms.activemq.ActiveMqBroker
import monterey.venue.management.ActorMigrationMode
import monterey.venue.management.VenueId

/**
 * The start of 001: does the management platform's part (a management context, this machine as
 * the location, a JMX connector on a local port for the venues' controllers), creates a
 * MontereyNetwork with an embedded ActiveMQ broker on this machine and two in-memory venues,
 * starts it (its actors migrating in the mode named by the system property
 * "monterey.network.actorMigrationMode", by default by subscriber switch), then runs the jobs
 * named as arguments (all, in order, when none are given) and prints what comes back.
 */
class MontereyStart {

    static final List<String> JOBS = ["start", "messages", "workload", "migrate", "venues", "locks", "prodders", "external", "kill"]

    final ManagementContext managementContext = new ManagementContext()
    final Location location = new SimulatedLocation(name: "localhost")
    final brokerFactory = new ActiveMqBroker.Factory()
    final ActorMigrationMode actorMigrationMode = ActorMigrationMode.valueOf(System.getProperty(MontereyNetwork.ACTOR_MIGRATION_MODE.name,
            MontereyNetwork.ACTOR_MIGRATION_MODE.defaultValue.name()))
    final MBeanServer mbeanServer = ManagementFactory.platformMBeanServer
    final String jmxUrl = startJmxConnector(mbeanServer)
    final MontereyNetwork network
    MontereyBroker broker

    static void main(String[] args) {
        MontereyStart start = new MontereyStart()
        try {
            for (String job : (args ? args as List : JOBS)) {
                println "${job}: ${start."$job"()}"
            }
        } finally {
            System.exit(0)
        }
    }

    MontereyStart() {
        network = new MontereyNetwork([managementContext: managementContext, displayName: "network", actorMigrationMode: actorMigrationMode], null)
        network.start([location])
        broker = network.addBroker(new InmemoryBroker([brokerFactory: brokerFactory], network))
        addInmemoryVenue("venue1")
        addInmemoryVenue("venue2")
    }

    /** Runs a JMX connector over the given MBean server on a free local port; returns its URL. */
    static String startJmxConnector(MBeanServer server) {
        int port = new ServerSocket(0).withCloseable { it.localPort }
        LocateRegistry.createRegistry(port)
        String url = "service:jmx:rmi:///jndi/rmi://localhost:${port}/jmxrmi"
        JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), null, server).start()
        return url
    }

    Venue addInmemoryVenue(String venueId) {
        Venue venue = new InmemoryVenue([venueId: venueId, mbeanServer: mbeanServer, brokerFactory: brokerFactory, jmxConnectorUrl: jmxUrl], network)
        network.addVenue(venue)
        return venue
    }

    Venue venue(String venueId) {
        return network.venues.find { it.venueId == venueId }
    }

    Actor newActor(String venueId, Map config = [:]) {
        return network.createActor(new ActorSpec(RecordingActor.name, null, null, null, config, ActorSpec.ActorMovability.MOVABLE), venue(venueId))
    }

    /** A JMS admin on the network's broker, as a prodder outside the venues needs. */
    ActiveMqAdmin newAdmin() {
        ActiveMqAdmin admin = new ActiveMqAdmin()
        admin.addBroker(broker.brokerId)
        return admin
    }

    ActorProdder newProdder() {
        return new ActorProdder(newAdmin(), "prodder-" + System.nanoTime())
    }

    /** Waits until the condition holds, up to 30 s. */
    static boolean eventually(Closure condition) {
        long end = System.currentTimeMillis() + 30000
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(100)
        }
        return true
    }

    /** The broker and venues are up and their sensors published. */
    def start() {
        eventually { network.venues.every { it.getAttribute(Venue.PRIMARY_BROKER_URL) != null && it.getAttribute(Venue.NUM_ACTORS) != null } }
        return network.venues.collectEntries { [(it.venueId): [up: it.getAttribute(Venue.SERVICE_UP), broker: it.getAttribute(Venue.PRIMARY_BROKER_URL), actors: it.getAttribute(Venue.NUM_ACTORS)]] }
    }

    /** Actor a in venue1 passes each message on to b (venue1) and c (venue2). */
    def messages() {
        Actor c = newActor("venue2")
        Actor b = newActor("venue1")
        Actor a = newActor("venue1", [next: [b.actorId, c.actorId]])
        ActorProdder prodder = newProdder()
        (1..5).each { prodder.sendTo(a.actorId, "m" + it) }
        eventually { RecordingActor.received(c.actorId).size() == 5 && RecordingActor.received(b.actorId).size() == 5 }
        prodder.close()
        return [a, b, c].collectEntries { [(it.actorId + "@" + it.venueId): RecordingActor.received(it.actorId)] }
    }

    /** Workload and average usage per second of an actor fed by another, and queries of the network. */
    def workload() {
        venue("venue1").setActorMetricsMessageSourceCountingEnablement(true)
        Actor a = newActor("venue1")
        Actor s = newActor("venue1", [next: [a.actorId]])
        def workload = new BasicAttributeSensor<Double>(Double, "monterey.actor.workload", "workload")
        def usage = new BasicAttributeSensor<Map>(Map, "monterey.actor.usage", "usage")
        a.addEnricher(new ActorWorkloadEnricher(workload))
        a.addEnricher(new ActorAvgUsagePerSecEnricher(network, a, usage, 5000))
        ActorProdder prodder = newProdder()
        (1..20).each { prodder.sendTo(s.actorId, it); Thread.sleep(100) }
        eventually { a.getAttribute(usage) && a.getAttribute(Actor.TOTAL_MESSAGES_RECEIVED) == 20 }
        prodder.close()
        MontereyNetworkQuerier querier = new MontereyNetworkQuerier(network)
        return [workload: a.getAttribute(workload), usage: a.getAttribute(usage).collectEntries { k, v -> [(k.actorId): v] },
                sourcesOfA: querier.lookupActorUsageBySource(Actor.MESSAGE_SOURCE_COUNTS.name).keySet()*.id,
                received: querier.lookupAttributeOfAllActors(Actor.TOTAL_MESSAGES_RECEIVED.name).collectEntries { k, v -> [(k.actorId): v] }]
    }

    /** An actor moves to venue2 while messages are sent to it, then is terminated. */
    def migrate() {
        Actor a = newActor("venue1")
        ActorProdder prodder = newProdder()
        (1..10).each { prodder.sendTo(a.actorId, it) }
        a.migrate("venue1", "venue2")
        (11..20).each { prodder.sendTo(a.actorId, it) }
        eventually { RecordingActor.received(a.actorId).size() >= 20 }
        prodder.close()
        def result = [venue: a.venueId, received: RecordingActor.received(a.actorId)]
        a.terminate()
        result.status = a.getAttribute(Actor.ACTOR_STATUS)
        return result
    }

    /** A venue venue3 is added, given an actor, and shut down: its actor moves first. */
    def venues() {
        Venue venue3 = addInmemoryVenue("venue3")
        Actor a = newActor("venue3")
        venue3.stop()
        return [venues: network.venues.findAll { !it.getAttribute(Venue.TERMINATED) }*.venueId, actorNowIn: a.venueId]
    }

    /** A transition lock held too long is reported by the health checker. */
    def locks() {
        System.setProperty(TransitionLockHealthChecker.CHECK_PERIOD_SYSPROP, "100")
        System.setProperty(TransitionLockHealthChecker.LOCKER_DURATION_WARNING_THRESHOLD_SYSPROP, "200")
        def logger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(TransitionLockHealthChecker)
        def appender = new ch.qos.logback.core.read.ListAppender()
        appender.start()
        logger.addAppender(appender)
        def mutex = network.montereyEntityRegistry.lookupVenueManager(new VenueId("venue1")).mutex()
        Transition stuck = new Transition() { protected void doExecute() {} }
        TransitionLockHealthChecker checker = new TransitionLockHealthChecker(network.montereyEntityRegistry)
        mutex.lock(stuck)
        try {
            eventually { appender.list.any { it.formattedMessage.contains("lock held by") } }
        } finally {
            mutex.unlock(stuck)
            checker.shutdown()
            logger.detachAppender(appender)
        }
        return appender.list*.formattedMessage.join("\n").readLines().findAll { it.contains("lock held by") }.take(1)
    }

    /** A service behind a ProxyServiceActor is called through a NoApiActorProdder. */
    def prodders() {
        Actor service = network.createActor(new ActorSpec(ProxyServiceActor.name, null, null, null,
                [(ProxyServiceActor.DELEGATE_CLASSNAME_KEY): Greeter.name], ActorSpec.ActorMovability.MOVABLE), venue("venue1"))
        NoApiActorProdder prodder = new NoApiActorProdder(newAdmin(), "noapi-" + System.nanoTime())
        GreeterApi greeter = prodder.registerProxy(service.actorRef, GreeterApi)
        def result = greeter.greet("world")
        prodder.close()
        return result
    }

    /** A venue run on its own (own MBean server and JMX port) joins as an ExternalVenue. */
    def external() {
        MBeanServer ownServer = MBeanServerFactory.newMBeanServer()
        String ownUrl = startJmxConnector(ownServer)
        monterey.venue.Venue own = monterey.venue.Venue.builder("venue4")
                .actorFactoryRegistry(new ActorFactoryRegistry([pojo: new PojoFactory()]))
                .displayName("venue4")
                .jmsAdmin(new ActiveMqAdmin())
                .mbeanServer(ownServer)
                .build()
        own.protoStart()
        ExternalVenue external = new ExternalVenue([venueId: "venue4", jmxConnectorUrl: ownUrl, brokerType: "activemq", jmsAdminProperties: [:]], network)
        network.addVenue(external)
        Actor a = newActor("venue4")
        Actor b = newActor("venue1", [next: [a.actorId]])
        ActorProdder prodder = newProdder()
        (1..3).each { prodder.sendTo(b.actorId, "x" + it) }
        eventually { RecordingActor.received(a.actorId).size() == 3 }
        prodder.close()
        return [venue: a.venueId, received: RecordingActor.received(a.actorId)]
    }

    /** The whole network is killed. */
    def kill() {
        network.stop()
        return network.venues.collectEntries { [(it.venueId): it.getAttribute(Venue.TERMINATED)] }
    }

    /**
     * A plain actor: records what it receives, and passes each message on to the actors named in
     * its "next" configuration. Its record is kept by actor id, so it survives a move.
     */
    static class RecordingActor implements monterey.actor.Actor, Serializable {
        static final Map<String, List> RECEIVED = new ConcurrentHashMap<String, List>()
        transient ActorContext context

        static List received(String actorId) {
            return RECEIVED.computeIfAbsent(actorId) { Collections.synchronizedList([]) }
        }

        void init(ActorContext context) {
            this.context = context
        }

        void onMessage(Object payload, MessageContext messageContext) {
            received(context.self.id) << payload
            for (String next : (context.configurationParams.next ?: [])) {
                context.sendTo(context.lookupActor(next), payload)
            }
        }
    }

    interface GreeterApi {
        String greet(String name)
    }

    static class Greeter implements GreeterApi {
        String greet(String name) { "hello " + name }
    }
}
