/*
 * Routes notification replies to NotificationsCallback by the operation last set through
 * onOperation. onData parses the stream as a notification set, a notification list or a single
 * private notification. onErrors passes the first message to the matching error method.
 */
package com.milerel.logbook.service.request;

import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.request.NotificationsRequest.NotificationsCallback;
import com.milerel.logbook.service.xml.ResponseParser;

import java.io.InputStream;
import java.util.List;

class NotificationsResponseHandler implements ResponseListener {
    private final NotificationsCallback callback;
    private Operation requestType = Operation.NONE;

    NotificationsResponseHandler(NotificationsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onOperation(Operation op) {
        requestType = op;
    }

    @Override
    public void onData(InputStream input) {
        // The parser is built before the switch, so it is created even when the operation is NONE
        // and nothing gets parsed.
        ResponseParser parser = new ResponseParser(input);
        switch (requestType) {
            case GET_NOTIFICATIONS: callback.onNotificationsFetched(parser.parseNotificationSet()); break;
            case UPDATE_NOTIFICATIONS: callback.onNotificationsUpdated(parser.parseNotifications()); break;
            case CREATE_NOTIFICATION: callback.onNotificationCreated(parser.parsePrivateNotification()); break;
            default:
        }
    }

    @Override
    public void onErrors(int errorCode, List<String> messages) {
        // With NONE or any unlisted operation, the error reaches no callback and is not logged.
        String msg = messages.get(0);
        switch (requestType) {
            case GET_NOTIFICATIONS: callback.onFetchError(errorCode, msg); break;
            case UPDATE_NOTIFICATIONS: callback.onUpdateError(errorCode, msg); break;
            case CREATE_NOTIFICATION: callback.onCreateError(errorCode, msg); break;
            default:
        }
    }

}
