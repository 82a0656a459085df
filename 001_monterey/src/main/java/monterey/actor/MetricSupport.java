/*
 * Lets an actor set or clear string properties and register or clear a metric provider.
 */
package monterey.actor;

public interface MetricSupport {
    void setProperty(String key, String val);

    void clearProperty(String key);

    void clearAllProperties();

    void setMetricProvider(MetricProvider provider);

    void clearMetricProvider();
}
