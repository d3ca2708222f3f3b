package com.milerel.logbook.service.ecu.reader;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.TripSettingsStore;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.ReadTask.ReaderCallback;
import com.milerel.logbook.service.state.TripStateBase;
import com.milerel.logbook.service.request.DataSendCallback;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.TimeFormatter;

import static com.milerel.logbook.util.AppUtils.parseBoolean;
import static com.milerel.logbook.util.AppUtils.parseLong;

/**
 * Drives a trip through local creation and then cloud creation or update while the engine runs. It
 * reports completion through succeed, abort or fail on the base, and cloud results arrive later
 * through the DataSendCallback methods.
 */
public class CloudTripState extends TripStateBase implements DataSendCallback
                                                           , EventListener2
{
    private static final Long  TRIP_EPOCH_OFFSET = 1264982400L;

    CloudTripState(ReaderCallback host, boolean hasTrip)
    {
        super(host);
        m_tripTimeout = 300;
        if (hasTrip)
        {
            m_state =  EState.TRIP_CREATED;
        }
    }

    @Override
    public void tick()
    {
        if (m_state == EState.TRIP_CREATED)
        {
            m_tripTicks++;
            m_stopTicks++;
            // createTrip clears m_newTrip, so the first tick after creation sends a final update at
            // once. After that a final update happens every 301 ticks.
            if (m_tripTicks > m_tripTimeout  || ! m_newTrip)
            {
                m_tripTicks = 0;
                m_stopTicks = 0;
                m_newTrip = true;
                updateTrip(true);
                return;
            }

            // Between final updates, every 31st tick saves the trip locally; updateTrip(false)
            // never uploads.
            if (m_stopTicks > 30)
            {
                m_stopTicks = 0;
                updateTrip(false);
            }
        }
        else if (m_postponeTicks > 0)
        {
            // While creation is postponed, ticks only count down and engine state is not looked at
            // until this reaches zero.
            m_postponeTicks --;
            return;
        }
        else if (m_engineRunning)
            tryCreateTrip();
    }

    @Override
    public void onEvent(Event op, final String arg)
    {
        if (op == Event.CAR_EDITED_BY_USER)
        {
            m_tripTicks = 0;
            m_stopTicks = 0;
            updateTrip(true);
        }
        else if (op == Event.RPM_IS_NON_ZERO)
        {
            if (! m_engineRunning)
            {
                // When the engine was not running, any postponement is cleared so the next tick
                // can try trip creation straight away.
                m_postponeTicks = 0;
            }
            m_engineRunning = parseBoolean(arg);
        }
        else if (op == Event.UPDATE_TRIP)
        {
            m_tripTicks = 0;
            m_stopTicks = 0;
            // When no cloud update was started nothing will call back, so succeed here; otherwise
            // the send callbacks succeed.
            if (!updateTrip(true))
                super.succeed();
        }
    }

    @Override
    public void stop()
    {
        Logger.logDebug("m_handleState: " + m_state + ", m_cloudUpdateCount" + m_tripTicks);
        // Set before updateTrip so that the send callbacks abort or finish the host instead of
        // carrying on.
        aborted = true;
        if (m_state != EState.IDLE)
        {
            LogbookService.sendTripTimeBroadcast();
            // Once an upload is started, finishing is left to onDataSent or onDataSendFailed.
            if (updateTrip(true))
            {
                m_tripTicks = 0;
                m_stopTicks = 0;
                return;
            }
        }
        listener.onAborted();
    }

    @Override
    public void onDataSent(Operation type)
    {
        switch (type)
        {
            case CREATE_TRIP:
            case UPDATE_TRIP:
            case GET_SERVER_ID:
                if (aborted)
                    super.abort();
                else
                {
                    // Both branches end in TRIP_CREATED; only creation also refreshes the trip and
                    // reports status.
                    if (type == Operation.CREATE_TRIP || type == Operation.GET_SERVER_ID)
                    {
                        m_state = EState.TRIP_CREATED;
                        LogbookService.refreshTrip();
                        ServiceStatus.setNetworkStatus("Trip created", 1);
                    }
                    else
                        m_state = EState.TRIP_CREATED;
                    super.succeed();
                }
                break;
        }
    }

    /**
     * On data send failure
     * @param operation     failed operation
     * @param code          error code
     */
    @Override
    public void onDataSendFailed(Operation operation, int code, final int[] sessions)
    {
        Logger.logDebug("a_type: " + operation + ", a_code: " + ErrorMessages.describeCode(code));

        // After stop, any failure ends the host without postponing or retrying.
        if (aborted)
        {
            listener.onAborted();
            return;
        }

        switch (operation)
        {
            case CREATE_TRIP:
            {
                if (code == -7)
                {
                    updateCurrentTrip(this);
                }
                else
                {
                    // Other creation failures refresh the trip and delay the next creation
                    // attempt.
                    LogbookService.refreshTrip();
                    postponeTripCreation();
                    super.succeed();
                }
                break;
            }

            case UPDATE_TRIP:
            {
                // A failed update also delays the next creation attempt and lets the task move on.
                postponeTripCreation();
                super.succeed();
                break;
            }

            case GET_SERVER_ID:
                super.fail(Logger.getCallerTag());
                break;
        }
    }

    private void tryCreateTrip()
    {
        // A cloud create or update is already under way, and its callback moves the state on.
        if (m_state == EState.CREATE_CLOUD || m_state == EState.UPDATE_TRIP)
            return;

        // In LOCAL_TRIP the local record already exists, so only the cloud step is retried.
        if (m_state != EState.LOCAL_TRIP)
        {
            if (! createTripFromStartTime())
            {
                ServiceStatus.setNetworkStatus("Trip db creation failed", 2);
                super.fail(Logger.getCallerTag());
                return;
            }
        }

        TripSummary trip = TripState.getTripRecord();

        // An invalid record stays local, and a later engine-running tick retries the cloud step.
        if (! TripState.isValidTrip(trip))
        {
            m_state = EState.LOCAL_TRIP;
            super.succeed();
        }
        else
        {
            createInCloud(trip, this);
        }
    }

    private boolean createTripFromStartTime()
    {
        TripSummary trip = new TripSettingsStore().loadTripSettings();
        String tripStart = listener.getValue(Event.TRIP_UX);
        // TRIP_UX must be present; its value is parsed as the start time in seconds.
        if (tripStart != null)
            return createTrip(trip, parseLong(tripStart));
        Logger.logWarning("Trip start time not available!");
        return false;
    }

    /**
     * Create trip and save to DB
     * @param trip      initial trip data
     * @param date      trip start time
     */
    private boolean createTrip(TripSummary trip, long date)
    {
        TripState.startNewTrip(date, false);

        trip.setServerId(0);
        trip.setTripDistance(0);

        // The trip name is the driver id followed directly by the seconds since
        // TRIP_EPOCH_OFFSET, with no separator. For example, driver id 12345 at 1264983400 gives
        // "123451000".
        long secondsPassed = date - TRIP_EPOCH_OFFSET;
        String tripTag = String.valueOf(secondsPassed);
        trip.setName(String.valueOf(trip.getDriverId()) + tripTag);
        String startMark = String.valueOf(date);
        // startTime holds the raw start seconds as text.
        trip.setStartTime(startMark);
        TripState.getTripRecord().copyFrom(trip, false);
        Logger.logDebug("tripId: " + trip.getName() + " (" + TimeFormatter.formatDateTime(parseLong(startMark)) + ")");

        TripState.getTripDetector().open(listener.getContext(), trip.getName());

        // Makes the next tick send a final update.
        m_newTrip = false;
        listener.handleEvent(Event.HAS_TRIP, String.valueOf(true));

        // HAS_TRIP has already been sent even if this save fails; a false result makes
        // tryCreateTrip fail.
        return TripState.getTripDetector().saveTrip(trip);
    }

    /**
     * Saves the trip locally and, for a final update while online, starts a cloud update. Returns
     * true only when that upload was started, which means a send callback will follow.
     */
    private boolean updateTrip(boolean final_trip)
    {
        if (final_trip)
        {
            Logger.logDebug("Final looper score: " + TripState.computeScore() + ", gain: " + TripState.getScoreOffset());
        }
        TripSummary trip = TripState.getTripRecord();
        trip.setLooperScore(TripState.computeScore());
        // Reading the car value starts a new segment, so each update carries only what
        // accumulated since the previous one.
        float carScore = TripState.getTripStatus().consumeSegmentDistance();
        // The distance is divided by 1000, so 12500 becomes 12.5.
        trip.setTotalConsumption(TripState.getDistance() / 1000.0F);
        trip.setTripDistance(TripState.getTripStatus().getTotalDistance());

        listener.handleEvent(Event.UPDATE_LOCAL_CAR, String.valueOf(carScore));
        TripState.getTripStatus().reset();

        // Upload only for a final update whose local save succeeded and whose server id is
        // above zero.
        if (TripState.getTripDetector().saveTrip(trip) && final_trip && trip.getServerId() > 0)
        {
            if (LogbookService.isNetworkConnected())
            {
                updateInCloud(trip, this);
                return true;
            }
            Logger.logWarning("Trip not updated, Not online!");
        }

        return false;
    }

    @Override
    public String onDataSent(Event key)
    {
        return null;
    }
}
