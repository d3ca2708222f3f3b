/*
 * Reads the vehicle's VIN over the OBD connection as one read step, using the "0901" and "0902"
 * requests and their expected reply prefixes. tick clears the trip's VIN, then sends 0901 when
 * secondary flag 1 is set, or 0902 when only flag 2 is set, or succeeds at once. onRawResponse
 * moves from 0901 to 0902 when flag 2 is set, and after 0902 parses the hex reply into text,
 * storing it only when it is 17 characters long. Parsed packets, value callbacks and error codes
 * all fail the step.
 */
package com.milerel.logbook.service.state;

import android.util.SparseArray;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.data.ObdCommand;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.IntParseResult;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ParsedResponse;

import java.util.ArrayList;
import java.util.List;

public class VinReadTask extends ReadTask implements ObdConnection.ObdCallback, EventListener2 {
    /**
     * Index 0 holds the 0901 request and index 1 holds the 0902 request; pidIndex selects between
     * them.
     */
    private final List<ObdCommand> pidRequests = new ArrayList<>();

    /**
     * Stays at -1 until tick sets it to 0 or 1.
     */
    private int pidIndex = -1;

    // CONSTRUCTOR *********************************************************************************

    public VinReadTask(ReaderCallback callback) {
        super.init(callback);

        if (pidRequests.isEmpty()) {
            pidRequests.add(new ObdCommand("0901", "49 01 ", "5000", "0", "0"));
            pidRequests.add(new ObdCommand("0902", "49 02 ", "5000", "0", "0"));
        }
    }

    // METHODS *************************************************************************************

    @Override
    public void onEvent(Event event, String serial) {
        // Nothing to do here
    }

    @Override
    public void tick() {
        pidIndex = 0;
        // The VIN is cleared first, so a skipped, rejected or failed read leaves it empty.
        TripState.getTripRecord().setVin("");
        ObdConnection obdConnection = ObdConnection.getInstance();
        if (TripState.getSecondaryFlag(1)) {
            if (obdConnection != null) {
                obdConnection.setCallback(this);
                obdConnection.sendCommand(pidRequests.get(pidIndex));
            } else {
                super.fail(Logger.getCallerTag());
            }
        } else {
            if (TripState.getSecondaryFlag(2)) {
                // With only flag 2 set, the 0901 request is skipped and 0902 is sent directly.
                pidIndex++; // Skip

                if (obdConnection != null) {
                    obdConnection.setCallback(this);
                    obdConnection.sendCommand(pidRequests.get(pidIndex));
                } else {
                    super.fail(Logger.getCallerTag());
                }
            } else {
                super.succeed();
            }
        }
    }

    @Override
    public void stop() {
        super.abort();
    }

    @Override
    public void onValue(int errorCode, int value) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(errorCode));
        super.fail(Logger.getCallerTag());
    }

    @Override
    public String onDataSent(Event event) {
        // Nothing to do
        return null;
    }

    @Override
    public void onText(String message) {
        // Nothing to do
    }

    @Override
    public void onFinished() {
        // Nothing to do here
    }

    @Override
    public void onDataReceived(ParsedResponse parsedResponse) {
        super.fail(Logger.getCallerTag());
    }

    @Override
    public void onRawResponse(String rawResponse) {
        // The content of the 0901 reply is not examined; its arrival only decides whether to go on
        // to 0902.
        if (pidIndex == 0) {
            if (TripState.getSecondaryFlag(2)) {
                pidIndex++; // Skip

                ObdConnection obdConnection = ObdConnection.getInstance();
                if (obdConnection != null) {
                    // The callback was already set in tick, so only the command is sent here.
                    obdConnection.sendCommand(pidRequests.get(pidIndex));
                } else {
                    super.fail(Logger.getCallerTag());
                }
            } else {
                super.succeed();
            }
        } else {
            int errorCode = checkResponse(rawResponse);
            if (errorCode == 0) {
                String VIN = parseVin(rawResponse);
                // A parsed VIN of any other length is discarded, but the step still succeeds.
                if (VIN.length() == 17) {
                    TripState.getTripRecord().setVin(VIN);
                }

                super.succeed();
            } else if (errorCode == -10) { // Negative 7F response
                super.succeed();
            } else {
                super.fail(Logger.getCallerTag());
            }
        }
    }

    @Override
    public void onErrorCode(int code) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(code));
        super.fail(Logger.getCallerTag());
    }

    private int checkResponse(String rawResponse) {
        int errorCode = 0;

        String expectedPrefix = pidRequests.get(pidIndex).getModel();
        // The prefix is the ObdCommand's model text, for example "49 02 " for the 0902 request.
        if (rawResponse.startsWith(expectedPrefix)) {
            errorCode = 0;
        } else if (rawResponse.startsWith("7F ")) {
            // This means vehicle does not support VIN PIDs, even though it says it does
            Logger.logDebug("a_response: " + rawResponse);
            Logger.logWarning("VIN not supported even though 0900 PIDs claims it is");
            errorCode = -10;
        } else {
            Logger.logDebug("Bad response: " + rawResponse + " vs " + expectedPrefix);
            errorCode = -4;
        }

        return errorCode;
    }

    private String parseVin(String response) {
        ObdConnection obdConnection = ObdConnection.getInstance();
        // With no connection the protocol defaults to 0, which falls to the no-frame-index case
        // below.
        int protocol = obdConnection != null ? obdConnection.getProtocolNumber() : 0;
        int usefulEnd;

        switch (protocol) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // For protocols 1 to 5, each part starts with 2 hex digits giving its frame index.
                usefulEnd = 2;
                break;

            default:
                usefulEnd = 0;
                break;
        }
        SparseArray<String> clean = new SparseArray<>(5);

        String expectedPrefix = pidRequests.get(pidIndex).getModel();
        if (response.startsWith(expectedPrefix)) {
            // Drops the prefix and every space, leaving one continuous hex string.
            String msg = response.substring(Math.min(expectedPrefix.length(), response.length())).replace(" ", "");
            int partIdx = 0;
            for (int part = 0; part < 5; part++) {
                // Each part is an optional hex frame index followed by 8 hex digits of content
                int partStart = (usefulEnd + 8) * part;
                if (usefulEnd > 0) {
                    // Math.min keeps both ends inside msg, so a short reply yields empty
                    // substrings instead of throwing.
                    partIdx = AppUtils.parseHexInt(msg.substring(Math.min(partStart, msg.length()), Math.min(partStart + usefulEnd, msg.length())));
                } else {
                    partIdx++;
                }

                StringBuilder content = new StringBuilder();
                String cmd = msg.substring(Math.min(partStart + usefulEnd, msg.length()), Math.min(partStart + 8 + usefulEnd, msg.length()));
                // Each pair of hex digits becomes one character only if its value is from 33 to
                // 125, so "31" becomes '1' while spaces and padding are dropped.
                for (int i = 0; i + 2 <= cmd.length(); i = i + 2) {
                    IntParseResult charRes = AppUtils.parseIntResultRadix(cmd.substring(i, i + 2), 16);
                    if (charRes.getSuccess() && charRes.getValue() > 32 && charRes.getValue() < 126) {
                        content.append((char) charRes.getValue());
                    }
                }

                // Frame indexes start at 1, so the content is stored under key partIdx - 1; an
                // existing key is replaced.
                clean.append(partIdx - 1, content.toString());
            }
        }

        StringBuilder VIN = new StringBuilder();
        // clean.get(i) looks up by key, so only keys 0 to size()-1 are joined, in ascending order.
        for (int i = 0; i < clean.size(); ++i) {
            if (clean.get(i) != null) {
                VIN.append(clean.get(i));
            }
        }

        return VIN.toString();
    }

}
