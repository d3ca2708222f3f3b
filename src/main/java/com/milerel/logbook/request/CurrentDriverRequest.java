/*
 * Asks the server for the current driver with a GET to /current_driver and forwards every message
 * from DriverIdCallback, including the later car-sync messages, to this object's observers.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.ResponseListener;

import java.util.Observable;
import java.util.Observer;

class CurrentDriverRequest extends ApiClient implements Observer {

    CurrentDriverRequest() {
        super(ServiceBinder.getInstance());
    }

    public boolean requestCurrentDriver() {
        final DriverIdCallback callback = new DriverIdCallback();
        callback.onOperation(ResponseListener.Operation.DRIVER_ID);
        callback.addObserver(this);

        // Returns whatever get returns.
        return get("/current_driver", callback, true);
    }

    @Override
    public void update(Observable observable, Object data) {
        setChanged();
        notifyObservers(data);
    }
}
