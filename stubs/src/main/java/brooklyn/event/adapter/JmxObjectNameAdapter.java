// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.adapter;

import javax.management.ObjectName;

/**
 * The sensors fed from one MBean of a JmxSensorAdapter.
 */
public class JmxObjectNameAdapter {
    private final JmxSensorAdapter adapter;
    private final ObjectName objectName;

    public JmxObjectNameAdapter(JmxSensorAdapter adapter, ObjectName objectName) {
        this.adapter = adapter;
        this.objectName = objectName;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    /** The MBean attribute, polled every period of the adapter. */
    public JmxAttributeAdapter attribute(String attributeName) {
        return new JmxAttributeAdapter(adapter, objectName, attributeName);
    }

    /** The MBean's notifications of the given type. */
    public JmxNotificationAdapter notification(String notificationType) {
        return new JmxNotificationAdapter(adapter, objectName, notificationType);
    }

    /** Whether the MBean is registered, polled every period of the adapter. */
    public JmxReachableAdapter reachable() {
        return new JmxReachableAdapter(adapter, objectName);
    }
}
