/*
 * Callbacks a caller implements to receive a response stream, a code with error strings, or the
 * operation that finished.
 */
package com.milerel.logbook.service.protocol;

import java.io.InputStream;
import java.util.EventListener;
import java.util.List;

public interface ResponseListener extends EventListener {

	void onData(InputStream inputStream);

	void onErrors(int code, List<String> errors);

	void onOperation(Operation operation);

	/**
	 * Tells an onOperation callback which API exchange it refers to.
	 */
	public enum Operation {
		NONE, SIGN_UP, SIGN_IN, DRIVER_ID, GET_MAKES, GET_MODELS, GET_CAR, GET_CARS, CREATE_CAR, UPDATE_CAR, GET_AES, CREATE_TRIP, UPDATE_TRIP, GET_TRIP_BBOX, GET_SERVER_ID, GET_USER_DATA, UPDATE_USER_DATA, GET_NOTIFICATIONS, UPDATE_NOTIFICATIONS, CREATE_NOTIFICATION, SEND_OBD_DATA, SEND_GPS_DATA, GET_RECENT_TRIPS, RECENT_FUELLING, CREATE_FUELLING, UPDATE_FUELLING, DELETE_FUELLING
	}
}
