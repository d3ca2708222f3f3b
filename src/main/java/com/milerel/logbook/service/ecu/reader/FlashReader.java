/*
 * Downloads stored trip events from the device's flash as a chain of requests driven by device
 * callbacks, and saves each message group as an EventData through an EventReader. tick starts or
 * restarts the chain. Each response reaches onDataReceived, and processResponse then measures
 * flash usage, parses groups and appends a range request for the next packet, which is sent next.
 * The requests list, currentIndex and the retry counter are shared by all these paths. Errors
 * resend the current request until its retry limit is reached, then end the read through finish.
 */
package com.milerel.logbook.service.ecu.reader;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ObdConnection.ObdCallback;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.data.DataRequest;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.ReadTask;
import com.milerel.logbook.service.trip.model.EventData;
import com.milerel.logbook.service.trip.model.EventReader;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.TimeFormatter;
import com.milerel.protocol.ByteUtil;
import com.milerel.protocol.DataBlock;
import com.milerel.protocol.DeviceProtocol;
import com.milerel.protocol.GpsPosition;
import com.milerel.protocol.Message2;
import com.milerel.protocol.MessageBundle;
import com.milerel.protocol.ObdData;
import com.milerel.protocol.Packet.Action;
import com.milerel.protocol.ParsedResponse;
import com.milerel.protocol.PercentageReading;
import com.milerel.protocol.PositionWithDop;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the ObdConnection callback before sending, so responses, error codes and raw
 * text for this task all come back through the overrides below.
 */
public class FlashReader extends ReadTask implements ObdCallback, EventListener2 {

    /**
     * Starts with the cancel request at index 0 and the reset request at index 1. trimRequests
     * cuts it back to index 0, and each next-packet request is appended after that.
     */
    private final List<DataRequest> requests = new ArrayList<>();
    /**
     * Stays -1 until startReading picks index 1; sendCurrentRequest fails the task whenever it
     * points past the list.
     */
    private int currentIndex = -1;
    /**
     * Resend counter for the current request. It is compared with that request's getLength as the
     * retry limit and cleared on every accepted response.
     */
    private int attempts = 0;
    private boolean finished = false;
    /**
     * Counts packets since the last restart or watchdog event; once it passes 20, a RESET_WATCHDOG
     * event is sent and the count starts over.
     */
    private int packetsSinceReset = 0;
    /**
     * Seconds from AppUtils.nowSeconds at the last packet with nothing remaining; tick restarts a
     * finished read only once the clock has moved past it.
     */
    private long lastReadTime = 0L;
    /**
     * Raised only by a CONTINUE_READ event and never cleared in this class; it lets a finished
     * read restart and stops the per-packet progress reports.
     */
    private boolean continueRead = false;
    /**
     * Zero means no car matched in the constructor, and tick then fails.
     */
    private int carId = 0;
    /**
     * A value of -1 means usage was not measured yet, which makes tick call startReading instead
     * of restart.
     */
    private int usedFlashBytes = -1;
    /**
     * Stays 0 until the first complete download sets it to 1; any non-zero value mutes
     * reportProgress.
     */
    private int retries;
    /**
     * Running total of accepted packet bytes, cleared when usage is measured; it is the numerator
     * of the progress fraction.
     */
    private int receivedBytes = 0;
    private final EventReader tripCollector;

    public FlashReader(ReaderCallback readerCallback) {
        super.init(readerCallback);
        tripCollector = new EventReader();
        final DeviceProtocol protocol = new DeviceProtocol();
        final List<Byte> cancelData = protocol.buildCancelRequest();
        requests.add(new DataRequest(cancelData, 5000, 0, protocol.getBuilder()));
        final List<Byte> startData = protocol.buildResetRequest();
        requests.add(new DataRequest(startData, 3000, 0, protocol.getBuilder()));
        // Takes the first car whose param3 equals TripState.reset(); its id tags every saved event
        // and the VIN message.
        for (CarData car : new CarSyncManager().getCars()) {
            final String resetMap = car.getParam3();
            if (resetMap != null && resetMap.equals(TripState.reset())) {
                carId = car.getId();
                break;
            }
        }
        TripState.ensureTimestamp();
    }

    @Override
    public void tick() {
        if (requests.isEmpty()) {
            Logger.logWarning("No EVENT read messages!");
            super.fail(Logger.getCallerTag());
            return;
        }
        if (carId == 0) {
            Logger.logWarning("Bad car id: " + carId + "!");
            super.fail(Logger.getCallerTag());
            return;
        }
        // A finished read with continueRead set restarts from index 0 once a later second has
        // begun; otherwise the task succeeds.
        if (finished) {
            if (continueRead && AppUtils.nowSeconds() > lastReadTime) {
                this.restart(false);
                return;
            }
            super.succeed();
            return;
        }
        // The first tick sends the reset request at index 1; later ticks go through restart and
        // send index 0.
        if (usedFlashBytes == -1) {
            startReading();
            return;
        }
        restart(false);
    }

    @Override
    public void onEvent(Event event, String description) {
        if (!continueRead && event == Event.CONTINUE_READ) {
            continueRead = true;
        }
    }

    @Override
    public String onDataSent(Event event) {
        return null;
    }

    @Override
    public void onText(String text) {

    }

    @Override
    public void stop() {
        // Setting aborted first makes the final progress call send the finish action 401.
        aborted = true;
        reportProgress(true);
        super.abort();
    }

    @Override
    public void onFinished() {

    }

    /**
     * Every value callback is logged as an error code and ends the read through finish.
     */
    @Override
    public void onValue(int value, int param1) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(value));
        if (!aborted) {
            finish(Logger.getCallerTag());
        }
    }

    @Override
    public void onRawResponse(String rawResponse) {
        Logger.logWarning("Not meta response: " + rawResponse);
        super.fail(Logger.getCallerTag());
    }

    @Override
    public void onDataReceived(ParsedResponse response) {
        if (aborted) {
            return;
        }
        // Status 0 sends whatever processResponse left at currentIndex, normally the range request
        // it just appended.
        final int status = processResponse(response);
        if (status == 0) {
            attempts = 0;
            sendCurrentRequest();
        } else if (status == -6) {
            listener.handleEvent(Event.ALL_EVENTS_READ, "");
            super.succeed();
        } else {
            //resend, if retry attempt is allowed
            attempts++;
            // A failed group has already trimmed the list inside processResponse, so a
            // currentIndex above 0 has no entry left, and the read ends through finish instead of
            // resending.
            if (currentIndex < requests.size() && attempts < requests.get(currentIndex).getLength()) {
                TripState.rideErrors++;
                sendCurrentRequest();
            } else {
                finish(Logger.getCallerTag());
            }
        }
    }

    @Override
    public void onErrorCode(int code) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(code));
        //resend, if retry attempt is allowed
        if (!aborted) {
            // Unlike the parse-error path, this counter rises even when no resend follows.
            TripState.rideErrors++;
            attempts++;
            if (currentIndex < requests.size() && attempts < requests.get(currentIndex).getLength()) {
                sendCurrentRequest();
            } else {
                finish(Logger.getCallerTag());
            }
        }
    }

    /**
     * With no connection left the task fails. Otherwise a read that already reached finished
     * reports FAIL_ON_COMPLETE and still succeeds.
     */
    private void finish(String caller) {
        if (ObdConnection.getInstance() == null) {
            //no engine anymore
            super.fail(caller);
            return;
        }
        if (finished) {
            listener.handleEvent(Event.FAIL_ON_COMPLETE, "");
            super.succeed();
        } else {
            super.fail(caller);
        }
    }

    private void startReading() {
        currentIndex = 1;
        attempts = 0;
        final ObdConnection connEngine = ObdConnection.getInstance();
        if (connEngine != null) {
            connEngine.setCallback(this);
            sendCurrentRequest();
        } else {
            Logger.logDebug("No BT engine!");
            super.fail(Logger.getCallerTag());
        }
    }

    /**
     * Drops every request after index 0 and resets the counters. With continueFlow true nothing is
     * sent here, because onDataReceived sends index 0 after processResponse returns 0.
     */
    private void restart(boolean continueFlow) {
        trimRequests();
        currentIndex = 0;//reset
        attempts = 0;
        packetsSinceReset = 0;
        if (!continueFlow) {
            final ObdConnection connEngine = ObdConnection.getInstance();
            if (connEngine != null) {
                connEngine.setCallback(this);
                sendCurrentRequest();
            } else {
                Logger.logDebug("No BT engine!");
                super.fail(Logger.getCallerTag());
            }
        }
    }

    // returns 0 to go on, -6 when all events are read, other values on errors
    private int processResponse(ParsedResponse response) {
        // The response is interpreted by the command of the request that was sent.
        final int command = requests.get(currentIndex).getCode();
        if (command == ByteUtil.encodeCommand(32, Action.GET)) {
            //reading percent
            if (response != null && response.getPayload() instanceof PercentageReading) {
                final PercentageReading used = (PercentageReading) response.getPayload();
                // Usage is measured minus baseline, for example 7200 - 1200 = 6000 bytes, and the
                // flow then returns to index 0.
                usedFlashBytes = used.getMeasured() - used.getBaseline();
                Logger.logDebug("Used flash bytes: " + usedFlashBytes);
                receivedBytes = 0;
                restart(true);
                return 0;
            }
        }
        // Anything other than a data block answering command 12 or 13 SET returns -4 before any
        // trimming, so onDataReceived resends the same request.
        if ((command != ByteUtil.encodeCommand(12, Action.SET) &&
                command != ByteUtil.encodeCommand(13, Action.SET))
                || response == null || !(response.getPayload() instanceof DataBlock)) {
            return -4;
        }
        final DataBlock pack = (DataBlock) response.getPayload();
        if (AppConfig.isDebug()) {
            Logger.logDebug("Packet number: " + pack.getPacketNumber() + ", remaining: " + pack.getRemaining() + " Kbytes");
            for (MessageBundle messageGroup : pack.getGroups()) {
                final String time = TimeFormatter.formatDateTime(messageGroup.getTimestamp());
                Logger.logDebug("GROUP(" + messageGroup.getMessages().size() + "), ts: " + messageGroup.getTimestamp() + " - " + time);
                for (final Message2 mes : messageGroup.getMessages()) {
                    Logger.logDebug("ID(" + mes.getType() + "), packet: " + mes);
                }
            }
        }
        int status = 0;
        // The first failing group stops the loop, so later groups in the same packet are not
        // saved.
        for (MessageBundle group : pack.getGroups()) {
            status = parseGroup(group);
            if (status != 0) {
                break;
            }
        }
        trimRequests();
        if (status == 0) {
            //no packets remaining
            int remaining = pack.getRemaining();
            // A zero remaining count is distrusted while bytes still arrive below usage. For
            // example, 1000 received plus 200 in this packet gives 1200, which is under 6000, so
            // remaining becomes 1 and another packet is requested.
            if (remaining == 0) {
                final int recvCount = receivedBytes + pack.getReceivedBytes();
                if (recvCount > receivedBytes && recvCount < usedFlashBytes) {
                    Logger.logDebug("Bad zero remaining, received: " + recvCount + ", flash usage: " + usedFlashBytes);
                    remaining = 1;
                }
            }
            if (remaining <= 0) {
                reportProgress(true);
                // The first completion sets retries to 1, which also silences later progress
                // reports.
                if (retries < 2) {
                    retries = 1;
                } else {
                    finished = true;
                }
                lastReadTime = AppUtils.nowSeconds();
                return -6;
            }
            // The range request carries this packet's number and byte count and becomes the next
            // request sent.
            addNextPacketRequest(pack);
            receivedBytes += pack.getReceivedBytes();
            if (!continueRead && usedFlashBytes > 500) {
                reportProgress(false);
            }
            packetsSinceReset++;
            if (packetsSinceReset > 20) {
                Logger.logFine("RESET WATCHDOG");
                listener.handleEvent(Event.RESET_WATCHDOG, "");
                packetsSinceReset = 0;
            }
        } else if (status == -4) {
            Logger.logDebug("Ignored BAD parsing status: " + status + ", sends ACK and continue..");
            addNextPacketRequest(pack);
            reportProgress(false);
            return 0;
        }
        return status;
    }

    private void addNextPacketRequest(DataBlock currentPack) {
        Logger.logFine("packetNumber: " + currentPack.getPacketNumber() + ", received: " + currentPack.getReceivedBytes() + ", remaining: " + currentPack.getRemaining());
        final DeviceProtocol protocol = new DeviceProtocol();
        final List<Byte> nextData = protocol.buildRangeRequest(currentPack.getPacketNumber(), currentPack.getReceivedBytes());
        requests.add(new DataRequest(nextData, 6000, 0, protocol.getBuilder()));
        // Pointing at the new last entry makes it the request sendCurrentRequest sends next.
        currentIndex = requests.size() - 1;
    }

    /**
     * Keeps only index 0; a list of one entry is left as is.
     */
    private void trimRequests() {
        if (requests.size() > 1) {
            requests.subList(1, requests.size()).clear();
        }
    }

    private int parseGroup(MessageBundle group) {
        // One EventData per group, stamped with the group's timestamp and carId.
        final EventData result = new EventData();
        result.setUnixTime(group.getTimestamp());
        result.setSequence(carId);

        // An empty group keeps -4. Every message sets the status to 0 before its type check.
        int status = -4;//group without messages
        for (Message2 frame : group.getMessages()) {
            status = 0;//ok
            // Types with a bare break are accepted but add nothing. An unknown type or a payload
            // of the wrong class gives -3 and stops the group.
            switch (frame.getType()) {
                case 16: {
                    break;
                }
                case 19: {
                    if (!(frame instanceof GpsPosition)) {
                        status = -3;
                        break;
                    }
                    result.setGpsInfo((GpsPosition) frame);
                    break;
                }
                case 25: {
                    break;
                }
                case 28: {
                    break;
                }
                case 29: {
                    break;
                }
                case 34: {
                    break;
                }
                case 35: {
                    break;
                }
                case 40: {
                    if (!(frame instanceof PositionWithDop)) {
                        status = -3;
                        break;
                    }
                    final GpsPosition position = ((PositionWithDop) frame).getPosition();
                    if (position != null) {
                        result.setGpsInfo(position);
                    } else {
                        status = -3;
                    }
                    break;
                }
                case 43: {
                    break;
                }
                case 51: {
                    break;
                }
                case 68: {
                    if (!(frame instanceof ObdData)) {
                        status = -3;
                        break;
                    }
                    final ObdData data = (ObdData) frame;
                    // Only a complete OBD record is stored, and its VIN is also passed to
                    // TripState under carId.
                    if (data.isComplete()) {
                        result.setEngineInfo(data);
                        TripState.setMessage(carId, data.getVin());
                    }
                    break;
                }
                default: {
                    Logger.logWarning("Unhandled ID: " + frame.getType() + "!");
                    status = -3;
                    break;
                }
            }
            if (status != 0) {
                return status;
            }
        }
        // An event is saved only if some data was collected; a failed save turns the group into
        // -3.
        if (result.hasAnyData()) {
            TripState.rideCount++;
            if (!tripCollector.saveEvent(result)) {
                status = -3;
            }
        }
        return status;
    }

    private void sendCurrentRequest() {
        // Fails the task instead of throwing when currentIndex is past the list or no connection
        // exists.
        if (currentIndex >= requests.size()) {
            super.fail(Logger.getCallerTag());
            return;
        }
        final DataRequest request = requests.get(currentIndex);
        final ObdConnection connEngine = ObdConnection.getInstance();
        if (connEngine != null) {
            connEngine.sendRequest(request);
        } else {
            super.fail(Logger.getCallerTag());
        }
    }

    private void reportProgress(boolean finish) {
        // Nothing is reported once finished is set or retries is non-zero.
        if (finished || retries != 0) {
            return;
        }
        float progress = (float) receivedBytes;
        // Without a positive usage figure only a final report goes out, so no division by zero or
        // by a negative value happens.
        if (usedFlashBytes > 0) {
            progress /= usedFlashBytes;
        } else if (!finish) {
            return;
        }
        if (finish || aborted) {
            LogbookService.sendSubTypeAction(401, 0, 0, "");
        } else {
            // For example, 1500 of 6000 bytes gives 0.25, which is sent as 25 with action 405.
            LogbookService.sendSubTypeAction(405, Math.round(progress * 100), 0, "");
        }
    }
}
