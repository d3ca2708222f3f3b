/*
 * Read step that links the current trip record to a car from the cloud list. On each tick, a trip
 * with no car id is matched either once in old-trips mode, where no match fails the step, or by
 * checking the cached cars and starting a full sync when none matches. findMatchingCar tries VIN,
 * then PID mask, then a MAC stored in the car's param3. carState tracks sync progress. stop pushes
 * the trip's car back to the cloud and, when an update goes out, delays the abort until its
 * callback arrives.
 */
package com.milerel.logbook.service.state;

import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.List;

public class CarMatchState extends ReadTask implements CarSyncManager.CarSyncListener, EventListener2 {
    private final CarSyncManager carMatcher;
    private boolean oldTripsMode;
    /**
     * 0 means idle, 1 means a full sync has been started, and 2 means a GET_CARS success has
     * arrived.
     */
    private int carState = 0;

    // CONSTRUCTOR *********************************************************************************

    public CarMatchState(ReaderCallback callback) {
        super.init(callback);
        this.carMatcher = new CarSyncManager(this, LogbookService.getInstance());
    }

    // METHODS *************************************************************************************

    @Override
    public void onEvent(Event event, String serial) {
        if (event == Event.OLD_TRIPS_MODE) {
            // Once set, the flag stays true for the life of this object; nothing here resets it.
            oldTripsMode = true;
        } else if (event == Event.CAR_EDITED_BY_USER) {
            // The returned flag is ignored here, because nothing has to wait for the update as
            // stop does.
            updateCloudCar();
        }
    }

    @Override
    public void tick() {
        // Start by trying to match car from current trip
        TripSummary tripSummary = TripState.getTripRecord();
        // A car id of 0 or below means no car is assigned; trips that already have a car skip
        // matching.
        if (tripSummary.getCarId() <= 0) {
            if (oldTripsMode) {
                // Old-trips mode has no sync fallback, so a failed match ends the step as failed.
                if (!tryMatchCarFromTrip()) {
                    super.fail(Logger.getCallerTag());
                    return;
                }
            } else {
                tryVerifyCar();
            }
        }

        // The outcome of tryVerifyCar does not affect the result; the step succeeds even while a
        // started sync is still running.
        if (carMatcher != null) {
            super.succeed();
        } else {
            super.fail(Logger.getCallerTag());
        }
    }

    @Override
    public void stop() {
        // aborted is set before the update so that onSuccess or onFailure for UPDATE_CAR sees it
        // and completes the abort.
        aborted = true;

        // If an update request went out, cancel is deferred until onSuccess or onFailure for it
        // sees aborted. Otherwise cancel now.
        if (!updateCloudCar()) {
            super.abort();
        }
    }

    @Override
    public void onSuccess(ResponseListener.Operation type, int id) {
        switch (type) {
            case GET_CARS:
                // Setting 2 rather than 0 stops tryVerifyCar from starting another full sync,
                // because it only starts one from state 0.
                carState = 2;
                break;

            case UPDATE_CAR:
                // The update has finished, so the abort deferred by stop can proceed if one was
                // requested.
                carState = 0;

                if (aborted) {
                    super.abort();
                }
                break;
        }
    }

    @Override
    public void onFailure(ResponseListener.Operation type, int errorCode, String error) {
        Logger.logWarning("a_type: " + type + ", a_reason: " + error);

        // Any failed operation returns to idle, which lets the next verify attempt start a new
        // sync.
        carState = 0;

        if (aborted) {
            super.abort();
        }
    }

    @Override
    public void onError(int code, String text) {
    }

    @Override
    public void onSessionExpired() {
    }

    @Override
    public String onDataSent(Event event) {
        // Nothing to do
        return null;
    }

    private void tryVerifyCar() {
        // While a sync is running (state 1), verification is skipped entirely.
        boolean isCarSyncActive = (carState == 1),
                isMatchFound = false;
        if (!isCarSyncActive) {
            TripSummary tripSummary = TripState.getTripRecord();
            // Without a VIN or PID mask there is nothing to match yet, so the next tick tries
            // again.
            if (tripSummary.hasVinOrPidMask()) {
                List<CarData> carsFromCloud = carMatcher.getCars();
                int carId = findMatchingCar(carsFromCloud, tripSummary);
                isMatchFound = carId > 0;
                if (isMatchFound) {
                    selectCar(carId);
                    ServiceStatus.setNetworkStatus("Car verified", 1);
                } else {
                    // A sync starts only from the idle state; after a completed GET_CARS (state
                    // 2), a missing match does not trigger another one.
                    if (carState == 0) {
                        carState = 1;
                        carMatcher.startFullSync(false);
                    }
                }
            } else {
                Logger.logDebug("Waiting car's fingerprint..");
            }
        }
    }

    private boolean tryMatchCarFromTrip() {
        TripSummary tripSummary = TripState.getTripRecord();
        if (tripSummary.hasVinOrPidMask()) {
            List<CarData> carsFromCloud = carMatcher.getCars();
            int carId = findMatchingCar(carsFromCloud, tripSummary);
            if (carId > 0) {
                selectCar(carId);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the matched car id, or -1. Each match also copies the car's isReady value into the
     * trip record through setDirty.
     */
    private int findMatchingCar(List<CarData> carsFromCloud, TripSummary tripSummary) {
        // Try to match by VIN, then by PID mask, then by recorded MAC
        if (!tripSummary.getVin().isEmpty()) {
            // The VIN pass runs only when the VIN is non-empty and hasVinSet is true; otherwise
            // matching falls through to the PID mask.
            if (tripSummary.hasVinSet()) {
                for (CarData car : carsFromCloud) {
                    if (AppUtils.isSameNonEmpty(car.getVin(), tripSummary.getVin())) {
                        Logger.logDebug("VIN match: " + car.getVin() + ", name: " + car.getDisplayName() + ", make: " + car.getMake() + ", model: " + car.getModel());

                        TripState.getTripRecord().setDirty(car.isReady());
                        return car.getId();
                    }
                }

                Logger.logDebug("No car for VIN: " + tripSummary.getVin());
            }
        }

        // The first car in list order whose PID mask equals the trip's wins.
        for (CarData car : carsFromCloud) {
            if (AppUtils.isSameNonEmpty(car.getPidMask(), tripSummary.getPidMask())) {
                Logger.logDebug("PID mask match: " + car.getPidMask() + ", make: " + car.getMake() + ", model: " + car.getModel());

                TripState.getTripRecord().setDirty(car.isReady());
                return car.getId();
            }
        }

        // The MAC to compare comes from the return value of TripState.reset().
        String mac = TripState.reset();
        if (!AppUtils.isNullOrEmpty(mac)) {
            for (CarData car : carsFromCloud) {
                String savedMac = car.getParam3();
                // Cars with no value in param3 are skipped in the MAC pass.
                if (savedMac != null) {
                    if (AppUtils.isSameNonEmpty(savedMac, mac)) {
                        Logger.logDebug("MAC match: " + savedMac + ", make: " + car.getMake() + ", model: " + car.getModel());

                        TripState.getTripRecord().setDirty(car.isReady());
                        return car.getId();
                    }
                }
            }
        }

        return -1;
    }

    private void selectCar(int carId) {
        // An id of 0 is ignored, and the event below fires only when the id differs from the one
        // already on the trip.
        if (carId != 0) {
            TripSummary tripSummary = TripState.getTripRecord();
            if (carId != tripSummary.getCarId()) {
                tripSummary.setCarId(carId);

                // The new id is sent to the listener as a decimal string.
                listener.handleEvent(Event.INITIALISE_ANALYZER, String.valueOf(carId));
            }
        }
    }

    private boolean updateCloudCar() {
        int carId = TripState.getTripRecord().getCarId();
        // Returns true only when an update request was actually sent; stop uses this to decide
        // whether the abort must wait for the callback.
        if (carId > 0) {
            if (LogbookService.isNetworkConnected()) {
                CarData car = carMatcher.getCar(carId);
                if (car != null) {
                    Logger.logDebug("Updating cloud car: " + car.getMake() + ", mileage: " + car.getMileage());

                    carMatcher.updateCar(car);
                    return true;
                }
            }
        }

        return false;
    }
}
