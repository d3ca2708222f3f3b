/*
 * Keeps the local car database in step with the server and drives a chained sync. syncFromServer
 * asks the bound service whether a car sync is due, then starts a makes request. Its success
 * callback starts a models request, whose success callback records the sync time and signals
 * onSessionExpired. startFullSync, createCar and updateCar issue car requests whose callbacks
 * merge server cars into local rows through upsertCar and copyChangedFields, which saves only when
 * a field changed. Results go to the optional CarSyncListener.
 */
package com.milerel.logbook.service.car;

import android.content.Context;

import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.bluetooth.ble.LooperBeacon;
import com.milerel.logbook.service.protocol.RequestHost;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.request.CarMakesRequest;
import com.milerel.logbook.service.request.CarModelsRequest;
import com.milerel.logbook.service.request.CarsRequest;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the callback for all three request types, so every request created here reports back
 * into the callback methods below.
 */
public class CarSyncManager implements CarMakesRequest.CarMakesCallback, CarModelsRequest.CarModelsCallback,
                                       CarsRequest.CarsCallback {

    /**
     * onSuccess carries the car id for GET_CAR and CREATE_CAR, and 0 for every other operation.
     */
    public interface CarSyncListener {
        void onSuccess(ResponseListener.Operation a_op, int a_id);

        void onFailure(ResponseListener.Operation a_op, int a_code, String a_reason);

        void onError(int a_code, String a_reason);

        void onSessionExpired();
    }

    /**
     * May be null; every callback checks it before use.
     */
    private final CarSyncListener listener;

    private final CarDao carDatabase;
    /**
     * Its makes count decides whether a not-due sync may be skipped, and it is reset when the
     * makes or models request fails.
     */
    private final CarMakeDao deviceStore;

    private final RequestHost apiClient;
    /**
     * Set only by onAesInfo after validation; null until a valid record arrives.
     */
    private AesKeyInfo aesKey;

    /**
     * Written by startFullSync and read by onCarsLoaded to decide which local cars to keep.
     */
    private boolean fullSync;


    /**
     * Leaves listener and apiClient null, so callbacks notify no one and the request methods pass
     * a null host to their requests.
     */
    public CarSyncManager() {
        listener = null;
        apiClient = null;

        Context context = LooperApplication.getContext();

        carDatabase = CarDao.getInstance(context);
        deviceStore = CarMakeDao.getInstance(context);
    }

    public CarSyncManager(CarSyncListener a_listener, RequestHost a_requestHost) {
        listener = a_listener;
        apiClient = a_requestHost;

        Context context = LooperApplication.getContext();

        carDatabase = CarDao.getInstance(context);
        deviceStore = CarMakeDao.getInstance(context);
    }

    // ====== Database Methods =====================================
    public int getCount() {
        return carDatabase.countCars();
    }

    public List<CarData> getCars() {
        List<Integer> carIds = carDatabase.getAllCarIds();
        // Sorted ascending, then reversed, giving the highest id first; for example ids [3, 7, 0]
        // become [7, 3, 0]. Ids for which getCar returns null are skipped.
        Collections.sort(carIds);
        Collections.reverse(carIds);

        List<CarData> carList = new ArrayList<>();
        CarData car;
        for (int carId : carIds) {
            car = carDatabase.getCar(carId);
            if (car != null)
                carList.add(car);
        }
        return carList;
    }

    public CarData getCar(int a_id) {
        return carDatabase.getCar(a_id);
    }

    public void saveCar(CarData a_carData, boolean a_log) {
        // The car is logged only when the save succeeds and a_log is set; a failed save is only
        // written as a warning and never reaches the listener.
        if (carDatabase.saveCar(a_carData)) {
            if (a_log) {
                a_carData.logCar();
            }
        } else {
            Logger.logWarning("Car create/update failed, car id: " + a_carData.getId());
        }
    }

    public void deleteAllCars() {
        // Each car is deleted on its own, so one failed delete is logged and the loop carries on.
        List<CarData> cars = getCars();
        for (CarData carData : cars) {
            deleteCar(carData);
        }
    }

    // ===== Server requests =====
    public void syncFromServer() {
        // check whether the session is still live
        boolean sessionLive = true;
        try {
            // If the service call throws, sessionLive stays true and the sync continues after the
            // lost connection is reported.
            sessionLive = ServiceBinder.getService().isCarSyncDue();
        } catch (Exception e) {
            Logger.logWarning("Exception: " + e.getMessage());
            ServiceBinder.onConnectionLost();
        }

        // A not-due sync is skipped only when makes are already stored; with zero makes it goes
        // ahead.
        if (!sessionLive && (deviceStore.countMakes() > 0)) {
            if (listener != null)
                listener.onSessionExpired();
            return;
        }

        // Starts the chain; the makes request answers through onSuccess2 or onError2.
        CarMakesRequest carMakesRequest = new CarMakesRequest(this);
        carMakesRequest.requestMakes();
    }

    public void startFullSync(boolean a_fullSync) {
        // fullSync must be set before the request starts, because onCarsLoaded reads it when the
        // cars arrive.
        fullSync = a_fullSync;
        new CarsRequest(this, apiClient).requestCars();
    }

    public void createCar(final CarData a_carData) {
        new CarsRequest(this, apiClient).createCar(a_carData);
    }

    public void updateCar(final CarData a_carData) {
        new CarsRequest(this, apiClient).updateCar(a_carData);
    }

    public boolean hasCarForBeacon(final LooperBeacon a_beacon) {
        // Colons are stripped from the MAC, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". The
        // return value comes straight from requestAesInfo; the key record itself arrives later
        // through onAesInfo.
        String beaconId = a_beacon.getMac().replace(":", "");
        return new CarsRequest(this, apiClient).requestAesInfo(beaconId);
    }

    public AesKeyInfo getAesKey() {
        return aesKey;
    }

    // ===== Helpers =====

    private void deleteCar(CarData a_carData) {
        // Deletion goes by id alone.
        if (!carDatabase.deleteCar(a_carData.getId())) {
            Logger.logWarning("Car delete failed, make: " + a_carData.getMake() + ", id: " + a_carData.getId());
        }
    }

    /**
     * Merges a remote car into the first local car with the same id. Otherwise a fresh CarData
     * with that id takes the fields and is saved by copyChangedFields, but only if at least one
     * field passes its check. The a_cars list itself is never changed.
     */
    private void upsertCar(List<CarData> a_cars, CarData a_carData) {
        boolean carFound = false;
        for (CarData existingCar : a_cars) {
            if (existingCar.getId() == a_carData.getId()) {
                carFound = true;
                copyChangedFields(existingCar, a_carData);
                break;
            }
        }
        if (!carFound) {
            CarData newCarData = new CarData();
            newCarData.setId(a_carData.getId());
            copyChangedFields(newCarData, a_carData);
        }
    }

    private void copyChangedFields(CarData a_to, final CarData a_from) {
        // A field is copied only when the source value counts as set and differs from the target,
        // so blank or zero values from the server never erase local data. Everything is saved and
        // logged once at the end.
        boolean hasChanges = false;

        if (!AppUtils.isNullOrEmpty(a_from.getMake()) && !a_from.getMake().equals(a_to.getMake())) {
            a_to.setMake(a_from.getMake());
            hasChanges = true;
        }

        if (!AppUtils.isNullOrEmpty(a_from.getModel()) && !a_from.getModel().equals(a_to.getModel())) {
            a_to.setModel(a_from.getModel());
            hasChanges = true;
        }

        if (!AppUtils.isNullOrEmpty(a_from.getTrim()) && !a_from.getTrim().equals(a_to.getTrim())) {
            a_to.setTrim(a_from.getTrim());
            hasChanges = true;
        }

        // VIN and PID mask are filled in only when the target has none; an existing value is never
        // overwritten.
        if (!AppUtils.isNullOrEmpty(a_from.getVin()) && AppUtils.isNullOrEmpty(a_to.getVin())) {
            a_to.setVin(a_from.getVin());
            hasChanges = true;
        }

        if (!AppUtils.isNullOrEmpty(a_from.getPidMask()) && AppUtils.isNullOrEmpty(a_to.getPidMask())) {
            a_to.setPidMask(a_from.getPidMask());
            hasChanges = true;
        }

        // Years of 1900 or earlier count as unset.
        if (a_from.getModelYear() > 1900 && a_from.getModelYear() != a_to.getModelYear()) {
            a_to.setModelYear(a_from.getModelYear());
            hasChanges = true;
        }

        if (!AppUtils.isNullOrEmpty(a_from.getPlateNumber()) && !a_from.getPlateNumber().equals(a_to.getPlateNumber())) {
            a_to.setPlateNumber(a_from.getPlateNumber());
            hasChanges = true;
        }

        // Mileage only moves forward: a remote 1200 replaces a local 1000, but 900 does not.
        if (a_from.getMileage() > 0f && a_from.getMileage() > a_to.getMileage()) {
            a_to.setMileage(a_from.getMileage());
            hasChanges = true;
        }

        if (!AppUtils.isNullOrEmpty(a_from.getServiceDate()) && !a_from.getServiceDate().equals(a_to.getServiceDate())) {
            a_to.setServiceDate(a_from.getServiceDate());
            hasChanges = true;
        }

        if (a_from.getServiceMiles() > 0 && a_from.getServiceMiles() != a_to.getServiceMiles()) {
            a_to.setServiceMiles(a_from.getServiceMiles());
            hasChanges = true;
        }

        if (a_from.getServiceInterval() > 0 && a_from.getServiceInterval() != a_to.getServiceInterval()) {
            a_to.setServiceInterval(a_from.getServiceInterval());
            hasChanges = true;
        }

        if (!AppUtils.isNullOrEmpty(a_from.getEmissionClass()) && !a_from.getEmissionClass().equals(a_to.getEmissionClass())) {
            a_to.setEmissionClass(a_from.getEmissionClass());
            hasChanges = true;
        }

        if (!AppUtils.isNullOrEmpty(a_from.getCo2Emissions()) && !a_from.getCo2Emissions().equals(a_to.getCo2Emissions())) {
            a_to.setCo2Emissions(a_from.getCo2Emissions());
            hasChanges = true;
        }

        if (a_from.getEngineType() > 0 && a_from.getEngineType() != a_to.getEngineType()) {
            a_to.setEngineType(a_from.getEngineType());
            hasChanges = true;
        }

        // The ready flag has no unset value, so whenever it differs the remote value wins.
        if (a_from.isReady() != a_to.isReady()) {
            a_to.setReady(a_from.isReady());
            hasChanges = true;
        }

        // Engine size below 0.5 counts as unset.
        if (a_from.getEngineSize() >= 0.5f && a_from.getEngineSize() != a_to.getEngineSize()) {
            a_to.setEngineSize(a_from.getEngineSize());
            hasChanges = true;
        }

        // Fuel correction below 0.5 is ignored in the same way.
        if (a_from.getFuelCorrection() >= 0.5f && a_from.getFuelCorrection() != a_to.getFuelCorrection()) {
            a_to.setFuelCorrection(a_from.getFuelCorrection());
            hasChanges = true;
        }

        // The gear ratios are reset before the ratio checks below run, so any positive ratios in
        // the source are written after the reset; reordering these blocks would wipe them.
        if (a_from.getMaxGear() >= 4 && a_from.getMaxGear() != a_to.getMaxGear()) {
            a_to.setMaxGear(a_from.getMaxGear());
            a_to.resetGearRatios();
            hasChanges = true;
        }

        // Each ratio is copied only when it is positive, so 0 means not provided.
        if (a_from.getGear1Ratio() > 0 && a_from.getGear1Ratio() != a_to.getGear1Ratio()) {
            a_to.setGear1Ratio(a_from.getGear1Ratio());
            hasChanges = true;
        }
        if (a_from.getGear2Ratio() > 0 && a_from.getGear2Ratio() != a_to.getGear2Ratio()) {
            a_to.setGear2Ratio(a_from.getGear2Ratio());
            hasChanges = true;
        }
        if (a_from.getGear3Ratio() > 0 && a_from.getGear3Ratio() != a_to.getGear3Ratio()) {
            a_to.setGear3Ratio(a_from.getGear3Ratio());
            hasChanges = true;
        }
        if (a_from.getGear4Ratio() > 0 && a_from.getGear4Ratio() != a_to.getGear4Ratio()) {
            a_to.setGear4Ratio(a_from.getGear4Ratio());
            hasChanges = true;
        }
        if (a_from.getGear5Ratio() > 0 && a_from.getGear5Ratio() != a_to.getGear5Ratio()) {
            a_to.setGear5Ratio(a_from.getGear5Ratio());
            hasChanges = true;
        }
        if (a_from.getGear6Ratio() > 0 && a_from.getGear6Ratio() != a_to.getGear6Ratio()) {
            a_to.setGear6Ratio(a_from.getGear6Ratio());
            hasChanges = true;
        }
        if (a_from.getGear7Ratio() > 0 && a_from.getGear7Ratio() != a_to.getGear7Ratio()) {
            a_to.setGear7Ratio(a_from.getGear7Ratio());
            hasChanges = true;
        }
        if (a_from.getGear8Ratio() > 0 && a_from.getGear8Ratio() != a_to.getGear8Ratio()) {
            a_to.setGear8Ratio(a_from.getGear8Ratio());
            hasChanges = true;
        }

        if (!AppUtils.isNullOrEmpty(a_from.getReaderParam()) && !a_from.getReaderParam().equals(a_to.getReaderParam())) {
            a_to.setReaderParam(a_from.getReaderParam());
            hasChanges = true;
        }

        // One save covers all changed fields.
        if (hasChanges) {
            saveCar(a_to, true);
        }
    }

    private void fetchAesKey() {
        // Issues the models request; its results arrive in onSuccess and onError below.
        new CarModelsRequest(this, apiClient).requestModels();
    }

    // ===== Request callback methods - Cars.. =====
    @Override
    public void onCarsLoaded(List<CarData> a_remoteCars) {
        // delete local if not there or needs to update
        List<CarData> localCars = getCars();
        for (CarData local : localCars) {
            // A local car survives if a remote car has the same id, and during a full sync a car
            // with id 0 also survives. When the server list is empty, every local car is kept on a
            // full sync and deleted otherwise.
            boolean localCarFound = a_remoteCars.isEmpty() && fullSync;
            for (CarData remoteCar : a_remoteCars) {
                boolean makeNew = fullSync && (local.getId() == 0);
                boolean matchingId = (local.getId() == remoteCar.getId());
                if (makeNew || matchingId) {
                    localCarFound = true;
                    break;
                }
            }
            if (!localCarFound) {
                deleteCar(local);
            }
        }

        // remove local cars without a server id that share their id with an earlier entry
        for (int i = localCars.size() - 1; i >= 0; i--) {
            final CarData thisCar = localCars.get(i);
            // Only cars with an id of 0 or below are checked. deleteCar runs once for each earlier
            // entry that shares the id, and the deleted cars remain in localCars, which upsertCar
            // still searches below.
            boolean duplicate = (thisCar.getId() <= 0);
            for (int j = i - 1; (j >= 0) && duplicate; j--) {
                final CarData otherCar = localCars.get(j);
                if (thisCar.getId() == otherCar.getId()) {
                    deleteCar(thisCar);
                }
            }
        }

        // Runs after the deletions, so remote cars are merged into what remains or added as new
        // rows.
        for (CarData remoteCar : a_remoteCars) {
            upsertCar(localCars, remoteCar);
        }

        if (listener != null)
            listener.onSuccess(ResponseListener.Operation.GET_CARS, 0);
    }

    @Override
    public void onCarsError(int a_code, String a_reason) {
        Logger.logDebug("a_code: " + a_code, ", a_reason: " + a_reason);

        if (listener != null)
            listener.onFailure(ResponseListener.Operation.GET_CARS, a_code, a_reason);
    }

    // ===== Request callback methods - Car.. =====
    @Override
    public void onCarLoaded(CarData a_remoteCarData) {
        List<CarData> localCars = getCars();
        // A single car is merged the same way as in a full list load.
        upsertCar(localCars, a_remoteCarData);

        if (listener != null)
            listener.onSuccess(ResponseListener.Operation.GET_CAR, a_remoteCarData.getId());
    }

    @Override
    public void onCarError(int a_code, String a_reason) {
        Logger.logDebug("a_code: " + a_code, ", a_reason: " + a_reason);

        if (listener != null)
            listener.onFailure(ResponseListener.Operation.GET_CARS, a_code, a_reason);
    }

    @Override
    public void onCarCreated(CarData a_carData) {
        List<CarData> localCars = getCars();
        // give unsynced local copies of the created car the server's id
        for (CarData local : localCars) {
            // Matches use AppUtils.isSameNonEmpty on VIN or PID mask. The delete must come before
            // setId, because deleteCar removes by the car's current id; the car is then saved
            // again under the server id.
            if ((local.getId() <= 0)) {
                boolean duplicate = AppUtils.isSameNonEmpty(local.getVin(), a_carData.getVin());
                duplicate |= AppUtils.isSameNonEmpty(local.getPidMask(), a_carData.getPidMask());
                if (duplicate) {
                    deleteCar(local);
                    local.setId(a_carData.getId());
                    saveCar(local, true);
                }
            }
        }
        if (listener != null)
            listener.onSuccess(ResponseListener.Operation.CREATE_CAR, a_carData.getId());
    }

    @Override
    public void onCreateCarError(int a_code, String a_reason) {
        Logger.logDebug("a_code: " + a_code);

        if (listener != null)
            listener.onFailure(ResponseListener.Operation.CREATE_CAR, a_code, a_reason);
    }

    @Override
    public void onCarUpdated() {
        if (listener != null)
            listener.onSuccess(ResponseListener.Operation.UPDATE_CAR, 0);
    }

    @Override
    public void onUpdateCarError(int a_code, String a_reason) {
        Logger.logDebug("a_code: " + a_code);

        if (listener != null)
            listener.onFailure(ResponseListener.Operation.UPDATE_CAR, a_code, a_reason);
    }

    /// ===== AES key callback methods ========

    @Override
    public void onAesInfo(AesKeyInfo aesKeyInfo) {
        // A null record, an id of 0 or below, or a null key is turned into error code -3, and any
        // earlier aesKey is left in place.
        if ((aesKeyInfo == null) || (aesKeyInfo.getId() <= 0) || (aesKeyInfo.getKey() == null)) {
            onAesInfoError(-3, "");
            return;
        }

        aesKey = aesKeyInfo;
        if (listener != null)
            listener.onSuccess(ResponseListener.Operation.GET_AES, 0);
    }

    @Override
    public void onAesInfoError(int a_code, String a_reason) {
        if (listener != null)
            listener.onFailure(ResponseListener.Operation.GET_AES, a_code, a_reason);
    }

    /// ===== CarMakesRequest.CarMakesCallback methods ========

    @Override
    public void onSuccess2() {
        // A successful makes request moves the chain on to the models request.
        fetchAesKey();
    }

    @Override
    public void onError2(Context a_context, int a_code, String a_reason) {
        Logger.logDebug("a_code: " + a_code);
        // Makes and models failures both reset deviceStore with the callback's context and report
        // through onError rather than onFailure.
        if (deviceStore != null) {
            deviceStore.reset(a_context);
        }
        if (listener != null)
            listener.onError(a_code, a_reason);
    }

    /// ===== CarModelsRequest.CarModelsCallback methods ========

    @Override
    public void onSuccess() {
        // try refresh session
        try {
            // A failure to record the sync time is only logged as a lost connection; the listener
            // is still notified below.
            ServiceBinder.getService().saveCarSyncTime();
        } catch (Exception e) {
            Logger.logWarning("Exception: " + e.getMessage());
            ServiceBinder.onConnectionLost();
        }
        // A completed chain reports onSessionExpired, the same signal syncFromServer sends when it
        // skips a sync that is not due.
        if (listener != null)
            listener.onSessionExpired();
    }

    @Override
    public void onError(Context a_context, int a_code, String a_reason) {
        Logger.logDebug("a_code: " + a_code);
        // Handles a models failure the same way as a makes failure in onError2.
        if (deviceStore != null) {
            deviceStore.reset(a_context);
        }
        if (listener != null)
            listener.onError(a_code, a_reason);
    }


}
