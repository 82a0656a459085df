/*
 * Wraps a MessageBroker as a Brooklyn entity keyed by BrokerId, and supplies the BrokerManager
 * that Monterey control code finds through MontereyEntityRegistry. The manager is created in the
 * constructor. Registration happens in setMontereyEntityRegistry, so the manager always exists
 * before the registry stores it.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.messaging.MessageBroker;

import java.util.Map;

import monterey.control.BrokerManager;
import monterey.control.TransitionLock;
import monterey.venue.management.BrokerId;

class MontereyBroker extends AbstractEntity {
    MessageBroker broker;
    final BrokerId brokerId;

    private final BrooklynBrokerManager brokerLockManager;
    private MontereyEntityRegistry montereyEntityRegistry;
    
    /*
     * BrokerManager for this broker; always reports itself as running.
     */
    class BrooklynBrokerManager implements BrokerManager {
        private final BrokerId brokerId;
        private final TransitionLock mutex;
        /**
         * Volatile, so a termination set by one thread is seen by others.
         */
        private volatile boolean terminated;
        
        BrooklynBrokerManager(BrokerId brokerId) {
            this.brokerId = brokerId;
            // The transition lock is given this manager as its owner.
            this.mutex = new TransitionLock(this);
        }
        
        @Override
        public TransitionLock mutex() {
            return mutex;
        }

        @Override
        public BrokerId getId() {
            return brokerId;
        }

        /**
         * Returns the same id as getId.
         */
        @Override
        public BrokerId getBrokerId() {
            return brokerId;
        }
        
        @Override
        public boolean isRunning() {
            return true;
        }

        @Override
        public boolean isTerminated() {
            return terminated;
        }
        
        @Override
        public void setTerminated() {
            // One-way: nothing clears the flag once set.
            terminated = true;
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("BrokerManager(")
                    .append(brokerId)
                    .append(")")
                    .toString();
        }
    }

    MontereyBroker(Map flags, MessageBroker broker, BrokerId brokerId) {
        this(flags, broker, brokerId, null);
    }
    MontereyBroker(Map flags, MessageBroker broker, BrokerId brokerId, Entity owner) {
        super(flags, owner);
        this.broker = broker;
        this.brokerId = brokerId;
        this.brokerLockManager = new BrooklynBrokerManager(brokerId);
    }

    public BrokerManager getBrokerLockManager() {
        return brokerLockManager;
    }

    /**
     * Stores the registry and registers this broker under brokerId. A null registry throws here.
     * Calling again with another registry adds the broker there as well.
     */
    public void setMontereyEntityRegistry(MontereyEntityRegistry val) {
        montereyEntityRegistry = val;
        montereyEntityRegistry.add(brokerId, this);
    }

}
