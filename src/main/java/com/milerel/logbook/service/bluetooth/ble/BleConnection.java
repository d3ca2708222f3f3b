package com.milerel.logbook.service.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.logbook.service.bluetooth.ConnectionListener;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.data.DataRequest;
import com.milerel.logbook.service.data.DisconnectEvent;
import com.milerel.logbook.service.data.ObdCommand;
import com.milerel.logbook.service.ecu.reader.MetaRawDataLogger;
import com.milerel.logbook.util.Debouncer;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ByteUtil;
import com.milerel.protocol.DataBlock;
import com.milerel.protocol.DeviceProtocol;
import com.milerel.protocol.LogicalStatus;
import com.milerel.protocol.ParsedResponse;

import java.util.List;

/**
 * Connection to Bluetooth LE devices following the connection state machine,
 * packet by packet, using ObdCallback callbacks to communicate messages with
 * the superior class.
 */

public class BleConnection extends ObdConnection implements ConnectionListener {

    /**
     * Describes the last request for log lines written when its response or error arrives. It
     * starts empty so the first concatenation never meets null.
     */
    private String lastLogInfo = "";

    /** The Address of connected device */
    private String address;

    /** The Bluetooth adapter. */
    private final BluetoothAdapter adapter;

    /** The response time-out interval, negative for none. */
    private int expectedId;

    /** Flag to report the end of the write to the listener */
    private boolean isFinal;

    /** The Bluetooth Low Energy GATT connection */
    private BluetoothGatt gatt;

    /** The GATT callback reference. */
    private final GattCallback gattCallback;

    /** Timer for bytes sending time-out interval. */
    private final Debouncer sendTimer = new Debouncer(new SendTimeoutListener());

    /** The Handler. */
    private final Handler handler;

    /** The number of re-send attempts left. */
    private int retriesLeft;

    private final Debouncer responseTimer = new Debouncer(new ResponseTimeoutListener());

    /**
     * Response ids that complete the current request. If this is null, any parsed response while
     * SENDING or RECEIVING is reported as error -12.
     */
    private List<Integer> responseIds;


    /**
     * Posted through the main-looper handler, so the report arrives after sendAtCommand has
     * returned, even with a zero delay.
     */
    private class MessageRunnable implements Runnable {
        private final ObdCallback callback;
        private final String address;

        MessageRunnable(ObdCallback callback, String address) {
            this.callback = callback;
            this.address = address;
        }

        @Override
        public void run() {
            if (callback != null) {
                callback.onText(address);
            }
        }
    }

    /**
     * Delivers the error code on the main looper to the callback captured when it was posted. A
     * null callback drops the error.
     */
    private class ErrorRunnable implements Runnable {
        private final ObdCallback callback;
        private final int code;

        ErrorRunnable(ObdCallback callback, int code) {
            this.callback = callback;
            this.code = code;
        }

        @Override
        public void run() {
            if (callback != null) {
                callback.onErrorCode(code);
            }
        }
    }


    /**
     * Private constructor, the instance is created by finishRequest().
     */
    private BleConnection() {
        // Get the Android Bluetooth adapter
        final BluetoothManager manager = (BluetoothManager) LooperApplication.getContext().getSystemService(Context
                .BLUETOOTH_SERVICE);
        if (manager != null) {
            adapter = manager.getAdapter();
        } else {
            Logger.logWarning("No BluetoothManager found!");
            adapter = null;
        }

        // Create Bluetooth GATT callback object and handler
        this.gattCallback = new GattCallback(this);
        // All posted runnables run on the main thread, whichever thread called in.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates the single instance lazily. Repeated calls keep the existing one.
     */
    public static void finishRequest() {
        if (instance == null) {
            Logger.logDebug("BluetoothBle CREATE");
            instance = new BleConnection();
        }
    }

    @Override
    public void setCallback(ObdCallback callback) {
        listener = callback;
    }

    @Override
    public int getProtocolNumber() {
        return 0;
    }

    /*
     * Returns true if the Bluetooth adapter is available and enabled.
     */
    @Override
    public boolean connect() {
        return adapter != null && adapter.isEnabled();
    }

    /*
     * Connect to the device with the given address.
     * <p>If already connected to it, the device name is reported to the listener.</p>
     */
    @Override
    public boolean sendAtCommand(final String address) {
        // A request for the device already connected does not reconnect. It only reports the
        // device name.
        if (isConnected() && this.address.equals(address)) {
            final String name = this.gatt.getDevice().getName();
            // already connected to this device, report it
            handler.postDelayed(new MessageRunnable(this.listener, name), 0);
            return true;
        }

        Logger.logDebug("Bluetooth address: " + address);
        this.address = address;
        if (adapter != null) {
            final BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device != null) {
                // change the state
                state = ConnectionState.CONNECT;
                // Any earlier GATT client is closed before connectGatt, so only one handle is ever
                // held.
                if (gatt != null) {
                    gatt.close();
                    gatt = null;
                }
                SystemClock.sleep(80);
                // Attempt to connect to the remote GATT server.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    gatt = device.connectGatt(LooperApplication.getContext(), false, gattCallback, BluetoothDevice
                            .TRANSPORT_LE);
                } else {
                    gatt = device.connectGatt(LooperApplication.getContext(), false, gattCallback);
                }
                // time-out for the connection attempt
                responseTimer.schedule(30000);
                return true;
            }
        }
        return false;
    }

    /*
     * Initialize the device.
     */
    @Override
    public boolean initialize() {
        // check if the service is available on the device
        return gattCallback.isWriteNoResponseAllowed();
    }

    /*
     * Send command according to implementation specification.
     * @param command the command
     */
    @Override
    public void sendCommand(ObdCommand command) {
        // there are no commands for BT Low Energy connection
        finishSend(false);
    }

    @Override
    public void sendMessage(DisconnectEvent event) {
        // there are no events processed via BT Low Energy connection
        finishSend(false);
    }

    /*
     * Send message for MxP protocol according to implementation specification.
     * @param request the request
     */
    @Override
    public void sendRequest(DataRequest request) {
        // Requests are accepted only in CONNECTED or RECEIVING. In any other state this falls
        // through to finishSend(false), which sets IDLE and posts error -12.
        boolean sent = false;
        //
        if (state == ConnectionState.CONNECTED || state == ConnectionState.RECEIVING) {
            // The request timeout is kept in expectedId and used as the send timer delay for the
            // first send and for every re-send.
            this.expectedId = request.getOffset();
            this.retriesLeft = request.getLength();
            this.timeoutMillis = 0;
            this.isFinal = false;
            // header holds the exact hex of the sent data. onAlarm rebuilds re-sent bytes from it,
            // and response logs pair with it.
            this.header = ByteUtil.toHexStringFromList(request.getBytes());
            this.responseIds = request.getIds();
            //
            this.lastLogInfo = "MxP(" + request.getCode() + ", " + request.getKind() + ")";
            if (request.getSender().getValue() > 0) {
                this.lastLogInfo += ", parameter: " + request.getSender() + "(" + request.getSender().getValue() + ")";
            }
            //
            Logger.logNotice(lastLogInfo + ", message: " + header);
            //
            BluetoothGattCharacteristic characteristic = gattCallback.getCharacteristic();
            if (characteristic != null) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                sent = characteristic.setValue(ByteUtil.toByteArray(request.getBytes()));
                if (sent) {
                    state = ConnectionState.SENDING;
                    gattCallback.clearBuffer();
                    gatt.writeCharacteristic(characteristic);
                    //
                    sendTimer.schedule(this.expectedId);
                }
            }
        }
        //
        finishSend(sent);
    }

    /*
     * Write raw data to the device.
     * @param data raw data
     * @param responseId the response time-out, negative for none
     * @param waitForMessage if to report the end of the write
     * @return true if data written
     */
    @Override
    public boolean writeBytes(byte[] data, int responseId, boolean waitForMessage) {
        // Unlike sendRequest, raw writes are accepted only in CONNECTED, not RECEIVING.
        boolean sent = false;
        // send data only when connection is Active
        if (state == ConnectionState.CONNECTED) {
            active = false;
            expectedId = responseId;
            timeoutMillis = 0;
            // With zero retries, onAlarm decrements to -1, so a raw write is never re-sent and the
            // error goes straight to the listener.
            this.retriesLeft = 0;
            isFinal = waitForMessage;
            header = ByteUtil.toHexString(data);
            Logger.logNotice("message: " + header);
            BluetoothGattCharacteristic characteristic = gattCallback.getCharacteristic();
            if (characteristic != null) {
                // With waitForMessage the write is unacknowledged (NO_RESPONSE). Otherwise the
                // default acknowledged write type is used.
                characteristic.setWriteType(waitForMessage ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                sent = characteristic.setValue(data);
                if (sent) {
                    state = ConnectionState.SENDING;
                    // A negative responseId arms no timer. The state then stays SENDING until a
                    // response, alarm or close changes it.
                    if (expectedId > -1) {
                        gattCallback.clearBuffer();
                        sendTimer.schedule(expectedId);
                    }
                    gatt.writeCharacteristic(characteristic);
                }
            }
        }
        // return result of write operation
        return sent;
    }

    /*
     * Returns true if device connected.
     * @return the result
     */
    @Override
    public boolean isConnected() {
        // All three must hold: an active state, a GATT handle and a discovered characteristic.
        return (state == ConnectionState.CONNECTED || state == ConnectionState.SENDING || state == ConnectionState.RECEIVING) && gatt != null && gattCallback.getCharacteristic() != null;
    }

    /*
     * Returns true if device ready.
     * @return the result
     */
    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Ends the connection timeout. With a listener the link becomes usable (CONNECTED); without
     * one it falls back to IDLE.
     */
    @Override
    public void detectError(String line) {
        responseTimer.cancel();
        if (listener != null) {
            state = ConnectionState.CONNECTED;
            listener.onText(line);
        } else {
            state = ConnectionState.IDLE;
        }
    }

    /**
     * Any progress report stops both timers and resets to IDLE before the listener hears of it.
     * This is also the path for the connection timeout.
     */
    @Override
    public void onProgress(int error, int status) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(error) + ", a_status: " + status);
        //
        responseTimer.cancel();
        sendTimer.cancel();
        state = ConnectionState.IDLE;
        //
        if (listener != null) {
            listener.onValue(error, status);
        }
    }

    /**
     * Stops the send timer and reports error -5 to the listener.
     */
    @Override
    public void onMessage(String message) {
        sendTimer.cancel();
        if (listener != null) {
            listener.onErrorCode(-5);
        }
    }

    @Override
    public void onBytes(byte[] data) {
        sendTimer.cancel();
        //
        if (SettingsStore.getSimulationMode()) {
            String response = ByteUtil.toHexString(data);
            MetaRawDataLogger.getInstance().logResponse(header, response);
        } else if (AppConfig.isDebug()) {
            Logger.logDebug("m_message: " + header + ", " + lastLogInfo + ", a_response: " + ByteUtil.toHexString(
                    data));
        }
        //
        handleResponse(data);
    }

    /**
     * Send timeouts arrive here as -1. Example: with getRetries() = 2, the first alarm leaves 1
     * and re-sends, the second leaves 0 and re-sends, and the third leaves -1 and reports the
     * error. That is three attempts in all.
     */
    @Override
    public void onAlarm(int error) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(error) + ", " + lastLogInfo + ", m_message: " +
                header);
        //
        sendTimer.cancel();
        //
        if (SettingsStore.getSimulationMode()) {
            String message = ErrorMessages.describeCode(error);
            MetaRawDataLogger.getInstance().logError(header, message);
        }
        //
        if (state == ConnectionState.SENDING) {
            state = ConnectionState.CONNECTED;
        }

        // try to recover from pending or timeout error
        if (state == ConnectionState.CONNECTED) {
            BluetoothGattCharacteristic characteristic = gattCallback.getCharacteristic();
            // use up one re-send attempt
            retriesLeft--;
            // Without a characteristic no re-send is tried, and the error is reported.
            if (retriesLeft >= 0 && characteristic != null) {
                Logger.logDebug("Re-sending message: " + header);
                // try to re-send the message
                if (characteristic.setValue(ByteUtil.toByteArray(ByteUtil.fromHexString(header)))) {
                    // change state to sending, avoid new requests from app
                    state = ConnectionState.SENDING;
                    // send data
                    gatt.writeCharacteristic(characteristic);
                    //
                    if (expectedId > -1) {
                        sendTimer.schedule(expectedId);
                    }
                    //
                    return;
                }
            }
        }

        // inform outside
        if (listener != null) {
            listener.onErrorCode(error);
        }
    }

    /**
     * Only writes flagged final by writeBytes(waitForMessage) report completion. sendRequest and
     * requestPids clear the flag.
     */
    @Override
    public void handleResponse() {
        // report the end of a write flagged as final
        if (listener != null && isFinal) {
            listener.onFinished();
        }
    }

    /*
     * Await responses with the given ids without sending a request.
     */
    @Override
    public void requestPids(int id, List<Integer> ids) {
        header = "";
        timeoutMillis = 0;
        this.retriesLeft = 0;
        this.expectedId = id;
        this.responseIds = ids;
        if (ids.size() > 0) {
            lastLogInfo = "MxP(" + ids.get(0) + ")";
        }
        state = ConnectionState.RECEIVING;
        //
        sendTimer.schedule(expectedId);
    }

    /**
     * Returns true whenever a characteristic exists, and as a side effect forces CONNECTED so
     * reception can continue.
     */
    @Override
    public boolean isBusy() {
        if (gattCallback.getCharacteristic() != null) {
            // change state to continue reception
            state = ConnectionState.CONNECTED;
            return true;
        }
        return false;
    }

    /*
     * Close s_connection with the remote device.
     * @see ObdConnection#close()
     */
    @Override
    public void close() {
        super.close();
        // stop monitors
        responseTimer.cancel();
        sendTimer.cancel();
        // disconnect and cleanup
        gattCallback.resetCharacteristic();
        if (gatt != null) {
            gatt.disconnect();
            SystemClock.sleep(80);
            gatt.close();
            // With gatt null, isConnected() is false until the next connect.
            gatt = null;
        }
        // reset connection state
        state = ConnectionState.IDLE;
    }

    /**
     * Handle the response using state machine
     *
     * @param response the current response
     */
    private void handleResponse(byte[] response) {
        DeviceProtocol protocol = new DeviceProtocol();
        // An id of 0 is treated as a failed parse.
        int id = protocol.parseResponse(response);
        // check parsed response
        if (id == 0) {
            // it is the response we do sent a request to get
            if ((state == ConnectionState.SENDING) || (state == ConnectionState.RECEIVING)) {
                Logger.logWarning("MxP parsing Failed, response: " + ByteUtil.toHexString(response));
                // notify about error, the connection stays usable
                state = ConnectionState.CONNECTED;
                if (listener != null) {
                    listener.onErrorCode(-4);
                }
            } else {
                Logger.logWarning("Response without request: " + ByteUtil.toHexString(response));
            }
        } else if ((state == ConnectionState.SENDING) || (state == ConnectionState.RECEIVING)) {
            // handle our protocol response
            if (responseIds != null) {
                // The first matching id completes the request and moves the state to CONNECTED
                // before onDataReceived.
                for (int rid : responseIds) {
                    if (rid == id) {
                        // reset the state, our protocol was responded successfully
                        state = ConnectionState.CONNECTED;
                        //
                        if (listener != null) {
                            listener.onDataReceived(protocol.fetchResponse());
                        }
                        //
                        return;
                    }
                }
                // not one of our responses, keep waiting
                Logger.logNotice("Response id not match: " + id + " / " + responseIds);
                // An unmatched id keeps the wait open. RECEIVING becomes SENDING, which
                // handleResponse still accepts, and the timer restarts when expectedId is not
                // negative.
                state = ConnectionState.SENDING;
                //
                if (expectedId > -1) {
                    sendTimer.schedule(expectedId);
                }
            } else {
                Logger.logWarning("Misused BT engine, m_responseIds is NULL!");
                state = ConnectionState.CONNECTED;
                if (listener != null) {
                    listener.onErrorCode(-12);
                }
            }
        } else {
            // response without request, log it by its type
            ParsedResponse response1 = protocol.fetchResponse();
            if (response1 != null) {
                final Object codec = response1.getPayload();
                if (codec instanceof LogicalStatus) {
                    Logger.logDebug("LogicalStatus: " + ((LogicalStatus) codec).describeFlags());
                } else if ((response1.getType() == 14) && (codec instanceof DataBlock)) {
                    if (((DataBlock) codec).getSize() == 0) {
                        return;
                    }
                    Logger.logWarning("Unprocessed response, type: " + response1.getType());
                } else {
                    Logger.logWarning("Unprocessed response, type: " + response1.getType());
                }
            } else {
                Logger.logWarning("Unknown response, type: NIL");
            }
        }
    }

    /**
     * Notify callback about send failure and set state
     */
    private void finishSend(boolean success) {
        // Failure sets IDLE and posts -12 to the listener, so it arrives after the caller returns.
        if (!success) {
            Logger.logWarning("BT sending completion ERROR!, m_btState: " + state);
            state = ConnectionState.IDLE;
            if (listener != null) {
                handler.postDelayed(new ErrorRunnable(listener, -12), 0);
            }
        }
    }

    /**
     * Implementation of the Timeout listener interface for the sending time-out.
     */
    private class SendTimeoutListener implements Debouncer.TimeoutListener {
        @Override
        public void onTimeout(int id) {
            Logger.logDebug("a_interval: " + id);
            // A send timeout goes through the retry logic in onAlarm.
            onAlarm(-1);
        }
    }

    // BT Low Energy connection time-out
    private class ResponseTimeoutListener implements Debouncer.TimeoutListener {
        @Override
        public void onTimeout(int id) {
            Logger.logDebug("a_interval: " + id);
            // The connection attempt timed out. This is reported as error -13 with status 0.
            onProgress(-13, 0);
        }
    }
}
