package com.milerel.logbook.service.ecu.reader;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.data.DataRequest;
import com.milerel.logbook.service.state.EventListener2.Event;
import com.milerel.logbook.service.state.ReadTask;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.BinaryBlock;
import com.milerel.protocol.ByteUtil;
import com.milerel.protocol.ConfigParameter;
import com.milerel.protocol.DeviceProtocol;
import com.milerel.protocol.Packet;
import com.milerel.protocol.ParsedResponse;
import com.milerel.protocol.VersionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the reader with the user's AES key: address, pairing, product/bank/version, then writes the
 * bank and reader codes as beacon major and minor, which BeaconMonitor matches to the car id. The
 * requests go one at a time after onText; each answer appends the next one. A pairing answer
 * other than "01" fails the step with "-15".
 */
public class ReadCallback extends ReadTask implements ObdConnection.ObdCallback {
    private static final int REQUEST_COUNT = 5;

    private final List<DataRequest> messages = new ArrayList<>();
    private int m_msgIndex = -1;
    private final String key;
    private final int bankCode;
    private final int readerCode;

    public ReadCallback(ReaderCallback host, String key, int bankCode, int readerCode) {
        init(host);
        this.key = key;
        this.bankCode = bankCode;
        this.readerCode = readerCode;

        DeviceProtocol dp = new DeviceProtocol();
        messages.add(new DataRequest(dp.buildCloseRequest(), 2000, 1, dp.getBuilder()));
    }

    @Override
    public void onText(String message) {
        m_msgIndex = 0;
        sendCurrent();
    }

    @Override
    public void onDataReceived(ParsedResponse response) {
        int result = checkResponse(response);
        if (result != 0) {
            fail(String.valueOf(result));
            return;
        }
        m_msgIndex++;
        listener.handleEvent(Event.PROGRESS, String.valueOf(100 * m_msgIndex / REQUEST_COUNT));
        if (m_msgIndex < messages.size()) {
            sendCurrent();
        } else {
            succeed();
        }
    }

    @Override
    public void onErrorCode(int code) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(code));
        fail(String.valueOf(code));
    }

    @Override
    public void onValue(int code, int detail) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(code));
        fail(String.valueOf(code));
    }

    @Override
    public void onRawResponse(String response) {
        Logger.logWarning("Not meta response: " + response);
        fail(String.valueOf(-4));
    }

    @Override
    public void onFinished() {
    }

    private void sendCurrent() {
        ObdConnection btc = ObdConnection.getInstance();
        if (btc != null) {
            btc.setCallback(this);
            btc.sendRequest(messages.get(m_msgIndex));
        } else {
            fail(String.valueOf(-12));
        }
    }

    /**
     * Returns 0 when the answer fits the request at m_msgIndex, -15 for a refused key and -4
     * otherwise.
     */
    private int checkResponse(ParsedResponse response) {
        if (response == null || m_msgIndex < 0 || m_msgIndex >= messages.size()) {
            return -4;
        }
        int commandCode = messages.get(m_msgIndex).getCode();
        Object payload = response.getPayload();
        DeviceProtocol dp = new DeviceProtocol();
        if (commandCode == ByteUtil.encodeCommand(37, Packet.Action.GET) && payload instanceof String) {
            messages.add(new DataRequest(dp.buildPairRequest((String) payload, key), 2000, 1, dp.getBuilder()));
            return 0;
        }
        if (commandCode == ByteUtil.encodeCommand(38, Packet.Action.SET) && payload instanceof String) {
            if (!payload.equals("01")) {
                return -15;
            }
            messages.add(new DataRequest(dp.buildToggleRequest(), 2000, 1, dp.getBuilder()));
            return 0;
        }
        if (commandCode == ByteUtil.encodeCommand(2, Packet.Action.GET) && payload instanceof VersionInfo) {
            VersionInfo version = (VersionInfo) payload;
            listener.handleEvent(Event.PRODUCT, String.valueOf(version.getDeviceType()));
            listener.handleEvent(Event.BANK, String.valueOf(version.getRevision()));
            listener.handleEvent(Event.VERSION, version.getVersionString());
            messages.add(new DataRequest(dp.buildDataRequest(ConfigParameter.BeaconMajor, toBytes(bankCode)), 2000, 1, dp.getBuilder()));
            messages.add(new DataRequest(dp.buildDataRequest(ConfigParameter.BeaconMinor, toBytes(readerCode)), 2000, 1, dp.getBuilder()));
            return 0;
        }
        if (commandCode == ByteUtil.encodeCommand(8, Packet.Action.SET) && payload instanceof BinaryBlock) {
            return 0;
        }
        Logger.logWarning("Unprocessed response, type: " + response.getType());
        return -4;
    }

    /**
     * Two bytes, most significant first, as ProtocolSettings gives them; the request sends them
     * reversed.
     */
    private static byte[] toBytes(int value) {
        return ByteUtil.reverseBytes(ByteUtil.toByteArray(ByteUtil.toLittleEndianBytes(value, 2)));
    }
}
