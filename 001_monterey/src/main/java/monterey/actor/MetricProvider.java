/*
 * Source of named metric values that an actor registers through MetricSupport.
 */
package monterey.actor;

import java.util.Map;

public interface MetricProvider {
    Map<String, Object> getMetrics();
}
