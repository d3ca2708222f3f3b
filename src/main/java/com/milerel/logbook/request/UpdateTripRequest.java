/*
 * Works with trips in two ways. startUpdate PUTs a trip's details to /trips/<server id> on a
 * minimum-priority thread, and requestServerId POSTs a local trip id on the caller's thread to
 * look up its server id. Each call makes its own UpdateTripResponse tagged with its operation, so
 * the handler knows how to read the reply, and update relays its notices to this request's
 * observers.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.service.xml.XmlBuilder;

import java.util.Observable;
import java.util.Observer;

public class UpdateTripRequest extends ApiClient implements Runnable, Observer {
    /**
     * Trip to update.
     */
    private TripSummary trip;

    public UpdateTripRequest() {
        super(ServiceBinder.getInstance());
    }

    /**
     * Save trip data to server in background thread.
     * 
     * @param a_trip
     *            trip to update.
     */
    public void startUpdate(TripSummary a_trip) {
        // Set before start so that the background run sees this trip.
        trip = a_trip;
        Thread thread = new Thread(this, "UpdateTripRequest");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public boolean requestServerId(String a_localId) {
        UpdateTripResponse responseHandler = new UpdateTripResponse();
        responseHandler.onOperation(Operation.GET_SERVER_ID);
        responseHandler.addObserver(this);
        // The id is wrapped by concatenation, so "t-17" becomes <trip_id>t-17</trip_id>. post's
        // result is returned to the caller.
        String content = "<trip_id>"+ a_localId + "</trip_id>";

        return post("/get_restapi_id_by_trip_id", content, responseHandler, true);
    }

    @Override
    public void run() {
        UpdateTripResponse responseHandler = new UpdateTripResponse();
        responseHandler.onOperation(Operation.UPDATE_TRIP);
        responseHandler.addObserver(this);
        XmlBuilder builder = new XmlBuilder();
        builder.appendTripDetails(trip);
        // The path segment comes from trip.getServerId(). put's result is ignored.
        put("/trips/" + trip.getServerId(), builder.toXmlString(), responseHandler);
    }

    @Override
    public void update(Observable a_notifier, Object a_data) {
        setChanged();
        notifyObservers(a_data);
    }
}
