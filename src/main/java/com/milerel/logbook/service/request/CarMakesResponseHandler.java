/*
 * Turns a car-makes reply into stored makes. onData parses the stream into tags, saves each tag
 * through the CarMakeDao singleton, closes the DAO and then signals success. onErrors logs the
 * error and forwards the first message to the callback.
 */
package com.milerel.logbook.service.request;

import android.content.Context;

import com.milerel.logbook.service.car.CarMakeDao;
import com.milerel.logbook.service.car.CarTag;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.request.CarMakesRequest.CarMakesCallback;
import com.milerel.logbook.service.xml.ResponseParser;
import com.milerel.logbook.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class CarMakesResponseHandler implements ResponseListener {
    private final Context context;
    private final CarMakesCallback callback;

    CarMakesResponseHandler(Context context, CarMakesCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onOperation(Operation op) { }

    @Override
    public void onData(InputStream stream) {
        ResponseParser parser = new ResponseParser(stream);
        List<CarTag> tags = parser.parseCarMakes();
        CarMakeDao carDao = CarMakeDao.getInstance(context);
        // One list instance is shared by every make. CarModelsResponseHandler later resaves each
        // stored make with a list of its own.
        ArrayList<String> models = new ArrayList<>(); // makes are saved with an empty model list
        for (CarTag tag : tags) {
            carDao.saveMake(tag, models);
        }
        carDao.close();
        callback.onSuccess2();
    }

    @Override
    public void onErrors(int errorCode, List<String> messages) {
        // Only the first message is passed on, so the list must hold at least one element.
        String msg = messages.get(0);
        Logger.logDebug("a_code: " + errorCode + ", reason: " + msg);
        callback.onError2(context, errorCode, msg);
    }
}
