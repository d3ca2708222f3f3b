/*
 * Base for the request threads: it holds the host and the handler that each run method assigns,
 * and sets the headers every request shares.
 */
package com.milerel.logbook.service.protocol;

import android.os.Build;

import com.milerel.logbook.util.AppUtils;

import java.net.HttpURLConnection;

public abstract class RequestThread extends Thread {

	final RequestHost host;

	RequestHandler handler;

	RequestThread(RequestHost host) {
		this.host = host;
	}

	/**
	 * Sends the Cookie header only when the cookie is non-empty, so after signIn clears the
	 * cookie, the sign-in request goes without one if the host then returns it empty.
	 */
	void applyHeaders(HttpURLConnection connection) {

		connection.setRequestProperty("User-Agent", "DrivelooperMobile " + Build.VERSION.SDK_INT);
		connection.setRequestProperty("Accept", "application/xml");
		connection.setRequestProperty("Content-Type", "application/xml");
		connection.setRequestProperty("Accept-Charset", "UTF-8");

		if (this.host != null) {

			String cookie = this.host.getCookie();

			if (!AppUtils.isNullOrEmpty(cookie)) {
				connection.setRequestProperty("Cookie", cookie);
			}

		}

	}

}
