/*
 * Requests the bounding box of one trip with a GET and forwards the messages from TripBboxCallback
 * to this object's observers.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.ResponseListener;

import java.util.Observable;
import java.util.Observer;

public class TripBboxRequest extends ApiClient implements Observer {

    public TripBboxRequest() {
        super(ServiceBinder.getInstance());
    }

    public void requestTripBbox(String tripId) {
        final TripBboxCallback callback = new TripBboxCallback();
        callback.onOperation(ResponseListener.Operation.GET_TRIP_BBOX);
        callback.addObserver(this);

        // The trip id is appended to the query as given. For example, "17" gives
        // /trip_bbox?trip_id=17.
        String command = "/trip_bbox?trip_id=" + tripId;

        get(command, callback, true);
    }

    @Override
    public void update(Observable observable, Object data) {
        // setChanged must come first, or notifyObservers sends nothing.
        setChanged();
        notifyObservers(data);
    }
}
