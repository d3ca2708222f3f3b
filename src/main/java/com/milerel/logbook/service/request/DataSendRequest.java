/*
 * Uploads OBD or GPS data read from the trip detector held by TripState. Each upload is a POST
 * whose text is Base64-encoded inside one XML element. A DataSendResponseHandler then tells the
 * callback which operation the reply belongs to.
 */
package com.milerel.logbook.service.request;

import android.util.Base64;

import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.RequestHost;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;

/**
 * Responsible for sending data to the server.
 */
public class DataSendRequest extends ApiClient {
    private final ResponseListener handler;

    public DataSendRequest(DataSendCallback callback, RequestHost options) {
        super(options);
        handler = new DataSendResponseHandler(callback);
    }

    public boolean sendObdData(int tripSequence) {
        handler.onOperation(Operation.SEND_OBD_DATA);
        StringBuilder obdData = TripState.getTripDetector().readObdData(tripSequence);
        // With no data to read, nothing is sent and false is returned, although the operation has
        // already been set on the handler.
        if (obdData != null) {
            // URL_SAFE replaces + and / with - and _, and NO_WRAP keeps the encoded text on one
            // line inside the element.
            return post("/obd_datas", "<obd_data>" + new String(Base64.encode(obdData.toString().getBytes(), Base64.URL_SAFE|Base64.NO_WRAP)) + "</obd_data>", handler, true);
        }
        return false;
    }

    public boolean sendGpsData() {
        handler.onOperation(Operation.SEND_GPS_DATA);
        StringBuilder gpsData = TripState.getTripDetector().readGpsData();
        if (gpsData != null) {
            return post("/gps_datas", "<gps_data>" + new String(Base64.encode(gpsData.toString().getBytes(), Base64.URL_SAFE|Base64.NO_WRAP)) + "</gps_data>", handler, true);
        }
        return false;
    }

}
