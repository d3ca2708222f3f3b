/*
 * Fetches the list of car makes from the server with a GET to /car_makes. The reply goes to a
 * CarMakesResponseHandler, which stores the makes and reports back through a CarMakesCallback.
 */
package com.milerel.logbook.service.request;

import android.content.Context;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;

/**
 * Responsible for loading car makes from the REST server.
 */
public class CarMakesRequest extends ApiClient {
    private final ResponseListener handler;

    public CarMakesRequest(CarMakesCallback callback) {
        // Uses the ServiceBinder singleton as the request host, and the handler gets that host's
        // context for database access.
        super(ServiceBinder.getInstance());
        Context applicationContext = host.getContext();
        handler = new CarMakesResponseHandler(applicationContext, callback);
    }

    public boolean requestMakes() {
        handler.onOperation(Operation.GET_MAKES);
        return get("/car_makes", handler, true);
    }

    public interface CarMakesCallback {
        void onError2(Context context, int aCode, String message);
        void onSuccess2();
    }

}
