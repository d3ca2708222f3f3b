/*
 * Attaches a pending dongle's name and key to the user's car, then clears the pending car name and
 * dongle address held by the service. The constructor picks the car only when the sync manager
 * reports exactly one. assignDongle writes the reader parameters, saves the car and sends an
 * update. The sync manager reports back through the listener methods, where an UPDATE_CAR success
 * or any failure clears the pending values.
 */
package com.milerel.logbook.activity.welcome;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.util.Logger;

import java.util.List;

public class CarDongleSetup implements CarSyncManager.CarSyncListener {

    private final String deviceName, deviceKey;
    private final CarSyncManager carService;
    private final CarData car;

    public CarDongleSetup(String a_deviceName, String a_deviceKey) {
        deviceName = a_deviceName;
        deviceKey = a_deviceKey;
        // Registers this object as the listener. The car list is read once here, so the target car
        // is fixed at construction.
        carService = new CarSyncManager(this, ServiceBinder.getInstance());
        List<CarData> cars = carService.getCars();
        // Zero cars or more than one car leave car null, so no dongle is assigned.
        if (cars.size() == 1) {
            car = cars.get(0);
        } else {
            car = null;
        }
    }

    public void assignDongle() {
        if (car != null) {
            // Only a car whose getParam3 is null is changed. For any other car nothing is sent,
            // and the pending values are not cleared either.
            if (car.getParam3() == null) {
                car.setReaderParams(deviceName, "OBD2", deviceKey, "NoAES");
                carService.saveCar(car, false);
                carService.updateCar(car);
            }
        } else {
            // Without a single target car, the clearing branch runs directly with code 0, so the
            // pending values do not linger.
            onSuccess(ResponseListener.Operation.UPDATE_CAR, 0);
        }
    }

    @Override
    public void onSuccess(ResponseListener.Operation a_type, int a_code) {
        if (a_type == ResponseListener.Operation.UPDATE_CAR) {
            try {
                ServiceBinder.getService().setPendingCarName("");
                ServiceBinder.getService().setPendingDongleMac("");
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());
                return;
            }

            // Code 0, used by the direct calls, skips this log.
            if (a_code > 0) {
                Logger.logDebug("Old dongle address to car succeed!");
            }
        }
    }

    @Override
    public void onFailure(ResponseListener.Operation a_type, int a_code, String a_reason) {
        Logger.logWarning("a_type: " + a_type + ", a_code: " + ErrorMessages.describeCode(a_code) + ", a_reason: " + a_reason);
        // A failure also clears the pending values, so the assignment is not retried with them.
        onSuccess(ResponseListener.Operation.UPDATE_CAR, 0);
    }

    @Override
    public void onSessionExpired() {
    }

    @Override
    public void onError(int a_code, String a_reason) {
    }
}
