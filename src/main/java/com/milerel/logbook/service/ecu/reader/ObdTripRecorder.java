/*
 * Polls a vehicle data link with one fixed request and turns each reply into timestamped trip
 * records, which are written in batches to the trip detector. tick registers this object as the
 * connection callback and sends the request. onDataReceived parses the reply into samples, adds a
 * code-13 fallback from the listener, then calls pollTrip. pollTrip waits for a new second, then
 * either starts a trip once the engine reading exceeds 100 or feeds the samples to the
 * FuelTripCalculator and buffers the result. Errors resend the same request until failures reach
 * the request's length. stop writes a closing record, forces the buffer out and resets the shared
 * TripState flags.
 */
package com.milerel.logbook.service.ecu.reader;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.data.DataItem;
import com.milerel.logbook.service.data.DataRequest;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.ReadTask;
import com.milerel.logbook.service.obd.FuelTripCalculator;
import com.milerel.logbook.service.trip.TripRecord;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.IntParseResult;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ByteUtil;
import com.milerel.protocol.DeviceProtocol;
import com.milerel.protocol.ObdData;
import com.milerel.protocol.Packet;
import com.milerel.protocol.ParsedResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Relies on static TripState fields (canStart, tripStarted, counters) shared with other code, so
 * the start and end of a trip are decided through those flags rather than local state.
 */
public class ObdTripRecorder
        extends ReadTask
        implements ObdConnection.ObdCallback, EventListener2 {


    /**
     * Counts failed attempts in the current tick across both the error path and the reply path;
     * only tick resets it, and it is compared with obdRequest.getLength() to choose between retry
     * and fail.
     */
    private int failCount = 0;
    /**
     * Set once the trip detector is found active after the engine starts; while true, each poll
     * records data instead of looking for a trip start.
     */
    private boolean tripActive = false;
    /**
     * Consecutive polls in an active trip where the engine reading is not above 100 and the
     * analyzer is not connected; the sixth such poll ends the task.
     */
    private int zeroRpmCount = 0;
    /**
     * Readings from the latest reply, added by parseResponse and addSpeedFallback and cleared by
     * pollTrip after use; they are kept when pollTrip defers to the next second, so the deferred
     * poll sees them.
     */
    private final List<DataItem> samples = new ArrayList<>();
    private final FuelTripCalculator analyzer;
    /**
     * Trip records waiting for a batch insert; flushTrips decides when they are written.
     */
    private final List<TripRecord> tripRecords = new ArrayList<>();
    private final DataRequest obdRequest;

    /**
     * Builds the single request once; every send and retry in this class reuses it, and its length
     * sets the retry limit.
     */
    public ObdTripRecorder(ReaderCallback callback) {
        this.init(callback);
        this.analyzer = new FuelTripCalculator();
        DeviceProtocol builder = new DeviceProtocol();
        final List<Byte> payload = builder.buildEnableRequest();
        obdRequest = new DataRequest(payload, 3000, 3, builder.getBuilder());
    }

    @Override
    public void tick() {
        // Each tick starts with a fresh retry budget.
        failCount = 0;
        TripState.rideCount++;
        ObdConnection service = ObdConnection.getInstance();
        if (service != null) {
            // The callback is set before sending so that the reply reaches this object; with no
            // connection instance nothing is sent and no callback follows.
            service.setCallback(this);
            service.sendRequest(obdRequest);
        }
    }

    @Override
    public void onEvent(
            EventListener2.Event type,
            String details) {
        // Routes listener events into the analyzer, parsing details as an int for the sample rate
        // and interval and as a float for samples.
        if (type == EventListener2.Event.INITIALISE_ANALYZER) {
            this.analyzer.setSampleRate(AppUtils.parseInt(details));
        } else if (type == EventListener2.Event.UPDATE_LOCAL_CAR) {
            analyzer.addSample(AppUtils.parseFloat(details));
        } else if (type == EventListener2.Event.START_RATIO_SAMPLING) {
            analyzer.setInterval(AppUtils.parseInt(details));
        } else if (type == EventListener2.Event.CANCEL_RATIO_SAMPLING) {
            analyzer.stop();
        }
    }

    @Override
    public void stop() {
        boolean hasTripDb = TripState.isTripDetectorActive();
        String tripId = TripState.getTripRecord().getName();
        Logger.logDebug("m_makeStartDummy: " + TripState.canStart + ", m_makeStopDummy: " + TripState.tripStarted
                + ", hasTripDb(): " + hasTripDb + ", tripId: " + tripId);
        // Marked aborted first so that replies and errors arriving during shutdown are ignored by
        // the callbacks.
        this.aborted = true;
        // A closing record is written only for a started trip with an open detector and a named
        // trip; tripStarted is still true here, so addTripRecord stamps it one second later, and
        // the forced flush writes even a short buffer.
        if (TripState.tripStarted && hasTripDb && !tripId.isEmpty()) {
            this.addTripRecord(AppUtils.nowSeconds());
            this.flushTrips(true);
        }
        // Resetting the flags lets the next run start a new trip.
        TripState.canStart = true;
        TripState.tripStarted = false;
        super.succeed();
    }

    @Override
    public void onValue(int errorCode, int pid) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(errorCode));
        // Any value callback counts as a failure unless the task is already stopped.
        if (!this.aborted) {
            super.fail(Logger.getCallerTag());
        }
    }

    @Override
    public void onErrorCode(int errorCode) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(errorCode));
        if (!this.aborted) {
            TripState.rideErrors++;
            this.failCount++;
            // Resends the same request at once while failures stay below the request's length;
            // with a length of 3, the first two errors resend and the third fails the task.
            if (this.failCount < obdRequest.getLength()) {
                ObdConnection service = ObdConnection.getInstance();
                if (service != null) {
                    service.sendRequest(obdRequest);
                }
            } else {
                super.fail(Logger.getCallerTag());
            }
        }
    }

    @Override
    public void onText(String content) {
    }

    @Override
    public void onDataReceived(ParsedResponse response) {
        if (this.aborted) {
            return;
        }
        int status = this.parseResponse(response);
        // A status of 0 means the reply held an ObdData payload, even when few of its fields were
        // filled.
        if (status == 0) {
            this.addSpeedFallback();
            this.pollTrip();
            return;
        }
        this.failCount++;
        // Unlike the error callback, a bad reply is retried after a one-second delay through
        // QueryRetry.
        if (this.failCount < obdRequest.getLength()) {
            TripState.rideErrors++;
            handler.postDelayed(new QueryRetry(), 1000L);
            return;
        }
        Logger.logWarning("Failed, status: " + ErrorMessages.describeCode(status));
        super.fail(Logger.getCallerTag());
    }

    @Override
    public void onRawResponse(String payload) {
        // A plain text reply instead of a parsed one ends the task at once.
        Logger.logWarning("Not meta response: " + payload);
        super.fail(Logger.getCallerTag());
    }

    @Override
    public void onFinished() {
    }

    /**
     * Returns 0 when the reply to the GET command with id 68 carries ObdData, after adding one
     * DataItem per non-null field; returns -4 for a mismatched command, a null reply or another
     * payload type.
     */
    private int parseResponse(ParsedResponse response) {
        int mxpId = obdRequest.getCode();
        if (mxpId == ByteUtil.encodeCommand(68, Packet.Action.GET)) {
            if (response != null) {
                if (response.getPayload() instanceof ObdData) {
                    ObdData data = (ObdData) response.getPayload();

                    // Each field is stored as its String.valueOf text under a fixed code and unit;
                    // isEngineRunning later parses the code-12 text, and addSpeedFallback looks
                    // for code 13.
                    if (data.getFuelLevel() != null) {
                        DataItem dataItem = new DataItem();
                        dataItem.setCode(13);
                        dataItem.setName(String.valueOf(data.getFuelLevel()));
                        dataItem.setUnit("km/h");
                        samples.add(dataItem);
                        Logger.logNotice("SPEED: " + dataItem.getName());
                    }
                    if (data.getCoolantTemp() != null) {
                        DataItem dataItem = new DataItem();
                        dataItem.setCode(12);
                        dataItem.setName(String.valueOf(data.getCoolantTemp()));
                        dataItem.setUnit("rpm");
                        samples.add(dataItem);
                        Logger.logNotice("RPM: " + dataItem.getName());
                    }
                    if (data.getEngineLoad() != null) {
                        DataItem dataItem = new DataItem();
                        dataItem.setCode(4);
                        dataItem.setName(String.valueOf(data.getEngineLoad()));
                        dataItem.setUnit("%");
                        samples.add(dataItem);
                        Logger.logNotice("ENGINE LOAD: " + dataItem.getName());
                    }
                    if (data.getThrottle() != null) {
                        DataItem dataItem = new DataItem();
                        dataItem.setCode(11);
                        dataItem.setName(String.valueOf(data.getThrottle()));
                        dataItem.setUnit("kPa");
                        samples.add(dataItem);
                        Logger.logNotice("MAP: " + dataItem.getName());
                    }
                    if (data.getIntakeTemp() != null) {
                        DataItem dataItem = new DataItem();
                        dataItem.setCode(16);
                        dataItem.setName(String.valueOf(data.getIntakeTemp()));
                        dataItem.setUnit("grams/sec");
                        samples.add(dataItem);
                        Logger.logNotice("MAF: " + dataItem.getName());
                    }
                    if (data.getVoltage() != null) {
                        DataItem dataItem = new DataItem();
                        dataItem.setCode(15);
                        dataItem.setName(String.valueOf(data.getVoltage()));
                        dataItem.setUnit("C");
                        samples.add(dataItem);
                        Logger.logNotice("IAT: " + dataItem.getName());
                    }
                    if (data.getMafRate() != null) {
                        DataItem dataItem = new DataItem();
                        dataItem.setCode(94);
                        dataItem.setName(String.valueOf(data.getMafRate()));
                        dataItem.setUnit("l/h");
                        samples.add(dataItem);
                        Logger.logNotice("FUEL RATE: " + dataItem.getName());
                    }
                    // Fewer than three samples only logs a warning; the reply still counts as a
                    // success.
                    if (samples.size() < 3) {
                        Logger.logWarning("Limited OBD results: " + samples.size());
                        return 0;
                    }
                    return 0;
                } else {
                    Logger.logWarning("Unprocessed response, type: "
                            + response.getType());
                }
            } else {
                Logger.logDebug("MxpObject NULL");
            }
        } else {
            Logger.logDebug("mxpId not match: " + mxpId);
        }

        return -4;
    }

    /**
     * Adds the speed reported through the events when the response carried none.
     */
    private void addSpeedFallback() {
        boolean speedFound = false;

        for (DataItem sample : samples) {
            if (sample.getCode() == 13) {
                speedFound = true;
                break;
            }
        }
        // The listener is asked only when the reply produced no code-13 item; a null value leaves
        // samples unchanged.
        if (!speedFound) {
            String speedValue = listener.getValue(EventListener2.Event.SPEED_VALUE);
            if (speedValue != null) {
                DataItem item = new DataItem(13, "", "km/h");
                item.setName(String.valueOf(speedValue));
                samples.add(item);
            }
        }
    }

    private void pollTrip() {
        // The last recorded second comes from TripState; polls are limited to one per second so
        // that each record gets a distinct timestamp.
        long previousSecond = 0L + TripState.serialize();
        long currentTime = AppUtils.nowSeconds();
        if (currentTime <= previousSecond) {
            // While waiting within the same second, an active trip with network access triggers an
            // intermittent send through the listener.
            if (tripActive && LogbookService.isNetworkConnected()) {
                listener.handleEvent(EventListener2.Event.INTERMIT_SEND, "");
            }
            currentTime = AppUtils.nowSeconds();
            if (currentTime <= previousSecond) {
                // Delay to the next second boundary: at 250 ms into the current second, PollTicker
                // runs the next poll 750 ms later, with the samples still kept.
                int secondsLeft = 1000 - (int) AppUtils.millisOfSecond();
                this.scheduleNextQuery(secondsLeft);
                return;
            }
        }
        TripState.pushTimestamp(currentTime);
        if (tripActive) {
            // An analyzer that reports itself connected keeps the counter reset even when the
            // engine reading is low.
            if (!analyzer.isConnected() && !this.isEngineRunning()) {
                this.zeroRpmCount++;
                // The test is strictly more than 5, so the sixth consecutive low poll stops the
                // task.
                if (this.zeroRpmCount > 5) {
                    samples.clear();
                    Logger.logDebug("Stopping trip, RPM zero more than 5 second..");
                    super.fail(Logger.getCallerTag());
                    return;
                }
            } else {
                this.zeroRpmCount = 0;
            }
            // A failed analyzer update or a failed batch write ends the task.
            if (!this.addToTripDb(currentTime)) {
                super.fail(Logger.getCallerTag());
                return;
            }
        } else if (TripState.getTripRecord().getCarId() > 0 && this.isEngineRunning()) {
            // With no active trip, a known car id and a running engine, this announces the engine
            // start and checks whether the trip detector is open; a start record follows only if
            // starting is allowed and the trip has a name.
            listener.handleEvent(EventListener2.Event.RPM_IS_NON_ZERO, String.valueOf(true));
            tripActive = TripState.isTripDetectorActive();
            if (tripActive && TripState.canStart
                    && !TripState.getTripRecord().getName().isEmpty()) {
                this.addTripRecord(currentTime);
                // Setting canStart to false and tripStarted to true blocks a second start record
                // and lets stop write the closing one.
                TripState.canStart = false;
                TripState.tripStarted = true;
            }
        }
        samples.clear();
        // Samples are cleared so that the next reply starts fresh, and the next poll is left to
        // ReadTask's scheduleRetry.
        super.scheduleRetry(0);
    }

    /**
     * Builds a marker record, named after the current trip, with zero values for codes 210, 211,
     * 212, 12 and 13; the timestamp gains one second when a trip has already started, so a stop at
     * 1000 with tripStarted true stores owner "1001".
     */
    private void addTripRecord(long unixTime) {
        TripState.pushTimestamp(unixTime);
        if (TripState.tripStarted) {
            unixTime++;
        }
        TripRecord trip = new TripRecord();
        trip.setOwner(String.valueOf(unixTime));
        trip.setLabel(String.valueOf(TripState.getTripRecord().getName()));
        trip.setNote(TripState.getTripRecord().getName());
        trip.addPoint(new DataItem(210,
                String.format(Locale.US, "%.2f", 0D), "m"));
        trip.addPoint(new DataItem(211,
                String.format(Locale.US, "%.2f", 0D), "l/h"));
        trip.addPoint(new DataItem(212,
                String.valueOf(0), ""));
        trip.addPoint(new DataItem(12,
                String.valueOf(0), ""));
        trip.addPoint(new DataItem(13,
                String.valueOf(0), ""));
        this.queueTripRecord(trip);
    }

    /**
     * Passes the samples and the time in milliseconds to the analyzer, which returns the record to
     * buffer; a null result or a failed flush returns false.
     */
    private boolean addToTripDb(long unixTime) {
        TripRecord tripRecord = new TripRecord();
        tripRecord.setOwner(String.valueOf(unixTime));
        tripRecord.setLabel(String.valueOf(TripState.getTripRecord().getName()));
        tripRecord.setNote(TripState.getTripRecord().getName());
        TripRecord trip = this.analyzer.updateTrip(tripRecord, samples, unixTime * 1000L, true);
        if (trip != null && this.queueTripRecord(trip)) {
            return true;
        }
        Logger.logWarning("Could not add OBD data to trip db!, unix time: " + unixTime);
        return false;
    }

    /**
     * Buffers the record and tries a non-forced flush, so the result reflects an actual write only
     * once the buffer reaches 15.
     */
    private boolean queueTripRecord(TripRecord trip) {
        this.tripRecords.add(trip);
        return this.flushTrips(false);
    }

    private boolean flushTrips(boolean force) {
        // Writes nothing while fewer than 15 are buffered, unless forced; a forced call writes any
        // non-empty buffer. With 4 buffered, force writes all 4, while no force returns true and
        // keeps them; an empty buffer always returns true.
        if (tripRecords.size() < 15 && (tripRecords.isEmpty() || !force)) {
            return true;
        }
        // A closed detector sets a status message and returns false, keeping the buffer for the
        // next attempt.
        if (!TripState.isTripDetectorActive()) {
            ServiceStatus.setBluetoothStatus("Database not open!", 2);
            return false;
        }
        boolean succeed = TripState.getTripDetector().insertObdBatch(tripRecords);
        // The buffer is cleared only when the batch was written, so a failed batch is retried.
        if (succeed) {
            tripRecords.clear();
        }
        return succeed;
    }

    /**
     * Uses only the first code-12 sample: the text "850" gives true, "80" or unparsable text gives
     * false, and no code-12 sample gives false.
     */
    private boolean isEngineRunning() {
        IntParseResult parseResult;
        for (int i = 0; i < samples.size(); i++) {
            if (samples.get(i).getCode() == 12) {
                parseResult = AppUtils.parseIntResult(samples.get(i).getName());
                if (parseResult.getSuccess()) {
                    return parseResult.getValue() > 100;
                }
                return false;
            }
        }
        return false;
    }

    private void scheduleNextQuery(int delayMs) {
        // PollTicker calls pollTrip directly, so no new request is sent and the current samples
        // are kept.
        handler.postDelayed(new PollTicker(this), delayMs);
    }

    @Override
    public String onDataSent(EventListener2.Event type) {
        // Supplies no value for any event.
        return null;
    }

    /**
     * Query retry
     */
    protected class QueryRetry implements Runnable {

        @Override
        public void run() {
            // Resends the same request; if the connection is gone, the retry is dropped and no
            // further callback arrives.
            ObdConnection obdConnection = ObdConnection.getInstance();
            if (obdConnection != null) {
                obdConnection.sendRequest(obdRequest);
            }
        }
    }

    /**
     * Holds an explicit reference to the recorder and re-enters pollTrip for the deferred
     * once-per-second check.
     */
    private class PollTicker implements Runnable {
        private final ObdTripRecorder outer;

        PollTicker(ObdTripRecorder outerInstance) {
            this.outer = outerInstance;
        }

        @Override
        public void run() {
            outer.pollTrip();
        }
    }
}
