package com.milerel.logbook.service.request;

import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.service.xml.XmlBuilder;

/**
 * Responsible for sending information about trips to the server.
 */
public class TripsRequest extends ApiClient {
    /**
     * One handler serves all calls. A call made before the previous response arrives changes how
     * that response is handled.
     */
    private final ResponseListener handler;

    public TripsRequest(DataSendCallback callback) {
        super(LogbookService.getInstance());
        handler = new TripResponseHandler(callback);
    }

    public boolean createTrip(TripSummary trip) {
        XmlBuilder builder = new XmlBuilder();
        builder.appendTrip(trip);

        handler.onOperation(Operation.CREATE_TRIP);
        // TripResponseHandler accepts the reply only if its driver id matches the local trip
        // record.
        return post("/trips", builder.toXmlString(), handler, true);
    }

    public boolean updateTrip(TripSummary trip) {
        XmlBuilder builder = new XmlBuilder();
        builder.appendTripDetails(trip);

        handler.onOperation(Operation.UPDATE_TRIP);
        // The trip's server id is used as the path id.
        return put("/trips/" + trip.getServerId(), builder.toXmlString(), handler);
    }

    // Queries the server's id for a trip by its trip_id
    public boolean requestServerId(String tripId) {
        // tripId is inserted into the XML without escaping.
        String requestBody = "<trip_id>" + tripId + "</trip_id>";
        handler.onOperation(Operation.GET_SERVER_ID);
        return post("/get_restapi_id_by_trip_id", requestBody, handler, true);
    }

}
