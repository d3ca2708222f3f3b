/*
 * Tracks stops, idling and harsh-driving events for the current trip. track runs once per sample.
 * Zero speed with a distance over 300 adds idling time, may count a stop, and starts a 30-step
 * countdown that applyScale uses to ramp a value down to zero. The two press setters count an
 * event only when their flag changes from false to true. load and save keep the state under short
 * keys.
 */
package com.milerel.logbook.service.obd;

import com.milerel.logbook.service.AutoRecordController;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.util.StateStore;

public class TripStateTracker {

    private boolean active;
    private int countdown;
    private int lockedValue;
    private boolean firstPressed;
    private boolean secondPressed;

    TripStateTracker() {
    }

    /**
     * A stop is counted once per stop, and only when the buffer holds more than three samples.
     * countdown falls on every stopped sample, including the first, so it reads 29 after that
     * sample.
     */
    void track(TripSampleBuffer sampleBuffer) {
        if (sampleBuffer.getSpeed() == 0 && sampleBuffer.getDistance() > 300) {
            TripState.getTripRecord().addIdlingTime(sampleBuffer.timeGap());
            if (!active) {
                active = true;
                countdown = 30;
                lockedValue = -1;

                if (sampleBuffer.size() > 3) {
                    TripState.getTripRecord().incrementStopsCount();
                }
            }
            countdown--;
        } else {
            active = false;
        }
        AutoRecordController.setMode(sampleBuffer.getSpeed());
    }

    void setFirstPressed(boolean v) {
        if (v) {
            if (!firstPressed) {
                firstPressed = true;
                TripState.getTripRecord().incrementHeavyAccelerationCount();
            }
        } else {
            firstPressed = false;
        }
    }

    void setSecondPressed(boolean v) {
        if (v) {
            if (!secondPressed) {
                secondPressed = true;
                TripState.getTripRecord().incrementHeavyBrakingCount();
            }
        } else {
            secondPressed = false;
        }
    }

    /**
     * True for 30 stopped samples, with countdown going from 29 down to 0; then false until speed
     * rises and a new stop begins.
     */
    boolean isActive() {
        return active && countdown >= 0;
    }

    /**
     * Locks the first value seen in a stop and returns it scaled by countdown/30. Example: a
     * locked 60 gives 58 at countdown 29 and 0 at countdown 0. Outside a stop the value is
     * returned unchanged.
     */
    int applyScale(int value) {
        if (isActive()) {
            if (lockedValue == -1) {
                lockedValue = value;
            }
            return Math.round(countdown * lockedValue / 30.0f);
        }

        return value;
    }

    void load(String s) {
        StateStore hp = new StateStore();
        active = hp.getBoolean(s, "HA");
        countdown = hp.getInt(s, "HV");
        lockedValue = hp.getInt(s, "HS");
        firstPressed = hp.getBoolean(s, "HU");
        secondPressed = hp.getBoolean(s, "HB");
    }

    String save() {
        StateStore hb = new StateStore();
        hb.putBoolean(active, "HA");
        hb.putInt(countdown, "HV");
        hb.putInt(lockedValue, "HS");
        hb.putBoolean(firstPressed, "HU");
        hb.putBoolean(secondPressed, "HB");
        return hb.getValues();
    }
}
