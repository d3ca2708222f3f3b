/*
 * Carries a request's outcome to the handler: the listener to notify, the connection when one was
 * set, and a message when something failed. Either of the last two may be null.
 */
package com.milerel.logbook.service.protocol;

import java.net.HttpURLConnection;

class ResponseHolder {

	private final ResponseListener listener;
	private HttpURLConnection connection;
	private String message;
	
	ResponseHolder(ResponseListener listener) {
		this.listener = listener;
	}

	public void setConnection(HttpURLConnection connection) {
		this.connection = connection;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ResponseListener getListener() {
		return this.listener;
	}

	public HttpURLConnection getConnection() {
		return this.connection;
	}

	public String getMessage() {
		return this.message;
	}

}
