/*
 * Services an actor calls on its runtime: its own reference and configuration, direct sends and
 * topic publishing, subscriptions, termination, actor lookup and creation, and metrics.
 */
package monterey.actor;

import java.io.Serializable;
import java.util.Map;

public interface ActorContext {
    ActorRef getSelf();

    Map<String, ? extends Serializable> getConfigurationParams();

    void sendTo(ActorRef target, Object payload);

    void publish(String topic, Object payload);

    void subscribe(String topic);

    void unsubscribe(String topic);

    void terminate();

    ActorRef lookupActor(String id);

    ActorRef newActor(ActorSpec spec);

    MetricSupport getMetricSupport();
}
