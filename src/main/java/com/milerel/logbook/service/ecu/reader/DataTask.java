/*
 * Runs a chain of device requests over the shared OBD connection, where a parsed reply can append
 * more requests to the same list. queueInitialRequests resets the list to one close request at
 * index 0, and sendCurrent sends the entry at m_index or calls finish when the index is past the
 * end or no connection exists. checkPacket matches the reply to the command at m_index. A command
 * 37 GET reply queues a pair request, and a command 38 SET reply of "01" queues lock or unlock
 * requests. A command 84 report replaces the service markers and passes each code to the service.
 * m_index and m_mode are inherited from DtcTask.
 */
package com.milerel.logbook.service.ecu.reader;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.data.DataRequest;
import com.milerel.logbook.service.state.DtcTask;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ByteUtil;
import com.milerel.protocol.DeviceProtocol;
import com.milerel.protocol.DtcReport;
import com.milerel.protocol.Packet;
import com.milerel.protocol.ParsedResponse;

import java.util.ArrayList;
import java.util.List;

public class DataTask extends DtcTask {
    /**
     * Request queue for one run; it is emptied only by queueInitialRequests and otherwise grows as
     * checkPacket appends follow-up requests.
     */
    private final List<DataRequest> items;
    /**
     * Passed unchanged to buildPairRequest together with the string received from the command 37
     * reply.
     */
    private final String parameter;

    // CONSTRUCTOR *********************************************************************************

    public DataTask(DtcTaskListener listener, String param) {
        super(listener);

        this.items = new ArrayList<>();
        this.parameter = param;
    }

    // METHODS *************************************************************************************

    @Override
    public void startRead() {
        // Mode is set before queueing because checkPacket reads m_mode later to choose between
        // lock and unlock requests.
        m_mode = TaskMode.READ;
        queueInitialRequests();
    }

    @Override
    public void startClear() {
        m_mode = TaskMode.CLEAR;
        queueInitialRequests();
    }

    /**
     * The count grows as checkPacket appends, so it reflects only the requests queued so far.
     */
    @Override
    protected int count() {
        return items.size();
    }

    @Override
    protected void sendCurrent() {
        // With no connection instance the run ends through finish without sending anything.
        ObdConnection pipe = ObdConnection.getInstance();
        if (pipe != null) {
            // Re-registers this task as the connection's callback before every send, so the reply
            // to this request comes back here.
            pipe.setCallback(this);

            // An index at or past the size means every queued request, including any appended
            // ones, has been sent.
            if (m_index < items.size()) {
                pipe.sendRequest(items.get(m_index));
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected int checkPacket(ParsedResponse response) {
        int errorCode;

        // An index outside the queue cannot be matched to a command, so it yields -4 without
        // touching the list.
        if (m_index >= 0 && m_index < items.size()) {
            int command = items.get(m_index).getCode();

            if (command == ByteUtil.encodeCommand(37, Packet.Action.GET)) {
                if (response.getPayload() instanceof String) {
                    String macAddress = (String) response.getPayload();

                    DeviceProtocol protocol = new DeviceProtocol();
                    List<Byte> byteList = protocol.buildPairRequest(macAddress, parameter);

                    // The pair request goes after the current entry, so count() grows by one and a
                    // later index reaches it.
                    items.add(new DataRequest(byteList, 2000, 1, protocol.getBuilder()));
                    errorCode = 0;
                } else {
                    // -4 is the result for every payload of the wrong type and for any
                    // unrecognised command.
                    errorCode = -4;
                }
            } else if (command == ByteUtil.encodeCommand(38, Packet.Action.SET)) {
                // Only the exact string "01" is accepted; any other string or type yields -4.
                if (response.getPayload() instanceof String && ((String) response.getPayload()).equals("01")) {
                    DeviceProtocol protocol = new DeviceProtocol();

                    List<Byte> byteList;
                    if (m_mode == TaskMode.READ) {
                        byteList = protocol.buildLockRequest();
                        items.add(new DataRequest(byteList, 2000, 2, protocol.getBuilder()));
                    } else {
                        // CLEAR mode queues four identical unlock requests, so count() grows by
                        // four.
                        for (int i = 0; i < 4; ++i) {
                            byteList = protocol.buildUnlockRequest();
                            items.add(new DataRequest(byteList, 2000, 1, protocol.getBuilder()));
                        }
                    }
                    errorCode = 0;
                } else {
                    errorCode = -4;
                }
            } else if (command == ByteUtil.encodeCommand(84, Packet.Action.GET) || command == ByteUtil.encodeCommand(84, Packet.Action.SET)) {
                // GET and SET for command 84 are handled the same way.
                if (response.getPayload() instanceof DtcReport) {
                    DtcReport report = (DtcReport) response.getPayload();

                    try {
                        ServiceBinder.getService().clearMarkersAndMessages();
                        // The marker value is 0x80 ORed with the number of codes, so a report with
                        // 3 codes gives 0x83 (131).
                        ServiceBinder.getService().addMarker(0, 0x80 | report.getCodes().size());
                    } catch (Exception e) {
                        Logger.logWarning("Exception: " + e.getMessage());
                        ServiceBinder.onConnectionLost();
                        errorCode = -12;
                        return errorCode;
                    }

                    // Codes are passed in report order, so a failure partway leaves the earlier
                    // codes already applied before -12 is returned.
                    for (String code : report.getCodes()) {
                        try {
                            ServiceBinder.getService().restoreTripState(code);
                        } catch (Exception e) {
                            Logger.logWarning("Exception: " + e.getMessage());
                            ServiceBinder.onConnectionLost();
                            errorCode = -12;
                            return errorCode;
                        }
                    }

                    errorCode = 0;
                } else {
                    errorCode = -4;
                }
            } else {
                Logger.logWarning("Unprocessed response, type: " + response.getType());
                errorCode = -4;
            }
        } else {
            Logger.logDebug("Bad msg index: " + m_index);
            errorCode = -4;
        }

        return errorCode;
    }

    private void queueInitialRequests() {
        // Clearing drops requests appended during a previous run, and the index restarts at 0 so
        // the close request is sent first.
        items.clear();
        m_index = 0;

        DeviceProtocol protocol = new DeviceProtocol();
        List<Byte> byteList = protocol.buildCloseRequest();
        items.add(new DataRequest(byteList, 2000, 2, protocol.getBuilder()));
    }

    @Override
    protected int checkResponse(String rawResponse) {
        // Raw text replies always give -12; this task only handles parsed packets through
        // checkPacket.
        return -12;
    }
}
