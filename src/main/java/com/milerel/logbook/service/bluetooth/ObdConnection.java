package com.milerel.logbook.service.bluetooth;

import com.milerel.protocol.ParsedResponse;
import com.milerel.logbook.util.IdLabel;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.Debouncer;
import com.milerel.logbook.service.data.DataRequest;
import com.milerel.logbook.service.data.DisconnectEvent;
import com.milerel.logbook.service.data.ObdCommand;

import java.util.List;

public abstract class ObdConnection {
	protected static ObdConnection instance;
	// debounce
	private final Debouncer timer = new Debouncer(new TimeoutListener());
	protected ConnectionState state = ConnectionState.IDLE;
	protected int timeoutMillis;
	protected boolean active;
	// response
	String response = "";
	protected String header = "";
	protected ObdCallback listener;
	/**
	 * Indexed by ConnectionState.ordinal() in getStateName, so keep it in the same order and
	 * length as the enum.
	 */
	private final String[] stateNames = {
			"IDLE", "CONNECT", "CONNECTED", "SENDING", "RECEIVING"
	};

	public static ObdConnection getInstance() {
		return instance;
	}

	public static void kill() {
		if (instance != null) {
			Logger.logDebug("Bluetooth KILL");
			instance.close();
			instance = null;
		}
	}

	public abstract boolean initialize();

	public abstract boolean connect();

	public abstract boolean isConnected();

	public abstract boolean isReady();

	public abstract boolean isBusy();

	public void close() {
		// Cancelling stops a pending timeout from calling finishRequest after close.
		timer.cancel();
		listener = null;
	}

	public abstract boolean writeBytes(byte[] buffer, int length, boolean needRespond);

	public abstract boolean sendAtCommand(String cmd);

	public abstract void requestPids(int mode, List<Integer> pids);

	public abstract void sendRequest(DataRequest request);

	public abstract void sendCommand(ObdCommand command);

	public abstract void sendMessage(DisconnectEvent event);

	public abstract void setCallback(ObdCallback callback);

	public abstract int getProtocolNumber();

	public interface ObdCallback {

		void onDataReceived(ParsedResponse data);

		void onValue(int id, int value);

		void onText(String message);

		void onErrorCode(int errorType);

		void onFinished();

		void onRawResponse(String response);

	}

	public enum ConnectionState {
		IDLE,
		CONNECT,
		CONNECTED,
		SENDING,
		RECEIVING
	}

	private class TimeoutListener implements Debouncer.TimeoutListener {
		@Override
		public void onTimeout(final int maxUpdateTime) {
			finishRequest();
		}
	}

	/**
	 * Returns id 0 on success and stores the text before the end mark in response. Example: "41 0C
	 * 1A F8\r\r>" stores "41 0C 1A F8". Errors return negative ids.
	 */
	IdLabel parseResponse(final String response) {
		if (AppUtils.isNullOrEmpty(response)) {
			return new IdLabel(-4, "Empty response!");
		}
		// detect error message?
		final int error = detectError(response);
		// Adapter error texts are checked before the end mark, so an unterminated error still
		// reports its code.
		if (error != 0) {
			return new IdLabel(error, response);
		}
		// we must close responses
		// <CR> is return
		// <LF> is new line
		// <mark> is >
		// valid end: <responseData> <CR> <CR> <mark>
		// valid end: <responseData> <CR> <LF> <mark>
		int end = response.lastIndexOf("\r\r>");
		if (end == -1) {
			end = response.lastIndexOf("\r\n>");
		}
		if (end > -1) {
			this.response = response.substring(0, end);
			// TODO: remove all line breaks or only the last one?
			this.response = this.response.replace("\n", "");
			return new IdLabel(0, null);
		} else {
			return new IdLabel(-4, "No END MARK!");
		}
	}

	void onResult(final IdLabel result) {
		if (result.getId() == 0) {
			handleResponse();
		} else {
			// error happened
			Logger.logDebug("message: " + header + ", reason: " + result.getLabel());
			// Dropping back to CONNECTED on error keeps the state from staying in SENDING.
			if (state == ConnectionState.SENDING) {
				state = ConnectionState.CONNECTED;
			}
			if (listener != null) {
				listener.onErrorCode(result.getId());
			}
		}
	}

	/**
	 * Expect responses like 7F 22 11
	 * or 7F 22 12
	 */
	IdLabel checkErrorResponse(final String data) {
		// drop spaces
		final String clean = data.replace(" ", "");
		// min content length: 7F XX 11
		if (clean.length() >= 6 && header.length() >= 2) {
			// error response id + unsupported pid code
			final String uns1 = "7F" + header.substring(0, 2) + "11";
			final String uns2 = "7F" + header.substring(0, 2) + "12";
			// The length guards keep substring in range. Only six characters are compared, so
			// header "2212" matches "7F2211" or "7F2212".
			if (AppUtils.isSameNonEmpty(clean.substring(0, 6), uns1) ||
					AppUtils.isSameNonEmpty(clean.substring(0, 6), uns2)) {
				return new IdLabel(-5, data);
			}
		}
		return new IdLabel(0, null);
	}

	final String getStateName() {
		return stateNames[state.ordinal()];
	}

	private int detectError(final String data) {
		if (AppUtils.isNullOrEmpty(data)) {
			return -4;
		}

		// NO DATA is tested first; it maps to -5 only for headers starting with 0900, else -3.
		if (data.contains("NO DATA")) {
			if (!AppUtils.isNullOrEmpty(header)) {
				// unsupported pid
				if (header.startsWith("0900")) {
					return -5;
				}
			}
			return -3;
		} else if (data.contains("STOPPED")) { // data stream stopped
			return -4;
		} else if (data.contains("DATA ERROR")) { // transmission error between OBD and car
			return -4;
		} else if (data.contains("UNABLE TO CONNECT")) {
			return -4;
		} else if (data.contains("CAN ERROR")) {
			return -4;
		} else if (data.contains("BUS INIT:") && data.contains("ERROR")) {
			return -4;
		}
		return 0;
	}

	private void handleResponse() {
		if (state == ConnectionState.SENDING) {
			// start timer in order to trigger next command after timeout
			if (timeoutMillis > 0) {
				// The delay applies to one response only. Resetting it to zero makes the next
				// response finish at once; the timer later calls finishRequest.
				timer.schedule(timeoutMillis);
				timeoutMillis = 0;
			} else {
				finishRequest();
			}
		} else {    // ignore responses what are not expected!
			Logger.logWarning("Received without request: " + response + ", m_btState: " + getStateName());
		}
	}

	/**
	 * Calls outside SENDING, such as a late timer, are only logged and never reach the listener.
	 */
	private void finishRequest() {
		// we are done when we have received a value and
		// when our state is sending.
		if (state == ConnectionState.SENDING) {
			// back to connected state
			state = ConnectionState.CONNECTED;
			// everything went ok, inform listener
			if (listener != null) {
				listener.onRawResponse(response);
			}
		} else {
			// triggered due to unexpected input events
			Logger.logWarning("Missed response: " + response + ", m_btState: " + getStateName());
		}
	}
}
