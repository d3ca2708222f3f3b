/*
 * Process-wide static store for the current trip: counters, a four-slot timestamp history,
 * distance, tilt score, ratio, flags, markers, messages, and the trip detector, summary and
 * accumulator. startNewTrip resets most of it. saveState packs the values into a string, and
 * loadTrip restores them from a TripSummary tag. Reader-sleep timing lives in lastTimestamp:
 * setMessage refreshes it, checkReaderSleep sets a -1 marker, and LogbookStateMachine reads
 * isReaderSleeping and calls clearTimestamp. Only startNewTrip and getTripDetector are
 * synchronized.
 */
package com.milerel.logbook.service;

import androidx.core.util.Pair;

import com.milerel.logbook.service.trip.TripDatabase;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.service.trip.TripAccumulator;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.StateStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TripState {
    public static boolean tripStarted;
    public static String sessionTag;
    public static boolean canStart = true;
    private static String primaryLabel = "";
    private static String secondaryLabel = "";
    /**
     * Four most recent timestamps, newest at index 0, filled by startNewTrip or restoreState.
     */
    private static final Long[] recentTimestamps = new Long[4];
    public static int rideCount;
    public static int stopCount;
    public static int rideErrors;
    public static int stopErrors;
    /**
     * Seconds of the last reader message; 0 means cleared, and -1 means reader sleep was detected.
     */
    private static long lastTimestamp;
    private static float distance;
    private static float accumulatedScore;
    private static int sampleCount;
    private static int scoreOffset;
    /**
     * -1 means no ratio; setInterval keeps set values in 0..100.
     */
    private static int ratio = -1;
    /**
     * -1 means unset; logStandard caps values at 15.
     */
    private static int samplingInterval = -1;
    private static Boolean[] primaryFlags;
    private static Boolean[] secondaryFlags;
    private static String messageText = "";
    private static int messageId = 0;
    private static TripDatabase tripDetector;
    private static final List<Pair<Integer, Integer>> markers = new ArrayList<>();
    private static final TripSummary tripRecord = new TripSummary();
    private static final TripAccumulator tripStatus = new TripAccumulator();
    private static final List<String> messages = new ArrayList<>(5);
    /**
     * When false, runNextState may start a new trip; it is saved under CC.
     */
    static boolean compensated;
    private static boolean manualOverride;

    /**
     * Timestamps become a, a-1, a-2 and a-3, so a start of 0 gives 0, -1, -2, -3, keeping the
     * history strictly descending. canStart is set true regardless of the argument, which goes
     * only to the accumulator. Any open detector is closed and dropped.
     */
    public static synchronized void startNewTrip(long a_startMillis, boolean a_canStart) {
        canStart = true;
        tripStarted = false;
        rideCount = 0;
        rideErrors = 0;
        stopCount = 0;
        stopErrors = 0;
        recentTimestamps[0] = a_startMillis;
        recentTimestamps[1] = a_startMillis - 1;
        recentTimestamps[2] = a_startMillis - 2;
        recentTimestamps[3] = a_startMillis - 3;
        distance = 0;
        accumulatedScore = 0;
        sampleCount = 0;
        scoreOffset = 0;
        ratio = -1;
        samplingInterval = -1;

        if (tripDetector != null) {
            tripDetector.close();
            tripDetector = null;
        }

        tripRecord.reset();
        tripStatus.start(a_startMillis, a_canStart);
    }

    public static void setLabels(String a_primaryLabel, String a_secondaryLabel) {
        if (a_primaryLabel != null) {
            primaryLabel = a_primaryLabel;
        } else {
            primaryLabel = "";
        }

        if (a_secondaryLabel != null) {
            secondaryLabel = a_secondaryLabel;
        } else {
            secondaryLabel = "";
        }
    }

    /**
     * Returns the primary label stored by setLabels and changes no state.
     */
    public static String reset() {
        return primaryLabel;
    }

    /**
     * Returns the secondary label stored by setLabels and changes no state.
     */
    public static String stop() {
        return secondaryLabel;
    }

    public static void setManualOverride(boolean connected) {
        manualOverride = connected;
    }

    public static boolean isConnected() {
        return manualOverride;
    }

    /**
     * Shifts the history down one slot: with 40, 30, 20, 10, pushing 50 gives 50, 40, 30, 20.
     */
    public static void pushTimestamp(long timestamp) {
        recentTimestamps[3] = recentTimestamps[2];
        recentTimestamps[2] = recentTimestamps[1];
        recentTimestamps[1] = recentTimestamps[0];
        recentTimestamps[0] = timestamp;
    }

    /**
     * Returns the newest timestamp, the one at index 0.
     */
    public static long serialize() {
        return recentTimestamps[0];
    }

    public static long getOldestTimestamp() {
        return recentTimestamps[3];
    }

    /**
     * Treats both 0 and the -1 sleep marker as unset and replaces them with the current time.
     */
    public static void ensureTimestamp() {
        if (lastTimestamp <= 0) {
            lastTimestamp = AppUtils.nowSeconds();
        }
    }

    /**
     * The text changes only for a positive, new id with non-null text, but the message time is
     * refreshed on every call, which holds off checkReaderSleep.
     */
    public static void setMessage(int id, String text) {
        if (id > 0 && id != messageId && text != null) {
            messageText = text;
            messageId = id;
        }

        lastTimestamp = AppUtils.nowSeconds();
    }

    public static void clearTimestamp() {
        lastTimestamp = 0;
    }

    /**
     * Returns the stored text only when the id matches the current message; otherwise it returns
     * an empty string.
     */
    public static String setSampleRate(int a_messageId) {
        return a_messageId == messageId ? messageText : "";
    }

    /**
     * Example: 200 s since the last message sets the -1 marker and returns true, while 100 s logs
     * and returns false. A cleared time of 0 makes the gap huge, so it reports sleep.
     */
    static boolean checkReaderSleep() {
        long diff = AppUtils.nowSeconds() - lastTimestamp;
        if (diff >= 180) {
            lastTimestamp = -1;
            return true;
        } else {
            Logger.logTrace("No reader sleep, delta: " + diff + " of 180");
            return false;
        }
    }

    static boolean isReaderSleeping() {
        return lastTimestamp == -1;
    }

    public static void addSample(float sample) {
        distance += sample;
    }

    public static float getDistance() {
        return distance;
    }

    public static void addTilt(float delta) {
        accumulatedScore += delta;
    }

    /**
     * Average tilt per sample, rounded up, plus the offset, clamped to 0..100. Example: 250 over 3
     * samples gives 84, and an offset of 20 gives 104, clamped to 100. No samples gives 0.
     */
    public static int computeScore() {
        if (sampleCount > 0) {
            int baseScore = (int) Math.ceil(accumulatedScore / sampleCount);
            return Math.max(0, Math.min(baseScore + scoreOffset, 100));
        } else {
            return 0;
        }
    }

    public static void incrementSampleCount() {
        sampleCount++;
    }

    /**
     * The offset stays within -100..100.
     */
    public static void incrementScoreOffset() {
        if (scoreOffset < 100) {
            scoreOffset++;
        }
    }

    public static void decrementScoreOffset() {
        if (scoreOffset > -100) {
            scoreOffset--;
        }
    }

    public static int getScoreOffset() {
        return scoreOffset;
    }

    /**
     * Clamps to 0..100: 150 becomes 100 and -5 becomes 0.
     */
    public static void setInterval(int value) {
        ratio = Math.min(Math.max(value, 0), 100);
    }

    public static int getRatio() {
        return ratio;
    }

    public static void clearRatio() {
        ratio = -1;
    }

    /**
     * Caps at 15, with no lower bound.
     */
    public static void logStandard(int rate) {
        samplingInterval = Math.min(rate, 15);
    }

    public static int getSamplingInterval() {
        return samplingInterval;
    }

    public static void clearSamplingInterval() {
        samplingInterval = -1;
    }

    public static void setPrimaryFlags(Boolean[] flags) {
        primaryFlags = flags == null ? null : Arrays.copyOf(flags, flags.length);
    }

    public static void setSecondaryFlags(Boolean[] flags) {
        secondaryFlags = flags == null ? null : Arrays.copyOf(flags, flags.length);
    }

    /**
     * False for a null array, an index past the end, or a false entry; a negative index throws.
     */
    public static boolean getPrimaryFlag(int index) {
        return primaryFlags != null && index < primaryFlags.length && primaryFlags[index];
    }

    public static boolean getSecondaryFlag(int index) {
        return secondaryFlags != null && index < secondaryFlags.length && secondaryFlags[index];
    }

    /**
     * Only values with bit 128 set are kept, minus that bit: 130 stores 2, while 2 is dropped.
     * Duplicate ids are all kept.
     */
    public static void addMarker(int cId, int value) {
        if ((value & 128) > 0) {
            int v = value & 127; // strip MSB
            markers.add(new Pair<>(cId, v));
        }
    }

    /**
     * Returns the first marker stored for the id, or 0 if there is none.
     */
    public static int getMarkerValue(int cId) {
        for (Pair<Integer, Integer> marker : markers) {
            if (marker.first != null && marker.first == cId && marker.second != null) {
                return marker.second;
            }
        }

        return 0;
    }

    /**
     * Sums every stored marker value, including repeated ids.
     */
    public static int getMarkerTotal() {
        int total = 0;
        for (Pair<Integer, Integer> marker : markers) {
            if (marker.second != null) { // value
                total += marker.second;
            }
        }

        return total;
    }

    public static void restore(String message) {
        messages.add(message);
    }

    static List<String> getMessages() {
        return messages;
    }

    public static void clearMarkersAndMessages() {
        messages.clear();
        markers.clear();
    }

    /**
     * Recent means the detector is open and the trip record's stop time, read as epoch seconds,
     * lies within the configured idle minutes. Example: a setting of 10 allows 600 seconds.
     */
    public static boolean isRecentlyActive() {
        if (isTripDetectorActive()) {
            String tripId = getTripRecord().getStopTime();
            if (!AppUtils.isNullOrEmpty(tripId)) {
                // The stop time is parsed as epoch seconds. Example: 900 s ago with a 10-minute
                // setting exceeds 600, so the result is false.
                long timeDiff = (int) (AppUtils.nowSeconds() - AppUtils.parseLong(tripId));
                int idleThresholdMinutes = SettingsStore.getCoffeeBreakTime();
                return timeDiff <= (idleThresholdMinutes * 60);
            }
        }
        return false;
    }

    /**
     * Closes any previous detector before replacing it; passing null just closes it.
     */
    public static void setTripDetector(TripDatabase detector) {
        if (tripDetector != null) {
            tripDetector.close();
        }
        tripDetector = detector;
    }

    /**
     * Creates a detector lazily, so this never returns null.
     */
    public synchronized static TripDatabase getTripDetector() {
        if (tripDetector == null) {
            tripDetector = new TripDatabase();
        }
        return tripDetector;
    }

    public static boolean isTripDetectorActive() {
        return tripDetector != null && tripDetector.isOpen();
    }

    public static TripSummary getTripRecord() {
        return tripRecord;
    }

    public static TripAccumulator getTripStatus() {
        return tripStatus;
    }

    /**
     * A trip is valid only with a positive car id and a non-empty name, and while the sending
     * interval is not 86400.
     */
    public static boolean isValidTrip(TripSummary trip) {
        return trip.getCarId() > 0 && !AppUtils.isNullOrEmpty(trip.getName()) && SettingsStore.getSendingInterval() != 86400;
    }

    /**
     * Writes each value under a key that restoreState reads back; the flag arrays are written only
     * when set.
     */
    public static String saveState() {
        StateStore values = new StateStore();

        values.putInt(rideCount, "RC");
        values.putInt(rideErrors, "RE");
        values.putInt(stopCount, "SC");
        values.putInt(stopErrors, "SE");
        values.putLongArray(recentTimestamps, "CL");
        values.putBoolean(compensated, "CC");
        values.putFloat(distance, "CF");
        values.putFloat(accumulatedScore, "CT");
        values.putInt(sampleCount, "CR");
        values.putInt(scoreOffset, "CG");
        values.putInt(ratio, "CW");

        if (primaryFlags != null) {
            values.putBooleanArray(primaryFlags, "CM1");
        }

        if (secondaryFlags != null) {
            values.putBooleanArray(secondaryFlags, "CM9");
        }

        return values.getValues();
    }

    /**
     * The start time is read as seconds and stored as milliseconds: "5" becomes 5000.
     */
    public static void loadTrip(TripSummary trip) {
        tripRecord.copyFrom(trip, true);
        tripStatus.setStartMillis(1000L * AppUtils.parseLong(trip.getStartTime()));
        tripStatus.setTotalDistance(trip.getTripDistance());
        restoreState(trip.getTag());
    }

    /**
     * Reads the keys saveState wrote. The CL values fill recentTimestamps in order from index 0.
     */
    private static void restoreState(String values) {
        StateStore store = new StateStore();

        rideCount = store.getInt(values, "RC");
        rideErrors = store.getInt(values, "RE");
        stopCount = store.getInt(values, "SC");
        stopErrors = store.getInt(values, "SE");

        int i = 0;
        for(Long value : store.getLongList(values, "CL")) {
            recentTimestamps[i++] = value;
        }

        compensated = store.getBoolean(values, "CC");
        distance = store.getFloat(values, "CF");
        accumulatedScore = store.getFloat(values, "CT");
        sampleCount = store.getInt(values, "CR");
        scoreOffset = store.getInt(values, "CG");
        ratio = store.getInt(values, "CW");
        primaryFlags = store.getBooleanArray(values, "CM1");
        secondaryFlags = store.getBooleanArray(values, "CM9");

        // A zero ratio with no accumulated score is read as never set and becomes -1.
        if (accumulatedScore == 0 && ratio == 0) {
            ratio = -1;
        }
    }
}
