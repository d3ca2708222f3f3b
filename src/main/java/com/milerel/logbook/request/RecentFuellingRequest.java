package com.milerel.logbook.request;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.ResponseListener;

import java.util.Observable;
import java.util.Observer;

/**
 * Requests the recent fuellings of one car with a GET and forwards the messages from
 * RecentFuellingCallback to this object's observers.
 */
public class RecentFuellingRequest extends ApiClient implements Observer {

    public RecentFuellingRequest() {
        super(ServiceBinder.getInstance());
    }

    public void requestRecentFuellings(String carId) {
        final RecentFuellingCallback callback = new RecentFuellingCallback();
        callback.onOperation(ResponseListener.Operation.RECENT_FUELLING);
        callback.addObserver(this);

        // The car id is appended to the path as given. For example, "42" gives
        // /fuellings/recent_fuellings/42.
        String command = "/fuellings/recent_fuellings/" + carId;

        get(command, callback, true);
    }

    @Override
    public void update(Observable observable, Object data) {
        // setChanged must come first, or notifyObservers sends nothing.
        setChanged();
        notifyObservers(data);
    }
}
