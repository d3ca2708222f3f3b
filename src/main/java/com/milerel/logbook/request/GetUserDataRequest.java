/*
 * Fetches the current driver with a GET to /current_driver and forwards whatever the response
 * handler reports to this request's own observers. fetchCurrentDriver attaches this object to a
 * fresh GetUserDataResponse before the call, so update works as a relay.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;

import java.util.Observable;
import java.util.Observer;

public class GetUserDataRequest extends ApiClient implements Observer {
    public GetUserDataRequest() {
        super(ServiceBinder.getInstance());
    }

    public void fetchCurrentDriver() {
        GetUserDataResponse responseHandler = new GetUserDataResponse();
        responseHandler.onOperation(Operation.GET_USER_DATA);
        responseHandler.addObserver(this);
        get("/current_driver", responseHandler, true);
    }
    @Override
    public void update(Observable a_driver, Object a_data) {
        // java.util.Observable skips notifyObservers unless the changed flag is set, so setChanged
        // must come first.
        setChanged();
        notifyObservers(a_data);
    }
}
