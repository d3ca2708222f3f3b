/*
 * Runs one short request and reply exchange with the device and turns each reply into a single
 * listener call. A caller first picks the exchange with one of the queue methods, which replaces
 * the pending list with one request and records its command id. Nothing is sent until onText
 * arrives, which reports the text and sends the pending request with this object installed as the
 * connection callback. Replies come back through onDataReceived, which matches them by the sent
 * request's code; a seed reply to command 37 chains a second, pairing request before anything is
 * reported. Failures go through onErrorCode, which picks the listener method from the recorded
 * command id.
 */
package com.milerel.logbook.service.ecu.reader;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.data.DataRequest;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ByteUtil;
import com.milerel.protocol.DataBlock;
import com.milerel.protocol.DeviceProtocol;
import com.milerel.protocol.DtcReport;
import com.milerel.protocol.Packet;
import com.milerel.protocol.ParsedResponse;
import com.milerel.protocol.VersionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends single FOTA related requests and reports the replies to a listener
 */
public class FotaRequestQueue implements ObdConnection.ObdCallback {
    /**
     * Holds at most one pending request, because each queue method and the seed reply clear it
     * before adding.
     */
    private final List<DataRequest> m_messages;
    /**
     * Index of the request being waited on; it stays -1 until the first send, so onDataReceived
     * ignores replies that arrive earlier.
     */
    private int m_index;
    private final FotaListener listener;
    /**
     * Command id of the most recently built request, used only to choose the listener callback in
     * onErrorCode; ids it does not list fall through to onErrorWithCode.
     */
    private int m_command;

    public FotaRequestQueue(final FotaListener listener) {
        m_messages = new ArrayList<>();
        m_index = -1;
        m_command = 0;

        this.listener = listener;
    }

    /**
     * Only prepares the request; onText does the sending. The third DataRequest argument is 0 here
     * and 1 for the pairing request built in onDataReceived.
     */
    public void queueFirmwareInfo() {
        m_messages.clear();
        final DeviceProtocol protocol = new DeviceProtocol();
        final List<Byte> message = protocol.buildCloseRequest();
        m_command = protocol.getBuilder().getCommandId();
        m_messages.add(new DataRequest(message, 3000, 0, protocol.getBuilder()));
    }

    public void queueFotaCheck() {
        m_messages.clear();
        final DeviceProtocol protocol = new DeviceProtocol();
        final List<Byte> message = protocol.buildLockRequest();
        m_command = protocol.getBuilder().getCommandId();
        m_messages.add(new DataRequest(message, 3000, 0, protocol.getBuilder()));
    }

    public void queueVersionQuery() {
        m_messages.clear();
        final DeviceProtocol protocol = new DeviceProtocol();
        final List<Byte> message = protocol.buildToggleRequest();
        m_command = protocol.getBuilder().getCommandId();
        m_messages.add(new DataRequest(message, 3000, 0, protocol.getBuilder()));
    }

    public void queueBankQuery() {
        m_messages.clear();
        final DeviceProtocol protocol = new DeviceProtocol();
        final List<Byte> message = protocol.buildCancelRequest();
        m_command = protocol.getBuilder().getCommandId();
        m_messages.add(new DataRequest(message, 3000, 0, protocol.getBuilder()));
    }

    @Override
    public void onText(final String result) {
        // With nothing queued, the listener gets error -12 and no request is sent.
        if (m_messages.size() > 0) {
            listener.onTextResult(result);
            sendQueued();
        } else {
            Logger.logDebug("No messages!");
            listener.onErrorWithCode(-12, 0);
        }
    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onValue(final int code, final int extra) {
        // Forwards the code and its extra value unchanged, bypassing the command-based routing in
        // onErrorCode.
        Logger.logWarning("a_error: " + ErrorMessages.describeCode(code));
        listener.onErrorWithCode(code, extra);
    }

    @Override
    public void onRawResponse(final String message) {
        Logger.logWarning("Not meta response: " + message);
        // A reply that is not a parsed response ends the exchange through the same routing as
        // other failures.
        onErrorCode(-12);
    }

    @Override
    public void onDataReceived(final ParsedResponse response) {
        String message;
        // Replies before the first send, or past the end of the list, are dropped without any
        // listener call.
        if (m_index >= 0 && m_index < m_messages.size()) {
            final int command = m_messages.get(m_index).getCode();
            if (command == ByteUtil.encodeCommand(37, Packet.Action.GET)) {
                if (response != null) {
                    if (response.getPayload() instanceof String) {
                        message = (String) response.getPayload();

                        // reply to the seed with the key message
                        m_messages.clear();
                        final DeviceProtocol protocol = new DeviceProtocol();
                        // The seed text from the reply goes into the pairing request. Because the
                        // list is replaced, index 0 now names this request, so its reply is
                        // matched as a different command.
                        final List<Byte> keyBytes = protocol.buildPairRequest(message, "DEVICE_KEY_PLACEHOLDER");
                        m_command = protocol.getBuilder().getCommandId();
                        m_messages.add(new DataRequest(keyBytes, 2000, 1, protocol.getBuilder()));

                        sendQueued();
                        return;
                    }
                }
            } else if (command == ByteUtil.encodeCommand(38, Packet.Action.SET)) {
                if (response != null) {
                    if (response.getPayload() instanceof String) {
                        message = (String) response.getPayload();
                        // A reply of another type returns without any listener call.
                        if (response.getType() == 38) {
                            // Payload "01" reports onAccepted; any other text reports status -15.
                            if (message.equals("01")) {
                                // FOTA allowed
                                listener.onAccepted();
                            } else {
                                // FOTA not allowed
                                listener.onStatusError(-15);
                            }
                        }
                        return;
                    }
                }
            } else if (command == ByteUtil.encodeCommand(84, Packet.Action.GET)) {
                if (response != null) {
                    if (response.getPayload() instanceof DtcReport) {
                        final DtcReport dtcData = (DtcReport) response.getPayload();
                        listener.onStatusInfo(dtcData);
                        return;
                    }
                }
            } else if (command == ByteUtil.encodeCommand(2, Packet.Action.GET)) {
                if (response != null) {
                    if (response.getPayload() instanceof VersionInfo) {
                        final VersionInfo info = (VersionInfo) response.getPayload();
                        // Joins label and revision as "<label> bank <revision>"; for example,
                        // label 4 and revision 12 give "4 bank 12". The device name is passed as
                        // the second argument.
                        listener.onBankText(info.getVersionLabel() + " bank " + info.getRevision(), info.getDeviceName());
                        return;
                    }
                }
            } else if (command == ByteUtil.encodeCommand(12, Packet.Action.SET)) {
                if (response != null) {
                    if (response.getPayload() instanceof DataBlock) {
                        final DataBlock block = (DataBlock) response.getPayload();
                        listener.onExtendedError(block.getBlockIndex(), block.getBlockCount(), block.getBlockSize());
                        return;
                    }
                }
            }
            // otherwise, consider the flow complete
            onErrorCode(-12);
        }
    }

    @Override
    public void onErrorCode(final int code) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(code));
        // Commands 37 and 38 share onStatusError, so a failure in the seed step looks the same to
        // the listener as one in the pairing step.
        switch(m_command) {
            case 37: // fall-through
            case 38:
                listener.onStatusError(code);
                break;
            case 84:
                listener.onTimeout(code);
                break;
            case 2:
                listener.onSendFailed(code);
                break;
            case 12:
                listener.onReceiveFailed(code);
                break;
            default:
                listener.onErrorWithCode(code, 0);
                break;
        }
    }

    private void sendQueued() {
        // Sends from the start of the list, which holds a single request in every path shown.
        m_index = 0;
        final ObdConnection engine = ObdConnection.getInstance();
        if (engine != null) {
            // Installing this object as the callback routes this request's reply back here.
            engine.setCallback(this);
            if (m_index < m_messages.size()) {
                engine.sendRequest(m_messages.get(m_index));
                return;
            }
        }
        // Reached when there is no connection instance or the list is empty.
        onErrorCode(-12);
    }

    /**
     * Receives the results. onErrorWithCode gets -12 when onText arrives with nothing queued, and
     * it gets the raw code and extra value from onValue.
     */
    public interface FotaListener {
        void onTimeout(final int code);
        void onSendFailed(final int code);
        void onReceiveFailed(final int code);
        void onTextResult(final String message);
        void onAccepted();
        void onExtendedError(final int step, final int blocks, final int blockSize);
        void onErrorWithCode(final int code, final int extra);
        void onStatusInfo(final DtcReport data);
        void onStatusError(final int status);
        void onBankText(final String hwVersion, final String model);
    }
}
