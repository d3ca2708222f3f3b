/*
 * Rolling history of recent trip samples in six parallel lists, newest at index 0, plus the latest
 * speed, distance and timestamp. Callers set speed with time and distance, then addSample pushes
 * these current values onto the front of every list and trims the oldest. Bounds-checked getters
 * return zero when out of range, and serialize and restore round-trip all lists and current values
 * through StateStore.
 */
package com.milerel.logbook.service.obd;

import com.milerel.logbook.util.StateStore;

import java.util.ArrayList;
import java.util.List;

public class TripSampleBuffer {
    /**
     * All six lists must stay the same length; every add and removal touches each of them.
     */
    private List<Integer> distanceHistory = new ArrayList<>();
    private List<Integer> speedHistory = new ArrayList<>();
    private List<Integer> paceHistory = new ArrayList<>();
    private List<Float> rateHistory = new ArrayList<>();
    private List<Float> accelHistory = new ArrayList<>();
    private List<Long> timeHistory = new ArrayList<>();
    private int speed;
    private int distance;
    private Long timestamp;

    TripSampleBuffer() {
        reset();
    }

    private void reset() {
        this.distanceHistory.clear();
        this.speedHistory.clear();
        this.paceHistory.clear();
        this.rateHistory.clear();
        this.accelHistory.clear();
        this.timeHistory.clear();
        this.speed = 0;
        this.distance = 0;
        this.timestamp = 0L;
    }

    void setSpeedAndTime(int speedKmh, Long time) {
        this.speed = speedKmh;
        this.timestamp = time;
    }

    void setDistance(int meter) {
        this.distance = meter;
    }

    void addSample(float rate, float acceleration) {
        speedHistory.add(0, this.speed);
        distanceHistory.add(0, this.distance);
        // Pace is distance over speed, rounded: distance 100 and speed 40 give Math.round(2.5f) =
        // 3, and speed 0 gives 0 to avoid division by zero.
        int pace = speed > 0 ? Math.round((float) distance / speed) : 0;
        paceHistory.add(0, pace);
        // Rate is stored times ten and acceleration times a thousand; rateAt divides by ten when
        // reading back.
        rateHistory.add(0, rate * 10.0f);
        accelHistory.add(0, acceleration * 1000.0f);
        Long longValue = timestamp;
        timeHistory.add(0, longValue != null ? longValue : 0L);
        // With timestamps, keep only samples from the last 30 time units; otherwise keep at most 30 samples.
        if (timestamp != null && timeHistory.size() > 0) {
            // The last index is the oldest, so entries are dropped until newest minus oldest is at
            // most 30; a lone sample spans 0, so one entry always stays. Example: times 100, 80,
            // 65 lose 65 (span 35) and stop at 100, 80 (span 20).
            while (timeHistory.get(0) - timeHistory.get(timeHistory.size() - 1) > 30) {
                speedHistory.remove(speedHistory.size() - 1);
                distanceHistory.remove(distanceHistory.size() - 1);
                paceHistory.remove(paceHistory.size() - 1);
                rateHistory.remove(rateHistory.size() - 1);
                accelHistory.remove(accelHistory.size() - 1);
                timeHistory.remove(timeHistory.size() - 1);
            }
            return;
        }
        // Reached only when the timestamp is null, which happens when setSpeedAndTime was given
        // null.
        while (speedHistory.size() > 30) {
            speedHistory.remove(speedHistory.size() - 1);
            distanceHistory.remove(distanceHistory.size() - 1);
            paceHistory.remove(paceHistory.size() - 1);
            rateHistory.remove(rateHistory.size() - 1);
            accelHistory.remove(accelHistory.size() - 1);
            timeHistory.remove(timeHistory.size() - 1);
        }
    }

    public int size() {
        return this.speedHistory.size();
    }

    int getSpeed() {
        return this.speed;
    }

    int getDistance() {
        return this.distance;
    }

    /**
     * True when time equals the current timestamp or one of the three newest history times; older
     * entries are not checked.
     */
    boolean containsTime(long time) {
        if (time == this.timestamp) {
            return true;
        }
        int max = Math.min(3, this.timeHistory.size());
        for (int i = 0; i < max; i++) {
            if (time == this.timeHistory.get(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * After addSample, index 0 holds the current timestamp, so index 1 gives the gap back to the
     * previous sample. Gaps of 10 or more, fewer than two samples or a null timestamp give 0.
     * Example: timestamp 105 with previous 102 gives 3; with previous 90 gives 0.
     */
    int timeGap() {
        int result = 0;
        if (timeHistory.size() > 1 && timestamp != null) {
            int timeGap = (int) (timestamp - timeHistory.get(1));
            if (timeGap < 10) {
                result = timeGap;
            }
        }
        return result;
    }

    /**
     * Same rounding as the pace addSample stores, but from the current values, which may be newer
     * than the last sample.
     */
    int averagePace() {
        return speed > 0 ? Math.round((float) distance / speed) : 0;
    }

    public int speedAt(int index) {
        int result = 0;
        if (index >= 0 && index < speedHistory.size()) {
            result = speedHistory.get(index).intValue();
        }
        return result;
    }

    int distanceAt(int i) {
        return (i < 0 || i >= this.distanceHistory.size()) ? 0 : this.distanceHistory.get(i).intValue();
    }

    float rateAt(int i) {
        return (i < 0 || i >= this.rateHistory.size()) ? 0.0f : this.rateHistory.get(i) / 10.0f;
    }

    long timeAt(int index) {
        long result = 0L;
        if (index >= 0 && index < timeHistory.size()) {
            result = timeHistory.get(index);
        }
        return result;
    }

    /**
     * Compares the pace at index with the newer one at index - 1; at index 0 the newer pace reads
     * as 0. Stable means a change of at most 1, or at most 5 at speed 40 or below. Example: paces
     * 14 and 10 are stable at speed 30 but not at 60.
     */
    boolean isStable(int index) {
        int paceDelta = Math.abs(paceAt(index) - paceAt(index - 1));
        return (speedAt(index) <= 40 && paceDelta <= 5) || paceDelta <= 1;
    }

    private int paceAt(int index) {
        return (index < 0 || index >= this.paceHistory.size()) ? 0 : this.paceHistory.get(index).intValue();
    }

    void restore(String data) {
        StateStore values = new StateStore();
        this.distanceHistory = values.getIntList(data, "DR");
        this.speedHistory = values.getIntList(data, "DS");
        this.paceHistory = values.getIntList(data, "DO");
        this.rateHistory = values.getFloatList(data, "DF");
        this.accelHistory = values.getFloatList(data, "DM");
        this.timeHistory = values.getLongList(data, "DU");
        this.speed = values.getInt(data, "DD");
        this.distance = values.getInt(data, "DP");
        Long timestamp = values.getLong(data, "DX");
        // A stored timestamp of zero or less leaves the current timestamp as it was.
        if (timestamp > 0) {
            this.timestamp = timestamp;
        }
    }

    String serialize() {
        StateStore values = new StateStore();
        values.putIntList(this.distanceHistory, "DR");
        values.putIntList(this.speedHistory, "DS");
        values.putIntList(this.paceHistory, "DO");
        values.putFloatList(this.rateHistory, "DF");
        values.putFloatList(this.accelHistory, "DM");
        values.putLongList(this.timeHistory, "DU");
        values.putInt(this.speed, "DD");
        values.putInt(this.distance, "DP");
        Long l = this.timestamp;
        if (l != null) {
            values.putLong(l, "DX");
        }
        return values.getValues();
    }
}
