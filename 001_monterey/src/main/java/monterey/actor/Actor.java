/*
 * Contract for a user actor: initialised once with its context, then handed each message.
 */
package monterey.actor;

public interface Actor {
    void init(ActorContext context) throws Exception;

    void onMessage(Object payload, MessageContext messageContext);
}
