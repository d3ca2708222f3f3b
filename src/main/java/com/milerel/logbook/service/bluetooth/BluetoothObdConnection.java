/*
 * Drives an OBD adapter over a Bluetooth serial socket as a singleton ObdConnection. connect only
 * opens the adapter, and sendAtCommand resolves the device and starts the socket connection. The
 * outcome comes back through the ConnectionListener callbacks: detectError with the device name on
 * success, onProgress on failure. Each command then moves state from CONNECTED to SENDING until
 * onMessage delivers a prompt-terminated response or onAlarm reports a timeout. Results go to
 * ObdSession while it is running, or otherwise to the ObdCallback listener.
 */
package com.milerel.logbook.service.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.data.DataRequest;
import com.milerel.logbook.service.data.DisconnectEvent;
import com.milerel.logbook.service.data.ObdCommand;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.IdLabel;
import com.milerel.logbook.util.Logger;

import java.util.List;
import java.util.Locale;

public class BluetoothObdConnection extends ObdConnection implements ConnectionListener {

	private final BluetoothConnectionManager socketManager;
    private final BluetoothHelper adapterHelper;
    private final ObdSession protocol;

	private int retriesLeft;
	
	private BluetoothObdConnection(boolean useService)
	{
		super();
		socketManager = new BluetoothConnectionManager(this);
        adapterHelper = new BluetoothHelper();
        protocol = new ObdSession(useService);
	}
	/**
	 * Creates the instance only once; later calls are ignored, even with a different useService
	 * value.
	 */
	public static void create(boolean useService)
	{
		if (instance == null) {
			Logger.logDebug("Bluetooth CREATE");
			instance = new BluetoothObdConnection(useService);
		}
	}

    @Override
    public void setCallback(ObdCallback callback)
    {
        listener = callback;
        protocol.setCallback(callback);
    }

	@Override
	public boolean connect()
	{
        // Only checks for an enabled adapter; no socket is opened until sendAtCommand.
        return adapterHelper.openAdapter();
	}

    @Override
    public boolean isConnected()
    {
	    return (state == ConnectionState.CONNECTED) || (state == ConnectionState.SENDING);
    }

	@Override
	public boolean sendAtCommand(String deviceAddress)
	{
        Logger.logDebug("Bluetooth address: " + deviceAddress);

        BluetoothDevice device = adapterHelper.resolveDevice(deviceAddress);

        if (device == null) {
            return false;
        }

        adapterHelper.cancelDiscovery();

        // Get the BluetoothDevice and connect to it
        socketManager.connect(device);

		// Returns true as soon as the connection attempt starts; success arrives later in
		// detectError and failure in onProgress.
		return true;
	}

    @Override
    public int getProtocolNumber()
    {
        return protocol.getProtocol();
    }

    @Override
    public boolean isBusy()
    {
        return false;
    }

    @Override
    public boolean isReady()
    {
        return false;
    }

    @Override
    public boolean initialize()
    {
        return false;
    }

    @Override
    public void sendCommand(ObdCommand command)
    {
        boolean result = true;

        if (state == ConnectionState.CONNECTED) {
            // active is set for names starting with AT in any letter case, such as "atz".
            // onMessage then passes the reply on without the protocol formatting.
            active = command.getName().toUpperCase(Locale.US).startsWith("AT");
            timeoutMillis = command.getMileage();
            header = command.getName() + "\r";

            // With retriesLeft at 0, a timeout reports the error at once instead of resending.
            retriesLeft = 0;

            // The two special names hand control to ObdSession without writing anything, so result
            // stays true and onSendComplete does nothing.
            if (AppUtils.isSameNonEmpty(command.getName(), "FINDPROTOCOL")) {
                protocol.initialize(this);
            } else {
                if (AppUtils.isSameNonEmpty(command.getName(), "NODATAFOR0100")) {
                    protocol.connect(this);
                } else {
                    state = ConnectionState.SENDING;
                    // command.getYear() is the delay passed to the socket manager, which schedules
                    // its response timeout only when the delay is not negative.
                    result = socketManager.write(protocol.toUtf8Bytes(header), command.getYear());
                }
            }
        } else {
            result = false;
        }

        onSendComplete(result);
    }

    @Override
    public void sendMessage(DisconnectEvent command)
    {
        boolean result = false;

	    if (state == ConnectionState.CONNECTED) {
	        active = false;
	        timeoutMillis = 0;
	        header = command.getRequest() + "1\r";
	        // With 3 retries, timeouts in onAlarm resend the same header three times (retriesLeft
	        // 2, 1, 0) and report the error on the fourth.
	        retriesLeft = 3;
	        state = ConnectionState.SENDING;

	        result = socketManager.write(protocol.toUtf8Bytes(header), 3000);
	    }

        onSendComplete(result);
    }

    @Override
    public void sendRequest(DataRequest request)
    {
        onSendComplete(false);
    }

    @Override
    public boolean writeBytes(byte[] data, int delayMillis, boolean flag)
    {
        if (state == ConnectionState.CONNECTED) {
            StringBuilder sb = new StringBuilder();

            // Each byte becomes one char, so the bytes 'A','T','Z' give the header "ATZ\r" with
            // active set.
            for (byte value : data) {
                sb.append((char) value);
            }

            header = sb.toString() + "\r";
            active = header.toUpperCase(Locale.US).startsWith("AT");
            timeoutMillis = 0;
            retriesLeft = 0;
            state = ConnectionState.SENDING;

            return socketManager.write(protocol.toUtf8Bytes(header), delayMillis);
        }

        return false;
    }

    private void onSendComplete(boolean result)
    {
        // Any failed send drops to IDLE, stops the socket and reports -12. Posting through a
        // Handler delivers the error after the current call has returned.
        if (!result) {
            Logger.logWarning("BT send completion ERROR!, m_btState: " + state);
            state = ConnectionState.IDLE;
            socketManager.stop();

            if (listener != null) {
                new Handler().postDelayed(new DelayedError(listener, -12), 0);
            }
        }
    }

    private class DelayedError implements Runnable {

        private final ObdCallback listener;
        private final int errorCode;

        DelayedError(ObdCallback listener, int code)
        {
            this.listener = listener;
            this.errorCode = code;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onErrorCode(errorCode);
            }
        }
    }

    @Override
    public void handleResponse()
    {
    }

    @Override
    public void requestPids(int programId, List<Integer> pids)
    {
    }

    @Override
    public void close()
    {
        super.close();
        socketManager.stop();
        state = ConnectionState.IDLE;
    }

    @Override
    public void detectError(String responseText)
    {
        if (listener != null) {
            // Called with the connected device's name once the socket is up; setting CONNECTED
            // here is what lets sendCommand and sendMessage write.
            state = ConnectionState.CONNECTED;
            listener.onText(responseText);
        } else {
            state = ConnectionState.IDLE;
        }
    }

    @Override
    public void onProgress(int dataId, int errorCode)
    {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(dataId));

        // Called with -11 when the socket connection fails or drops, so the state returns to IDLE
        // before the listener hears of it.
        state = ConnectionState.IDLE;

        if (listener != null) {
            listener.onValue(dataId, errorCode);
        }
    }

    @Override
    public void onMessage(String commandResponse)
    {
        if (AppConfig.isDebugLogging()) {
            Logger.logDebug("m_message: " + header.replace('\r', ' ') + ", a_response: " + commandResponse);
        }

        IdLabel statusCode = parseResponse(commandResponse);

        // AT replies are passed on as parsed. Other replies with status 0 are filtered by header
        // and formatted by ObdSession, then checked again for error text.
        if (!active && (statusCode.getId() == 0)) {
            response = protocol.formatResponse(header, protocol.filterByHeader(response));

            statusCode = checkErrorResponse(response);
        }

        // While ObdSession runs, it gets the response or the error; otherwise the parsed status
        // goes to onResult.
        if (protocol.isRunning()) {
            if (state == ConnectionState.SENDING) {
                state = ConnectionState.CONNECTED;
            }

            if (statusCode.getId() == 0) {
                protocol.onResponse(response);
            } else {
                Logger.logDebug("Reason: " + statusCode.getLabel());

                protocol.onError(statusCode.getId());
            }
        } else {
            onResult(statusCode);
        }
    }

    @Override
    public void onBytes(byte[] rawBytes)
    {
        // Raw bytes are not handled here and are reported as error -5.
        if (listener != null) {
            listener.onErrorCode(-5);
        }
    }

    @Override
    public void onAlarm(int dataId)
    {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(dataId) + ", m_message: " + header);

        // A timeout first returns SENDING to CONNECTED, then falls to IDLE if the socket manager
        // no longer reports a connection.
        if (state == ConnectionState.SENDING) {
            state = ConnectionState.CONNECTED;
        }

        // 2: socket connected
        if (socketManager.getState() != 2) {
            state = ConnectionState.IDLE;
        }

        if (state == ConnectionState.CONNECTED) {
            if (protocol.isRunning()) {
                protocol.onError(dataId);
            } else {
                // Pre-decrement: retriesLeft 1 becomes 0 and the header is resent, while 0 becomes
                // -1 and the error is reported.
                if (--retriesLeft >= 0) {
                    Logger.logDebug("Re-sending message: " + header);

                    state = ConnectionState.SENDING;
                    socketManager.write(protocol.toUtf8Bytes(header), 3000);
                } else if (listener != null) {
                    listener.onErrorCode(dataId);
                }
            }
        } else if (listener != null) {
            listener.onErrorCode(dataId);
        }
    }
}
