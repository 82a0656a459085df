/*
 * Lists what the control plane can ask of one venue: queries about its actors, brokers and
 * metrics, and commands that start or stop it, create, move, terminate or message actors, and
 * change its brokers. Most commands take a TransitionId that ties the call to one transition, and
 * most have an async twin that returns a ListenableFuture for its completion. Moving an actor is
 * split between moveOutActor on the old venue and moveInActor on the new one, which receives the
 * ActorHandoverState.
 */
package monterey.venue.management;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * Commands and queries a venue takes from the control plane.
 */
public interface VenueInboundControl {
    VenueId getVenueId();
    Collection<String> getActorIds();
    Set<ActorRef> getActorRefs();
    boolean hasActor(ActorRef actorRef);
    Set<ActorRef> getActorsMatching(ActorSpec.ActorMovability movability);
    NodeDescriptions.VenueDescription getVenueDescription();
    boolean isRunning();
    ActorSpec getActorSpec(ActorRef actorRef);
    ActorStatus getActorStatus(ActorRef actorRef);
    void addActorLifecycleListener(ActorLifecycleListener listener);
    void removeActorLifecycleListener(ActorLifecycleListener listener);
    VenueMetrics getVenueMetrics();
    ActorMetrics getActorMetrics(ActorRef actorRef);
    Map<ActorRef, ActorMetrics> getAllActorMetrics();
    void setMetricsNotificationPeriod(int periodMillis);
    void setActorMetricsMessageSourceCountingEnablement(boolean enabled);
    BrokerId getPrimaryBroker();
    Collection<BrokerId> getBrokers();
    /**
     * Takes the broker kind by name together with string properties for it.
     */
    void setBrokerType(String brokerType, Map<String,String> properties);
    void start(TransitionId transitionId);
    void shutdown(TransitionId transitionId);
    ActorRef createActor(TransitionId transitionId, String strategy, ActorSpec spec);
    void injectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef);
    void moveOutActor(TransitionId transitionId, ActorRef actorRef, VenueId destinationVenue);
    /**
     * Takes the handover state built by the venue the actor is leaving.
     */
    void moveInActor(TransitionId transitionId, ActorHandoverState payload);
    void terminateActor(TransitionId transitionId, ActorRef actorRef, boolean force);
    /**
     * Declares InterruptedException, as does its async form, so callers must handle interruption.
     */
    void switchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId) throws InterruptedException;
    void addBroker(TransitionId transitionId, BrokerId brokerId);
    void removeBroker(TransitionId transitionId, BrokerId brokerId);
    /**
     * The future yields the new actor's ref, as createActor returns it.
     */
    ListenableFuture<ActorRef> asyncCreateActor(TransitionId transitionId, String strategy, ActorSpec spec);
    ListenableFuture<?> asyncInjectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef);
    ListenableFuture<?> asyncMoveInActor(TransitionId transitionId, ActorHandoverState payload);
    ListenableFuture<?> asyncTerminateActor(TransitionId transitionId, ActorRef actorRef, boolean force);
    ListenableFuture<?> asyncSwitchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId) throws InterruptedException;
    ListenableFuture<?> asyncAddBroker(TransitionId transitionId, BrokerId brokerId);
    ListenableFuture<?> asyncRemoveBroker(TransitionId transitionId, BrokerId brokerId);
}
