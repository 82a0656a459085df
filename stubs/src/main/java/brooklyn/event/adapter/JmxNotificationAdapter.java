// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.adapter;

import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Passes the MBean's notifications of one type to listeners.
 */
public class JmxNotificationAdapter {
    private final JmxSensorAdapter adapter;
    private final ObjectName objectName;
    private final String notificationType;

    public JmxNotificationAdapter(JmxSensorAdapter adapter, ObjectName objectName, String notificationType) {
        this.adapter = adapter;
        this.objectName = objectName;
        this.notificationType = notificationType;
    }

    /** Adds the listener, while the adapter is active, for notifications of exactly this type. */
    public JmxNotificationAdapter subscribe(final NotificationListener listener) {
        final NotificationListener typeListener = new NotificationListener() {
            @Override
            public void handleNotification(Notification notification, Object handback) {
                // the server-side filter matches by prefix; keep only this exact type
                if (notificationType.equals(notification.getType())) {
                    listener.handleNotification(notification, handback);
                }
            }
        };
        final NotificationFilterSupport filter = new NotificationFilterSupport();
        filter.enableType(notificationType);
        adapter.addSubscription(new JmxSensorAdapter.Subscription() {
            @Override
            void start() {
                adapter.getHelper().addNotificationListener(objectName, typeListener, filter);
            }

            @Override
            void stop() {
                JmxHelper helper = adapter.getHelper();
                if (helper != null && helper.isConnected()) helper.removeNotificationListener(objectName, typeListener);
            }
        });
        return this;
    }

    @Override
    public String toString() {
        return "JmxNotificationAdapter[" + objectName + ":" + notificationType + "]";
    }
}
