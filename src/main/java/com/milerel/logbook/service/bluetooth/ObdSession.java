package com.milerel.logbook.service.bluetooth;

import com.crashlytics.android.Crashlytics;
import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.LooperServiceIpc;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Runs OBD auto-detection as a chain of command/response steps. Each reply arrives in onResponse
 * and is handled according to currentStep, and the handler then sends the next command. The usual
 * order is 100 (0100, count ECU's), 300 (ATDP), 400 (ATH1), 500 (0100 with headers), 600 (0101),
 * 700 (03), then selectEcu, 800 (ATSH) and 900 (ATST32). A single ECU skips 400 and 500.
 * currentStep 0 means idle and is set by both onSuccess and onFailure.
 */
class ObdSession {

	/**
	 * The response callback listener.
	 */
    private ObdConnection.ObdCallback observer;

    /**
     * OBD protocol handler, passed as parameter to methods.
     */
    private BluetoothObdConnection connection;

    /**
     * Count of the ECU's found in auto-detect process.
     */
    private int ecuCount;

    /**
     * The address of the engine ECU in auto-detect process.
     */
    private int engineEcuAddress;

    /**
     * True when auto-detect OBD protocol returned: ISO 9141-2, ISO 14230-4 or SAE J1850.
     */
    private boolean isLegacyProtocol;

    /**
     * The addressing mode.
     */
    private AddressingMode addressingMode;

    /**
     * The OBD protocol selected at auto detection.
     */
    private int protocol;

    /**
     * Current auto detection step.
     */
    private int currentStep;

    /**
     * Retry count before sending failure.
     */
    private int retryCount;

    /**
     * Offset in characters for each protocol where the actual data starts in the response.
     */
    private int dataOffset;

    /**
     * Supported PID bytes of the ECU that answered 0100 with the most PID's.
     * This ECU is taken as the engine ECU; the bytes in front of its response
     * give its address.
     */
    private String mostPids = "";

    /**
     * The header used for multi ECU setup.
     * The motor ecu header length can differ per protocol.
     */
    private String motorEcuHeader = "";

    /**
     * True when running inside the service; otherwise the service is reached through the binder.
     */
    private final boolean useService;

    //--------------------------------------------------------------------------------------------------

	/**
	 * Constructor.
     * @param a_dependency true when the service can be used directly.
     */
    ObdSession(boolean a_dependency) {
        useService = a_dependency;
	}

    //--------------------------------------------------------------------------------------------------
    // Public methods

    /**
     * Setter for the observer adapter.
     * @param a_callback the observer.
     */
    public void setCallback(ObdConnection.ObdCallback a_callback) {
        this.observer = a_callback;
    }

    /**
     * Getter for the protocol.
     * @return the protocol number.
     */
    int getProtocol() {
        return protocol;
    }

    /**
     * Sets the connection and switches from physical to functional addressing.
     * Fails when the session isn't using physical addressing.
     * @param a_protocol given ObdProtocol handler.
     */
    void connect(BluetoothObdConnection a_protocol) {
        this.connection = a_protocol;

        // Prepare for optimized bluetooth transmission
        // by swapping from physical call to functional.
        switch (protocol) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Only a session that ended detection in PHYSICAL mode can switch. A second call,
                // or a call after a single-ECU or two-ECU legacy detection, reports failure.
                if(addressingMode == AddressingMode.PHYSICAL) {
                    addressingMode = AddressingMode.FUNCTIONAL;
                    // Reuses steps 800 and 900, so a successful switch ends in onSuccess as
                    // detection does. buildEcuHeader(true) also stores motorEcuHeader for
                    // filterByHeader.
                    currentStep = 800;
                    sendCommand( "ATSH" + buildEcuHeader(true), 3000 );
                } else {
                    onFailure();
                }
                break;
            case 0:
            default:
                onFailure();
                break;
        }
    }

    /**
     * Resets the session settings and starts identifying the ECU's.
     * @param a_connection given ObdProtocol handler.
     */
    void initialize(BluetoothObdConnection a_connection) {
        this.connection = a_connection;
        protocol = 0;
        isLegacyProtocol = false;
        addressingMode = AddressingMode.NONE;
        ecuCount = 0;
        currentStep = 100;
        // This is the retry budget used by onError at step 100.
        retryCount = 3;
        dataOffset = 0;
        sendCommand("0100", 15000); // Dummy request & get number of ECU's
    }

    /**
     * @return true while auto detection is running.
     */
    boolean isRunning() {
        // Any non-zero step counts as detecting, including steps 800 and 900 reached from connect.
        return currentStep > 0;
    }

    //--------------------------------------------------------------------------------------------------
    // Observer methods

    /**
     * Identify the command and act upon, correct error response will have back the command
     * with OK in it.
     * @param a_response message back from OBD.
     */
    void onResponse(String a_response) {

        switch(currentStep) {
            // Identification of the number of ECU's and the one with most PID's.
            case 100: {

                scanEcuResponses(a_response);

                // ecuCount is the number of lines holding "41 00 ", so 0 means no ECU answered.
                if (ecuCount > 0) {
                    addressingMode = AddressingMode.DEFAULT;
                    currentStep = 300;
                    sendCommand("ATDP", 3000); // Display protocol
                } else {
                    Logger.logDebug("No Ecu's found!, a_response: " + a_response);

                    onFailure();
                }
                break;
            }
            // Resetting back to auto protocol
            case 200: {

                // Step 200 is only reached after ATSP0. An OK restarts the ECU count with a fresh
                // 0100 and the long 15000 timeout.
                if(a_response.contains("OK")) {
                    addressingMode = AddressingMode.NONE;
                    currentStep = 100;
                    sendCommand("0100", 15000); // Dummy request & get number of ECU's
                } else {
                    Logger.logDebug("m_currentStep: " + currentStep + ", a_response: " + a_response);

                    onFailure();
                }

                break;
            }
            // Retrieve OBD protocol
            case 300: {

                detectProtocol(a_response);

                if (protocol > -1) {

                    // With one ECU, headers are not switched on and steps 400 and 500 are skipped,
                    // so addressingMode stays DEFAULT.
                    if (ecuCount == 1) {
                        currentStep = 600;
                        sendCommand("0101", 3000);
                    } else {
                        currentStep = 400;
                        sendCommand("ATH1", 3000);  // Get header of frames
                    }
                } else {
                    Logger.logDebug("Couln't parse OBD protocol, a_response: " + a_response);

                    onFailure();
                }

                break;
            }
            // Equip frame headers
            case 400: {
                if(a_response.contains("OK")) {
                    addressingMode = AddressingMode.HEADERS;

                    currentStep = 500;
                    sendCommand("0100", 3000); // Dummy request & get Engine ECU
                } else {
                    Logger.logDebug("m_currentStep: " + currentStep + ", a_response: " + a_response);

                    onFailure();
                }

                break;
            }
            // Identify engine ECU
            case 500: {
                parseEngineEcu(a_response);

                // parseEngineEcu puts a default in place of 0, so an address missing from the
                // reply does not by itself stop detection.
                if (engineEcuAddress > 0) {
                    // dataOffset is only set here. On the single-ECU path it stays 0, which makes
                    // extractData, stripFrameHeaders and filterByHeader return their input
                    // unchanged.
                    dataOffset = getDataOffset();

                    currentStep = 600;
                    sendCommand("0101", 3000); // Check monitor for DTC
                } else {
                    Logger.logDebug("No EMC address found!, a_response: " + a_response);

                    onFailure();
                }

                break;
            }
            // Check for DTC
            case 600: {
                if (readMonitorStatus(a_response) > 0) {
                    currentStep = 700;
                    sendCommand("03", 3000);
                } else {
                    selectEcu();
                }

                break;
            }
            // Read DTC
            case 700: {
                parseDtcs(a_response);
                selectEcu();

                break;
            }
            // Header set
            case 800: {
                if(a_response.contains("OK")) {
                    currentStep = 900;
                    sendCommand("ATST32", 3000);
                } else {
                    Logger.logDebug("m_currentStep: " + currentStep + ", a_response: " + a_response);

                    onFailure();
                }

                break;
            }
            // Timeout set
            case 900: {
                if(a_response.contains("OK")) {
                    onSuccess();
                } else {
                    Logger.logDebug("m_currentStep: " + currentStep + ", a_response: " + a_response);

                    onFailure();
                }

                break;
            }
            default: {
                Logger.logDebug("m_currentStep: " + currentStep + ", a_response: " + a_response);

                onFailure();
            }
        }
    }

    /**
     * OBD protocol error handling.
     */
    void onError(int a_error) {
        Logger.logDebug("m_currentStep: " + currentStep + ", a_error: " + ErrorMessages.describeCode(a_error));

        if(currentStep == 100) {
            // retryCount starts at 3, so the first error at step 100 drops it to 2 and switches
            // the adapter back to auto protocol. Later errors resend 0100 until the count falls
            // below zero. That allows one ATSP0 and three more 0100 attempts before failing.
            if (--retryCount >= 0) {
                if(retryCount == 2) {
                    Logger.logDebug("Set auto protocol: ATSP0");

                    currentStep = 200;
                    sendCommand("ATSP0", 3000); // Reset to Auto protocol
                } else {
                    Logger.logDebug("Re-sending: 0100");

                    sendCommand("0100", 15000);
                }
            } else {
                onFailure();
            }
        } else {
            // Errors at any step other than 100 end detection at once, without retries.
            onFailure();
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Private methods

    /**
     * Selects the addressing for the session depending on the number of ECU's found.
     */
    private void selectEcu() {

        if(ecuCount == 1) {
            currentStep = 900;
            sendCommand("ATST32", 3000);
        } else {
            // Two ECU's on a legacy bus keep the current header and only record the engine's reply
            // header, so filterByHeader can drop the other ECU's lines. All other multi-ECU setups
            // address the engine ECU directly.
            if(ecuCount == 2 && isLegacyProtocol) {
                motorEcuHeader = buildResponseHeader();

                currentStep = 900;
                sendCommand("ATST32", 3000);
            } else {
                addressingMode = AddressingMode.PHYSICAL;

                currentStep = 800;
                sendCommand("ATSH" + buildEcuHeader(false), 3000);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Format response

    /**
     * Checks if a_input is not null and calls for the correct isolation.
     * If it's not a correct conversion, the result won't be changed.
     *
     * @param a_header Header set on OBD.
     * @param a_input  Message to be formatted to hex bytes.
     * @return formatted hex bytes.
     */
    String formatResponse(String a_header, String a_input) {
        // DEFAULT is set once ECU's are found and is replaced only on the multi-ECU path at step
        // 400. Single-ECU sessions therefore always go through mergeFrames.
        if(addressingMode == AddressingMode.DEFAULT) {
            return mergeFrames(a_header, a_input);
        } else {
            switch (protocol) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    return extractData(a_header, a_input);
                case 6:
                case 7:
                case 8:
                case 9:
                    return stripFrameHeaders(a_header, a_input);
                case 0:
                    return a_input;
                // An unknown protocol (-1) yields "" instead of the raw input.
                default:
                    return "";
            }
        }
    }

    /**
     * Merges ELM327 lines to valid hex string.
     * <p>
     * Responses starting with "00E" or "014" carry numbered frames ("0:", "1:", ...)
     * whose data is joined.
     * Otherwise lines with the same first 3 or 6 characters, depending on header size,
     * are joined; other lines start a new line.
     *
     * @param a_header Header set on OBD.
     * @param a_input  Message to be formatted to hex bytes.
     * @return merged line.
     */
    private String mergeFrames(String a_header, String a_input) {

        String result = null;

        if(a_input == null) {
            result = null;
        } else if (a_input.startsWith("00E \r0:") || a_input.startsWith("014 \r0:")) {
            String[] lines = a_input.split("\r");

            if (lines.length > 1) {
                result = "";

                for (int i = 1; i < lines.length; ++i) {
                    // Line i must carry the prefix "(i-1): ", so frames are expected in order from
                    // "0: ". The first line is skipped because the loop starts at 1. At the first
                    // line that doesn't match, joining stops and the data gathered so far is
                    // returned.
                    String[] splitMessage = lines[i].split((i - 1) + ": ");

                    if (splitMessage.length == 2) {
                        result += splitMessage[1];
                    } else {
                        Logger.logWarning("No header found in split message!, a_response: " + a_input);
                        break;
                    }
                }
            } else {
                result = a_input;
            }
        } else {
            String[] lines = a_input.split("\r");

            if (lines.length > 1) {
                // The leading 3 or 6 characters identify the sender, chosen by a_header length as
                // in extractData. Lines shorter than that are dropped, and a single-line input
                // comes back untrimmed.
                int separator = 3;
                String previousHeader = "";
                result = "";

                if(a_header.length() > 3) {
                    separator = 6;
                }

                for(int i = 0; i < lines.length; ++i) {
                    if(separator <= lines[i].length()) {
                        if(i == 0) {
                            previousHeader = lines[i].substring(0, separator);
                            result = lines[i].trim();
                        } else if(previousHeader.equals(lines[i].substring(0, separator))) {
                            String aligned = lines[i].substring(separator).trim();

                            result += " " + aligned;
                        } else {
                            result += "\r" + lines[i].trim();
                        }
                    }
                }
            }
            else {
                result = a_input;
            }
        }

        return result;
    }

    /**
     * Extract all byte data to a string without redundant information
     * like parity, header data, informational messages, replies...
     *
     * @param a_header Header set on OBD, its length gives the frame header size.
     * @param a_input  Message to be formatted to hex bytes.
     * @return a formatted string of hex bytes.
     */
    private String extractData(String a_header, String a_input) {
        String result;

        if(a_input == null || dataOffset == 0) {
            result = a_input;
        } else {
            int frameHeader = 3;

            if (a_header.length() > 3) {
                frameHeader = 6;
            }

            String[] lines = a_input.split("\r");
            String previousHeader = "";
            String aligned;
            boolean firstAppend = false;
            int endPos;
            result = "";

            for (String input : lines) {
                aligned = input.trim();
                // endPos drops the last byte (two characters) of each trimmed line. For example,
                // "48 6B 10 41 0C 1A F8 A5" with dataOffset 9 gives substring(9, 21), which trims
                // to "41 0C 1A F8".
                endPos = aligned.length() - 2;

                // One line too short for header plus frame prefix discards everything collected,
                // so the result is "" rather than partial data.
                if (dataOffset + frameHeader > endPos) {
                    result = "";
                    break;
                }

                // Lines are grouped by header plus the first 3 or 6 data characters. A line
                // repeating that prefix is a continuation, and only its remaining bytes are
                // appended after a space. A new prefix starts a new "\r"-separated line.
                String mergeHeader = aligned.substring(0, dataOffset + frameHeader);

                if (mergeHeader.equals(previousHeader)) {
                    aligned = " " + aligned.substring(dataOffset + frameHeader, endPos).trim();
                } else {
                    if (firstAppend) {
                        aligned = "\r" + aligned.substring(dataOffset, endPos).trim();
                    } else {
                        aligned = aligned.substring(dataOffset, endPos).trim();
                    }

                    previousHeader = mergeHeader;
                }

                firstAppend = true;
                result += aligned;
            }

            result = result.trim();
        }

        return result;
    }

    /**
     * Strip all byte data to a string without redundant information
     * like parity, header data, informational messages, replies...
     *
     * @param a_header Header set on OBD, decides the size of the first frame header.
     * @param a_input  Message to be formatted to hex bytes.
     * @return a formatted string of hex bytes.
     */
    private String stripFrameHeaders(String a_header, String a_input) {
        String result;

        if (a_input == null || dataOffset == 0) {
            result = a_input;
        } else {
            int frameHeader = 3;

            // Only the first line of a response whose a_header starts with "0902" or "03\r" skips
            // 6 characters after the ID. frameHeader drops back to 3 at the end of every
            // iteration.
            if (a_header.startsWith("0902") || a_header.startsWith("03\r")) {
                frameHeader = 6;
            }

            String[] lines = a_input.split("\r");
            String previousHeader = "";
            String aligned;
            boolean firstAppend = false;
            result = "";

            for (String input : lines) {
                aligned = input.trim();

                if (dataOffset + frameHeader > aligned.length()) {
                    result = "";
                    break;
                }

                // Unlike extractData, grouping here uses only the ID part, and no trailing byte is
                // removed. For example, "7E8 06 41 0C 1A F8" with dataOffset 4 and frameHeader 3
                // gives "41 0C 1A F8".
                String mergeHeader = aligned.substring(0, dataOffset);

                if (mergeHeader.equals(previousHeader)) {
                    aligned = " " + aligned.substring(dataOffset + frameHeader).trim();
                } else {
                    if (firstAppend) {
                        aligned = "\r" + aligned.substring(dataOffset + frameHeader).trim();
                    } else {
                        aligned = aligned.substring(dataOffset + frameHeader).trim();
                    }

                    previousHeader = mergeHeader;
                }

                firstAppend = true;
                frameHeader = 3;
                result += aligned;
            }

            result = result.trim();
        }

        return result;
    }

    //--------------------------------------------------------------------------------------------------
    // Parsing methods

    /**
     * Counts ECU's and tries to find the address of the engine ECU.
     * <p>
     * All byte information consists of hex pairs only.
     * For each 41 00 signature found, it is seen as pid response for one ECU.
     *
     * @param a_ecuResponse string block to parse for ecu responses.
     */
    private void scanEcuResponses(String a_ecuResponse) {
        String[] bytes;
        int currentBit;
        int mostPidCount = 0;
        int pidsStartIndex;
        int sumBits;
        String currentPids;

        // Reset so that a repeated 0100 after a retry or ATSP0 counts from zero.
        ecuCount = 0;
        mostPids = "";

        // Lines are walked from last to first, and a line only wins on a strictly higher bit
        // count. Among ECU's with equal counts, the one on the last line of the response is kept.
        String[] allEcuPids = a_ecuResponse.split("\r");

        // Get all the supported PIDs by all the ECU's.
        // Define the ECM as the ECU with most PID's available.
        for (int i = allEcuPids.length - 1; i >= 0; i--) {
            pidsStartIndex = allEcuPids[i].indexOf("41 00 ");
            if(pidsStartIndex > -1) {
                ecuCount++;
                currentPids = allEcuPids[i].substring(pidsStartIndex+6);
                bytes = currentPids.split(" ");
                sumBits = 0;
                for (String aByte : bytes) {
                    currentBit = AppUtils.parseHexInt(aByte);
                    // The number of set bits is the number of supported PID's. For example, "BE 3F
                    // A8 13" gives 6 + 6 + 3 + 3 = 18.
                    sumBits += Integer.bitCount(currentBit);
                }
                if (sumBits > mostPidCount) {
                    mostPidCount = sumBits;
                    // mostPids stays "" when no line has any bit set, and parseEngineEcu then
                    // falls back to a default address.
                    mostPids = currentPids;
                }
            }
        }

        if(AppConfig.isDebugLogging()) {
            Logger.logDebug("m_mostPids: " + mostPids);
        }
    }

    /**
     * Parse engine ecu id.
     * Reads the address in front of the response with the most PID's.
     *
     * @param a_ecuResponse response to 0100 with headers on.
     */
    private void parseEngineEcu(String a_ecuResponse) {
        int indexEmc = 0;

        engineEcuAddress = 0;

        // With a null or empty response indexEmc stays 0, and indexOf gives -1 when the pattern is
        // absent. Both fail every bound check below and lead to the default address.
        if (!AppUtils.isNullOrEmpty(a_ecuResponse)) {
            indexEmc = a_ecuResponse.indexOf("41 00 " + mostPids);
        }

        if (!mostPids.isEmpty()) {
            switch (protocol) {
                case 6:
                case 8:
                    // For 11-bit CAN, in a line such as "7E8 06 41 00 ..." the "41 00" starts at
                    // index 7, so substring(0, 3) gives "7E8".
                    if (indexEmc >= 7) {
                        engineEcuAddress = AppUtils.parseHexInt(a_ecuResponse.substring(indexEmc - 7, indexEmc - 4));
                    }
                    break;
                case 7:
                case 9:
                    // For 29-bit CAN, in a line such as "18 DA F1 10 06 41 00 ..." the "41 00"
                    // starts at index 15, so substring(9, 11) gives "10", the byte before the
                    // length byte.
                    if (indexEmc >= 6) {
                        engineEcuAddress = AppUtils.parseHexInt(a_ecuResponse.substring(indexEmc - 6, indexEmc - 4));
                    }
                    break;
                default:
                    // For a line such as "48 6B 10 41 00 ...", the "41 00" starts at index 9, so
                    // substring(6, 8) gives "10".
                    if (indexEmc >= 3) {
                        engineEcuAddress = AppUtils.parseHexInt(a_ecuResponse.substring(indexEmc - 3, indexEmc - 1));
                    }
                    break;
            }
        }

        // Default address is used when the incoming address is unresolved.
        if (engineEcuAddress == 0) {
            Logger.logWarning("Can't parse engine ECU id, it will be set to default!");

            // The default is 0x7E8 for 11-bit CAN and 16 (0x10) for every other protocol, 29-bit
            // CAN included.
            switch (protocol) {
                case 6:
                case 8:
                    engineEcuAddress = 0x7E8;
                    break;
                default:
                    engineEcuAddress = 16;
                    break;
            }
        }

        if (AppConfig.isDebugLogging()) {
            Logger.logDebug("m_ecmAddress: ", String.format("%X", engineEcuAddress));
        }
    }

    /**
     * Parse the manner of OBD communication.
     *
     * @param a_definition is the string in which the protocol is defined.
     */
    private void detectProtocol(String a_definition) {

        if (a_definition.contains("SAE J1850 PWM")) {
            protocol = 1;
            isLegacyProtocol = true;
        } else if (a_definition.contains("SAE J1850 VPW")) {
            protocol = 2;
            isLegacyProtocol = true;
        } else if (a_definition.contains("SAE J1850 VPM")) {
            protocol = 2;
            isLegacyProtocol = true;
        } else if (a_definition.contains("ISO 9141-2")) {
            protocol = 3;
            isLegacyProtocol = true;
        } else if (a_definition.contains("ISO 14230-4 (KWP 5BAUD)")) {
            protocol = 4;
            isLegacyProtocol = true;
        } else if (a_definition.contains("ISO 14230-4 (KWP FAST)")) {
            protocol = 5;
            isLegacyProtocol = true;
        } else if (a_definition.contains("ISO 15765-4 (CAN 11/500)")) {
            protocol = 6;
        } else if (a_definition.contains("ISO 15765-4 (CAN 29/500)")) {
            protocol = 7;
        } else if (a_definition.contains("ISO 15765-4 (CAN 11/250)")) {
            protocol = 8;
        } else if (a_definition.contains("ISO 15765-4 (CAN 29/250)")) {
            protocol = 9;
        } else {
            // -1 marks an unrecognised description. Step 300 fails on it, and buildEcuHeader,
            // buildResponseHeader and getDataOffset have no case for it.
            protocol = -1;
        }
    }

    /**
     * Reads the monitor status (0101) and passes it to the service.
     *
     * @param a_monitorResponse is the string with the monitor response
     * @return the total reported by the service, 0 on an error
     */
    private int readMonitorStatus(String a_monitorResponse) {
        int markerCount = 0;
        int markerIndex = 0;
        int totalOBDPid;

        // Initialize monitor
        if(useService) {
            // Markers are cleared first so counts from an earlier scan don't mix with this one,
            // because parseDtcs reads them by line index.
            TripState.clearMarkersAndMessages();
        } else {
            try {
                LooperServiceIpc assistent = ServiceBinder.getService();
                assistent.clearMarkersAndMessages();
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());

                ServiceBinder.onConnectionLost();

                // A failed flush returns 0, which makes step 600 skip reading DTC's.
                return markerCount;
            }
        }

        String[] monitorMessages = a_monitorResponse.split("\r");

        for (String monitorMessage : monitorMessages) {
            if (monitorMessage.startsWith("41 01 ")) {
                if (monitorMessage.length() >= 8) {
                    // Only the first data byte after "41 01 " is stored, one marker per matching
                    // line. For example, "41 01 83 07 65 04" stores 0x83.
                    totalOBDPid = AppUtils.parseHexInt(monitorMessage.substring(6, 8));
                    if (useService) {
                        TripState.addMarker(markerIndex++, totalOBDPid);
                    } else {
                        try {
                            LooperServiceIpc assistent = ServiceBinder.getService();
                            assistent.addMarker(markerIndex++, totalOBDPid);
                        } catch (Exception e) {
                            Logger.logWarning("Exception: " + e.getMessage());

                            ServiceBinder.onConnectionLost();
                        }
                    }
                }
            } else {
                Logger.logDebug("Bad response: " + a_monitorResponse + " vs 41 01 ");
            }
        }

        // The returned value comes from the service, not from this loop. A value above zero makes
        // step 600 request DTC's with 03.
        if(useService) {
            markerCount = TripState.getMarkerTotal();
        } else {
            try {
                LooperServiceIpc assistent = ServiceBinder.getService();
                markerCount = assistent.getMarkerTotal();
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());

                ServiceBinder.onConnectionLost();
            }
        }

        return markerCount;
    }

    /**
     * Parses Diagnostic Trouble Codes from the 03 response and passes them to the service.
     * <p>
     * ISO 15765 responses carry the DTC count in front of the codes.
     *
     * @param a_dtcs is the string with the DTC codes
     */
    private void parseDtcs(String a_dtcs) {
        int messageIndex;
        int bytePos;
        int dtcCount = 0;
        int lineIndex = 0;
        String singleDtc;
        String dtc;
        String[] dtcMessages = a_dtcs.split("\r");

        boolean iso15765 = false;

        switch (protocol) {
            case 6:
            case 7:
            case 8:
            case 9:
                iso15765 = true;
                break;
        }

        for (String dtcMessage : dtcMessages) {
            if(useService) {
                // The count for line n is the marker stored for line n of the 0101 reply, so this
                // relies on the ECU's answering both requests in the same order. On an IPC error
                // the count is 0, and outside ISO 15765 that line yields no codes.
                dtcCount = TripState.getMarkerValue(lineIndex++);
            } else {
                try {
                    LooperServiceIpc assistent = ServiceBinder.getService();
                    dtcCount = assistent.getMarkerValue(lineIndex++);
                } catch (Exception e) {
                    Logger.logWarning("Exception: " + e.getMessage());

                    ServiceBinder.onConnectionLost();

                    dtcCount = 0;
                }
            }

            messageIndex = 0;

            if(iso15765) {
                if (dtcMessage.length() >= 5) {
                    // On CAN the count byte after "43 " overrides the stored value. For example,
                    // "43 02 01 33 ..." gives 2 codes, with data starting at index 6.
                    int msgDtcCount = AppUtils.parseHexInt(dtcMessage.substring(3, 5));

                    if (dtcCount != msgDtcCount) {
                        Logger.logDebug("DTC count mismatch! dctCount: " + dtcCount + ", msgDtcCount: " + msgDtcCount);

                        // Correct DTC counting value so that all messages are handled.
                        dtcCount = msgDtcCount;
                    }

                    messageIndex = 6;
                } else {
                    if(AppConfig.isCrashReportingEnabled()) {
                        Crashlytics.log("DTC too short: " + dtcMessage);
                    }

                    // When the line is too short for a count byte, data is read from index 3 with
                    // the stored count.
                    messageIndex = 3;
                }
            } else {
                messageIndex = 3;
            }

            // Each code takes 5 characters, such as "01 33", plus a separating space. Reading
            // stops at dtcCount codes or at the end of the line, whichever comes first.
            for (int i = 0; i < dtcCount && messageIndex + 5 <= dtcMessage.length(); messageIndex += 6) {
                singleDtc = dtcMessage.substring(messageIndex, messageIndex + 5);
                bytePos = 0;

                int byte1 = AppUtils.parseHexInt(singleDtc.substring(bytePos, bytePos + 2));
                bytePos += 3;
                int byte2 = AppUtils.parseHexInt(singleDtc.substring(bytePos, bytePos + 2));
                // Worked example: for "01 33", bits 7-6 of 0x01 are 0, giving 'P'. The digits that
                // follow are 0, 1, 3, 3, so the code is "P0133".
                byte firstCharacter = (byte) ((byte1 >> 6) & 3);

                switch (firstCharacter) {
                    case 0:
                        dtc = "" + 'P';
                        break;
                    case 1:
                        dtc = "" + 'C';
                        break;
                    case 2:
                        dtc = "" + 'B';
                        break;
                    case 3:
                        dtc = "" + 'U';
                        break;
                    default:
                        Logger.logWarning("Invalid first DTC character");
                        return;
                }

                dtc += String.format(Locale.US, "%X", (byte1 >> 4) & 0x3); // DTC code group
                dtc += String.format(Locale.US, "%X", (byte1 & 0xf)); // DTC result code
                dtc += String.format(Locale.US, "%X", (byte2 >> 4) & 0xf); // DTC sub code
                dtc += String.format(Locale.US, "%X", (byte2 & 0xf)); // DTC sub code

                if (useService) {
                    TripState.restore(dtc);
                } else {
                    try {
                        LooperServiceIpc assistent = ServiceBinder.getService();
                        assistent.restoreTripState(dtc);
                    } catch (Exception e) {
                        Logger.logWarning("Exception: " + e.getMessage());

                        ServiceBinder.onConnectionLost();
                    }
                }

                ++i;
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Communication with ECU's

    /**
     * Builds the header for the ATSH command, either functional (all ECU's)
     * or physical (the engine ECU).
     * For a functional call the expected response header is stored as well.
     *
     * @return string to send and set as communication header.
     */
    private String buildEcuHeader(boolean a_functionalCall) {

        // Cleared first so that physical calls and protocols without a case leave motorEcuHeader
        // empty, which makes filterByHeader pass responses through.
        motorEcuHeader = "";
        StringBuilder ecuHeader = new StringBuilder();

        switch (protocol) {
            case 1:
            {
                if (a_functionalCall) {
                    // Define target address
                    ecuHeader.append("616A");
                    ecuHeader.append(String.format("%02X", 0xF1));

                    motorEcuHeader = buildResponseHeader();
                } else {
                    ecuHeader.append("64");
                    ecuHeader.append(String.format("%02X", engineEcuAddress));
                    ecuHeader.append(String.format("%02X", 0xF1));
                }
                break;
            }
            case 2:
            {
                if (a_functionalCall) {
                    // Define target address
                    ecuHeader.append("686A");
                    ecuHeader.append(String.format("%02X", 0xF1));

                    motorEcuHeader = buildResponseHeader();
                } else {
                    ecuHeader.append("6C");
                    ecuHeader.append(String.format("%02X", engineEcuAddress));
                    ecuHeader.append(String.format("%02X", 0xF1));
                }
                break;
            }
            case 3:
            {
                if (a_functionalCall) {
                    // Define target address
                    ecuHeader.append("686A");
                    ecuHeader.append(String.format("%02X", 0xF1));

                    motorEcuHeader = buildResponseHeader();
                } else {
                    ecuHeader.append("6C");
                    ecuHeader.append(String.format("%02X", engineEcuAddress));
                    ecuHeader.append(String.format("%02X", 0xF1));
                }
                break;
            }
            case 4:
            {
                if (a_functionalCall) {
                    // Define target address
                    ecuHeader.append("C233");
                    ecuHeader.append(String.format("%02X", 0xF1));

                    motorEcuHeader = buildResponseHeader();
                } else {
                    ecuHeader.append("C2");
                    ecuHeader.append(String.format("%02X", engineEcuAddress));
                    ecuHeader.append(String.format("%02X", 0xF1));
                }
                break;
            }
            case 5:
            {
                if (a_functionalCall) {
                    // Define target address
                    ecuHeader.append("C233");
                    ecuHeader.append(String.format("%02X", 0xF1));

                    motorEcuHeader = buildResponseHeader();
                } else {
                    ecuHeader.append("C2");
                    ecuHeader.append(String.format("%02X", engineEcuAddress));
                    ecuHeader.append(String.format("%02X", 0xF1));
                }
                break;
            }
            case 6:
            {
                if (a_functionalCall) {
                    // Define target address
                    ecuHeader.append("7DF");

                    motorEcuHeader = buildResponseHeader();
                } else {
                    // 11-bit CAN always uses the fixed ID 7E0 here and does not use
                    // engineEcuAddress.
                    ecuHeader.append("7E0");
                }
                break;
            }
            case 7:
            {
                if (a_functionalCall) {
                    // Define target address
                    ecuHeader.append("DB33");
                    ecuHeader.append(String.format("%02X", 0xF1));

                    motorEcuHeader = buildResponseHeader();
                } else {
                    ecuHeader.append("DA");
                    ecuHeader.append(String.format("%02X", engineEcuAddress));
                    ecuHeader.append(String.format("%02X", 0xF1));
                }
                break;
            }
            case 8:
            {
                if (a_functionalCall) {
                    // Define target address
                    ecuHeader.append("7DF");

                    motorEcuHeader = buildResponseHeader();
                } else {
                    ecuHeader.append("7E0");
                }
                break;
            }
            case 9:
            {
                if (a_functionalCall) {
                    // Define target address
                    ecuHeader.append("DB33");
                    ecuHeader.append(String.format("%02X", 0xF1));

                    motorEcuHeader = buildResponseHeader();
                } else {
                    ecuHeader.append("DA");
                    ecuHeader.append(String.format("%02X", engineEcuAddress));
                    ecuHeader.append(String.format("%02X", 0xF1));
                }
                break;
            }
            // Not used: 0, -1 (unknown)
        }

        if(ecuHeader.length() > 0) {
            // The leading space makes "ATSH" + header read, for example, "ATSH 7E0". An empty
            // header adds nothing, so "ATSH" is sent alone. For protocol 3, physical, address 0x10
            // the result is " 6C10F1".
            ecuHeader.insert(0, " ");
        }

        Logger.logDebug("m_motorEcuHeader: " + motorEcuHeader);

        return ecuHeader.toString();
    }

    /**
     * Build response header.
     * Only used for multi ecu devices.
     */
    private String buildResponseHeader() {
        String result = "";

        switch (protocol) {
            // Not used: 0, -1 (unknown)
            case 1:
                // For protocol 1 with address 0x10 this gives "41 6B 10 ", matched at the start of
                // each line by filterByHeader.
                result = String.format("41 6B %02X ", engineEcuAddress);
                break;
            case 2:
                result = String.format("48 6B %02X ", engineEcuAddress);
                break;
            case 3:
                result = String.format("48 6B %02X ", engineEcuAddress);
                break;
            case 4:
                result = String.format("%02X %02X ", 0xF1, engineEcuAddress);
                break;
            case 5:
                result = String.format("%02X %02X ", 0xF1, engineEcuAddress);
                break;
            case 6:
                // %02X only sets a minimum width, so 0x7E8 becomes "7E8" and the default 16
                // becomes "10".
                result = String.format("%02X", engineEcuAddress);
                break;
            case 7:
                result = String.format("18 DA %02X %02X ", 0xF1, engineEcuAddress);
                break;
            case 8:
                result = String.format("%02X", engineEcuAddress);
                break;
            case 9:
                result = String.format("18 DA %02X %02X ", 0xF1, engineEcuAddress);
                break;
        }

        return result;
    }

    /**
     * Character offset where the actual data starts.
     *
     * @return offset position based on protocol.
     */
    private int getDataOffset() {
        int result = 0;

        switch (protocol) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Header size in characters. 9 is three header bytes with spaces, e.g. "48 6B 10
                // ". 4 is an 11-bit ID and a space, "7E8 ". 12 is four bytes, "18 DA F1 10 ".
                // Other protocols give 0.
                result = 9;
                break;
            case 6:
            case 8:
                result = 4;
                break;
            case 7:
            case 9:
                result = 12;
                break;
        }

        return result;
    }

    /**
     * Send a raw command to the OBD device.
     * Converts the command to a byte array and fails the session when it can't be written.
     *
     * @param a_rawCommand the command.
     * @param a_timeout timeout for the response.
     */
    private void sendCommand(String a_rawCommand, int a_timeout) {
        boolean writeResult = false;

        // A missing connection counts as a failed write and ends the session through onFailure.
        if (connection != null) {
            writeResult = connection.writeBytes(toUtf8Bytes(a_rawCommand), a_timeout, false);
        }

        if(!writeResult) {
            onFailure();
        }
    }

    /**
     * For Java and Android UTF-8 will be used to do the
     * conversion to a byte array.
     *
     * @param a_message Characters which must be converted to bytes
     * @return resulting byte array. or an empty array on an error
     */
    byte[] toUtf8Bytes(String a_message) {
        byte[] data;

        try {
            data = a_message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logWarning("UnsupportedEncodingException: " + e.getMessage() + ", a_message: " + a_message);

            data = new byte[0];
        } catch (Exception other) { // Just a safety net...
            Logger.logWarning("Exception: " + other.getMessage());

            data = new byte[0];
        }

        return data;
    }

    /**
     * Remove lines not starting with the motor ECU header.
     *
     * @param a_response Unformatted response.
     * @return Response with only the lines of the motor ECU.
     */
    String filterByHeader(String a_response) {
        String result = a_response;

        // dataOffset is used as state of supported protocol
        if(a_response == null || dataOffset <= 0 || motorEcuHeader.isEmpty()) {
            // dataOffset is 0 before step 500, on the single-ECU path and after any failure, so
            // filtering only applies after a multi-ECU detection has passed step 500.
            result = a_response;
        } else {
            String[] lines = a_response.split("\r");

            // A single-line response is returned unchanged. Otherwise every kept line ends in
            // "\r", and a response with no matching line gives "".
            if(lines.length > 1) {
                result = "";

                for (String line : lines) {
                    switch (protocol) {
                        case 4:
                        case 5: {
                            // For protocols 4 and 5 the first three characters of a line are
                            // skipped before matching, so a header such as "F1 10 " is compared
                            // after the leading byte.
                            if(line.length() >= 3 && line.substring(3).startsWith(motorEcuHeader)) {
                                result += line + "\r";
                            }
                            break;
                        }
                        default: {
                            if (line.startsWith(motorEcuHeader)) {
                                result += line + "\r";
                            }
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    //--------------------------------------------------------------------------------------------------
    // Callback actions

    /**
     * On success, notify observer that data is available to read.
     */
    private void onSuccess () {
        // Cleared before notifying so that isRunning() already returns false inside the observer
        // callback.
        currentStep = 0;

        Logger.logDebug("Used OBD protocol: " + protocol + ", m_usedAddressing: " + addressingMode);

        if (observer != null) {
            observer.onRawResponse("OK");
        }
    }

    /**
     * On error, reset data offset, notify observer that an error has occurred.
     */
    private void onFailure () {
        currentStep = 0;
        // Zeroing dataOffset turns off extractData, stripFrameHeaders and filterByHeader, so later
        // responses pass through them unchanged.
        dataOffset = 0;

        if(observer != null) {
            // Report a generic error.
            observer.onErrorCode(-4);
        } else {
            Logger.logWarning("Observer not set!");
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Enumerations

    /**
     * Used addressing modes.
     */
    private enum AddressingMode {
        NONE,
        DEFAULT,
        HEADERS,
        FUNCTIONAL,
        PHYSICAL
    }
}
