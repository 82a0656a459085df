package monterey.actor.impl;

import java.lang.reflect.Method;

import com.google.common.base.Throwables;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.annotation.PreSuspend;
import monterey.actor.factory.ActorFactory;

/**
 * Holds one actor instance: creates it through its factory, suspends it for a move (running its
 * {@link PreSuspend} methods and handing on the instance itself when it is Serializable) and
 * resumes it in the new venue.
 */
public class ActorWrapper {

    private final ActorFactory actorFactory;
    private final ActorSpec spec;
    private final ActorRef actorRef;
    private Actor actor;

    public ActorWrapper(ActorFactory actorFactory, ActorSpec spec, ActorRef actorRef) {
        this.actorFactory = actorFactory;
        this.spec = spec;
        this.actorRef = actorRef;
    }

    public ActorRef getActorRef() {
        return actorRef;
    }

    public Actor getActor() {
        return actor;
    }

    public void start(ActorContext context, Object userData) throws Exception {
        actor = actorFactory.newActor(spec);
        actor.init(context);
    }

    /**
     * Resumes the suspended instance handed over, or a new one when the actor's state was not
     * handed over.
     */
    public void resume(ActorContext context, Object state) {
        try {
            actor = (state instanceof Actor) ? (Actor) state : actorFactory.newActor(spec);
            actor.init(context);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    public Object suspend() {
        runPreSuspend();
        return (actor instanceof java.io.Serializable) ? actor : null;
    }

    public void terminate(boolean force) {
        if (actor != null) runPreSuspend();
    }

    public void onMessage(Object payload, MessageContext messageContext) {
        actor.onMessage(payload, messageContext);
    }

    private void runPreSuspend() {
        for (Method method : actor.getClass().getMethods()) {
            if (method.isAnnotationPresent(PreSuspend.class)) {
                try {
                    method.invoke(actor);
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                }
            }
        }
    }
}
