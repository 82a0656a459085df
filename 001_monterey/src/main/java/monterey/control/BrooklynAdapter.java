package monterey.control;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * What transitions see of the management platform: the managers of the network's venues, brokers
 * and actors, an executor and the reconfiguration policy.
 */
public interface BrooklynAdapter {

    GroupManager getVenueGroupManager();

    GroupManager getBrokerGroupManager();

    VenueManager lookupVenueManager(VenueId venueId);

    BrokerManager lookupBrokerManager(BrokerId brokerId);

    ActorManager lookupActorManager(ActorRef actorRef);

    Map<ActorRef, ActorManager> lookupActorManagers(Collection<ActorRef> actorRefs);

    Map<VenueId, VenueManager> lookupVenueManagers(Collection<VenueId> venueIds);

    Map<BrokerId, BrokerManager> lookupBrokerManagers(Collection<BrokerId> brokerIds);

    Collection<BrokerId> lookupAllBrokerIds();

    Collection<VenueId> lookupAllVenueIds();

    Collection<ActorRef> lookupAllActorRefs();

    ExecutorService getExecutor();

    ReconfigurationPolicy getReconfigurationPolicy();
}
