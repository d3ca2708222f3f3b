/*
 * Runs a GET on its own thread: it checks connectivity, opens a direct connection with the shared
 * headers, and posts a ResponseHolder to a RequestHandler. Nothing is written and connect is not
 * called here, so the connection is passed on only configured. A looper then runs until the queued
 * quit ends the thread.
 */
package com.milerel.logbook.service.protocol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.milerel.logbook.util.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

public class GetRequest extends RequestThread {

	private final String url;
	private final ResponseHolder responseHolder;

	public GetRequest(String url, ResponseListener listener, RequestHost host) {
		super(host);
		this.url = url;
		this.responseHolder = new ResponseHolder(listener);
	}

	@Override
	public void run() {

		LooperThread looperThread = new LooperThread();
		handler = new RequestHandler(host);

		ConnectivityManager connectivityManager = (ConnectivityManager) host.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		// Stays null when the URL cannot be opened; with no network it is never set on the holder.
		HttpURLConnection connection = null;

		if (networkInfo != null && networkInfo.isConnected()) {

			try {

				URL url = new URL(this.url);
				java.net.Proxy proxy = java.net.Proxy.NO_PROXY;
				connection = (HttpURLConnection) url.openConnection(proxy);
				this.applyHeaders(connection);
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);
				connection.setDoInput(true);

			} catch (Exception e) {

				Logger.logWarning("Exception: " + e.getMessage());

				if (connection != null) {
					connection.disconnect();
				}

				this.responseHolder.setMessage("Exception: " + e.getLocalizedMessage());

			}

			Message message = handler.obtainMessage();
			// A failed setup still passes the connection, possibly null or disconnected, along
			// with the error message.
			this.responseHolder.setConnection(connection);
			message.obj = this.responseHolder;
			handler.sendMessage(message);

		} else {

			this.responseHolder.setMessage("No network");
			Message message = handler.obtainMessage();
			message.obj = this.responseHolder;
			handler.sendMessage(message);
		}

		// The quit is queued behind earlier posts on this looper, so loop returns after them.
		looperThread.quit2();
		looperThread.loop();

	}

}
