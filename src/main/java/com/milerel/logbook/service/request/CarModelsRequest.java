/*
 * Fetches car models with a GET to /car_models, using the RequestHost the caller supplies. The
 * reply goes to a CarModelsResponseHandler, which attaches the models to makes already stored and
 * reports to a CarModelsCallback.
 */
package com.milerel.logbook.service.request;

import android.content.Context;

import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.RequestHost;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;

/**
 * Responsible for loading car models from the REST server.
 */
public class CarModelsRequest extends ApiClient {
    private final ResponseListener handler;

    public CarModelsRequest(CarModelsCallback callback, RequestHost options) {
        super(options);
        Context applicationContext = host.getContext();
        handler = new CarModelsResponseHandler(applicationContext, callback);
    }

    public boolean requestModels() {
        // CarModelsResponseHandler's onOperation is empty, so this call does not change how the
        // reply is handled.
        handler.onOperation(Operation.GET_MODELS);
        return get("/car_models", handler, true);
    }

    public interface CarModelsCallback {
        void onError(Context context, int aCode, String reason);
        void onSuccess();
    }

}
