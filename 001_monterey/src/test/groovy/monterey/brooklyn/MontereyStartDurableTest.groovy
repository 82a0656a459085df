/*
 * Runs the migrate job on its own network whose actors move by durable subscription, checking the
 * mode reached the venue's JMS admin and all twenty messages arrive in order.
 */
package monterey.brooklyn

import monterey.venue.management.ActorMigrationMode

import org.junit.Test

import static org.junit.Assert.*

/** The migrate job on a network whose actors move by durable subscription. */
class MontereyStartDurableTest {

    @Test
    void migrateByDurableSubscriptionKeepsOrder() {
        // Set before construction, because MontereyStart reads this property in a field
        // initializer.
        System.setProperty(MontereyNetwork.ACTOR_MIGRATION_MODE.name, ActorMigrationMode.USE_DURABLE_SUBSCRIPTION.name())
        MontereyStart start = new MontereyStart()
        try {
            assertEquals(ActorMigrationMode.USE_DURABLE_SUBSCRIPTION, start.venue("venue2").@venue.jmsAdmin.actorMigrationMode)
            Map result = start.migrate()
            assertEquals("venue2", result.venue)
            assertEquals((1..20).toList(), result.received)
        } finally {
            // Cleared so later networks in the same JVM get the default mode.
            System.clearProperty(MontereyNetwork.ACTOR_MIGRATION_MODE.name)
            start.kill()
            start.broker.broker.stop()
        }
    }
}
