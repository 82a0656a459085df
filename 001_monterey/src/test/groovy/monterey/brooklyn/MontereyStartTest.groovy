/*
 * Runs the start's jobs as JUnit tests on one network built once in @BeforeClass. Name-ascending
 * method order makes the jobs run in the start's order, so later tests see the actors and venues
 * earlier ones left, and the kill test, named to sort last, stops the network before @AfterClass
 * stops the broker. Other tests drive a TransitionLock directly to check its wait queue, and check
 * that a venue addition or a migration to a missing venue fails as unsatisfiable.
 */
package monterey.brooklyn

import monterey.control.Transition
import monterey.control.TransitionFailureException
import monterey.control.TransitionLock
import monterey.control.TransitionUnsatisfiableException
import monterey.control.transitions.VenueAdditionTransition
import monterey.venue.management.TransitionId
import monterey.venue.management.VenueId

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

import static org.junit.Assert.*

/**
 * Each job of the start, on one network started the way the start does it; the network is
 * killed last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MontereyStartTest {

    // Shared by every test; later jobs depend on the state earlier ones leave.
    static MontereyStart start

    @BeforeClass
    static void startNetwork() {
        start = new MontereyStart()
    }

    @AfterClass
    static void stopBroker() {
        // Null-safe, so a failed @BeforeClass does not add a NullPointerException here.
        start?.broker?.broker?.stop()
    }

    @Test
    void job1VenuesComeUpOnTheBroker() {
        Map venues = start.start()
        assertEquals(["venue1", "venue2"], venues.keySet() as List)
        venues.values().each {
            assertTrue(it.up)
            assertEquals(start.broker.brokerId.url, it.broker)
            // No actors exist yet, since this test sorts first.
            assertEquals(0, it.actors)
        }
    }

    @Test
    void job2MessagesPassWithinAndAcrossVenuesInOrder() {
        Map received = start.messages()
        assertEquals(3, received.size())
        received.values().each { assertEquals(["m1", "m2", "m3", "m4", "m5"], it) }
        // Of the three actors, only c was created in venue2, so exactly one key ends with that
        // suffix.
        assertEquals(1, received.keySet().count { it.endsWith("@venue2") })
        assertTrue(MontereyStart.eventually { start.network.actors.members.every { it.getAttribute(Actor.ACTOR_STATUS) == "RUNNING" } })
    }

    @Test
    void job3WorkloadUsageAndQueries() {
        Map result = start.workload()
        assertNotNull(result.workload)
        assertEquals(1, result.usage.size())
        assertTrue(result.usage.values().first() > 0)
        assertTrue(result.sourcesOfA.containsAll(result.usage.keySet()))
        // Written as 20L because list containment uses equals, and an Integer 20 never equals a
        // Long.
        assertTrue(result.received.values().contains(20L))
        def counts = new MontereyNetworkQuerier(start.network).lookupActorUsageBySource(Actor.MESSAGE_SOURCE_COUNTS.name)
        assertTrue(counts.values()*.values().flatten().contains(20L))
    }

    @Test
    void job3WorkloadGrowsWithAQueueShorterThanAThousand() {
        def workload = new brooklyn.event.basic.BasicAttributeSensor<Double>(Double, "test.workload", "workload")
        def enricher = new monterey.brooklyn.enricher.ActorWorkloadEnricher(workload)
        // The enricher publishes on the entity it is added to, so the result is read from the
        // network.
        start.network.addEnricher(enricher)
        enricher.queueLength = 500
        enricher.relativeProcessingTime = 0.5
        enricher.messagesReceivedPerSec = 10
        enricher.recalculate()
        // Expected for a queue of 500, relative processing time 0.5 and 10 messages per second.
        assertEquals(6.75d, start.network.getAttribute(workload), 0.0001d)
    }

    @Test
    void job4MigrateKeepsOrderThenTerminate() {
        Map result = start.migrate()
        assertEquals("venue2", result.venue)
        assertEquals((1..20).toList(), result.received)
        assertEquals("TERMINATED", result.status)
    }

    @Test
    void job4MigrationToAVenueThatIsGoneFails() {
        Actor a = start.newActor("venue1")
        // The failure wraps the unsatisfiable cause, and the actor stays where it was.
        TransitionFailureException e = shouldFail(TransitionFailureException) { a.migrate("venue1", "gone") }
        assertTrue(e.cause instanceof TransitionUnsatisfiableException)
        assertEquals("venue1", a.venueId)
    }

    @Test
    void job5AddedVenueShutsDownAfterItsActorsMove() {
        Map result = start.venues()
        // venue3 is terminated, so the job filters it out; its actor ends in one of the remaining
        // two.
        assertEquals(["venue1", "venue2"], result.venues)
        assertTrue(result.actorNowIn in ["venue1", "venue2"])
    }

    @Test
    void job5AdditionOfAnUnknownVenueIsUnsatisfiable() {
        VenueAdditionTransition transition = new VenueAdditionTransition(new VenueId("unknown"))
        transition.setBrooklynAdapter(start.network.montereyEntityRegistry)
        TransitionFailureException e = shouldFail(TransitionFailureException) { transition.execute() }
        assertTrue(e.cause instanceof TransitionUnsatisfiableException)
    }

    @Test
    void job7StuckLockIsFound() {
        List found = start.locks()
        assertEquals(1, found.size())
        // The report names the venue manager whose mutex the job locked.
        assertTrue(found[0].contains("VenueManager(venue1)"))
    }

    @Test
    void job7ChildThatEntersThroughItsParentLeavesTheQueue() {
        TransitionLock lock = newLock()
        // Only child has a parent; holder and parent have none.
        Transition holder = newTransition(null), parent = newTransition(null), child = newTransition(parent)
        lock.lock(holder)
        Thread p = Thread.start { lock.lock(parent) }
        // Waits until parent is queued before starting child, so the queue order is parent then
        // child.
        assertTrue(MontereyStart.eventually { lock.queue.size() == 1 })
        Thread c = Thread.start { lock.lock(child) }
        assertTrue(MontereyStart.eventually { lock.queue.size() == 2 })
        lock.unlock(holder)
        [p, c]*.join(5000)
        assertEquals([], lock.queue)
        // Both entered in order, parent first, and neither is left waiting.
        assertEquals([parent, child], lock.entrants)
    }

    @Test
    void job7InterruptedWaiterLeavesTheQueue() {
        TransitionLock lock = newLock()
        Transition holder = newTransition(null)
        lock.lock(holder)
        // The interrupt is swallowed so the thread ends quietly; the check is only that the queue
        // empties.
        Thread w = Thread.start { try { lock.lock(newTransition(null)) } catch (InterruptedException e) {} }
        assertTrue(MontereyStart.eventually { lock.queue.size() == 1 })
        w.interrupt()
        w.join(5000)
        assertEquals([], lock.queue)
    }

    @Test
    void job8ServiceCalledThroughProxies() {
        assertEquals("hello world", start.prodders())
    }

    @Test
    void job9ExternalVenueJoinsAndTakesActors() {
        Map result = start.external()
        assertEquals("venue4", result.venue)
        assertEquals(["x1", "x2", "x3"], result.received)
    }

    @Test
    void lastJobKillsTheNetwork() {
        Map killed = start.kill()
        // Each venue's terminated attribute must be true.
        assertTrue(killed.values().every { it })
    }

    static TransitionLock newLock() {
        return new TransitionLock(start.network.montereyEntityRegistry.lookupVenueManager(new VenueId("venue1")))
    }

    static Transition newTransition(Transition parent) {
        // nanoTime gives each transition a distinct id.
        return new Transition(parent, new TransitionId("t" + System.nanoTime())) { protected void doExecute() {} }
    }

    // Returns the throwable when it is of the given type, rethrows any other, and fails the test
    // if nothing was thrown.
    static <T extends Throwable> T shouldFail(Class<T> type, Closure code) {
        try {
            code()
        } catch (Throwable t) {
            if (type.isInstance(t)) return (T) t
            throw t
        }
        // Reached only when the code ran without throwing.
        fail("expected " + type.simpleName)
    }
}
