/*
 * Builds request URLs from the configured base address, the client's language and a path, and
 * starts one request thread per accepted call. The get, post, put and delete methods share one
 * busy flag, so a second call is refused until clearBusy resets it. When a refresh is needed, the
 * call goes through signIn instead, which posts the stored credentials as XML and gives the
 * original request to a RequestRouter as the sign-in listener.
 */
package com.milerel.logbook.service.protocol;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.request.RequestRouter;
import com.milerel.logbook.service.xml.XmlBuilder;
import com.milerel.logbook.util.Logger;

import java.util.Observable;

public abstract class ApiClient extends Observable {

	/**
	 * May be null: the constructor and signIn check for that, but the request threads read its
	 * context when they run.
	 */
	protected final RequestHost host;
	/**
	 * Defaults to "en" and is replaced by the host's language when a host is given.
	 */
	private String language;
	/**
	 * Set by every accepted call and reset only through clearBusy.
	 */
	private boolean busy;

	public ApiClient(RequestHost host) {
		this.language = "en";
		if (host != null) {
			this.language = host.getLanguage2();
		}
		this.host = host;
	}

	public void clearBusy() {
		this.busy = false;
	}

	/**
	 * Returns false without starting anything while busy, and true once a request or sign-in has
	 * started; the result says nothing about the server's answer. Example: language "en" and path
	 * "/cars" give the base address followed by "/en/cars", so paths must begin with a slash.
	 */
	protected boolean get(String path, ResponseListener listener, boolean isLoggedOnCheck) {

		if (this.busy) {

			Logger.logDebug("Listener already active!");
			return false;

		} else {
			this.busy = true;
		}

		String url = AppConfig.getBaseUrl() + "/" + this.language + path;

		if (AppConfig.isDebug()) {
			Logger.logDebug("URL: " + url);
		}

		// A pending refresh diverts the call through signIn only when the caller asks for the
		// logged-on check.
		if (isLoggedOnCheck && ServiceBinder.needsRefresh()) {
			this.signIn("GET", url, "", listener);

		} else {
			GetRequest getRequest = new GetRequest(url, listener, this.host);
			getRequest.start();
		}

		return true;
	}

	protected boolean post(String path, String body, ResponseListener listener, boolean isLoggedOnCheck) {

		if (this.busy) {

			Logger.logDebug("Listener already active!");
			return false;

		} else {
			this.busy = true;
		}

		String url = AppConfig.getBaseUrl() + "/" + this.language + path;

		// Bodies sent to sign-in paths are masked in the log.
		if (AppConfig.isDebug()) {
			Logger.logDebug("URL: " + url + ", BODY: " + (path.contains("sign_in") ? "SIGN IN STUFF!" : body));
		}

		if (isLoggedOnCheck && ServiceBinder.needsRefresh()) {
			this.signIn("POST", url, body, listener);
			
		} else {
			PostRequest postRequest = new PostRequest(url, body, listener, this.host);
			postRequest.start();
		}
		
		return true;
	}

	protected boolean put(String path, String body, ResponseListener listener) {

		if (this.busy) {

			Logger.logDebug("Listener already active!");
			return false;

		} else {
			this.busy = true;
		}

		String url = AppConfig.getBaseUrl() + "/" + this.language + path;

		if (AppConfig.isDebug()) {
			Logger.logDebug("URL: " + url + ", BODY: " + body);
		}

		// Unlike get and post, this call always signs in first when a refresh is needed.
		if (ServiceBinder.needsRefresh()) {
			this.signIn("PUT", url, body, listener);

		} else {
			PutRequest putRequest = new PutRequest(url, body, listener, this.host);
			putRequest.start();
		}
		
		return true;
	}

	protected boolean delete(String path, String body, ResponseListener listener) {

		if (this.busy) {

			Logger.logDebug("Listener already active!");
			return false;

		} else {
			this.busy = true;
		}

		String url = AppConfig.getBaseUrl() + "/" + this.language + path;

		if (AppConfig.isDebug()) {
			Logger.logDebug("URL: " + url + ", BODY: " + body);
		}

		if (ServiceBinder.needsRefresh()) {
			this.signIn("DELETE", url, body, listener);

		} else {
			DeleteRequest deleteRequest = new DeleteRequest(url, body, listener, host);
			deleteRequest.start();
		}

		return true;
	}

	/**
	 * Clears the stored cookie, reads the credentials and posts them to the sign-in path; the
	 * router gets the sign-in response and holds the original method, URL, body and listener.
	 */
	private void signIn(String method, String url, String body, ResponseListener listener) {

		if (this.host != null) {
			this.host.setCookie("", 0);
		}

		String email = "";
		String password = "";

		// If reading the credentials fails, they stay empty and the sign-in request is still sent.
		try {

			email = ServiceBinder.getService().getUserName();
			password = ServiceBinder.getService().getPassword();

		} catch (Exception e) {

			Logger.logWarning("Exception: " + e.getMessage());

			if (this.host != null) {
				ServiceBinder.onConnectionLost();
			}
		}

		XmlBuilder xmlBuilder = new XmlBuilder();
		xmlBuilder.appendUser(email, password);

		String signInUrl = AppConfig.getBaseUrl() + "/" + this.language + "/users/sign_in";
		String signInBody = xmlBuilder.toXmlString();

		if (AppConfig.isDebug()) {
			Logger.logDebug("URL: " + signInUrl + ", BODY: " + "SIGN IN STUFF!");
		}

		RequestRouter requestRouter = new RequestRouter(method, url, body, listener, this.host);

		PostRequest postRequest = new PostRequest(signInUrl, signInBody, requestRouter, this.host);
		postRequest.start();
	}

}
