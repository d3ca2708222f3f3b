/*
 * Finds which PIDs the connected car supports by sending one request and turning the flags of the
 * ObdInfo answer into two Boolean lists of 129 and 33 entries. tick succeeds at once if the trip
 * record already holds a PID mask; otherwise it clears the stored flags, sends the request and
 * waits for onDataReceived. onDataReceived maps each flag to a fixed list index. checkPids then
 * encodes the lists as hex masks and stores them only if speed, rpm and one consumption method are
 * present. Every error callback fails the task at once, with no resend.
 */
package com.milerel.logbook.service.ecu.reader;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ObdConnection.ObdCallback;
import com.milerel.logbook.service.data.DataRequest;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.ReadTask;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ByteUtil;
import com.milerel.protocol.DeviceProtocol;
import com.milerel.protocol.ObdInfo;
import com.milerel.protocol.Packet.Action;
import com.milerel.protocol.ParsedResponse;

import java.util.ArrayList;
import java.util.List;

public class SupportedPidsReader extends ReadTask implements ObdCallback, EventListener2 {

    /**
     * Read and written by index, with the index as PID number; the inline comments name 13 speed,
     * 12 rpm, 4 load, 11 map, 15 iat and 16 maf.
     */
    private final List<Boolean> supportedPids01 = new ArrayList<>(129);
    private final List<Boolean> supportedPids09 = new ArrayList<>(33);
    private final DataRequest metaRequest;

    public SupportedPidsReader(ReaderCallback readerCallback) {
        super.init(readerCallback);
        final DeviceProtocol protocol = new DeviceProtocol();
        final List<Byte> disableRequest = protocol.buildDisableRequest();
        // Built once. onDataReceived accepts an answer only if this request's command equals
        // encodeCommand(79, GET).
        metaRequest = new DataRequest(disableRequest, 3000, 0, protocol.getBuilder());
    }

    @Override
    public void tick() {
        if (TripState.getTripRecord().hasPidMask()) {
            super.succeed();
            return;
        }
        //reset
        TripState.setPrimaryFlags((Boolean[]) null);
        TripState.setSecondaryFlags((Boolean[]) null);
        TripState.getTripRecord().setPidMasks("", "", "");
        // Fills both lists with false before the answer arrives, because later code uses set and
        // get on fixed indices, which need the entries to exist.
        for (int i = 0; i < 129; i++) {
            supportedPids01.add(0, false);
            if (i < 33) {
                supportedPids09.add(0, false);
            }
        }
        final ObdConnection connEngine = ObdConnection.getInstance();
        if (connEngine == null || metaRequest == null) {
            super.fail(Logger.getCallerTag());
            return;
        }
        connEngine.setCallback(this);
        connEngine.sendRequest(metaRequest);
    }

    @Override
    public void stop() {
        super.abort();
    }

    @Override
    public void onEvent(Event event, String description) {

    }

    @Override
    public void onText(String text) {

    }

    /**
     * Value, raw-text and error-code callbacks all fail the step without retrying.
     */
    @Override
    public void onValue(int value, int param1) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(value));
        super.fail(Logger.getCallerTag());
    }

    @Override
    public void onRawResponse(String rawResponse) {
        Logger.logWarning("Not meta response: " + rawResponse);
        super.fail(Logger.getCallerTag());
    }

    @Override
    public void onDataReceived(ParsedResponse response) {
        if (metaRequest == null || metaRequest.getCode() != ByteUtil.encodeCommand(79, Action.GET) || response == null) {
            super.fail(Logger.getCallerTag());
            return;
        }
        if (!(response.getPayload() instanceof ObdInfo)) {
            Logger.logWarning("Unprocessed response, type: " + response.getType());
            super.fail(Logger.getCallerTag());
            return;
        }
        final ObdInfo engineInfo = (ObdInfo) response.getPayload();
        // A protocol number below 1 is treated as no car connection.
        if (engineInfo.getProtocol() < 1) {
            Logger.logDebug("Meta reader not connected!");
            super.fail(Logger.getCallerTag());
            return;
        }
        // The set calls below, not these log labels, decide which index each getter feeds.
        Logger.logDebug("PROTOCOL: " + engineInfo.describeProtocol()
                + ", Supported VIN: " + engineInfo.isEngineRunning()
                + ", SPEED: " + engineInfo.isMilOn()
                + ", RPM: " + engineInfo.isDtcAvailable()
                + ", ENGINE LOAD: " + engineInfo.isSleeping()
                + ", MAP: " + engineInfo.isObdReady()
                + ", MAF: " + engineInfo.isTripActive()
                + ", IAT: " + engineInfo.isCanEnabled()
        );
        //check additional pids 9
        supportedPids09.set(1, engineInfo.isEngineRunning());
        //check additional pids 1
        if (engineInfo.isMilOn()) {
            supportedPids01.set(13, true);
        }
        if (engineInfo.isDtcAvailable()) {
            supportedPids01.set(12, true);
        }
        if (engineInfo.isSleeping()) {
            supportedPids01.set(4, true);
        }
        if (engineInfo.isObdReady()) {
            supportedPids01.set(11, true);
        }
        if (engineInfo.isTripActive()) {
            supportedPids01.set(16, true);
        }
        if (engineInfo.isCanEnabled()) {
            supportedPids01.set(15, true);
        }
        if (engineInfo.isLogging()) {
            supportedPids01.set(94, true);
        }
        // Flags the answer does not report stay false from tick.
        if (checkPids()) {
            super.succeed();
        } else {
            super.fail(Logger.getCallerTag());
        }
    }

    @Override
    public void onErrorCode(int code) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(code));
        super.fail(Logger.getCallerTag());
    }

    @Override
    public void onFinished() {

    }

    @Override
    public String onDataSent(Event event) {
        return null;
    }

    /**
     * The hex masks are built before checkConsumptionMethods clears entries. The stored strings
     * therefore keep the flags as received, while the Boolean arrays hold the pruned set.
     */
    private boolean checkPids() {
        final String pidMask01 = toPidString(supportedPids01);
        final String pidMask09 = toPidString(supportedPids09);
        final String pidMask = pidMask01 + pidMask09;
        Logger.logDebug("pidMask: " + pidMask);
        Logger.logDebug("pidMask01: " + pidMask01);
        Logger.logDebug("pidMask09: " + pidMask09);
        if (checkConsumptionMethods()) {
            TripState.getTripRecord().setPidMasks(pidMask, pidMask01, pidMask09);
            TripState.setPrimaryFlags(supportedPids01.toArray(new Boolean[supportedPids01.size()]));
            TripState.setSecondaryFlags(supportedPids09.toArray(new Boolean[supportedPids09.size()]));
            return true;
        } else {
            Logger.logWarning("PIDs not ok, step failed");
            // On failure nothing is stored, so the trip record keeps the empty masks set in tick
            // and the next tick runs the check again.
            LogbookService.showDialog(205);
            ServiceStatus.setNetworkStatus("Unsupported car", 2);
            return false;
        }
    }

    /**
     * Keeps one consumption method, tried in this order: 94 alone, then 16 with 4, then 11 with 4
     * and 15, clearing the flags of methods not chosen. For example, 4, 12, 13 and 16 set picks
     * the second method, clears 11 and 15 and returns true. With 4, 11, 12 and 13 set but not 15,
     * it falls to the last branch and returns false.
     */
    private boolean checkConsumptionMethods() {
        boolean ok = true;
        boolean mapOk = true;
        if (supportedPids01.get(94)) {
            //pid 94 overrides the other methods
            supportedPids01.set(16, false);//maf
            supportedPids01.set(11, false);//map
            supportedPids01.set(15, false);//iat
            supportedPids01.set(4, false);//load
        } else if (supportedPids01.get(16) && supportedPids01.get(4)) {//maf
            supportedPids01.set(11, false);
            supportedPids01.set(15, false);//iat
        } else if (supportedPids01.get(11) && supportedPids01.get(4) && supportedPids01.get(15)) {//map
            //ok
        } else {
            Logger.logWarning("None of consumption calculation methods supported!");
            mapOk = false;
            supportedPids01.set(11, false);
            supportedPids01.set(15, false);//iat
            supportedPids01.set(4, false);//load
        }
        // Speed (13) and rpm (12) are required whichever method was kept.
        if (!supportedPids01.get(13)) {//speed
            ok = false;
        }
        if (!supportedPids01.get(12)) {//rpm
            ok = false;
        }
        if (!mapOk) {
            ok = false;
        }
        return ok;
    }

    /**
     * Packs four flags into each hex byte, lowest index in bit 0, while i stays below the size. A
     * list of 129 gives 32 bytes covering indices 0 to 127, and a list of 33 gives 8 bytes
     * covering 0 to 31, so the last index of each list is not encoded. For example, 12, 13 and 15
     * set give 0x01|0x02|0x08 = 0x0B for i = 16.
     */
    private String toPidString(List<Boolean> pidList) {
        String pidMask = "";
        for (int i = 4; i < pidList.size(); i += 4) {
            int byteVal = 0;
            if (pidList.get(i - 4)) {
                byteVal |= 0x01;
            }
            if (pidList.get(i - 3)) {
                byteVal |= 0x02;
            }
            if (pidList.get(i - 2)) {
                byteVal |= 0x04;
            }
            if (pidList.get(i - 1)) {
                byteVal |= 0x08;
            }
            pidMask += ByteUtil.toHexByte(byteVal);
        }
        return pidMask;
    }
}
