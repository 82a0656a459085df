/*
 * Implements BrooklynAdapter by keeping two parallel concurrent maps for venues, brokers and
 * actors: one holds the Brooklyn entity and the other its lock manager. Entities call add when
 * they come up and remove when they stop. Monterey control transitions use the lookups, group
 * managers, executor and reconfiguration policy. Each add and remove updates both maps of a pair,
 * so their key sets agree unless an add throws partway.
 */
package monterey.brooklyn;

import brooklyn.management.ManagementContext;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.BrokerManager;
import monterey.control.BrooklynAdapter;
import monterey.control.GroupManager;
import monterey.control.ReconfigurationPolicy;
import monterey.control.VenueManager;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MontereyEntityRegistry implements BrooklynAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(MontereyEntityRegistry.class);

    /**
     * One group manager per kind, shared by every transition that asks for it.
     */
    private final GroupManager venueGroupManager = new GroupManager("venues");
    private final GroupManager brokerGroupManager = new GroupManager("brokers");

    /**
     * ConcurrentHashMap rejects null keys and values, so a lookup with a null id, or an add whose
     * manager is null, throws NullPointerException.
     */
    private final Map<VenueId, VenueManager> venueManagers = new ConcurrentHashMap<VenueId, VenueManager>();
    private final Map<BrokerId, BrokerManager> brokerManagers = new ConcurrentHashMap<BrokerId, BrokerManager>();
    private final Map<ActorRef, ActorManager> actorManagers = new ConcurrentHashMap<ActorRef, ActorManager>();
    private final Map<VenueId, Venue> venues = new ConcurrentHashMap<VenueId, Venue>();
    private final Map<BrokerId, MontereyBroker> brokers = new ConcurrentHashMap<BrokerId, MontereyBroker>();
    private final Map<ActorRef, Actor> actors = new ConcurrentHashMap<ActorRef, Actor>();
    private final ReconfigurationPolicy defaultReconfigurationPolicy;
    private final ExecutorService executorService;

    MontereyEntityRegistry(ManagementContext managementContext) {
        // A single policy and executor are built per registry and returned unchanged by their
        // getters.
        defaultReconfigurationPolicy = new DefaultReconfigurationPolicy(this);
        executorService = new ExecutorServiceDelegator(managementContext);
    }

    @Override
    public GroupManager getVenueGroupManager() {
        return venueGroupManager;
    }

    @Override
    public GroupManager getBrokerGroupManager() {
        return brokerGroupManager;
    }

    @Override
    public VenueManager lookupVenueManager(VenueId venueId) {
        return venueManagers.get(venueId);
    }

    @Override
    public BrokerManager lookupBrokerManager(BrokerId brokerId) {
        return brokerManagers.get(brokerId);
    }

    @Override
    public ActorManager lookupActorManager(ActorRef actorRef) {
        return actorManagers.get(actorRef);
    }

    @Override
    public Map<ActorRef, ActorManager> lookupActorManagers(Collection<ActorRef> actorRefs) {
        // Keeps input order and maps unknown refs to null instead of dropping them. Duplicates
        // collapse, so [a, b, a] with only a registered gives {a=managerA, b=null}.
        Map<ActorRef, ActorManager> result = new LinkedHashMap<ActorRef, ActorManager>();
        for (ActorRef actorRef : actorRefs) {
            result.put(actorRef, lookupActorManager(actorRef));
        }
        return result;
    }

    @Override
    public Map<VenueId, VenueManager> lookupVenueManagers(Collection<VenueId> venueIds) {
        Map<VenueId, VenueManager> result = new LinkedHashMap<VenueId, VenueManager>();
        for (VenueId venueId : venueIds) {
            result.put(venueId, lookupVenueManager(venueId));
        }
        return result;
    }

    @Override
    public Map<BrokerId, BrokerManager> lookupBrokerManagers(Collection<BrokerId> brokerIds) {
        Map<BrokerId, BrokerManager> result = new LinkedHashMap<BrokerId, BrokerManager>();
        for (BrokerId brokerId : brokerIds) {
            result.put(brokerId, lookupBrokerManager(brokerId));
        }
        return result;
    }

    @Override
    public Collection<BrokerId> lookupAllBrokerIds() {
        // Returns an immutable snapshot: later adds or removes do not change it.
        return ImmutableSet.copyOf(brokerManagers.keySet());
    }

    @Override
    public Collection<VenueId> lookupAllVenueIds() {
        return ImmutableSet.copyOf(venueManagers.keySet());
    }

    @Override
    public Collection<ActorRef> lookupAllActorRefs() {
        return ImmutableSet.copyOf(actorManagers.keySet());
    }

    @Override
    public ExecutorService getExecutor() {
        return executorService;
    }

    @Override
    public ReconfigurationPolicy getReconfigurationPolicy() {
        return defaultReconfigurationPolicy;
    }

    public Venue lookupVenue(VenueId venueId) {
        // Reads the entity map, not the manager map; an unknown id gives null.
        return venues.get(venueId);
    }

    public Actor lookupActor(ActorRef actorRef) {
        return actors.get(actorRef);
    }

    public void add(VenueId venueId, Venue venue) {
        LOG.debug("MontereyEntityRegistry: adding venue {}; {}", venueId, venue);
        // The entity is stored before the manager. If the manager is null, the second put throws
        // with the entity already stored. Adding an id again replaces both entries.
        venues.put(venueId, venue);
        venueManagers.put(venueId, venue.getVenueLockManager());
    }

    public void add(BrokerId brokerId, MontereyBroker broker) {
        LOG.debug("MontereyEntityRegistry: adding broker {}; {}", brokerId, broker);
        brokers.put(brokerId, broker);
        brokerManagers.put(brokerId, broker.getBrokerLockManager());
    }

    public void add(ActorRef actorRef, monterey.brooklyn.Actor actor) {
        LOG.debug("MontereyEntityRegistry: adding actor {}; {}", actorRef, actor);
        actors.put(actorRef, actor);
        actorManagers.put(actorRef, actor.getActorLockManager());
    }

    public void remove(VenueId venueId) {
        LOG.debug("MontereyEntityRegistry: removing venue {}", venueId);
        // Removing an unknown id does nothing.
        venues.remove(venueId);
        venueManagers.remove(venueId);
    }

    public void remove(BrokerId brokerId) {
        LOG.debug("MontereyEntityRegistry: removing broker {}", brokerId);
        brokers.remove(brokerId);
        brokerManagers.remove(brokerId);
    }

    public void remove(ActorRef actorRef) {
        LOG.debug("MontereyEntityRegistry: removing actor {}", actorRef);
        actors.remove(actorRef);
        actorManagers.remove(actorRef);
    }
}
