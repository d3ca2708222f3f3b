/*
 * Drives a recorded trip through its lifecycle, one tick at a time. While no cloud trip exists,
 * tick waits out any postponement and, once the engine is reported running, prepares a local trip
 * and asks the server to create or update it. After the server confirms, ticks count toward
 * periodic local saves and occasional online updates. Server callbacks move m_state between the
 * TripStateBase states, and listener events start, split or close the trip. stop closes any active
 * trip and reports the abort after a pending upload returns.
 */
package com.milerel.logbook.service.state;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.service.request.DataSendCallback;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.TimeFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TripRecorder extends TripStateBase implements DataSendCallback, EventListener2 {

    public TripRecorder(ReaderCallback a_callback) {
        super(a_callback);
        
        // Ticks in TRIP_CREATED before an online update. Together with the 31-tick local save
        // below, a running trip is saved locally every 31 ticks and sent online on the 601st.
        m_tripTimeout = 600;
    }
    
    @Override
    public void tick() {
        // m_newTrip is false by default and right after createNewTrip, so the first tick after
        // creation also finishes online and sets it back to true.
        if (m_state == EState.TRIP_CREATED) {
            m_tripTicks++;
            
            m_stopTicks++;
            if (m_tripTicks > m_tripTimeout || !m_newTrip) {
                m_tripTicks = 0;
                m_stopTicks = 0;
                m_newTrip = true;
                
                finishTrip(true);
            } 
            // periodic local save of the trip
            else if (m_stopTicks > 30) {
                m_stopTicks = 0;
                finishTrip(false);
            }
        }
        else {
            // The countdown comes first, so after postponeTripCreation no creation is tried for
            // 180 ticks unless RPM_IS_NON_ZERO reports an engine start.
            if (m_postponeTicks > 0)
                m_postponeTicks--;
            else if (m_engineRunning)
                createTripIfReady();
        }

        // The step succeeds on every tick, whatever branch ran.
        super.succeed();
    }

    @Override
    public void onEvent(EventListener2.Event a_eventID, String a_value) {
        if (a_eventID == EventListener2.Event.CAR_EDITED_BY_USER) {
            m_tripTicks = 0;
            m_stopTicks = 0;
            finishTrip(true);
        } else if (a_eventID == EventListener2.Event.RPM_IS_NON_ZERO) {
            // Only the change from stopped to running clears the postponement, so a waiting
            // creation is retried on the next tick.
            if (m_engineRunning == false) /* engine has started now */
                m_postponeTicks = 0; /* clear postponing */

            m_engineRunning = AppUtils.parseBoolean(a_value);
        } else if (a_eventID == EventListener2.Event.SPLIT_TRIP) {
            // Saves locally only, then fails the step, which each tick has already completed.
            finishTrip(false);
            reset();
            super.fail(Logger.getCallerTag());
        }
    }

    @Override
    public void stop() {
        // The send callbacks check aborted, so a reply arriving after stop reports the abort
        // instead of changing state.
        aborted = true;

        // If finishTrip started a cloud update, onStopped is deferred to onDataSent or
        // onDataSendFailed, which check aborted.
        if (m_state != EState.IDLE) {
            LogbookService.sendTripTimeBroadcast();
            // A true result means an upload is pending and its callback reports the abort;
            // otherwise the abort is reported at once below.
            if (finishTrip(true)) {
                m_tripTicks = 0;
                m_stopTicks = 0;
                return;
            }
        }

        listener.onAborted();
    }

    @Override
    public void onDataSent(Operation a_type) {
        // Success of GET_SERVER_ID, requested after a create failed with -7, also marks the trip
        // created but shows "Trip continued".
        switch (a_type) {
            case CREATE_TRIP:
            case UPDATE_TRIP:
            case GET_SERVER_ID:
                if (aborted == true) {
                    listener.onAborted();
                    return;
                }

                m_state = EState.TRIP_CREATED;
                if (a_type == Operation.CREATE_TRIP) {
                    LogbookService.refreshTrip();
                    ServiceStatus.setNetworkStatus("Trip created", 1);
                } else {
                    ServiceStatus.setNetworkStatus("Trip continued", 1);
                }
                // The value "0" marks success; postponeTripCreation sends the same event with
                // "-1".
                listener.handleEvent(EventListener2.Event.TRIP_CREATED, "0");
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onDataSendFailed(Operation a_type, int a_code, int[] a_data) {
        Logger.logDebug("a_type: " + a_type + ", a_code: " +  ErrorMessages.describeCode(a_code));
        
        if (aborted == true){
            listener.onAborted();
            return;
        }
        
        switch (a_type) {
            case CREATE_TRIP: /* OP_CREATE_TRIP */
                // A -7 on create leads to a request for the trip's server id by name instead of a
                // postponement.
                if (a_code == -7) {
                    updateCurrentTrip(TripRecorder.this);
                } else {
                    postponeTripCreation();
                }
                break;
            case GET_SERVER_ID: /* OP_GET_SERVER_ID */
                postponeTripCreation();
                break;
            // A failed update returns to LOCAL_TRIP without setting a new postponement, so a later
            // tick with the engine running sends the existing record again.
            case UPDATE_TRIP: /* OP_UPDATE_TRIP */
                m_state = EState.LOCAL_TRIP;
                break;
            default:
                break;
        }
    }

    @Override
    public String onDataSent(EventListener2.Event a_eventID) {
        return null;
    }

    private void createTripIfReady() {
        // No new request is made while a create or update is in flight.
        if (m_state == EState.CREATE_CLOUD || m_state == EState.UPDATE_TRIP)
            return;

        // LOCAL_TRIP reuses the current record; otherwise prepareTrip must first start or continue
        // a trip. A record that fails isValidTrip stays local.
        if (m_state == EState.LOCAL_TRIP || prepareTrip() == true) {
            TripSummary trip = TripState.getTripRecord();
            if (TripState.isValidTrip(trip))
                createInCloud(trip, this);
            else
                m_state = EState.LOCAL_TRIP;
        } else {
            ServiceStatus.setNetworkStatus("Trip db creation failed", 2);
        }
    }

    private boolean prepareTrip() {
        TripSummary trip = TripState.getTripRecord();

        // A new trip starts when the service was not recently active, the trip detector is
        // inactive, or the record is marked changed; otherwise the named trip is continued.
        boolean modeOld = TripState.isRecentlyActive() == false;
        boolean modeNew = TripState.isTripDetectorActive() == false;
        boolean editMarked = TripState.getTripRecord().isChanged() == true;

        if (modeOld == true || modeNew == true || editMarked == true) {
            return createNewTrip(trip);
        } else {
            // Continuing needs a non-empty name and a successful save; either failing falls back
            // to a new trip.
            if (AppUtils.isNullOrEmpty(TripState.getTripRecord().getName()) == false && TripState.getTripDetector().saveTrip(trip) == true) {
                TripState.getTripRecord().setFlag(false);
                LogbookService.sendTripTimeBroadcast();
                LogbookService.updateNotificationState(3);
                listener.handleEvent(EventListener2.Event.HAS_TRIP, String.valueOf(true));
                return true;
            } else {
                Logger.logDebug("Trip continue failed, creating a new trip..");
                return createNewTrip(trip);
            }
        }
    }

    private boolean createNewTrip(TripSummary a_trip) {
        Calendar date_c = new GregorianCalendar();
        date_c.setTime(new Date());

        Calendar mark = new GregorianCalendar(2010,1,1,0,0,0);      
        // serialNumber is the whole number of seconds from the fixed calendar mark to now, so
        // trips started a second apart get different names.
        long unix = (date_c.getTimeInMillis() - mark.getTimeInMillis())/1000;       
        String serialNumber = String.valueOf(unix);
        
        TripState.startNewTrip(AppUtils.nowSeconds(), true);
        // Zeroing the server id and account id makes createInCloud send a create rather than an
        // update. It also keeps finishTrip from going online until the server id is positive.
        a_trip.setServerId(0);
        a_trip.setAccountId(0);

        // The trip name is the driver id text followed by the serial, e.g. "1234" and
        // "400000000" give "1234400000000".
        a_trip.setName(String.valueOf(a_trip.getDriverId()) + serialNumber);
        String startTime = AppUtils.nowSecondsText();
        // The startTime field holds the start time as seconds text; it is parsed back for the log
        // line.
        a_trip.setStartTime(startTime);
        TripState.getTripRecord().copyFrom(a_trip, true);

        Logger.logDebug("tripId: " + a_trip.getName() + " (" + TimeFormatter.formatDateTime(AppUtils.parseLong(startTime)) + ")");

        LogbookService.sendTripTimeBroadcast();
        TripState.getTripDetector().open(
            listener.getContext(), 
            a_trip.getName()
        );
        LogbookService.updateNotificationState(3);
        // With m_newTrip false, the first TRIP_CREATED tick sends an online update.
        m_newTrip = false;
        listener.handleEvent(EventListener2.Event.HAS_TRIP, String.valueOf(true));
        // The result of the local save decides whether createTripIfReady goes on to the cloud.
        return TripState.getTripDetector().saveTrip(a_trip);
    }

    /**
     * Saves the current record locally. It starts a cloud update only when a_online is set, the
     * network is up and the server id is positive, and returns true only when that update was
     * started.
     */
    private boolean finishTrip(boolean a_online) {
    	if (a_online)
    		Logger.logDebug("Final looper score: " + TripState.computeScore() + ", gain: " + TripState.getScoreOffset());
        
        TripSummary trip = TripState.getTripRecord();        
        trip.setLooperScore(TripState.computeScore());

        // Reading the segment also starts a new one, so UPDATE_LOCAL_CAR carries the value of the
        // span just finished.
        float odometer = TripState.getTripStatus().consumeSegmentDistance();
        trip.setTotalConsumption(TripState.getDistance() / 1000.0f);
        trip.setTripDistance(TripState.getTripStatus().getTotalDistance());
        trip.setTag(TripState.saveState());
        listener.handleEvent(EventListener2.Event.UPDATE_LOCAL_CAR, String.valueOf(odometer));
        TripState.getTripStatus().reset();  
        
        // The local save runs on every call. The cloud update also needs a_online, a positive
        // server id and a connected network, checked in that order.
        if (TripState.getTripDetector().saveTrip(trip) &&
                a_online == true &&
                trip.getServerId() > 0 && 
                LogbookService.isNetworkConnected()) { 
            updateInCloud(trip, this);
            return true;
        } else {
            return false;
        }
    }
}
