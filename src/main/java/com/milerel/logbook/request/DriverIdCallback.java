/*
 * Handles the current-driver response during sign-in. A valid driver is stored in the service,
 * command 3 is sent, and then the local car list is wiped and a full car sync starts. Messages
 * from that sync arrive from CarSignInCallback through update and are relayed on. An invalid id
 * sends command 4 with code -4 and the sign-in-failed string. A server error clears the session
 * cookie and the driver id before sending command 4.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.feed.model.SnapshotHolder;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.data.DriverData;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.xml.ResponseParser;
import com.milerel.logbook.util.Logger;

import java.io.InputStream;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

class DriverIdCallback extends Observable implements ResponseListener, Observer {

    /**
     * Set by onOperation before the request and copied into every snapshot this callback sends.
     */
    private Operation requestType = Operation.NONE;

    @Override
    public void onOperation(Operation a_type) {
        requestType = a_type;
    }

    @Override
    public void onData(InputStream a_data) {
        if (AppConfig.isDebug()) {
            Logger.logDebug("DRIVER ID request succeed!");
        }

        final ResponseParser parser = new ResponseParser(a_data);
        final DriverData data = parser.parseDriver();

        // An id of zero or less counts as invalid.
        if (data.getId() > 0) {
            // Each service call has its own try block, so a failure storing the id still lets the
            // driver data be attempted. Each failure reports a lost connection.
            try {
                ServiceBinder.getService().setDriverId(data.getId(), data.getName());
            } catch (Exception e) {
                Logger.logWarning("Exception: " +e.getMessage());
                ServiceBinder.onConnectionLost();
            }

            try {
                ServiceBinder.getService().setDriverData(data.toList());
            } catch (Exception e) {
                Logger.logWarning("Exception: " +e.getMessage());
                ServiceBinder.onConnectionLost();
            }

            // Success is announced before the car sync starts, so observers see command 3 before
            // any car-sync message.
            setChanged();
            notifyObservers(new CommandMessage(3, new SnapshotHolder(requestType)));

            Logger.logDebug("Request makes and models..");
            final CarSignInCallback callback = new CarSignInCallback();
            // Car-sync messages go from CarSignInCallback to this object, then to
            // CurrentDriverRequest and on to its observers.
            callback.addObserver(this);
            final CarSyncManager service = new CarSyncManager(callback, ServiceBinder.getInstance());
            // Local cars are deleted before the full sync starts, so the sync does not run on top
            // of a previous user's cars.
            service.deleteAllCars();
            service.startFullSync(false);
        } else {
            Logger.logWarning("Invalid driver ID!");

            setChanged();
            notifyObservers(new CommandMessage(4, new TripSnapshot(requestType, -4, R.string.sig_in_failed, null)));
        }
    }

    @Override
    public void onErrors(int a_code, List<String> a_reason) {
        // Assumes the reason list has at least one entry.
        Logger.logDebug("a_code: " + a_code + ", reason: " + a_reason.get(0));

        // Clears the session cookie and signs out, so a failed lookup does not leave a signed-in
        // state.
        ServiceBinder.getInstance().setCookie("", 0l);

        try {
            ServiceBinder.getService().clearDriverId();
        } catch (Exception e) {
            Logger.logWarning("Exception: " +e.getMessage());
            ServiceBinder.onConnectionLost();
        }

        setChanged();
        // The snapshot carries no reason text, only the code.
        notifyObservers(new CommandMessage(4, new TripSnapshot(requestType, a_code, 0, null)));
    }

    @Override
    public void update(Observable o, Object arg) {
        setChanged();
        notifyObservers(arg);
    }
}
