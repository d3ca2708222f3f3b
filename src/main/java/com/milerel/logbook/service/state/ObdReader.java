/*
 * Reads one round of OBD values per tick and turns them into trip records. tick resets the round
 * and makes this object the ObdConnection callback. requestNextPid then sends the PIDs one at a
 * time and skips those not due this round; onRawResponse parses each answer and advances, while
 * onRawResponse and onErrorCode resend the same PID for up to three attempts. After the last PID,
 * poll waits for a fresh second, detects engine start and stalls from rpm, and queues records that
 * flushTrips writes in batches of 15. stop writes a closing boundary record and forces out what is
 * pending, and events from the listener configure the analyzer.
 */
package com.milerel.logbook.service.state;

import android.os.Handler;
import android.os.Looper;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.data.DataItem;
import com.milerel.logbook.service.data.DisconnectEvent;
import com.milerel.logbook.service.obd.FuelTripCalculator;
import com.milerel.logbook.service.obd.ObdBaseData;
import com.milerel.logbook.service.trip.TripRecord;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.IntParseResult;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ParsedResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//Polls a fixed set of OBD PIDs over Bluetooth and stores the decoded values in the trip database.

public class ObdReader extends ReadTask implements ObdConnection.ObdCallback, EventListener2 {

    /**
     * Records waiting for a batch write; a failed batch stays here and is retried with the next
     * queued record.
     */
    private final List<TripRecord> pendingTrips = new ArrayList<>();

    //default trip data
    private List<DisconnectEvent> pids;
    /**
     * pidIndex points into pids for the current round; retryCount counts failed attempts and is
     * reset only when a PID answers well; stallCount counts consecutive rounds with the engine
     * apparently off.
     */
    private int pidIndex = -1, retryCount, stallCount;
    /**
     * Set once rpm above 100 is seen with a car id and an active trip detector; afterwards every
     * round saves a data record.
     */
    private boolean engineRunning;
    private final List<DataItem> results = new ArrayList<>();

    private final ObdBaseData analyzer;

    public ObdReader(ReaderCallback callback) {

        super.init(callback);

        analyzer = new FuelTripCalculator();

    }

    @Override
    public void tick() {
        //initialize to main looper
        if (null == handler) {
            // Created lazily on the main looper; pollAfter and finishAfter post to it, so tick
            // must run before them.
            handler = new Handler(Looper.getMainLooper());

        }

        // The PID list is built once and reused for every round.
        if (null == pids) {

            this.pids = new ArrayList<>();

            this.pids.add(new DisconnectEvent("0C", "2", "rpm", "1"));
            this.pids.add(new DisconnectEvent("0D", "1", "km/h", "1"));
            this.pids.add(new DisconnectEvent("05", "1", "C", "20"));
            this.pids.add(new DisconnectEvent("04", "1", "%", "1"));
            this.pids.add(new DisconnectEvent("0F", "1", "C", "1"));
            this.pids.add(new DisconnectEvent("0B", "1", "kPa", "1"));
            this.pids.add(new DisconnectEvent("10", "2", "g/s", "1"));
            this.pids.add(new DisconnectEvent("5E", "2", "l/h", "1"));

        }

        ObdConnection bluetooth = ObdConnection.getInstance();

        //if not open or bad setup then fail
        if (this.pids.isEmpty() || null == bluetooth) {

            Logger.logDebug("No OBD read messages!");
            super.fail(Logger.getCallerTag());
            return;

        }

        //init data state
        this.pidIndex = 0;
        this.retryCount = 0;
        this.results.clear();

        // rideCount rises by one per round and decides which PIDs with a getExpectedBytes value
        // above 1 are requested this round.
        TripState.rideCount++;

        //set ourself as OBD handler
        bluetooth.setCallback(this);

        this.requestNextPid();

    }

    @Override
    public void onEvent(Event eventEnum, String data) {

        if (eventEnum == Event.INITIALISE_ANALYZER) {

            this.analyzer.setSampleRate(AppUtils.parseInt(data));

        } else if (eventEnum == Event.UPDATE_LOCAL_CAR) {
            float value = AppUtils.parseFloat(data);
            this.analyzer.addSample(value);

        } else if (eventEnum == Event.START_RATIO_SAMPLING) {

            int interval = AppUtils.parseInt(data);
            this.analyzer.setInterval(interval);

        } else if (eventEnum == Event.CANCEL_RATIO_SAMPLING) {
            this.analyzer.stop();

        }

        //otherwise ignore
    }

    @Override
    public void stop() {

        this.aborted = true;

        if (TripState.tripStarted && TripState.isTripDetectorActive()) {
            //write a closing record and flush everything pending to the DB
            recordTrip();
            flushTrips(true);
            TripState.canStart = true;
            TripState.tripStarted = false;
        }

        super.succeed();

    }


    @Override
    public void onValue(int code, int value) {

        Logger.logDebug("a_error: " + ErrorMessages.describeCode(code));

        if (!this.aborted) {
            super.fail(Logger.getCallerTag());
        }

    }

    @Override
    public void onRawResponse(String message) {

        if (this.aborted) {

            return;

        }

        int response = this.parseResponse(message);

        //if all good set next pid
        if (response != 0) {

            // Three consecutive bad answers fail the task: the first and second resend the same
            // PID and add a ride error, and the third fails without counting one.
            retryCount++;

            if (3 <= retryCount) {

                //more than three times will fail
                super.fail(Logger.getCallerTag());
                return;
            }

            //mark the error
            TripState.rideErrors++;

            //request the same pid again
            this.requestNextPid();

            return;
        }

        pidIndex++;
        retryCount = 0;
        this.requestNextPid();

    }

    @Override
    public void onDataReceived(ParsedResponse msg) {

        super.fail(Logger.getCallerTag());
    }

    @Override
    public void onErrorCode(int code) {

        Logger.logDebug("a_error: " + ErrorMessages.describeCode(code));

        if (!this.aborted) {

            // Error codes share retryCount with bad responses, so mixed failures on one PID also
            // stop at three.
            TripState.rideErrors++;

            retryCount++;

            if (3 <= retryCount) {

                //more than three times will fail
                super.fail(Logger.getCallerTag());
                return;
            }

            this.requestNextPid();

        }

    }

    @Override
    public void onText(String text) {
    }

    @Override
    public void onFinished() {
    }

    private void requestNextPid() {

        ObdConnection bluetooth = ObdConnection.getInstance();

        if (null == bluetooth) {
            super.fail(Logger.getCallerTag());
            return;
        }

        if (this.pidIndex < pids.size()) {

            DisconnectEvent pid = pids.get(pidIndex);
            //pids with an interval above 1 are only read on every n-th round
            boolean send = (1 == pid.getExpectedBytes() || 0 == TripState.rideCount % pid.getExpectedBytes());

            // For example, a value of 2 is sent only when rideCount is even; the primary flag of
            // the code can still veto any PID.
            send = send && TripState.getPrimaryFlag(pid.getHeader().getCode());

            if (send) {

                bluetooth.sendMessage(pid);

            } else {
                //skip this pid
                this.pidIndex++;
                // Skipping recurses to the next PID; the depth is bounded by the list size, and a
                // skip of the last PID ends the round.
                this.requestNextPid();

            }
        } else {

            //all pids done for this round
            this.ensureSpeedResult();

            this.poll();
        }

    }

    private int parseResponse(String message) {

        int answer;

        DataItem item = new DataItem();

        // A response outside a round, with pidIndex at -1 or past the end, is rejected like a
        // malformed one.
        if (this.pidIndex >= 0 && this.pidIndex < pids.size()) {

            final DisconnectEvent pid = pids.get(this.pidIndex);

            //update item
            item.setCode(pid.getHeader().getCode());

            String query = pid.getResponse();

            //the response must start with the header
            int index = message.indexOf(query);

            //the format is header + space + space separated hex bytes

            if (0 != index) {

                Logger.logDebug("Unhandled, a_response: " + message);
                // The header must sit at position 0; any other prefix or a missing header gives
                // -4, which the caller treats as a failed attempt.
                return -4;
            }

            // Data bytes start one separator after the header, and each takes two hex digits plus
            // one separator, hence the step of 3.
            int offset = query.length() + 1;

            //convert the hex bytes of the value to a number
            int value = 0, i = 0;
            boolean success = true;

            while (success) {
                // process values while in the boundaries!
                int begin = index + offset, finish = begin + 2;

                // Reading stops at the end of the message or after getMaxReplies bytes, whichever
                // comes first.
                if (finish > message.length() || i >= pid.getMaxReplies()) {

                    break;

                }

                final String sub = message.substring(begin, finish);

                final IntParseResult sValue = AppUtils.parseIntResultRadix(sub, 16);

                success = sValue.getSuccess();
                if (success) {

                    final int shiftValue = 8 * i;
                    // For the two bytes 1A F8 this gives 0x1A = 26, then 26 << 8 | 0xF8 = 6904,
                    // which the rpm formula turns into 6904 / 4 = 1726.
                    int move = value << shiftValue;

                    int full = sValue.getValue() & 0xFF;

                    value = move | full;
                    offset = offset + 3;

                }

                i++;

            }

            item = applyFormula(item, value);

            // A byte that is not hex, or a code without a formula, drops the whole answer.
            if (!success || null == item) {

                Logger.logWarning("PID not handled in formula parsing!");
                return -4;

            }

            results.add(item);

            answer = 0;

        } else {

            answer = -4;

        }

        return answer;

    }

    /**
     * Converts the raw value with the standard OBD formula of the PID.
     * Returns null for an unsupported PID.
     */
    private DataItem applyFormula(final DataItem item, final int value) {
        // finalized is the same object as item, so the names set below land on the returned item;
        // only the default case returns null.
        DataItem finalized = item;
        float scaled = value;

        switch (finalized.getCode()) {
            case 0x04:
                //percentage of 255
                item.setName(String.format(Locale.US, "%.4f", value * 0.39215687f));
                break;
            case 0x05:
                // Offset of 40, so a byte of 90 means 50.
                item.setName(String.valueOf(value - 40));
                break;
            case 0x0B:
                item.setName(String.valueOf(value));
                break;
            case 0x0C:
                item.setName(String.valueOf(value / 4));//quarter rpm units
                break;
            case 0x0D:
                item.setName(String.valueOf(value));
                break;
            case 0x0F:
                item.setName(String.valueOf(value - 40));
                break;
            case 0x10:
                // Hundredths, so 6904 gives 69.040.
                item.setName(String.format(Locale.US, "%.3f", (float) value / 100));
                break;
            case 0x1C:
                item.setName(String.valueOf(value));
                break;
            case 0x33:
                item.setName(String.valueOf(value));
                break;
            case 0x44:
                scaled /= 32768;
                item.setName(String.format(Locale.US, "%.4f", scaled));
                //falls through to the percentage conversion
            case 0x2C:
                item.setName(String.format(Locale.US, "%.4f", scaled * 0.39215687f));
                break;
            case 0x46:
                item.setName(String.valueOf(value - 40));
                break;
            case 0x5E:
                // Twentieths, so 300 gives 15.00.
                item.setName(String.format(Locale.US, "%.2f", (float) value / 20));
                break;
            case 0x62:
                item.setName(String.valueOf(value - 125));
                break;
            default:
                finalized = null;
                break;

        }

        return finalized;
    }

    private void ensureSpeedResult() {
        // check if speed is present
        boolean found = false;

        for (DataItem item : this.results) {

            if (item.getCode() == 0x0D) {

                found = true;
                break;

            }

        }

        // Speed is missing only when the primary flag skipped its PID this round, since failed
        // answers end the task before here; the round still stores a speed item.
        if (!found) {
            // create if not, with the speed known to the other readers
            final DataItem item = new DataItem(0x0D, "", "");

            final Object eventValue = this.listener.getValue(Event.SPEED_VALUE);
            item.setName(String.valueOf(eventValue));
            this.results.add(item);

        }

    }

    private void poll() {

        long start = TripState.serialize();

        long timestamp = AppUtils.nowSeconds();

        //only one record per second
        if (timestamp <= start) {

            // While it waits, a running engine with a network connection raises INTERMIT_SEND,
            // which TripSender.onEvent uses to start a send once its postponement is over.
            if (this.engineRunning && LogbookService.isNetworkConnected()) {

                this.listener.handleEvent(Event.INTERMIT_SEND, null);
            }

            timestamp = AppUtils.nowSeconds();

            if (timestamp <= start) {

                //retry at the start of the next second
                this.pollAfter(1000 - (int) AppUtils.millisOfSecond());

                return;
            }

        }

        TripState.pushTimestamp(timestamp);

        if (this.engineRunning) {

            // A stall needs both a disconnected analyzer and rpm of at most 100; the sixth such
            // round in a row (stallCount 6) fails the task, and any other round resets the count.
            if (!this.analyzer.isConnected() && !this.hasRunningEngine()) {

                this.stallCount++;

                if (5 < this.stallCount) {

                    this.results.clear();
                    super.fail(Logger.getCallerTag());

                    return;
                }
            } else {
                this.stallCount = 0;

            }

            //if unsuccessful
            if (!this.saveTrip(timestamp)) {
                super.fail(Logger.getCallerTag());

                return;
            }


        } else if (0 < TripState.getTripRecord().getCarId() && this.hasRunningEngine()) {
            //engine started
            this.listener.handleEvent(Event.RPM_IS_NON_ZERO, String.valueOf(true));

            // The engine only counts as running while the trip detector is active, so no data is
            // saved without it; the round that detects the start saves no measured values itself.
            this.engineRunning = TripState.isTripDetectorActive();

            //the engine start begins a trip, write its first record

            if (this.engineRunning && TripState.canStart) {

                // canStart keeps a second engine start from opening another trip until stop clears
                // tripStarted and sets canStart again.
                this.recordTrip();

                TripState.canStart = false;

                TripState.tripStarted = true;

            }

        }

        this.results.clear();

        // Completion is posted through the handler, so onStepSucceeded runs on the main looper
        // after poll returns.
        this.finishAfter(0);
    }

    //queues a zero valued record marking a trip boundary
    private void recordTrip() {

        final long timestamp = AppUtils.nowSeconds();

        TripState.pushTimestamp(timestamp);

        long unixTime = timestamp;

        if (TripState.tripStarted) {

            // The closing record from stop, written while tripStarted is still true, uses one
            // second after now; the opening record uses now.
            unixTime++;

        }

        final TripRecord record = new TripRecord();
        record.setOwner(String.valueOf(unixTime));

        record.setLabel(String.valueOf(TripState.getTripRecord().getDriverId()));
        record.setNote(TripState.getTripRecord().getName());

        // A boundary record holds only zeros: three items with codes 210 to 212, plus rpm (0x0C)
        // and speed (0x0D).
        record.addPoint(new DataItem(210, String.format(Locale.US, "%.2f", 0f), "m"));
        record.addPoint(new DataItem(211, String.format(Locale.US, "%.2f", 0f), "l/h"));
        record.addPoint(new DataItem(212, String.valueOf(0), ""));

        record.addPoint(new DataItem(0x0C, String.valueOf(0), ""));
        record.addPoint(new DataItem(0x0D, String.valueOf(0), ""));

        this.queueTrip(record);
    }

    private boolean saveTrip(final long timestamp) {

        TripRecord record = new TripRecord();
        record.setOwner(String.valueOf(timestamp));
        record.setLabel(String.valueOf(TripState.getTripRecord().getDriverId()));

        record.setNote(TripState.getTripRecord().getName());

        //add the collected results, timestamp in millis
        record = this.analyzer.updateTrip(record, this.results, timestamp * 1000, true);

        // A null from the analyzer and a failed batch write both count as a failed save, and
        // either makes poll fail the task.
        if (null == record || !this.queueTrip(record)) {

            Logger.logWarning("Could not add OBD data to DB!");

            return false;
        }

        return true;

    }

    private boolean queueTrip(final TripRecord record) {

        this.pendingTrips.add(record);

        return this.flushTrips(false);
    }

    private boolean flushTrips(final boolean force) {

        //write in batches of 15, or whatever is pending when forced
        if (!(this.pendingTrips.size() >= 15 || !this.pendingTrips.isEmpty() && force)) {

            // Nothing due counts as success: with 14 pending and no force, the call returns true
            // and writes nothing.
            return true;
        }

        if (!TripState.isTripDetectorActive()) {

            // Pending records stay queued, so they go out with a later flush once the detector is
            // active.
            ServiceStatus.setBluetoothStatus("Database not open!", 2);

            return false;
        }

        // A copy of the list is written, and pendingTrips is cleared only after a successful
        // write.
        boolean written = TripState.getTripDetector().insertObdBatch(new ArrayList<>(this.pendingTrips));
        if (written) {
            this.pendingTrips.clear();
        }

        return written;

    }

    private boolean hasRunningEngine() {

        boolean running = false;
        int i;

        // Only the first rpm item counts; its name is the integer text from applyFormula, so 1726
        // parses and is above 100.
        for (i = 0; i < results.size(); i++) {

            if (results.get(i).getCode() == 0x0C) {

                break;

            }

        }

        if (i < results.size()) {

            IntParseResult value = AppUtils.parseIntResult(results.get(i).getName());

            if (value.getSuccess() && 100 < value.getValue()) {

                running = true;

            }

        }

        return running;

    }

    private void pollAfter(int time) {

        this.handler.postDelayed(new PollRunnable(), time);

    }

    private void finishAfter(int time) {

        this.handler.postDelayed(new FinishRunnable(), time);

    }

    @Override
    public String onDataSent(Event eventEnum) {
        return null;
    }

    private class PollRunnable implements Runnable {
        @Override
        public void run() {

            ObdReader.this.poll();

        }

    }

    private class FinishRunnable implements Runnable {
        @Override
        public void run() {

            ObdReader.this.listener.onStepSucceeded();

        }

    }

}
