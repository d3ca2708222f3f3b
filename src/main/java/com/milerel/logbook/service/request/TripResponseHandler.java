package com.milerel.logbook.service.request;

import com.milerel.logbook.service.TripSettingsStore;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.UserSettingsStore;
import com.milerel.logbook.service.data.DriverData;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.service.xml.ResponseParser;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.io.InputStream;
import java.util.List;

class TripResponseHandler implements ResponseListener {
    private final DataSendCallback callback;
    private Operation requestType = Operation.NONE;

    TripResponseHandler(DataSendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onOperation(Operation op) {
        requestType = op;
    }

    @Override
    public void onData(InputStream stream) {
        // The local trip record must be non-null for CREATE_TRIP, UPDATE_TRIP and GET_SERVER_ID.
        TripSummary thisTrip = TripState.getTripRecord();
        TripSummary tripSummary;
        // Stays -8 when an update or id lookup returns a different driver id.
        int errorCode = -8;
        // outcome of the create step; also the code used when an update or id lookup does not succeed
        int createResult = -4;

        // A create is accepted only if the driver ids match and the server returned a
        // positive server id and car id. The server's server id, account id and car id then
        // replace the local values.
        if (requestType == Operation.CREATE_TRIP) {
            ResponseParser parser = new ResponseParser(stream);
            tripSummary = parser.parseTrip();

            if (tripSummary.getDriverId() != thisTrip.getDriverId()) {
                createResult = -8;
            } else if (tripSummary.getServerId() > 0 && tripSummary.getCarId() > 0)
            {
                thisTrip.setServerId(tripSummary.getServerId());
                thisTrip.setAccountId(tripSummary.getAccountId());
                thisTrip.setCarId(tripSummary.getCarId());
                createResult = 0;

                UserSettingsStore settingsStore = new UserSettingsStore();
                DriverData userData = settingsStore.loadSettings();
                if (userData != null) { // update user's score
                    // The server's average trip score replaces the stored user score.
                    userData.setUserScore(tripSummary.getAvgLooperScore());
                    settingsStore.saveSettings(userData);
                } else Logger.logWarning("Could not save userdata!");
            }
        }

        // This is a plain if, not else-if. For CREATE_TRIP the chain ends in the final else, which
        // turns createResult into errorCode.
        if (requestType == Operation.UPDATE_TRIP) {
            ResponseParser parser = new ResponseParser(stream);
            tripSummary = parser.parseTrip();

            if (tripSummary.getDriverId() == thisTrip.getDriverId()) {
                if (tripSummary.getServerId() > 0 && tripSummary.getCarId() > 0)
                {
                    UserSettingsStore settingsStore = new UserSettingsStore();
                    DriverData userData = settingsStore.loadSettings();
                    if (userData != null) { // update user's score
                        userData.setUserScore(tripSummary.getAvgLooperScore());
                        settingsStore.saveSettings(userData);
                    } else { Logger.logWarning("Could not save userdata!"); }

                    errorCode = 0;
                } else {
                    // createResult is still -4 here, because the create block only runs for
                    // CREATE_TRIP.
                    errorCode = createResult;
                }
            }
        } else if (requestType == Operation.GET_SERVER_ID) {
            ResponseParser parser = new ResponseParser(stream);
            tripSummary = parser.parseFirstTrip();

            // The lookup also requires a matching non-empty name. Only server id and account id are
            // copied, not the car id.
            if (tripSummary.getDriverId() == thisTrip.getDriverId()) {
                if (tripSummary.getServerId() > 0
                        && AppUtils.isSameNonEmpty(tripSummary.getName(), thisTrip.getName()))
                {
                    thisTrip.setServerId(tripSummary.getServerId());
                    thisTrip.setAccountId(tripSummary.getAccountId());
                    errorCode = 0;
                } else {
                    errorCode = createResult;
                }
            }
        } else {
            errorCode = createResult;
        }
        // The local trip record is saved only on success.
        if (errorCode == 0) {
            TripSettingsStore settingsStore = new TripSettingsStore();
            settingsStore.saveTripSettings(thisTrip);
            callback.onDataSent(requestType);
        } else {
            callback.onDataSendFailed(requestType, errorCode, null);
        }

    }

    @Override
    public void onErrors(int errorCode, List<String> messages) {
        // messages must hold at least one entry, or get(0) throws.
        final String msg = messages.get(0);
        Logger.logDebug("a_code: " + errorCode + ", reason: " + msg);

        // For a 422, the server texts are matched case-sensitively to local codes: -7 for a
        // duplicate trip_id, -8 for a driver mismatch or the Unixtime message, -9 for a missing
        // car. Any other error keeps the server's code.
        if (errorCode == 422) {
            if (msg.contains("trip_id must be unique")) {
                errorCode = -7;
            } else if (msg.contains("driver id doesn't match to current user") || msg.contains("Unixtime t\u00e4ytyy olla suurempi kuin 0")) {
                errorCode = -8;
            } else if (msg.contains("Car doesn't exist")) {
                errorCode = -9;
            }
        }

        callback.onDataSendFailed(requestType, errorCode, null);
    }

}
