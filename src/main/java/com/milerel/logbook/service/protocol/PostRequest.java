/*
 * Sends a POST with an XML body on its own thread and reports the outcome to a RequestHandler.
 * After a connectivity check it opens a direct connection, applies the shared headers and writes
 * the body as UTF-8. It then posts a ResponseHolder with the connection or an error message. A
 * looper runs until the queued quit ends the thread.
 */
package com.milerel.logbook.service.protocol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.milerel.logbook.util.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostRequest extends RequestThread {

	private final String url;
	private final String body;
	private final ResponseHolder responseHolder;

	public PostRequest(String url, String body, ResponseListener listener, RequestHost host) {
		super(host);
		this.url = url;
		this.body = body;
		this.responseHolder = new ResponseHolder(listener);
	}

	@Override
	public void run() {

		// Created first so this thread has a Looper before the handler is made and before quit2
		// and loop are called.
		LooperThread looperThread = new LooperThread();
		handler = new RequestHandler(host);

		ConnectivityManager connectivityManager = (ConnectivityManager) host.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service or no connected network, the holder gets only "No network".
		NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

		if (networkInfo != null && networkInfo.isConnected()) {

			HttpURLConnection connection = null;

			try {

				URL url = new URL(this.url);
				java.net.Proxy proxy = java.net.Proxy.NO_PROXY;
				connection = (HttpURLConnection) url.openConnection(proxy);
				this.applyHeaders(connection);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				connection.setDoInput(true);

			} catch (Exception e) {

				Logger.logWarning("Exception: " + e.getMessage());

				if (connection != null) {
					connection.disconnect();
				}

				this.responseHolder.setMessage("Exception: " + e.getLocalizedMessage());

			}

			// This step runs even when setup failed, and any exception here is caught and replaces
			// the message.
			OutputStream outputStream = null;

			try {

				outputStream = new BufferedOutputStream(connection.getOutputStream());
				outputStream.write(this.body.getBytes("UTF-8"));

			} catch (Exception e) {

				Logger.logWarning("Exception: " + e.getMessage());

				if (connection != null) {
					connection.disconnect();
				}

				this.responseHolder.setMessage("IOException: " + e.getLocalizedMessage());

			} finally {

				// A failure to close overwrites any earlier message.
				if (outputStream != null) {

					try {
						outputStream.close();
					} catch (IOException e) {
						Logger.logWarning("IOException: " + e.getMessage());
						this.responseHolder.setMessage("IOException: " + e.getLocalizedMessage());
					}

				}

			}

			Message message = handler.obtainMessage();
			// The connection is passed on even after a failure, so it may be null or disconnected.
			this.responseHolder.setConnection(connection);
			message.obj = this.responseHolder;
			handler.sendMessage(message);

		} else {

			this.responseHolder.setMessage("No network");
			Message message = handler.obtainMessage();
			message.obj = this.responseHolder;
			handler.sendMessage(message);
		}

		// The quit runs after anything already queued on this looper, and then loop returns.
		looperThread.quit2();
		looperThread.loop();

	}

}
