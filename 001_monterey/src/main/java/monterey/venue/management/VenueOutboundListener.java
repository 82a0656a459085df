/*
 * Receives the events a venue reports, one method per kind of event. Each method takes the
 * TransitionId the event belongs to. The actor and broker events also take the ActorRef or
 * BrokerId concerned, and onTransitionError takes the failure's cause instead.
 */
package monterey.venue.management;

import monterey.actor.ActorRef;

/**
 * Receives events reported by a venue.
 */
public interface VenueOutboundListener {
    void onVenueStarted(TransitionId transitionId);
    void onActorCreated(TransitionId transitionId, ActorRef actorRef);
    void onActorTerminated(TransitionId transitionId, ActorRef actorRef);
    void onActorMoveOutComplete(TransitionId transitionId, ActorRef actorRef);
    void onActorMoveInComplete(TransitionId transitionId, ActorRef actorRef);
    void onVenueShuttingDown(TransitionId transitionId);
    void onTransitionError(TransitionId transitionId, Throwable cause);
    void onBrokerSwitchedOver(TransitionId transitionId, BrokerId newPrimaryBroker);
    void onBrokerAdded(TransitionId transitionId, BrokerId brokerId);
    void onBrokerRemoved(TransitionId transitionId, BrokerId brokerId);
}
