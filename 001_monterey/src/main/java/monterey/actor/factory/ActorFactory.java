/*
 * Strategy that builds a new actor instance from its ActorSpec.
 */
package monterey.actor.factory;

import monterey.actor.Actor;
import monterey.actor.ActorSpec;

public interface ActorFactory {
    Actor newActor(ActorSpec spec) throws Exception;
}
