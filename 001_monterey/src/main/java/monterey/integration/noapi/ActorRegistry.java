package monterey.integration.noapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;

/**
 * The contexts of the proxy service actors in this JVM, so a remote callback can find the context
 * of the actor it is to run in.
 */
public class ActorRegistry {

    private static final ActorRegistry INSTANCE = new ActorRegistry();

    private final Map<ActorRef, ActorContext> contexts = new ConcurrentHashMap<ActorRef, ActorContext>();

    public static ActorRegistry getInstance() {
        return INSTANCE;
    }

    public void registerActorContext(ActorRef actorRef, ActorContext actorContext) {
        contexts.put(actorRef, actorContext);
    }

    public void unregisterActor(ActorRef actorRef) {
        contexts.remove(actorRef);
    }

    public ActorContext getActorContext(ActorRef actorRef) {
        return contexts.get(actorRef);
    }
}
