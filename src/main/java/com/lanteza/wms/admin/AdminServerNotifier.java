/*
 * Acts as a JMX notification broadcaster for connection license-limit events, reached through a
 * lazily created shared instance. sendConnectionLicenseLimit copies the client's vhost,
 * application, instance, IP address and referrer into a ConnectionLicenseLimit. It then uses that
 * object's string form as the notification message and sends it, with the next sequence number, to
 * the registered listeners. getNotificationInfo describes the notification types a JMX client can
 * expect.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean {
    public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
    public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
    public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
    public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

    /**
     * Incremented after each use, so the first notification carries 0, the next 1, and so on; it
     * lives on the shared instance.
     */
    private int sequenceNumber = 0;

    public static AdminServerNotifier instance = null;

    /**
     * Reports one MBeanNotificationInfo that lists four notification types in a single entry.
     */
    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        String[] types = new String[4];
        types[0] = FileChunk.getChars(758 / 211, "");
        types[1] = FileChunk.getChars(113 + 120, "");
        types[2] = FileChunk.getChars(7 * 35, "");
        types[3] = FileChunk.getChars(65 + 42, "");

        MBeanNotificationInfo[] info = new MBeanNotificationInfo[1];
        info[0] = new MBeanNotificationInfo(types, FileChunk.getChars(-55 - -41, ""), "Example Media License Limit Notifier");
        return info;
    }

    /**
     * Creates the shared notifier on first call and returns the same one afterwards, unless the
     * public instance field is reassigned.
     */
    public static AdminServerNotifier getInstance() {
        if (instance == null)
            instance = new AdminServerNotifier();

        return instance;
    }

    public static void sendConnectionLicenseLimit(IClient client, String notificationType) {
        ConnectionLicenseLimit connectionLicenseLimit = new ConnectionLicenseLimit();
        // The client and its vhost must be non-null; nothing here catches the resulting exception.
        connectionLicenseLimit.setVhostName(client.getVHost().getName());
        // When the client has no application instance, both the instance and application names are
        // left null.
        connectionLicenseLimit.setApplicationInstanceName(client.getAppInstance() != null ? client.getAppInstance().getName()
                : null);
        connectionLicenseLimit
                .setApplicationName(client.getAppInstance() != null ? client.getApplication().getName() : null);
        connectionLicenseLimit.setIpAddress(client.getIp());
        connectionLicenseLimit.setReferrer(client.getReferrer());

        String notificationMsg = connectionLicenseLimit.toString();

        AdminServerNotifier instance = getInstance();
        // Uses the shared notifier's counter, so every caller of this method draws from one
        // sequence.
        Notification notification = new Notification(notificationType, notificationMsg, instance.sequenceNumber++);

        instance.sendNotification(notification);
    }

}
