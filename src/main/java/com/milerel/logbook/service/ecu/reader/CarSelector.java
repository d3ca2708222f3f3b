/*
 * Ties the current trip record to a car id by matching the known cars against a Bluetooth MAC or
 * the trip's VIN, and pushes that car to the cloud when it is edited or the task stops. Each tick
 * runs a selection step chosen by the mode: OLD_TRIPS must match at once or the task fails, NORMAL
 * calls selectCar once any retry delay has counted down, and EVENT_TRIP does nothing. The mode
 * starts from the settings and is switched by OLD_TRIPS_MODE events, while the car-sync callbacks
 * set state and pendingDelay. A newly applied id raises INITIALISE_ANALYZER through the listener.
 */
package com.milerel.logbook.service.ecu.reader;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.ReadTask;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.List;

public class CarSelector extends ReadTask implements CarSyncManager.CarSyncListener, EventListener2 {

  /**
   * Tracks the car-sync request in flight: selectCar does nothing while it is REQUEST_CLOUD_CARS,
   * and the callbacks move it to IDLE or CLOUD_CARS_READY.
   */
  private State state;
  private Mode mode;
  /**
   * Number of NORMAL-mode ticks to skip before selectCar runs again; onFailure sets it to 60 and
   * each such tick lowers it by one.
   */
  private int pendingDelay = 0;

  public CarSelector(ReaderCallback callback) {
    init(callback);
    state = State.IDLE;
    // The settings choose the starting mode; an OLD_TRIPS_MODE event can switch it later.
    mode = SettingsStore.isModeThreeOrFour() ? Mode.EVENT_TRIP : Mode.NORMAL;
  }

  @Override
  public void tick() {
    // Selection runs only while no car id is applied; once the car id is positive, each tick
    // just completes.
    if (TripState.getTripRecord().getCarId() <= 0) {
      if (mode == Mode.OLD_TRIPS) {
        // Unlike NORMAL mode, a failed match here ends the task with failure instead of retrying
        // on a later tick.
        if (!tryAutoSelect()) {
          fail(Logger.getCallerTag());
          return;
        }
      } else if (mode != Mode.EVENT_TRIP) {
        if (pendingDelay > 0) {
          pendingDelay--;
        } else {
          selectCar();
        }
      }
    }
    // Reached on every path except a failed OLD_TRIPS match, including EVENT_TRIP mode, where
    // nothing else is done.
    succeed();
  }

  @Override
  public String onDataSent(Event a_type) {
    return null;
  }

  @Override
  public void onError(int a_code, String a_desc) {
  }

  @Override
  public void onSessionExpired() {
  }

  @Override
  public void onEvent(Event a_type, String a_data) {
    if (a_type == Event.OLD_TRIPS_MODE) {
      // Only the text EVENT_TRIP selects EVENT_TRIP mode; any other data switches to OLD_TRIPS.
      if (AppUtils.isSameNonEmpty(a_data, "EVENT_TRIP")) {
        mode = Mode.EVENT_TRIP;
      } else {
        mode = Mode.OLD_TRIPS;
      }
    } else if (a_type == Event.CAR_EDITED_BY_USER) {
      updateCloudCar();
    }
  }

  @Override
  public void stop() {
    // Set before the update starts so the UPDATE_CAR success or failure callback calls abort().
    aborted = true;
    // No update was started (no car id, no network or unknown car), so abort at once instead of
    // waiting for a callback.
    if (!updateCloudCar()) {
      abort();
    }
  }

  @Override
  public void onSuccess(Operation a_type, int a_resId) {
    switch (a_type) {
      case GET_CARS:
        state = State.CLOUD_CARS_READY;
        break;
      case CREATE_CAR:
        // The new car's id arrives in a_resId, and applyCarId ignores it unless it is positive.
        applyCarId(a_resId);
        state = State.IDLE;
        ServiceStatus.setNetworkStatus("New car created", 1);
        break;
      case UPDATE_CAR:
        state = State.IDLE;
        // Finishes the stop begun in stop(), which set aborted before it requested this update.
        if (aborted) {
          abort();
        }
        break;
    }
  }

  @Override
  public void onFailure(Operation a_type, int a_code, String a_reason) {
    Logger.logDebug("a_type: " + a_type + ", a_code: "
        + ErrorMessages.describeCode(a_code) + ", a_reason: " + a_reason);
    state = State.IDLE;
    if (aborted) {
      abort();
    } else {
      // When the task is not aborted, a failure postpones the next NORMAL selection by 60 ticks.
      pendingDelay = 60;
      ServiceStatus.setNetworkStatus("Car create postponed (1 min)", 2);
    }
  }

  /**
   * Returns the id of the first car whose param3 equals the string from TripState.reset(), or else
   * the first car whose VIN equals the trip's VIN, or -1 if neither matches, so a MAC match wins
   * over a VIN match. Each call also invokes TripState.reset(). On a match the trip record's dirty
   * flag is set to that car's ready flag.
   */
  private int matchCar(List<CarData> a_cars, TripSummary a_data) {
    String btMac = TripState.reset();

    // match by BT MAC
    if (!AppUtils.isNullOrEmpty(btMac)) {
      for (CarData aCar : a_cars) {
        String carMac = aCar.getParam3();
        if (carMac != null && AppUtils.isSameNonEmpty(carMac, btMac)) {
          Logger.logDebug("MAC match: " + carMac
              + ", make: " + aCar.getMake() + ", model: " + aCar.getModel());
          TripState.getTripRecord().setDirty(aCar.isReady());
          return aCar.getId();
        }
      }
    }

    // match by VIN
    if ((!a_data.getVin().isEmpty()) && a_data.hasVinSet()) {
      for (CarData aCar : a_cars) {
        if (AppUtils.isSameNonEmpty(aCar.getVin(), a_data.getVin())) {
          Logger.logDebug("VIN match: " + aCar.getVin() + ", make: " + aCar.getMake()
              + ", model: " + aCar.getModel());
          TripState.getTripRecord().setDirty(aCar.isReady());
          return aCar.getId();
        }
      }
    }

    return -1;
  }

  /**
   * Ids that are not positive, and the id already applied, are ignored, so INITIALISE_ANALYZER is
   * raised only when the car id changes.
   */
  private void applyCarId(int a_id) {
    if (a_id > 0) {
      TripSummary data = TripState.getTripRecord();
      if ((a_id != data.getCarId())) {
        data.setCarId(a_id);
        listener.handleEvent(Event.INITIALISE_ANALYZER, Integer.toString(a_id));
      }
    }
  }

  /**
   * Returns true only when an update request was sent, which needs a positive car id, a network
   * connection and a locally known car. The result arrives later as UPDATE_CAR in onSuccess or
   * onFailure.
   */
  private boolean updateCloudCar() {
    boolean result = false;
    int carId = TripState.getTripRecord().getCarId();

    if ((carId > 0) && LogbookService.isNetworkConnected()) {
      // This manager reports back to this task, unlike the listener-less managers used for
      // matching.
      CarSyncManager manager = new CarSyncManager(this, LogbookService.getInstance());
      CarData car = manager.getCar(carId);
      if (car != null) {
        Logger.logDebug("Updating cloud car: " + car.getMake() + ", mileage: "
            + car.getMileage());
        manager.updateCar(car);
        result = true;
      }
    }
    return result;
  }

  private void selectCar() {
    if (state == State.REQUEST_CLOUD_CARS) {
      return;
    }

    TripSummary data = TripState.getTripRecord();
    // Nothing can be matched until a fingerprint exists. A failed match leaves the car id unset,
    // so the next tick tries again.
    if (data.hasVinOrPidMask()) {
      CarSyncManager manager = new CarSyncManager();
      int carId = matchCar(manager.getCars(), data);
      if (carId > 0) {
        applyCarId(carId);
        ServiceStatus.setNetworkStatus("Car verified", 1);
      }
    } else {
      Logger.logDebug("Waiting car's fingerprint..");
    }
  }

  /**
   * Runs the same match as selectCar, but without the request-state guard or the status message,
   * and reports whether a car id was applied so that tick can fail the task.
   */
  private boolean tryAutoSelect() {
    TripSummary data = TripState.getTripRecord();
    if (data.hasVinOrPidMask()) {
      CarSyncManager manager = new CarSyncManager();
      int carId = matchCar(manager.getCars(), data);
      if (carId > 0) {
        applyCarId(carId);
        return true;
      }
    }
    return false;
  }

  private enum Mode {
    NORMAL, OLD_TRIPS, EVENT_TRIP
  }

  private enum State {
    IDLE, REQUEST_CLOUD_CARS, CLOUD_CARS_READY
  }

}
