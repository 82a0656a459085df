/*
 * What an actor is told about a received message: the actor that sent it.
 */
package monterey.actor;

public interface MessageContext {
    ActorRef getSource();
}
