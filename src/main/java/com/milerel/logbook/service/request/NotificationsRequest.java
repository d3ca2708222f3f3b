/*
 * Fetches, updates and creates notifications on the server, using the LogbookService instance as
 * host. Each method sets its operation on the shared NotificationsResponseHandler before calling
 * ApiClient, so the reply reaches the matching NotificationsCallback method. Update and create
 * send XML bodies built by XmlBuilder.
 */
package com.milerel.logbook.service.request;

import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.notification.Notification2;
import com.milerel.logbook.service.notification.NotificationSet;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.service.xml.XmlBuilder;

import java.util.List;
import java.util.Locale;

/**
 * Responsible for CRUD operations relating to notifications (alerts).
 */
public class NotificationsRequest extends ApiClient {
    private final ResponseListener handler;

    public NotificationsRequest(NotificationsCallback callback) {
        super(LogbookService.getInstance());
        handler = new NotificationsResponseHandler(callback);
    }

    public boolean fetchNotifications(double lat, double lon, int radius) {
        handler.onOperation(Operation.GET_NOTIFICATIONS);
        // Coordinates are formatted with Locale.US and six decimals so the separator is always a
        // point; for example, lat 60.1699 becomes 60.169900. Longitude comes before latitude, and
        // the radius is sent as given.
        return get("/get_notifications?lon=" + String.format(Locale.US, "%.6f", lon) + "&lat=" + String.format(Locale.US, "%.6f", lat) + "&radius=" + radius, handler, true);
    }

    public boolean updateNotifications(List<Notification2> notifications) {
        XmlBuilder xmlBuilder = new XmlBuilder();
        xmlBuilder.appendNotificationEvents(notifications);

        handler.onOperation(Operation.UPDATE_NOTIFICATIONS);
        // The whole list goes in one PUT, and the path ends in a slash with no id.
        return put("/notification_event/", xmlBuilder.toXmlString(), handler);
    }

    public boolean createNotification(Notification2 notification) {
        XmlBuilder xmlBuilder = new XmlBuilder();
        xmlBuilder.appendPrivateNotification(notification);

        handler.onOperation(Operation.CREATE_NOTIFICATION);
        return post("/private_notifications/", xmlBuilder.toXmlString(), handler, true);
    }

    public interface NotificationsCallback {
        void onFetchError(int errorCode, String message);

        void onNotificationsFetched(NotificationSet notificationSet);

        void onNotificationsUpdated(List<Notification2> notifications);

        void onUpdateError(int errorCode, String message);

        void onNotificationCreated(Notification2 notification);

        void onCreateError(int errorCode, String message);
    }

}
