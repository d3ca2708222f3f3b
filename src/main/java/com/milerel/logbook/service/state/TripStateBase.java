/*
 * Holds the trip state shared by trip steps: m_state and the tick counters, plus helpers that send
 * create, update and server-id requests through a TripsRequest. When a request cannot be started,
 * the helpers fall back to a postponed local trip. Each helper sets m_state before sending, so a
 * subclass sees CREATE_CLOUD or UPDATE_TRIP while a request is in flight.
 */
package com.milerel.logbook.service.state;

import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.request.DataSendCallback;
import com.milerel.logbook.service.request.TripsRequest;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.util.Logger;

public class TripStateBase extends ReadTask {

    public static enum EState {
        IDLE,
        LOCAL_TRIP,
        CREATE_CLOUD,
        TRIP_CREATED,
        UPDATE_TRIP,
    }

    /**
     * Counters that subclasses advance and compare; m_postponeTicks is set to 180 here and counted
     * down by TripRecorder.
     */
    protected int m_tripTicks;
    protected int m_postponeTicks;
    protected int m_tripTimeout;
    protected int m_stopTicks;
    protected boolean m_newTrip;

    protected boolean m_engineRunning;

    protected EState m_state = EState.IDLE;

    protected TripStateBase(ReaderCallback a_callback) {
        super.init(a_callback);
    }

    protected void createInCloud(TripSummary a_rec, DataSendCallback a_ctx) {
        Logger.logDebug("Trip id: " + a_rec.getName(), ", car id: " + a_rec.getCarId());
        
        m_state = EState.CREATE_CLOUD;
        TripsRequest trips = new TripsRequest(a_ctx);
        // A record with both account id and server id set already holds trip data, so it is sent
        // as an update; otherwise it is created.
        if (a_rec.getAccountId() != 0 && a_rec.getServerId() != 0) {
            // A request that cannot be started postpones creation rather than leaving CREATE_CLOUD
            // set, which would block later attempts.
            if (trips.updateTrip(a_rec) == false) {
                postponeTripCreation();
            }
        }
        else if (trips.createTrip(a_rec) == false) {
            postponeTripCreation();
        }
    }

    protected void updateInCloud(TripSummary a_rec, DataSendCallback a_ctx) {
        m_state = EState.UPDATE_TRIP;
        TripsRequest trips = new TripsRequest(a_ctx);
        if (trips.updateTrip(a_rec) == false) {
            postponeTripCreation();
        }
    }

    protected void updateCurrentTrip(DataSendCallback a_ctx) {
        m_state = EState.UPDATE_TRIP;
        TripSummary trip = TripState.getTripRecord();
        
        TripsRequest trips = new TripsRequest(a_ctx);
        // Asks for the server id of the trip by its name; the GET_SERVER_ID callback then sets the
        // state.
        if (trips.requestServerId(trip.getName()) == false) {
            postponeTripCreation();
        }
    }

    protected void postponeTripCreation() {
        m_state = EState.LOCAL_TRIP;
        m_postponeTicks = 180; // 3 minutes
        ServiceStatus.setNetworkStatus("Trip create postponed (3 min)", 2);
        // TRIP_CREATED with "-1" tells the listener that the creation did not happen.
        listener.handleEvent(
EventListener2.Event.TRIP_CREATED, "-1");
    }
}
