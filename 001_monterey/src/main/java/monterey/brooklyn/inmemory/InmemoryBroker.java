/*
 * Runs a message broker inside the current process as a Brooklyn entity. The broker comes from a
 * factory supplied as a flag. Start creates and starts it, then publishes its URL and a service-up
 * flag; stop shuts down whatever broker start created. Restart and setBrokerUrl are not supported.
 */
package monterey.brooklyn.inmemory;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.messaging.MessageBroker;
import brooklyn.entity.trait.Startable;
import brooklyn.location.Location;
import brooklyn.util.MutableMap;
import brooklyn.util.exceptions.Exceptions;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;

import monterey.venue.jms.spi.Broker;

public class InmemoryBroker extends AbstractEntity implements MessageBroker, Startable {

    /**
     * Required: start rejects a missing factory before anything else happens.
     */
    @SetFromFlag(nullable = false)
    private Broker.BrokerFactory brokerFactory;
    
    private Broker broker;
    
    public InmemoryBroker() {
        this(MutableMap.of(), null);
    }
    
    public InmemoryBroker(Map flags) {
        this(flags, null);
    }
    
    public InmemoryBroker(Entity owner) {
        this(MutableMap.of(), owner);
    }
    
    public InmemoryBroker(Map flags, Entity owner) {
        super(flags, owner);
    }
    
    @Override
    public void setBrokerUrl() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void start(Collection<? extends Location> locs) {
        Preconditions.checkNotNull(brokerFactory, "brokerFactory");
        try {
            broker = brokerFactory.newBroker();
            broker.start();
            // The URL is read only after the broker has started, and SERVICE_UP is set after it,
            // so the entity is never reported up without a URL.
            setAttribute(BROKER_URL, broker.getUrl());
            setAttribute(SERVICE_UP, true);
        } catch (Exception e) {
            throw Exceptions.propagate(e);
        }
    }

    @Override
    public void stop() {
        // Null if start was never called or failed before the factory returned; stop then does
        // nothing.
        if (broker != null) {
            try {
                broker.shutdown();
            } catch (Exception e) {
                throw Exceptions.propagate(e);
            }
        }
    }

    @Override
    public void restart() {
        throw new UnsupportedOperationException();
    }
}
