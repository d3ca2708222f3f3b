/*
 * Sends car operations to the server through ApiClient. Listing and AES-info lookups are GETs,
 * creation is a POST and updates are PUTs, with XML bodies built by XmlBuilder. Every method first
 * tells the shared CarResponseHandler which operation is running, so the reply reaches the right
 * CarsCallback method, and it returns the boolean from the ApiClient call.
 */
package com.milerel.logbook.service.request;

import com.milerel.logbook.service.car.AesKeyInfo;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.RequestHost;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.service.xml.XmlBuilder;

import java.util.List;

/**
 * Responsible for CRUD operations relating to the user's cars.
 */
public class CarsRequest extends ApiClient {
    private final ResponseListener handler;

    public CarsRequest(CarsCallback callback, RequestHost options) {
        super(options);
        handler = new CarResponseHandler(callback);
    }

    public boolean requestCars() {
        handler.onOperation(Operation.GET_CARS);
        return get("/cars", handler, true);
    }

    public boolean createCar(CarData car) {
        // Creation sends the whole car through appendCar, while updateCar sends only
        // appendCarDetails.
        XmlBuilder builder = new XmlBuilder();
        builder.appendCar(car);

        handler.onOperation(Operation.CREATE_CAR);
        return post("/cars", builder.toXmlString(), handler, true);
    }

    public boolean updateCar(CarData car) {
        XmlBuilder builder = new XmlBuilder();
        builder.appendCarDetails(car);

        handler.onOperation(Operation.UPDATE_CAR);
        // The car's id forms the path; for example, id 12 gives /cars/12.
        return put("/cars/" + car.getId(), builder.toXmlString(), handler);
    }

    public boolean requestAesInfo(String imei) {
        handler.onOperation(Operation.GET_AES);
        // The IMEI is appended to the path as given.
        return get("/get_msy_info/" + imei, handler, true);
    }

    public interface CarsCallback {
        void onCarsError(int errorCode, String reason);

        void onAesInfo(AesKeyInfo aesInfo);

        void onCarsLoaded(List<CarData> carList);

        void onCarError(int errorCode, String reason);

        void onCreateCarError(int errorCode, String reason);

        void onCarLoaded(CarData carData);

        void onUpdateCarError(int errorCode, String reason);

        void onCarCreated(CarData carData);

        void onAesInfoError(int errorCode, String reason);

        void onCarUpdated();
    }


}
