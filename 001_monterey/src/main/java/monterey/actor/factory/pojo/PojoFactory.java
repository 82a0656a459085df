/*
 * Creates an actor by loading the spec's type as a class name and calling its no-argument
 * constructor.
 */
package monterey.actor.factory.pojo;

import monterey.actor.Actor;
import monterey.actor.ActorSpec;
import monterey.actor.factory.ActorFactory;

public class PojoFactory implements ActorFactory {
    @Override
    public Actor newActor(ActorSpec spec) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's own loader when the thread has no context loader.
        if (loader == null) loader = getClass().getClassLoader();
        // A class that does not implement Actor fails here with a ClassCastException.
        return (Actor) Class.forName(spec.getType(), true, loader).getDeclaredConstructor().newInstance();
    }
}
