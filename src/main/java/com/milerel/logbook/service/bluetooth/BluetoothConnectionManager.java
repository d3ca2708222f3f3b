package com.milerel.logbook.service.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.milerel.logbook.util.Logger;
import com.milerel.logbook.service.protocol.LooperThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Owns the RFCOMM socket and its connect and read threads. Listener callbacks are posted to the
 * main looper.
 */
class BluetoothConnectionManager {
	/**
	 * Standard Serial Port Profile service UUID, used to open the RFCOMM socket.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Collects reply text until the prompt arrives. It is cleared at the start of each write and
	 * after each dispatch.
	 */
	private final StringBuilder responseBuffer;
	private final ConnectionListener listener;
    private final Handler handler;
    private final ResponseDispatcher responseTask;
    private final ResponseTimeout timeoutTask;
	private ConnectedThread connectedThread;
	private ConnectThread connectThread;
	// 0: none, 1: connecting, 2: connected
	private int state;
	
	BluetoothConnectionManager(ConnectionListener handler)
	{
		responseBuffer = new StringBuilder();

		this.listener = handler;
		this.handler = new Handler(Looper.getMainLooper());
		this.responseTask = new ResponseDispatcher();
		this.timeoutTask = new ResponseTimeout();
		this.state = 0;
	}

	/** Returns the current state of the connection. */
    public synchronized int getState()
	{
		return state;
	}

	/* Start the ConnectThread to initiate a connection to a remote device. */
	synchronized void connect(BluetoothDevice device)
	{
		// A pending attempt and any open connection are cancelled first, so at most one socket is
		// in use.
		if (state == 1) {
			cancelConnectThread();
		}

		cancelConnectedThread();

		// Start the thread to connect with the given device
		setState(1);

		connectThread = new ConnectThread(device);
		connectThread.start();
	}

	/**
	 * Returns false only when not connected. Write errors are reported later through
	 * connectionFailed. A delayMillis below 0 schedules no response timeout.
	 */
	public boolean write(byte[] message, int delayMillis)
	{
		synchronized (this) {
			if (state != 2) {
				return false;
			}
		}

		// Cleared before sending so leftover text from an earlier reply does not end up in this
		// one.
		synchronized (responseBuffer) {
			responseBuffer.setLength(0);
		}

		if (delayMillis > -1) {
			scheduleTimeout(delayMillis);
		}

		// Perform the write unsynchronized
		connectedThread.write(message);

		return true;
	}

	/** Stop all threads. */
	public synchronized void stop()
	{
        // The timeout is cancelled first so no pending timeout fires onAlarm after the stop.
        cancelTimeout();
		cancelConnectThread();
		cancelConnectedThread();
		setState(0);
	}

    /**
	 * Start the ConnectedThread to begin managing a Bluetooth connection.
	 * 
	 * @param socket
	 *            The BluetoothSocket on which the connection was made.
	 * @param device
	 *            The BluetoothDevice that has been connected.
	 */
    private synchronized void onConnected(BluetoothSocket socket, BluetoothDevice device)
	{
		cancelConnectedThread();

		// A null socket or device is treated like a failed attempt.
		if ((socket == null) || (device == null)) {
			connectionFailed();
		} else {
			// Start the thread to manage the connection and perform transmissions
			connectedThread = new ConnectedThread(socket);
			connectedThread.start();

			// The state becomes 2 only after the read thread has started.
			setState(2);

			// Notify UI that name of connected device
			handler.postDelayed(new ConnectedNotifier(device.getName()), 0);
		}
	}

	/**
	 * Set the current state of the connection
	 * 
	 * @param newState
	 *            An integer defining the current connection state
	 */
    private synchronized void setState(int newState)
	{
		state = newState;
	}

	/**
	 * Posts ConnectTimeout, which closes both threads and reports onProgress(-11, 0) on the main
	 * thread.
	 */
	private void connectionFailed()
	{
        cancelTimeout();
		setState(0);

        handler.postDelayed(new ConnectTimeout(), 0);
	}

	private synchronized void cancelConnectThread()
	{
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
	}
	
	private void cancelConnectedThread()
	{
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

    /**
     * Only one timeout is ever pending. Rescheduling replaces the previous one.
     */
    private void scheduleTimeout(int delayMillis)
    {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, delayMillis);
    }

    private void cancelTimeout()
    {
        handler.removeCallbacks(timeoutTask);
    }

	/**
	 * A reply is complete when the '>' prompt follows a blank line. Example: "41 00\r\r>" is
	 * complete, but "41 00\r" is not.
	 */
	private boolean isResponseComplete()
	{
		String text = responseBuffer.toString();
		
		if (text.length() > 3) {
			if (text.endsWith("\r\r>")) {
	    		return true;
	    	} else if (text.endsWith("\r\n>")) {
		    	return true;
		    }
		}
		
		return false;
	}

	/**
	 * This thread runs while attempting to make an outgoing connection with a
	 * device. It runs straight through; the connection either succeeds or
	 * fails.
	 */
	private class ConnectThread extends Thread {
		private BluetoothDevice device;
		private BluetoothSocket socket;

		ConnectThread(BluetoothDevice btDevice) {
			this.device = btDevice;
			
			try {
				// If creation fails, socket stays null and run reports the failure.
				socket = btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			} catch (Exception ex) {
                Logger.logWarning("Socket create failed, exception: " + ex.getMessage());
			}
		}

		public void run() {
			setName("ConnectingThread");
			
			if (socket == null) {
				connectionFailed();
				return;
			}

			// Connect the device through the socket. This will block until it succeeds or throws an exception
			try {
				socket.connect();
			} catch (Exception ex) {
                Logger.logWarning("Exception: " + ex.getMessage());

				try {
					// Close the socket:
					synchronized (BluetoothConnectionManager.this) {
						if (socket != null) {
							socket.close();
						}
					}
				} catch (Exception ex2) {
                    Logger.logWarning("Unable to close(), Exception: " + ex2.getMessage());
				} finally {
					socket = null;
				}

				// Return because we "failed" to connect...
				connectionFailed();
				return;
			}

			// Reset the ConnectThread because we're done
			synchronized (BluetoothConnectionManager.this) {
				// Cleared under the lock before onConnected, so a concurrent connect does not
				// cancel a thread that has already succeeded.
				connectThread = null;
			}

			// Start the connected thread
			onConnected(socket, device);

			synchronized (BluetoothConnectionManager.this) {
				socket = null;
				device = null;
			}
		}

		public void cancel() {
			try {
                synchronized (BluetoothConnectionManager.this) {
                    if (socket != null) {
                        socket.close();
                    }
                }
			} catch (IOException e) {
                Logger.logWarning("Close() of connect socket failed: " + e.getMessage());
			} finally {
				socket = null;
				device = null;
			}
		}
	}

	/**
     * This thread runs during a connection with a remote device. It handles all
     * incoming and outgoing transmissions.
	 */
    private class ConnectedThread extends Thread {
		private BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;
        private LooperThread session;

        ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
			
			// Get the BluetoothSocket input and output streams
			InputStream tempIn = null;
			OutputStream tempOut = null;
			
			try {
				InputStream in = socket.getInputStream();
				tempOut = socket.getOutputStream();
				tempIn = in;
			} catch (Exception ex) {
                Logger.logWarning("Temp sockets not created, Exception: " + ex.getMessage());
			}

			inputStream = tempIn;
			outputStream = tempOut;
		}
		
		public void run() {
			setName("ConnectedThread");
			// Reads at most 255 bytes at a time. Longer replies arrive in several reads and are
			// joined in responseBuffer.
			final byte[] buffer = new byte[255];
			// -1 means nothing has been read yet, so the first pass appends nothing.
			int bytes = -1;

            session = new LooperThread();

            // Keep listening to the InputStream while connected
            while (session.isRunning()) {
                // Read from the InputStream
                if (bytes > -1) {
                    synchronized (responseBuffer) {
                    // Append read string to string buffer
                    responseBuffer.append(new String(buffer, 0, Math.min(bytes, buffer.length)));

                    // Detect end of message
                    if (isResponseComplete()) {
                        // The timeout is cancelled first so a complete reply is not also reported
                        // as a timeout.
                        cancelTimeout();
                        handler.postDelayed(responseTask, 0);
                    }
                    }
                }

                try {
                    bytes = inputStream.read(buffer, 0, buffer.length); // Read data from the InputStream
                } catch (Exception ex) {
                    Logger.logWarning("Exception during read: " + ex.getMessage());
                    // This ends the loop. Closing the socket in cancel causes the read exception
                    // that gets here.
                    session.quit2();
                }
            }

            // Also runs after a deliberate stop, because cancel closes the socket and ends the
            // loop.
            connectionFailed();
            session.loop();
        }

		/**
		 * Write to the connected OutStream.
		 * 
		 * @param bytes
		 *            The bytes to write
		 */
		public void write(byte[] bytes) {
            // Write to the OutStream
			if (outputStream != null) {
				try {
					outputStream.write(bytes);
				} catch (Exception ex) {
					// out.write(); throws an exception if socket was closed
                    Logger.logWarning("Exception during write: " + ex.getMessage());
					// Write failures go to the listener asynchronously as a connection failure,
					// not to the caller of write.
					connectionFailed();
				}
			} else {
				connectionFailed();
			}
		}

		public void cancel() {
			try {
                synchronized (BluetoothConnectionManager.this) {
                    cancelTimeout();
                    if (socket != null) {
                        socket.close(); // this will cause an exception on the thread, ending it
                    }
                }
			} catch (IOException e) {
                Logger.logWarning("Close() of connect socket failed, IOException: " + e.getMessage());
			} finally {
				socket = null;
			}
		}
	}

	private class ResponseDispatcher implements Runnable {

		public void run() {
            synchronized (responseBuffer) {
            listener.onMessage(responseBuffer.toString());
            // Cleared only after the listener has consumed the text.
            responseBuffer.setLength(0);
            }
		}
	}

	private class ResponseTimeout implements Runnable {

		public void run() {
			// A reply that completed just before the timeout is still delivered. Otherwise
			// onAlarm(-1) lets the connection retry or fail.
			synchronized (responseBuffer) {
			if (isResponseComplete()) {
                listener.onMessage(responseBuffer.toString());
			} else {
                Logger.logDebug("Timeout, m_response: " + responseBuffer);
                listener.onAlarm(-1);
			}
			}
		}
	}

	private class ConnectTimeout implements Runnable {

		public void run() {
            cancelConnectThread();
            cancelConnectedThread();

			// -11 is the code BluetoothObdConnection.onProgress receives for any failed attempt or
			// lost connection.
			listener.onProgress(-11, 0);
		}
	}

	private class ConnectedNotifier implements Runnable {
		private final String deviceName;

		ConnectedNotifier(String name)
		{
			this.deviceName = name;
		}

		public void run()
		{
            listener.detectError(deviceName);
		}
	}
}
