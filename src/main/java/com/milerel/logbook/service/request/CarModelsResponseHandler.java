/*
 * Merges a car-models reply into the makes already stored. onData parses all models, groups them
 * by tag id under each make from CarMakeDao, resaves every make with its list, closes the DAO and
 * signals success. onErrors logs the error and forwards the first message.
 */
package com.milerel.logbook.service.request;

import android.content.Context;

import com.milerel.logbook.service.car.CarMakeDao;
import com.milerel.logbook.service.car.CarModel;
import com.milerel.logbook.service.car.CarTag;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.request.CarModelsRequest.CarModelsCallback;
import com.milerel.logbook.service.xml.ResponseParser;
import com.milerel.logbook.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class CarModelsResponseHandler implements ResponseListener {
    private final Context context;
    private final CarModelsCallback callback;

    CarModelsResponseHandler(Context context, CarModelsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onData(InputStream stream) {
        ResponseParser parser = new ResponseParser(stream);
        List<CarModel> models = parser.parseCarModels();
        List<String> tagModels;

        CarMakeDao carDao = CarMakeDao.getInstance(context); // match up models to tags
        // Only stored makes are updated, so the makes must be loaded first. For example, models
        // with tag ids 3, 3 and 7 against stored makes 3 and 5 give make 3 two models and make 5
        // an empty list. The model with tag 7 is not saved.
        for (CarTag tag : carDao.getAllMakes()) {
            tagModels = new ArrayList<>();
            for (CarModel carModel : models) {
                if (carModel.getTagId() == tag.getTagId()) tagModels.add(carModel.getName());
            }

            carDao.saveMake(tag, tagModels);
        }
        carDao.close();
        callback.onSuccess();
    }

    @Override
    public void onOperation(Operation op) { }

    @Override
    public void onErrors(int errorCode, List<String> messages) {
        final String msg = messages.get(0);
        Logger.logDebug("a_code: " + errorCode + ", reason: " + msg);
        callback.onError(context, errorCode, msg);
    }
}
