/*
 * Turns location fixes from a LocationController into filtered speed readings and GPS rows for the
 * active trip. The constructor subscribes to the controller, and tick starts its updates and
 * schedules the next tick. Each fix then arrives in update, which filters the speed by accuracy
 * and jump size. At most every four seconds while the trip detector is active, update writes the
 * position plus the ratio and sampling interval from TripState through insertGps. onDataSent hands
 * out the filtered speed as whole km/h for SPEED_VALUE, and stop halts the updates, unsubscribes
 * and reports the abort.
 */
package com.milerel.logbook.service.state;

import android.location.Location;

import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.location.LocationController;
import com.milerel.logbook.service.trip.TripDetails;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.GeoPoint;
import com.milerel.logbook.util.Logger;

import java.util.Observable;
import java.util.Observer;

/*
* Records GPS fixes into the trip database and keeps track of the current speed.
*/
public class GpsTracker extends ReadTask implements EventListener2, Observer {
    private final LocationController sensor;
    /**
     * Starts at 0, so the first fix while the trip detector is active is written at once;
     * afterwards it holds the second of the last write.
     */
    private long lastLogTime;
    private final TripDetails tripDetails = new TripDetails();
    /**
     * -1 means no usable speed yet; both fields are in m/s, and previousSpeed is the baseline for
     * the jump check.
     */
    private float speed = -1;
    private float previousSpeed = -1;

    public GpsTracker(ReaderCallback callback) {

        super.init(callback);

        sensor = callback.getPendingCommand();
        sensor.addObserver(this);

    }

    @Override
    public void tick() {

        sensor.startUpdates(listener.getContext());

        super.scheduleRetry(0);

    }

    @Override
    public void onEvent(Event eventEnum, String data) {
    }

    @Override
    public String onDataSent(Event eventEnum) {

        if (eventEnum == Event.SPEED_VALUE) {

            //no valid speed yet
            if (0 <= speed) {

                //m/s to km/h
                int intNumber = (int) Math.ceil(speed * 3.6f);

                return String.valueOf(intNumber);
            } else {
                return String.valueOf(0);
            }

        }

        return null;
    }

    @Override
    public void stop() {

        sensor.stopUpdates(listener.getContext());
        sensor.removeObserver(this);

        listener.onAborted();

    }

    @Override
    public void update(Observable observable, Object obj) {

        final Location location = (Location) obj;

        if (null == location) {
            Logger.logWarning("No location in data!");
            // Ends the read before any speed or row is touched.
            super.fail(Logger.getCallerTag());

            return;
        }

        //only take the speed from accurate enough fixes
        if (300 > location.getAccuracy()) {

            this.speed = location.getSpeed();

            //reject implausible speed jumps
            float delta = Math.abs(this.speed - previousSpeed);

            // A jump counts only against an accepted baseline; with a previous speed of 5 and a
            // new one of 25 m/s, the delta of 20 is rejected and 5 is kept.
            if (15.0f < delta && -1 != previousSpeed) {

                Logger.logWarning("Bad speed delta: " + delta);

                this.speed = previousSpeed;
                // Dropping the baseline means the next fix is accepted whatever its size, so a
                // real fast change is not blocked forever.
                previousSpeed = -1;
            } else {
                previousSpeed = this.speed;
            }

        }

        long time = AppUtils.nowSeconds();
        long delta = time - lastLogTime;

        //write at most every 4 seconds
        if (TripState.isTripDetectorActive() && 4 <= delta) {
            lastLogTime = time;

            tripDetails.setTitle(String.valueOf(TripState.getOldestTimestamp()));
            tripDetails.setDescription(TripState.getTripRecord().getName());

            tripDetails.setLatitude(location.getLatitude());
            tripDetails.setLongitude(location.getLongitude());
            tripDetails.setSpeedLimit(TripState.getRatio());
            // Ratio and sampling interval are consumed by each write, so every row carries only
            // what accumulated since the previous one.
            TripState.clearRatio();

            tripDetails.setRpmLimit(TripState.getSamplingInterval());
            TripState.clearSamplingInterval();

            //handle the trip record
            if (0 == TripState.getTripRecord().getStartPoint().getLatitude() || 0 == TripState.getTripRecord().getStartPoint().getLongitude()) {
                TripState.getTripRecord().setStartPoint(new GeoPoint(location.getLatitude(), location.getLongitude()));
            }
            //will be overwritten until the end of the ride
            TripState.getTripRecord().setEndPoint(new GeoPoint(location.getLatitude(), location.getLongitude()));

            if (!TripState.getTripDetector().insertGps(tripDetails)) {
                Logger.logDebug("Database write failed, unix time: " + TripState.getOldestTimestamp());

            }

        }

    }
}
