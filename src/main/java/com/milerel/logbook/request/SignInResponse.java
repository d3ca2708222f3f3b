/*
 * Handles the sign-in reply: success refreshes the service display and chains a
 * CurrentDriverRequest, while a failure is reported directly. This object observes the chained
 * request, so the driver result travels back through update to the sign-in request and on to its
 * observers. onData itself sends no notice.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.util.Logger;

import java.io.InputStream;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Gets called when sign-in request has succeeded or failed. If it succeeds, request user data
 * otherwise notify UI.
 */
class SignInResponse extends Observable implements ResponseListener, Observer {
    /**
     * Information about operation type.
     */
    private Operation operation = Operation.NONE;

    @Override
    public void onOperation(Operation a_operation) {
        operation = a_operation;
    }

    @Override
    public void onData(InputStream a_response) {
        //Sign in succeeded with server.

        if (AppConfig.isDebugMode()) {
            // This only runs in debug mode, and since a_response is an InputStream it logs the
            // stream object's string, not the body.
            Logger.logDebug("SIGN IN request succeed!, a_response: " + a_response);
        }

        try {
            ServiceBinder.getService().refreshDisplay();
        } catch (Exception e) {
            Logger.logWarning("Exception: " + e.getMessage());
            ServiceBinder.onConnectionLost();
        }

        // The driver is requested even if refreshDisplay failed above.
        CurrentDriverRequest request = new CurrentDriverRequest();
        request.addObserver(this);
        request.requestCurrentDriver();
    }

    @Override
    public void onErrors(int a_code, List<String> a_errors) {
        String reason = a_errors.get(0);
        Logger.logDebug("a_code: " + a_code + ", reason: " + reason);
        // For 503 the snapshot carries R.string.server_maintenance and no reason text. Any other
        // code, say 401, carries 0 and the server's first error message.
        if (a_code == 503) {
            setChanged();
            notifyObservers(new CommandMessage(4,
                    new TripSnapshot(operation, a_code, R.string.server_maintenance, null)));
        } else {
            setChanged();
            notifyObservers(new CommandMessage(4,
                    new TripSnapshot(operation, a_code, 0, reason)));

        }
    }

    @Override
    public void update(Observable a_notifier, Object a_data) {
        setChanged();
        notifyObservers(a_data);
    }
}
