/*
 * Dispatches replies to car requests by the operation last set through onOperation. onData parses
 * the stream as a car list, a single car or AES key info and calls the matching success method of
 * CarsCallback. onErrors logs the error and calls the matching error method. The operation starts
 * as NONE, and NONE or any unlisted type reaches no callback on either path.
 */
package com.milerel.logbook.service.request;

import com.milerel.logbook.service.car.AesKeyInfo;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.request.CarsRequest.CarsCallback;
import com.milerel.logbook.service.xml.ResponseParser;
import com.milerel.logbook.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

//NOT_YET: there is still some obvious code duplication here, needs refactoring!
class CarResponseHandler implements ResponseListener {
    /**
     * CarsRequest sets this before each request. Only the latest value is kept, so a reply is
     * dispatched by whichever operation was set last.
     */
    private Operation requestType;
    private final CarsCallback callback;

    CarResponseHandler(CarsCallback callback) {
        requestType = Operation.NONE;
        this.callback = callback;
    }

    @Override
    public void onOperation(Operation op) {
        requestType = op;
    }

    @Override
    public void onData(InputStream stream) {
        switch (requestType) {
            case GET_CARS: callback.onCarsLoaded(parseCarList(stream)); break;
            case GET_CAR: callback.onCarLoaded(parseCar(stream)); break;
            case CREATE_CAR: callback.onCarCreated(parseCar(stream)); break;
            // An update reply's body is not read; success is signalled without data.
            case UPDATE_CAR: callback.onCarUpdated(); break;
            case GET_AES: callback.onAesInfo(parseAesInfo(stream)); break;
            default:
        }
    }

    @Override
    public void onErrors(int errorCode, List<String> messages) {
        final String msg = messages.get(0);
        Logger.logDebug("a_code: " + errorCode + ", reason: " + msg);

        switch (requestType) {
            case GET_CARS: callback.onCarsError(errorCode, msg); break;
            case GET_CAR: callback.onCarError(errorCode, msg); break;
            case CREATE_CAR: callback.onCreateCarError(errorCode, msg); break;
            case UPDATE_CAR: callback.onUpdateCarError(errorCode, msg); break;
            case GET_AES: callback.onAesInfoError(errorCode, msg); break;
            default:
        }
    }

    private CarData parseCar(InputStream stream) {
        ResponseParser parser = new ResponseParser(stream);
        try {
            // An IOException on close is only logged as a warning, so the method still goes on to
            // return a parsed result.
            stream.close();
        } catch (IOException e) {
            Logger.logWarning(e.getMessage());
        }
        return parser.parseCar();
    }

    private List<CarData> parseCarList(InputStream stream) {
        ResponseParser parser = new ResponseParser(stream);
        return parser.parseCars();
    }

    private AesKeyInfo parseAesInfo(InputStream stream) {
        ResponseParser parser = new ResponseParser(stream);
        try {
            stream.close();
        } catch (IOException e) {
            Logger.logWarning(e.getMessage());
        }
        return parser.parseMsyDevice();
    }


}
