/*
 * Handles the sign-up reply. On success it first sends a code 2 notice, refreshes the service
 * display and then signs in with the user name and password read back from the bound service,
 * relaying that sign-in's notices through update. Errors become a code 4 TripSnapshot: the
 * maintenance string for 503, and the server's first error text otherwise.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.R;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.util.Logger;

import java.io.InputStream;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

class SignUpResponse extends Observable implements ResponseListener, Observer {
    /**
     * Request operation type.
     */
    private Operation operation = Operation.NONE;

    @Override
    public void onOperation(Operation a_operation) {
        operation = a_operation;
    }

    @Override
    public void onData(InputStream a_response) {
        // Sign up succeeded with server.
        // First notify UI.
        setChanged();
        notifyObservers(new CommandMessage(2, null));

        try {
            // A refresh failure is logged and reported, but the automatic sign-in below still
            // runs.
            ServiceBinder.getService().refreshDisplay();
        } catch (Exception e) {
            Logger.logWarning("Exception: " + e.getMessage());
            ServiceBinder.onConnectionLost();
        }

        // Now then sign in automatically.
        signInWithStoredCredentials();
    }


    @Override
    public void onErrors(int a_code, List<String> a_errors) {
        String reason = a_errors.get(0);
        Logger.logDebug("a_code: " + a_code + ", reason: " + reason);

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
    public void update(Observable x, Object data) {
        setChanged();
        notifyObservers(data);
    }

    /**
     * Do sign in request with taking sign in credentials from storage.
     */
    private void signInWithStoredCredentials() {
        String userName;
        String password;
        try {
            // The credentials come from the service rather than from this reply, so the sign-in
            // uses whatever the service holds at this point.
            userName = ServiceBinder.getService().getUserName();
            password = ServiceBinder.getService().getPassword();
        } catch (Exception e) {
            Logger.logWarning("Exception: " + e.getMessage());
            ServiceBinder.onConnectionLost();
            // If either read throws, no sign-in starts, and observers get error -2 with
            // R.string.sig_in_failed instead.
            setChanged();
            notifyObservers(new CommandMessage(4,
                    new TripSnapshot(operation, -2, R.string.sig_in_failed, null)));
            return;
        }
        //signin request.
        SignInRequest request = new SignInRequest();
        request.addObserver(this);
        // startSignIn returns at once, and the result arrives later through update.
        request.startSignIn(userName, password);
    }
}
