package com.milerel.logbook.service.ecu.reader;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.TripSettingsStore;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.cloud.CloudClient.Operation;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.ReadTask.ReaderCallback;
import com.milerel.logbook.service.state.TripStateBase;
import com.milerel.logbook.service.request.DataSendCallback;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.TimeFormatter;

import static com.milerel.logbook.util.Utils.parseBoolean;
import static com.milerel.logbook.util.Utils.parseLong;

/**
 * Drives a trip through local creation and then cloud creation or update while the engine runs. It
 * reports completion through advance, abort or fail on the base, and cloud results arrive later
 * through the DataSendCallback methods.
 */
public class CloudTripState extends TripStateBase implements DataSendCallback
                                                           , EventListener2
{
    private static final Long  TRIP_EPOCH_OFFSET = 1264982400L;

    CloudTripState(ReaderCallback host, boolean hasTrip)
    {
        super(host);
        tripTimeoutTicks = 300;
        if (hasTrip)
        {
            state =  State.TRIP_CREATED;
        }
    }

    @Override
    public void tick()
    {
        if (state == State.TRIP_CREATED)
        {
            tripTicks++;
            stopTicks++;
            // createTrip clears newTrip, so the first tick after creation sends a final update at
            // once. After that a final update happens every 301 ticks.
            if (tripTicks > tripTimeoutTicks  || ! newTrip)
            {
                tripTicks = 0;
                stopTicks = 0;
                newTrip = true;
                updateTrip(true);
                return;
            }

            // Between final updates, every 31st tick saves the trip locally; updateTrip(false)
            // never uploads.
            if (stopTicks > 30)
            {
                stopTicks = 0;
                updateTrip(false);
            }
        }
        else if (postponeTicks > 0)
        {
            // While creation is postponed, ticks only count down and engine state is not looked at
            // until this reaches zero.
            postponeTicks --;
            return;
        }
        else if (engineRunning)
            tryCreateTrip();
    }

    @Override
    public void onEvent(Event op, final String arg)
    {
        if (op == Event.CAR_EDITED_BY_USER)
        {
            tripTicks = 0;
            stopTicks = 0;
            updateTrip(true);
        }
        else if (op == Event.RPM_IS_NON_ZERO)
        {
            if (! engineRunning)
            {
                // When the engine was not running, any postponement is cleared so the next tick
                // can try trip creation straight away.
                postponeTicks = 0;
            }
            engineRunning = parseBoolean(arg);
        }
        else if (op == Event.UPDATE_TRIP)
        {
            tripTicks = 0;
            stopTicks = 0;
            // When no cloud update was started nothing will call back, so advance here; otherwise
            // the send callbacks advance.
            if (!updateTrip(true))
                super.advance();
        }
    }

    @Override
    public void stop()
    {
        Logger.logDebug("m_handleState: " + state + ", m_cloudUpdateCount" + tripTicks);
        // Set before updateTrip so that the send callbacks abort or finish the host instead of
        // carrying on.
        stopRequested = true;
        if (state != State.IDLE)
        {
            LogbookService.sendTripTimeBroadcast();
            // Once an upload is started, finishing is left to onDataSent or onDataSendFailed.
            if (updateTrip(true))
            {
                tripTicks = 0;
                stopTicks = 0;
                return;
            }
        }
        host.finish();
    }

    @Override
    public void onDataSent(Operation type)
    {
        switch (type)
        {
            case CREATE_TRIP:
            case UPDATE_TRIP:
            case GET_SERVER_ID:
                if (stopRequested)
                    super.abort();
                else
                {
                    // Both branches end in TRIP_CREATED; only creation also refreshes the trip and
                    // reports status.
                    if (type == Operation.CREATE_TRIP || type == Operation.GET_SERVER_ID)
                    {
                        state = State.TRIP_CREATED;
                        LogbookService.refreshTrip();
                        ServiceStatus.setStatusC("Trip created", 1);
                    }
                    else
                        state = State.TRIP_CREATED;
                    super.advance();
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
        if (stopRequested)
        {
            host.finish();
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
                    super.advance();
                }
                break;
            }

            case UPDATE_TRIP:
            {
                // A failed update also delays the next creation attempt and lets the task move on.
                postponeTripCreation();
                super.advance();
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
        if (state == State.CREATE_CLOUD || state == State.UPDATE_TRIP)
            return;

        // In LOCAL_TRIP the local record already exists, so only the cloud step is retried.
        if (state != State.LOCAL_TRIP)
        {
            if (! createTripFromStartTime())
            {
                ServiceStatus.setStatusC("Trip db creation failed", 2);
                super.fail(Logger.getCallerTag());
                return;
            }
        }

        TripSummary trip = TripState.getTripRecord();

        // An invalid record stays local, and a later engine-running tick retries the cloud step.
        if (! TripState.isValidTrip(trip))
        {
            state = State.LOCAL_TRIP;
            super.advance();
        }
        else
        {
            createInCloud(trip, this);
            super.advance();
        }
    }

    private boolean createTripFromStartTime()
    {
        TripSummary trip = new TripSettingsStore().loadTripSettings();
        String tripStart = host.getEventValue(Event.TRIP_UX);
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

        trip.setEndOdometer(0);
        trip.setScore(0);

        // The trip name is the start odometer followed directly by the seconds since
        // TRIP_EPOCH_OFFSET, with no separator. For example, odometer 12345 at 1264983400 gives
        // "123451000".
        long secondsPassed = date - TRIP_EPOCH_OFFSET;
        String tripTag = String.valueOf(secondsPassed);
        trip.setName(String.valueOf(trip.getStartOdometer()) + tripTag);
        String startMark = String.valueOf(date);
        // region holds the raw start seconds as text.
        trip.setRegion(startMark);
        TripState.getTripRecord().copyFrom(trip, false);
        Logger.logDebug("tripId: " + trip.getName() + " (" + TimeFormatter.formatDateTime(parseLong(startMark)) + ")");

        TripState.getTripDetector().linkTrip(host.getTripKey(), trip.getName());

        // Makes the next tick send a final update.
        newTrip = false;
        host.sendEvent(Event.HAS_TRIP, String.valueOf(true));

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
        trip.setDuration(TripState.computeScore());
        float carScore = TripState.getTripStatus().getCarValue();
        // The distance is divided by 1000, so 12500 becomes 12.5.
        trip.setAvgSpeed(TripState.getDistance() / 1000.0F);
        trip.setScore(TripState.getTripStatus().getScore());

        host.sendEvent(Event.UPDATE_LOCAL_CAR, String.valueOf(carScore));
        // Reset after reading the car value and score, so each update carries only what
        // accumulated since the previous one.
        TripState.getTripStatus().reset();

        // Upload only for a final update whose local save succeeded and whose end odometer is
        // above zero.
        if (TripState.getTripDetector().saveTrip(trip) && final_trip && trip.getEndOdometer() > 0)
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
    public String getEventValue(Event key)
    {
        return null;
    }
}
