package monterey.actor.impl;

import monterey.actor.ActorRef;
import monterey.actor.MessageContext;

/**
 * What an actor is told about a message it receives: who sent it, and the topic for a published
 * message (null for a direct one).
 */
public class BasicMessageContext implements MessageContext {

    private final ActorRef source;
    private final String topic;

    public BasicMessageContext(ActorRef source, String topic) {
        this.source = source;
        this.topic = topic;
    }

    @Override
    public ActorRef getSource() {
        return source;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String toString() {
        return "MessageContext[source=" + source + (topic != null ? "; topic=" + topic : "") + "]";
    }
}
