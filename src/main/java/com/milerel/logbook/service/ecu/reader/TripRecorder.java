package com.milerel.logbook.service.ecu.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.data.DataItem;
import com.milerel.logbook.service.location.LocationController;
import com.milerel.logbook.service.obd.FuelTripCalculator;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.EventListener2.Event;
import com.milerel.logbook.service.state.ReadTask;
import com.milerel.logbook.service.trip.TripDatabase;
import com.milerel.logbook.service.trip.TripDetails;
import com.milerel.logbook.service.trip.TripRecord;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.service.trip.model.EventData;
import com.milerel.logbook.service.trip.model.EventReader;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.GeoPoint;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.TimeFormatter;
import com.milerel.protocol.ByteUtil;
import com.milerel.protocol.GpsPosition;
import com.milerel.protocol.ObdData;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TripRecorder extends ReadTask implements EventListener2 {


    private enum State {IDLE, RUN, GET_EVENTS, HANDLE_EVENTS, CREATE_TRIP, FINISH_DATA,
                        FINALISE_TRIP, POST}


    private State m_state;                  ///< main state
    private boolean m_hasTrip;              ///< whether trip in DB available
    private boolean m_bFailOnComplete;      ///< reporting errors when no events
    private boolean m_bPending;             ///< pending work to do
    private int m_nullEvents = 2;           ///< null events count
    private int m_zeroEvents = 0;           ///< zero ecu parameters in a row
    private int m_emptyCount = 0;           ///< non-zero ecu readings count
    private int m_errorCode = 0;            ///< error code on READ TASK side or STEP side

    /// counter for all events read events
    private int m_allCount = 0;
    private int m_totalEvents = 0;         ///< total events count to parse
    private int m_totalTrips = 0;          ///< total trips count to parse

    private final int m_timeout;                   ///< timeout in seconds before next cycle

    private final List<SampleBatch> m_trips;   ///< list of trips found in this event
    private CloudTripState m_STEP = null; ///< for saving current trip data
    private final List<TripRecord> m_obdBuffer;
    private final List<TripDetails> m_gpsBuffer;

    private final EventReader m_eventReader;      ///< for saved trips DB features
    private final FuelTripCalculator m_ratioSampler; ///< handling distance and times

    private final Handler m_handler;
    /** For tick event in MAIN task */
    private final Runnable m_step = new StepTask();


    public TripRecorder(final ReaderCallback callback) {
        super();
        init(callback);
        m_state = State.IDLE;
        m_trips = new ArrayList<>();
        m_obdBuffer = new ArrayList<>();
        m_gpsBuffer = new ArrayList<>();
        m_eventReader = new EventReader();
        m_handler = new Handler(Looper.getMainLooper());
        m_ratioSampler = new FuelTripCalculator();
        // The setting is in minutes, so a value of 5 gives 300 s.
        m_timeout = SettingsStore.getCoffeeBreakTime() * 60;    // minutes setting in seconds
        // make sure all is in predefined state
        TripState.setTripDetector((TripDatabase) null);
        // The shared trip state starts with no database and a fresh trip record.
        TripState.startNewTrip(0, true);
    }   // TripRecorder(..)


    @Override
    public void tick() {
        switch(m_state) {
            // do only one step on this time
            case IDLE:
                scheduleRetry(1000);
                break;
            //
            case RUN:
                fetchEvents();

                // The state stays GET_EVENTS only when fetchEvents started no other stage. An open
                // session is then ticked with the current data.
                if(m_state == State.GET_EVENTS &&
                        m_STEP != null)
                    updateTrip(false);

                // On error no further tick is scheduled. The error is reported below instead.
                if(m_errorCode == 0)
                    scheduleRetry(1000);
                break;
            //
            case GET_EVENTS:
            case HANDLE_EVENTS:
            case CREATE_TRIP:
            case FINISH_DATA:
            case FINALISE_TRIP:
                /**
                 * - do not handle tick event while another stage
                 * - hold task's start
                 */
                m_bPending = true;
                break;
            //
            default:
                break;
        }   // switch

        if(m_errorCode != 0)
        {
            Logger.logDebug("Error status: " +
                    ErrorMessages.describeCode(m_errorCode));
            fail(Logger.getCallerTag());
        }
    }   // tick()


    /**
     * @param event one of the listener events
     * @param data string data transferred
     **/
    @Override
    public void onEvent(final Event event, final String data) {
        if(m_state == State.IDLE &&
           event == Event.ALL_EVENTS_READ)
        {
            // check if counted twice and
            // state is IDLE
            if(++m_allCount < 2)
                return;

            m_allCount = 0;
            // progress totals are taken on next fetch
            m_totalEvents = -1;
            m_totalTrips = -1;
            // run next ux
            m_state = State.RUN;
        }
        else if(event == Event.FAIL_ON_COMPLETE)
        {
            m_bFailOnComplete = true;
        }
        else if(event == Event.START_RATIO_SAMPLING)
        {
            if(isSingleShortTrip())
                m_ratioSampler.setInterval(AppUtils.parseInt(data));
        }
        else if(event == Event.CANCEL_RATIO_SAMPLING)
        {
            m_ratioSampler.stop();
        }
        else if(event == Event.SPLIT_TRIP)
        {
            m_bFailOnComplete = true;
        }
    }   // onEvent


    @Override
    public void stop() {
        // close current tripEvent
        Logger.logDebug("State: " + m_state);
        m_state = State.POST;
        reportProgress(true);
        setHasTrip(false);
        // update main service UI
        LogbookService.sendTripTimeBroadcast();
        // save data in current tripEvent
        if (!updateTrip(true))
            abort();
    }   // stop()


    /** Read tripEvent events (from data source) */
    private synchronized void fetchEvents() {
        // check if data and trips exist
        m_state = State.GET_EVENTS;
        List<Sample> uxList = m_eventReader.loadAllEvents();

        if (uxList != null) {
            // remove NULL ecu readings and not actual
            uxList = filterEvents(uxList);
            // all events will be taken into groups list
            groupEvents(uxList);

            // Totals are taken only once per run, on the first fetch after the marker was set.
            if(m_trips.size() > 0 && m_totalEvents == -1)
            {
                m_totalEvents = countEvents();
                m_totalTrips = m_trips.size();
                Logger.logFine("m_totalData: " + m_totalEvents + ", m_totalTrips: " + m_totalTrips);
            }
            //
            if (!m_trips.isEmpty()) {
                if(m_trips.get(0).getSamples().size() > 0)
                {
                    step();
                }
                else
                {
                    // A pending fail-on-complete report ends this fetch here, without counting a
                    // null event.
                    if (handleEmptyResult()) return;
                    m_nullEvents++;
                    Logger.logDetail("Empty Uxs array, NULLs: "  + m_nullEvents);
                }
            }   // if (trips..)
            else
            {
                if (handleEmptyResult()) return;
                m_nullEvents++;
                Logger.logDetail("No any TRIP ux, NULLs: " + m_nullEvents);
            }
        } else
        {
            m_nullEvents++;
            // A missing list is also counted as a null event. Five such cycles in a row stop the
            // task in checkStopConditions.
            m_state = State.RUN;
            Logger.logDetail("No dB uxList, NULLs: " + m_nullEvents);
        }
        // check timeout
        checkStopConditions();
    }   // fetchEvents()


    /**
     * Validates uxs in time and cuts off old ones
     * @param allUxs list of uxs read from data source
     * @return filtered uxs
     **/
    private List<Sample> filterEvents(final List<Sample> allUxs) {
        List<Sample> uxs = new ArrayList<>();
        // four hours after
        final long nowPlus = AppUtils.nowSeconds() + 14400L;
        // event removed from db if too older
        for (Sample ux : allUxs) {
            if(ux.getTime() < ByteUtil.EPOCH_2017 ||
               ux.getTime() > nowPlus)
            {
                deleteEvent(ux);
                Logger.logDebug("Rejected, ux: " + ux + " (" + TimeFormatter.formatDateTime(ux.getTime()) + ")");
            }
            else
                uxs.add(ux);
        }   // for each

        // Sample itself serves as the comparator, so the survivors come back in its sort order.
        Collections.sort(uxs, new Sample());
        return uxs;
    }   // filterEvents(..)


    /**
     * Groups uxList by tags
     * @param uxs input list
     **/
    private void groupEvents(final List<Sample> uxs)
    {
        Logger.logFine("State: " + m_state + ", trips: " + m_trips.size() +
                ", m_totalTrips: " + m_totalTrips + ", Uxs available: " + uxs.size());
        // The setting is read again on each call, so a change applies to grouping right away, even
        // though m_timeout was fixed in the constructor.
        final long timeout = SettingsStore.getCoffeeBreakTime() * 60;
        // for grouping checks
        Sample prevUx = new Sample(-10, 0);
        //
        for(Sample ux : uxs) {
            long time = ux.getTime(), lastTime = prevUx.getTime();
            boolean bEqual = ux.getValue() == prevUx.getValue();
            boolean bPrevExists = prevUx.getSlot() >= 0;
            int slot = -1;

            // test for prev ux if exists
            if(bPrevExists &&
               time > lastTime &&
               time <= lastTime + 4 &&
               bEqual)
            {
                // prev ux is consequent
                slot = prevUx.getSlot();
                prevUx.copyFrom(ux, slot);
            }
            else
            {
                // check all trips, the first fitting one is used
                prevUx.copyFrom(new Sample(-10, 0), slot);

                for (int i = 0; i < m_trips.size(); i++) {
                    // timeout added to max ux time of the trip
                    final long maxTime = m_trips.get(i).getMaxTime() + timeout;
                    //
                    if (ux.getTime() < maxTime &&
                            ux.getValue() == m_trips.get(i).getIndex()) {
                        slot = i;
                        prevUx.copyFrom(ux, slot);
                        break;
                    }
                }
            }

            // add to grouped list
            if (slot >= 0) {
                m_trips.get(slot).addSample(ux);
            }
            else {
                // create new trip, no fitting one found
                final SampleBatch trip = new SampleBatch();
                // add list of uxs to this trip
                trip.addSample(ux);
                // car index of this trip
                int index = ux.getValue();
                trip.setIndex(index);
                m_trips.add(trip);
            }
        }

        // From here on, index 0 is the batch every later stage works on, so the list and each
        // batch's samples must stay sorted.
        Collections.sort(m_trips, new SampleBatch());

        for(SampleBatch trip : m_trips)
            trip.sortSamples();
        // remove short trips
        dropShortTrips();

        // test connected tripEvent, if available
        // trip being started before by another way..
        if(!TripState.isTripDetectorActive())
            mergeWithStoredTrip(timeout);
    }   // groupEvents()


    /**
     * Batches with fewer than 15 samples are deleted from the event store and dropped, but only
     * when more than one batch exists. A lone short batch is kept. If every batch is short, the
     * list ends up empty.
     */
    private void dropShortTrips()
    {
        if(m_trips.size() <= 1)
            return;
        //
        int index = m_trips.size() - 1;

        // The loop walks backwards so that removing an entry does not shift the ones not yet
        // visited.
        for(; index >= 0; index--)
        {
            SampleBatch trip = m_trips.get(index);

            if(trip.getSamples().size() < 15)
            {
                for(Sample ux : trip.getSamples())
                    deleteEvent(ux);
                // ..
                m_trips.remove(trip);
            }   // if by count
        }   // for each
    }   // dropShortTrips()


    /**
     Rules to detect opened trip:

     1. start ux is bigger/equal than stored trip start
     2. start ux is smaller than stored trip finish + timeout
     3. finish ux is bigger/equal than stored trip finish
    **/
    private void mergeWithStoredTrip(final long timeout) {
        synchronized (this) {
            //
            if (!m_trips.isEmpty()) {
                List<String> tripDBs;
                Context context = listener.getContext();
                tripDBs = listTripDatabases(context);

                for (String dbName : tripDBs) {
                    // test trip
                    TripDatabase trips = new TripDatabase();
                    TripSummary summary = trips.loadTrip(context, dbName);

                    if (summary != null) {
                        long oldStart, oldStop;
                        oldStart = AppUtils.parseLong(summary.getStartTime());
                        oldStop = AppUtils.parseLong(summary.getStopTime());
                        // test for logging
                        Logger.logFine("oldStart: " + TimeFormatter.formatDateTime(oldStart));
                        Logger.logFine("oldStop: " + TimeFormatter.formatDateTime(oldStop));

                        // select required time and car properties
                        SampleBatch trip = m_trips.get(0);
                        long newStart = trip.getMinTime();
                        long newStop = trip.getMaxTime();
                        Logger.logFine("newStart: " + TimeFormatter.formatDateTime(newStart));
                        Logger.logFine("newStop: "  + TimeFormatter.formatDateTime(newStop));
                        // check available trip parameters
                        boolean bValidTime = newStart >= oldStart &&
                           newStart <= oldStop + timeout &&
                           newStop >= oldStop;
                        // compare car id
                        boolean bSameCar = summary.getCarId() == trip.getIndex();
                        Logger.logFine("timeOk: " + bValidTime + ", sameCar: " + bSameCar);

                        // The first matching database, in sorted name order, wins. The loop stops
                        // there so that only one stored trip is reopened.
                        if (bValidTime && bSameCar) {
                            TripState.setTripDetector(trips);
                            // init trip data
                            TripSummary tripRec = TripState.getTripRecord();
                            TripState.loadTrip(summary);
                            // reset start ux
                            TripState.getTripStatus().setStartMillis(oldStop * 1000L);
                            //
                            tripRec.setFlag(false);
                            // save in data source
                            trip.markHandled();
                            // ..
                            m_ratioSampler.loadState(tripRec.getTag(), trip.getIndex());
                            // prepare UI
                            LogbookService.refreshTrip();
                            // start trip handling
                            startSession(true);
                            listener.handleEvent(Event.TRIP_CREATED, "0");
                            // ..
                            setHasTrip(true);
                            // stop search for fit trip more
                            break;
                        }   // time test OK
                    }   // if still correct
                }   // for each trip DB
            }   // car available
        }   // synchronized
    }   // mergeWithStoredTrip()


    private List<String> listTripDatabases(final Context context) {
        List<String> trips = new ArrayList<>();

        // Names matching trip_*.db are collected once each and sorted, so the merge scan runs in a
        // fixed order.
        for (String db : context.databaseList()) {
            if (db.startsWith("trip_") && db.endsWith(".db") && !trips.contains(db)) {
                trips.add(db);
            }
        }   // for each

        Collections.sort(trips);
        return trips;
    }


    /**
     Handles the grouped trips: sends partial data of the first one
     or closes older trips first.
     **/
    private void step() {
        // run subtasks
        if (m_trips.size() == 1) {
            sendPartialData();
            // should continue run
            setHasTrip(m_nullEvents < 2);
        }   // if 1 tripEvent found
        else if (m_trips.size() > 1) {
            m_state = State.HANDLE_EVENTS;

            // A waiting first batch belongs to an older trip. It is closed by an end record just
            // before the first batch starts, and then its samples are sent.
            if(m_trips.get(0).getStatus() == SampleBatch.BatchStatus.WAIT)
                closeTripBefore();
            else
                sendPartialData();
        }   // if subtasks available
        else {
            setRunning(true);
        }
        // activate progress when uxList
        reportProgress(isSingleShortTrip());
    }    // step()


    private boolean handleEmptyResult() {
        if (m_bFailOnComplete) {
            m_bFailOnComplete = false;
            fail(Logger.getCallerTag());
            return true;
        } else
            setRunning(true);

        return false;
    }


    private void deleteEvent(Sample ux) {
        if (!m_eventReader.deleteEvent(ux)) {
            Logger.logWarning("Delete event: " + ux + " FAILED!");
        }
    }   // deleteEvent()


    /**
     Close all trips older than first selected
     **/
    private void closeTripBefore() {
        Logger.logFine("State: " + m_state + ", trips: " + m_trips.size());

        if (!m_trips.isEmpty()) {
            // Let here will be the latest trip only
            final SampleBatch trip = m_trips.get(0);
            // test times
            final long tripStart = trip.getMinTime();
            sendTripEnd(tripStart - 1);
            // save partial uxList
            sendPartialData();
        }    // if data available
    }    // closeTripBefore()


    private void sendPartialData() {
        Logger.logFine("State: " + m_state + ", trips: " + m_trips.size());
        final int limit = 300;

        if (!m_trips.isEmpty()) {
            final SampleBatch trip = m_trips.get(0);
            List<Sample> list = trip.getSamples();
            // The sub-list is a view of the batch's own sample list, so every iterator.remove() in
            // EventsTask also shrinks trip.getSamples(). This is how the batch drains to empty,
            // which maybeEndTrip and continueLoop depend on. At most 300 samples go into one pass.
            list = list.subList(0, Math.min(limit, list.size()));
            Logger.logFine("Trip uxs: " + trip.getSamples().size() + ", partial: " + list.size());

            if (!list.isEmpty()) {
                EventsTask next = new EventsTask(trip, list);
                // The samples are processed on the main looper 10 ms later, not inside this call.
                m_handler.postDelayed(next, 10);
                return;
            }
        }   // if uxs not empty

        // next step here
        // check for start scheduled
        if(m_bPending)
        {
            m_bPending = false;
            scheduleRetry(1000);
        }
        maybeEndTrip();
    }    // sendPartialData()


    /**
     * This acts only once the first batch has no samples left. With later batches waiting, it
     * finishes now. Otherwise it waits until m_timeout seconds have passed since the last sample:
     * with a 300 s timeout, a batch last seen 400 s ago is finished.
     */
    private void maybeEndTrip() {
        if (!m_trips.isEmpty() &&
                m_trips.get(0).getSamples().size() == 0) {
            if (m_trips.size() > 1) {
                // finish opened all time
                finishTrip();
            } else {
                int seconds = (int) (AppUtils.nowSeconds() - m_trips.get(0).getMaxTime());

                if (seconds <= m_timeout) {
                    // wait
                    setRunning(true);
                } else {
                    finishTrip();
                }
            }
        }   // last tripEvent finished
    }   // maybeEndTrip()


    /**
     In cycle was no events <br/>
     Save to DB<br/>
     Close trip if criteria matched
     **/
    private void finishTrip() {
        Logger.logFine("State: " + m_state + ", trips: " + m_trips.size());
        m_state = State.FINISH_DATA;
        // events not exists, finish current tripEvent
        if (!m_trips.isEmpty()) {
            final SampleBatch ux = m_trips.get(0);

            // With an error already recorded, only ignorable buffers are dropped, and the batch is
            // not finalised.
            if(m_errorCode != 0)
            {
                // handle saved dB style
                clearIgnored(ux);
                return;
            }
            else
            {
                // handle saved dB style
                if(ux.getStatus() == SampleBatch.BatchStatus.HANDLED)
                {
                    // handle saved dB style
                    clearIgnored(ux);
                    // For a handled batch, an end record one second after the last sample is
                    // written, and then both buffers are flushed in full.
                    sendTripEnd(ux.getMaxTime() + 1);
                    setError(flushObd(true));
                    setError(flushGps(true));
                }
                else
                {
                    // For a batch that never started a trip, the buffered records are discarded
                    // rather than written.
                    m_obdBuffer.clear();
                    m_gpsBuffer.clear();
                }
            }
            finalizeTrip(ux);
        }   // if!empty
    }    // finishTrip()


    private void clearIgnored(final SampleBatch trip)
    {
        if(isIgnorable(trip))
        {
            Logger.logFine("Ignored, OBD: " + m_obdBuffer.size() +
                    ", GPS: " + m_gpsBuffer.size());
            m_obdBuffer.clear();
            m_gpsBuffer.clear();
        }   // if(ignorable)
    }   // clearIgnored(..)


    private boolean isIgnorable(final SampleBatch trip)
    {
        // A batch is ignorable while it is still waiting, or after 5 or more zero readings in a
        // row.
        final boolean wait = trip.getStatus() == SampleBatch.BatchStatus.WAIT,
                zeros = m_zeroEvents >= 5;
        return wait || zeros;
    }   // isIgnorable(..)


    /**
     * Start car handling in service and CloudTripState
     * @param tag car index of the trip
     * @return 0 on success, else error code
     **/
    private int startTrip(final int tag) {
        Logger.logFine("State: " + m_state);

        // The return value is 0 when a session starts, -3 when none could be created, and -12 when
        // one already exists.
        if(m_STEP == null)
        {
            // save VIN if available in dB differs from the car
            final String vin = TripState.setSampleRate(tag);

            if(!AppUtils.isNullOrEmpty(vin))
            {
                CarSyncManager syncMan = new CarSyncManager();
                CarData car = syncMan.getCar(tag);

                // The stored VIN is written only when the car's VIN is invalid or differs from it.
                if(car != null &&
                   (!car.isVinValid() || !car.getVin().equals(vin)))
                {
                    car.setVin(vin);
                    Logger.logDebug("VIN " + vin + " updated to car " + car.getDisplayName());
                    syncMan.saveCar(car, false);
                }   // if(..)
            }   // if VIN can be updated

            // create new one, preparing before ..
            m_ratioSampler.setSampleRate(tag);
            // CREATE_TRIP tells onStepSucceeded to stamp the buffered records and continue with the
            // batch.
            m_state = State.CREATE_TRIP;
            startSession(false);
            // START saving tripEvent..
            if(m_STEP != null) {
                m_STEP.reset();
                m_STEP.tick();
            } else {
                Logger.logWarning("No trip handling step!");
                return -3;
            }
        }   // if not exists
        else
        {
            // no way..
            return -12;
        }

        return 0;
    }


    private void startSession(final boolean local)
    {
        m_STEP = new CloudTripState(new TripCallback(), local);
        m_STEP.onEvent(Event.OLD_TRIPS_MODE, "EVENT_TRIP");
        // some input is assumed to be nonzero
        m_STEP.onEvent(Event.RPM_IS_NON_ZERO,
                String.valueOf(true));
    }   // startSession(..)


    private boolean updateTrip(final boolean finish) {
        if (TripState.isTripDetectorActive())
        {
            if(finish)
            {
                // On finish, the trip record gets the saved state value plus the sampler's oldest
                // timestamp.
                final String usedMileage = TripState.saveState() +
                        m_ratioSampler.getOldestTimestamp();
                TripState.getTripRecord().setTag(usedMileage);
            }

            if (m_STEP != null)
            {
                updateEndTime();
                m_STEP.reset();

                if(finish)
                    m_STEP.onEvent(Event.UPDATE_TRIP, "");
                else
                    m_STEP.tick();

                // The result is true only when a trip database is active and a session exists.
                // Callers use false to take their own fallback path.
                return true;
            }   // if ready to finish reading
            else
                Logger.logDetail("Update failed, no handle trip step!");
        }   // if trip DB available
        else
            Logger.logDetail("Update failed, no trip db!");
        // ..
        return false;
    }   // updateTrip()


    /**
     Update end time if less than data end time
     **/
    private void updateEndTime() {
        if (m_trips.isEmpty())
            return;
        final SampleBatch trip = m_trips.get(0);
        long tripTime = trip.getMaxTime(),
                currentTime = trip.getMinTime();

        // The stored end time only moves forward. A later batch end replaces it, and an earlier
        // one never lowers it.
        if (tripTime > currentTime)
        {
            TripSummary tripSummary = TripState.getTripRecord();
            // ..
            currentTime = AppUtils.parseLong(tripSummary.getStopTime());

            if (tripTime > currentTime)
                tripSummary.setStopTime(String.valueOf(tripTime));
        }   // if time non zero
    }   // updateEndTime()


    /**
    * Closes a waiting trip or finalises a handled one
    * @param trip first trip in the list
     **/
    private void finalizeTrip(final SampleBatch trip) {
        Logger.logFine("State: " + m_state + ", nonNullEvent: " + trip.getStatus());

        // A waiting batch is closed, deleted from the list and committed without a session, and
        // the next batch follows through scheduleStep.
        if(trip.getStatus() == SampleBatch.BatchStatus.WAIT)
        {
            // for sure, if stop prepared on CloudTripState level
            m_STEP = null;
            closeCurrentTrip(true);
            commitTrip(true);

            if (m_trips.size() > 1)
            {
                m_state = State.HANDLE_EVENTS;
                scheduleStep();
            }
            else
                setRunning(m_trips.size() <= 0 || m_trips.get(0).getSamples().size() != 300);
        }
        else
        {
            m_state = State.FINALISE_TRIP;
            // update service values & stop activated services & etc.
            if (!updateTrip(true)) {
                Logger.logWarning("Update trip: " +
                        trip.getMinTime() + " FAILED!");
                m_state = State.RUN;
                commitTrip(false);
                setError(-12);
                // sure immediately
                scheduleRetry(0);
            }
        }
    }   // finalizeTrip()


    private List<DataItem> buildObdData(final ObdData obdData) {
        // The result is null only when obdData is null. It can be an empty list when no field is
        // set. Absent fields produce no item.
        List<DataItem> rawData = null;

        if(obdData != null) {
            rawData = new ArrayList<>();

            if (obdData.getFuelLevel() != null) {
                final DataItem dataItem = new DataItem();
                // place here
                dataItem.setCode(13);
                dataItem.setName(String.valueOf(obdData.getFuelLevel()));
                dataItem.setUnit("km/h");

                rawData.add(dataItem);
            }   // if not empty and exists

            if (obdData.getCoolantTemp() != null) {
                final DataItem dataItem = new DataItem();
                // place here
                dataItem.setCode(12);
                dataItem.setName(String.valueOf(obdData.getCoolantTemp()));
                dataItem.setUnit("rpm");

                rawData.add(dataItem);
            }   // if not empty and exists

            if (obdData.getEngineLoad() != null) {
                final DataItem dataItem = new DataItem();
                // place here
                dataItem.setCode(4);
                dataItem.setName(String.valueOf(obdData.getEngineLoad()));
                dataItem.setUnit("%");

                rawData.add(dataItem);
            }   // if not empty and exists

            if (obdData.getThrottle() != null) {
                final DataItem dataItem = new DataItem();
                // place here
                dataItem.setCode(11);
                dataItem.setName(String.valueOf(obdData.getThrottle()));
                dataItem.setUnit("kPa");

                rawData.add(dataItem);
            }   // if not empty and exists

            if (obdData.getIntakeTemp() != null) {
                final DataItem dataItem = new DataItem();
                // place here
                dataItem.setCode(16);
                dataItem.setName(String.valueOf(obdData.getIntakeTemp()));
                dataItem.setUnit("grams/sec");

                rawData.add(dataItem);
            }   // if not empty and exists

            if (obdData.getVoltage() != null) {
                DataItem dataItem = new DataItem();
                dataItem.setCode(15);
                dataItem.setName(String.valueOf(obdData.getVoltage()));
                dataItem.setUnit("C");

                rawData.add(dataItem);
            }

            if (obdData.getMafRate() != null) {
                DataItem dataItem = new DataItem();
                dataItem.setCode(94);
                dataItem.setName(String.valueOf(obdData.getMafRate()));
                dataItem.setUnit("l/h");
                rawData.add(dataItem);
            }   // if maf rate

        }   // if obd data available

        return rawData;
    }   // buildObdData()


    /**
     * Sends to state
     * @param rawData OBD values of the event
     * @param time event time in seconds
     */
    private void sendObdData(final List<DataItem> rawData, final long time,
                             final boolean local, final boolean buffer)
    {
        // A time the sampler has already seen is dropped, so each second yields at most one
        // record.
        if (!m_ratioSampler.pushTimestamp(time))
        {
            Logger.logWarning("Duplicate ux: " + time);
            return;
        }
        //
        TripRecord item = new TripRecord();

        item.setOwner(String.valueOf(time));
        item.setLabel(String.valueOf(TripState.getTripRecord().getDriverId()));
        item.setNote(TripState.getTripRecord().getName());
        // add main rawData
        item = m_ratioSampler.updateTrip(item, rawData, time * 1000, local);
        // send to transport algorithm
        if (item != null) {
            setError(bufferObd(item, buffer));
        }
        else {
            Logger.logWarning("OBD send data NULL!");
            setError(-3);
        }
    }   // sendObdData(..)


    private int bufferObd(final TripRecord item, final boolean commit)
    {
        int index = 0;

        // With commit set, what is already buffered is flushed first. The new item is then only
        // buffered, and a later flush writes it.
        if(commit)
        {
            // should store before
            if(TripState.isTripDetectorActive())
                index = flushObd(true);
            //
            m_obdBuffer.add(item);
            return index;
        }
        else
        {
            m_obdBuffer.add(item);

            if(TripState.isTripDetectorActive())
               index = flushObd(false);
        }
        //
        return index;
    }   // bufferObd(..)


    private int flushObd(final boolean stop)
    {
        int count = 0;
        // default value self named
        final int limit = 30;
        // A flush happens when stop is set and records exist, or once 30 records are buffered.
        // Nothing is written, and 0 is returned, while no trip database is active.
        boolean flush = !m_obdBuffer.isEmpty() && stop;
        flush |= m_obdBuffer.size() >= limit;

        if(!flush ||
           !TripState.isTripDetectorActive())
            return 0;
        //
        while(m_obdBuffer.size() > 0 &&
              count == 0)
        {
            List<TripRecord> buffer = new ArrayList<>();
            int max = Math.min(m_obdBuffer.size(), limit);

            // fill buffer in
            for(int j = 0; j < max; j++)
            {
                // as obd records
                TripRecord obd = m_obdBuffer.get(0);

                // add & remove
                if(!buffer.add(obd))
                {
                    Logger.logWarning("OBD data add() to buffer failed!");
                    return -12;
                }

                m_obdBuffer.remove(obd);
            }   // to fill buffer in

            // send to db
            if(!TripState.getTripDetector().insertObdBatch(buffer))
            {
                Logger.logWarning("addObdData() to trip db failed!");
                count = -6;
            }
        }   // while(..)

        return count;
    }   // flushObd(..)


    private void sendGpsData(final GpsPosition data, final long time,
                             final boolean buffer)
    {
        if(!data.isValid())
            return;

        // A position with zero latitude or zero longitude is skipped even when it is valid.
        if(data.getLatitude() != 0 &&
           data.getLongitude() != 0)
        {
            TripDetails item = new TripDetails();
            // place fields here && label both time
            item.setTitle(String.valueOf(time));
            item.setDescription(TripState.getTripRecord().getName());
            // set lat & lon
            item.setLatitude(data.getLatitude());
            item.setLongitude(data.getLongitude());
            // set speed limit
            item.setSpeedLimit(TripState.getRatio());
            // Ratio and sampling interval are read and then cleared, so each value goes into one
            // GPS record only.
            TripState.clearRatio();
            // set rpm limit
            item.setRpmLimit(TripState.getSamplingInterval());
            TripState.clearSamplingInterval();

            GeoPoint point = new GeoPoint(data.getLatitude(), data.getLongitude());
            point.setAccuracy(0.0F);
            point.setHeading(data.getVdop());
            // keep for trip details
            if((TripState.getTripRecord().getStartPoint().getLatitude() == 0 ||
                TripState.getTripRecord().getStartPoint().getLongitude() == 0) &&
                    data.getLatitude() != 0 &&
                    data.getLongitude() != 0)
            {
                TripState.getTripRecord().setStartPoint(point);
            }
            TripState.getTripRecord().setEndPoint(point);
            setError(bufferGps(item, buffer));
        }   // if position valid
    }    // sendGpsData(..)


    private int bufferGps(final TripDetails item, final boolean last)
    {
        int count = 0;

        // With last set, earlier records are flushed and the new item stays buffered for a later
        // flush.
        if(last)
        {
            count = flushGps(true);
            m_gpsBuffer.add(item);
            return count;
        }
        else
        {
            m_gpsBuffer.add(item);

            if(TripState.isTripDetectorActive())
                count = flushGps(false);
        }
        //
        return count;
    }   // bufferGps(..)


    private int flushGps(final boolean stop)
    {
        int count = 0;
        // default value
        final int limit = 30;
        boolean flush = !m_gpsBuffer.isEmpty() && stop;
        // The threshold is limit / 10, so 3 buffered GPS records already trigger a write, while
        // batches still hold up to 30.
        flush |= m_gpsBuffer.size() >= limit / 10;

        if(!flush ||
           !TripState.isTripDetectorActive())
            return 0;
        //
        while(m_gpsBuffer.size() > 0 &&
              count == 0)
        {
            List<TripDetails> buffer = new ArrayList<>();
            int max = Math.min(m_gpsBuffer.size(), limit);

            // fill buffer in
            for(int j = 0; j < max; j++)
            {
                // as GPS records
                TripDetails gps = m_gpsBuffer.get(0);

                // add & remove
                if(!buffer.add(gps))
                {
                    Logger.logWarning("GPS data add() to buffer failed!");
                    return -12;
                }

                m_gpsBuffer.remove(gps);
            }   // to fill buffer in

            // send to db
            if(!TripState.getTripDetector().insertGpsBatch(buffer))
            {
                Logger.logWarning("addGpsDatas() to trip db failed!");
                count = -6;
            }
        }   // while(..)

        return count;
    }   // flushGps(..)


    private void sendTripEnd(long time)
    {
        // prepare item with zero values
        TripRecord item = new TripRecord();
        item.setOwner(String.valueOf(time));
        item.setLabel(String.valueOf(TripState.getTripRecord().getDriverId()));
        item.setNote(TripState.getTripRecord().getName());
        // all values default
        item.addPoint(new DataItem(210, String.format(Locale.US, "%.2f", 0.0), "m"));
        item.addPoint(new DataItem(211, String.format(Locale.US, "%.2f", 0.0), "l/h"));
        // show 0 for trip end
        item.addPoint(new DataItem(212, String.valueOf(0), ""));
        item.addPoint(new DataItem(12, String.valueOf(0), ""));
        item.addPoint(new DataItem(13, String.valueOf(0), ""));
        // add as usual
        bufferObd(item, false);
    }   // sendTripEnd()



    /**
      * Commits the trip DB if active and starts a new trip
     **/
    private void commitTrip(final boolean close) {
        if(TripState.isTripDetectorActive())
        {
            if(close)
            {
                TripState.getTripDetector().close();
            }
            // new one
            TripState.startNewTrip(0, true);
        }
    }   // commitTrip()


    private void setError(int status)
    {
        // do not allow reset
        if(m_errorCode == 0 &&
           status != 0)
            m_errorCode = status;
    }   // setError(..)


    /**
     Send progress to application UI
     **/
    private void reportProgress(final boolean start) {
        if (start) {
            // set RESET
            LogbookService.sendSubTypeAction(401, 0, 0, "");
            // reset counters
            m_totalEvents = 0;
            m_totalTrips = 0;
        } else {
            // set INCR
            if (m_totalEvents > 0 && m_totalTrips > 0) {
                // Progress is the share of samples handled. With 200 in total and 50 left, this
                // gives (200 - 50) / 200 = 75 %. If more samples remain than the total, the value
                // is negative and 100 is sent.
                float count = countEvents();
                int percents = 100;
                float value;

                if (m_totalEvents > 0)
                    value = (m_totalEvents - count) / m_totalEvents;
                else
                    value = 0;

                if (value >= 0)
                    percents = Math.round(value * 100);
                //
                LogbookService.sendSubTypeAction(406,
                        percents, m_trips.size(), String.valueOf(m_totalTrips));

                // At 100 % the totals are cleared, so no further increments are sent until they
                // are taken again.
                if(percents >= 100)
                {
                    m_totalEvents = 0;
                    m_totalTrips = 0;
                }   // if<end>
            }   // if trips found
        }   // if(reset)
    }   // reportProgress()


    /**
     * Stops service if previous NULL events.
     */
    private void checkStopConditions() {
        // The task stops after more than 5 null cycles, or after more than 120 zero readings in a
        // row. In the zero case, the buffered records and the timestamp are discarded.
        if (m_nullEvents > 5) {
            Logger.logFine("Stops because " +
                    m_nullEvents + " NULL events!");
            closeCurrentTrip(false);
            resetAndStop();
        }   // m_nullEvents > 5
        else if(m_zeroEvents > 120)
        {
            Logger.logFine("Stops because " +
                    m_zeroEvents + " ZERO events!");
            closeCurrentTrip(false);
            m_obdBuffer.clear();
            m_gpsBuffer.clear();
            TripState.clearTimestamp();
            resetAndStop();
        }
    }   // checkStopConditions()


    private void resetAndStop()
    {
        // reset and wait
        m_nullEvents = 2;
        m_zeroEvents = 0;
        final LogbookService service = LogbookService.getInstance();

        if (service != null)
            service.pauseBeacon();

        setHasTrip(false);
        setError(-14);
    }   // resetAndStop()


    private void closeCurrentTrip(final boolean delete)
    {
        if(!m_trips.isEmpty())
        {
            final SampleBatch trip = m_trips.get(0);

            // handle saved dB style
            if(trip.getStatus() == SampleBatch.BatchStatus.HANDLED)
            {
                // handle saved dB style
                sendTripEnd(trip.getMaxTime() + 1);
                setError(flushObd(true));
                setError(flushGps(true));
            }
            // tripEvent is old, delete in database
            for(Sample ux : trip.getSamples() )
                deleteEvent(ux);
            // ..
            if(delete)
                m_trips.remove(0);
            else
                trip.clear();
        }   // if exists
    }   // closeCurrentTrip(..)


    private int countEvents()
    {
        int count = 0;

        for(SampleBatch trip : m_trips)
            count += trip.getSamples().size();
        //
        return count;
    }   // countEvents()


    /**
     * @return whether only one trip with at most 10 events is left
     **/
    private boolean isSingleShortTrip() {
        // This is true only for a single batch with at most 10 samples. It decides the local flag
        // for OBD records and whether ratio sampling starts.
        return !m_trips.isEmpty() &&
                m_trips.get(0).getSamples().size() <= 10 &&
                m_trips.size() == 1;
    }   // isSingleShortTrip()


    /**
     * Marks trip existence
     *
     * @param hasTrip flag to set
     */
    private void setHasTrip(final boolean hasTrip) {
        // The callback fires only on a change. The display is refreshed only when the flag
        // switches off.
        if(hasTrip != m_hasTrip)
        {
            listener.handleEvent(Event.HAS_TRIP,
                    String.valueOf(hasTrip));
            // set main observer notified when switch off
            if(!hasTrip)
            {
                LogbookService service = LogbookService.getInstance();

                if(service != null)
                   service.refreshDisplay();
            }
            m_hasTrip = hasTrip;
        }   // change before
    }   // setHasTrip(..)


    /**
     * @param more fire start ux if more fetching allowed
     */
    private void setRunning(boolean more) {
        m_state = State.RUN;

        if (more) {
            // ..
            listener.handleEvent(Event.CONTINUE_READ, "");
        }   // more fetching allowed

        // next step here
        // check for start scheduled
        if(m_bPending)
        {
            m_bPending = false;
            scheduleRetry(1000);
        }
    }   // setRunning(..)


    private void scheduleStep() {
        // Any queued step is removed first, so at most one is pending.
        m_handler.removeCallbacks(m_step);
        m_handler.postDelayed(m_step, 10);
    }   // scheduleStep()


    @Override // EventListener2
    public String onDataSent(Event status) {
        return null; // nothing to send
    }   // onDataSent(..)


    private class TripCallback implements ReaderCallback {

        @Override // ReaderCallback
        public Context getContext() {
            return listener.getContext();
        }   // getContext()


        @Override // ReaderCallback
        public String getValue(Event key) {
            if (key == Event.TRIP_UX) {
                if (!m_trips.isEmpty()) {
                    return String.valueOf(m_trips.get(0).getMinTime());
                }
            }

            return null;
        }


        @Override // ReaderCallback
        public void handleEvent(Event event, final String data) {
            if (event == Event.HAS_TRIP) {
                // add trip index info
                final SampleBatch trip = m_trips.get(0);
                TripState.getTripRecord().setCarId(trip.getIndex());
            } else if(event == Event.UPDATE_LOCAL_CAR)
            {
                m_ratioSampler.addSample(AppUtils.parseFloat(data));
            }
        }


        @Override // ReaderCallback
        public void onStepSucceeded() {
            Logger.logFine("State: " + m_state);
            if(m_state == State.CREATE_TRIP)
            {
                // Records buffered before the trip existed get the new trip's name.
                for (TripRecord fmt : m_obdBuffer)
                    fmt.setNote(TripState.getTripRecord().getName());

                for (TripDetails gps : m_gpsBuffer)
                    gps.setDescription(TripState.getTripRecord().getName());

                if (!m_trips.isEmpty())
                    m_trips.get(0).markHandled();

                listener.handleEvent(Event.TRIP_CREATED, "0");

                // Sending continues with more batches or more than 10 samples left; otherwise
                // reading resumes.
                if (m_trips.size() > 1 ||
                        (m_trips.size() == 1 && m_trips.get(0).getSamples().size() > 10)) {
                    m_state = State.HANDLE_EVENTS;
                    sendPartialData();
                } else
                    setRunning(true);
            }
            else if(m_state == State.FINALISE_TRIP)
            {
                // In FINALISE_TRIP the session is stopped, and its finish arrives in
                // onAborted. Without a session, -4 is recorded.
                if(m_STEP != null) {
                    m_STEP.stop();
                } else {
                    setRunning(true);
                    setError(-4);
                }
            }
            else if(m_state == State.POST)
            {
                m_STEP = null;
                m_state = State.IDLE;
                abort();
            }
        }   // onStepSucceeded()


        @Override // ReaderCallback
        public LocationController getPendingCommand() {
            return null; // no more data
        }   // getPendingCommand()


        @Override // ReaderCallback
        public void onStepFailed(String message) {
            Logger.logDebug("State: " + m_state + ", STEP: " + message);

            // In POST a session error is expected and simply ends the task.
            if(m_state == State.POST)
            {
                // intentional stop here
                abort();
            }
            else
            {
                m_STEP = null;
                setError(-4);
            }
        }    // onStepFailed(..)


        @Override // ReaderCallback
        public void onAborted() {
            Logger.logFine("State: " + m_state);

            if(!m_trips.isEmpty())
            {
                final SampleBatch trip = m_trips.get(0);

                // test: save times in the app console
                if(AppConfig.isDebug())
                {
                    long startAt = trip.getMinTime();
                    String time = TimeFormatter.formatDateTime(startAt);
                    long endAt = trip.getMaxTime();
                    Logger.logDebug("Finished trip, start: " + startAt +
                            "(" + time + "), latest: " + endAt +
                            "(" + TimeFormatter.formatDateTime(endAt) + ")");
                }
                // remove ux
                m_trips.remove(0);
            }

            m_STEP = null;
            commitTrip(false);

            if(m_state == State.FINALISE_TRIP)
            {
                // search others
                if (m_trips.size() > 1) {
                    m_state = State.HANDLE_EVENTS;
                    scheduleStep();
                } else
                    setRunning(true);
            }
            else if(m_state == State.POST)
            {
                m_state = State.IDLE;
                abort();
            }
        }   // onAborted(..)
    }   // class TripCallback


    private class EventsTask implements Runnable {

        private final List<Sample> m_uxs;
        private final SampleBatch m_trip;

        EventsTask(SampleBatch trip, List<Sample> uxList) {
            m_trip = trip;
            m_uxs = uxList;
        }   // EventsTask(..)


        @Override // Runnable
        public void run() {
            // open transaction once
            final Realm transaction = m_eventReader.openTransaction();

            try {
                processEvents(transaction);
            }
            catch (final ConcurrentModificationException cme)
            {
                Logger.logWarning("Exception: " + cme);
                // may happen if calling from several places
                setError(-12);
            }
            catch(final IndexOutOfBoundsException ioo)
            {
                Logger.logWarning("Exception: " + ioo);
            }
            m_eventReader.commitAndClose(transaction);
        }    // run(..)


        private void processEvents(final Realm realm) {
            synchronized (this) {
                final boolean bLocalUse = isSingleShortTrip();

                // buffer protecting from multiple access
                Iterator<Sample> iterator = m_uxs.iterator();

                while (iterator.hasNext()) {
                    final Sample ux = iterator.next();

                    // try load event
                    EventData eventData = m_eventReader.loadEvent(realm, ux);

                    if (eventData == null) {
                        Logger.logWarning("No event data!");
                        // A sample without event data is dropped from the list only, and this pass
                        // ends after continueLoop.
                        iterator.remove();
                        // process others
                        continueLoop();
                        return;
                    }

                    //
                    // send values from event to tripEvent
                    ObdData engine = eventData.getEngineInfo();

                    if (engine != null) {
                        if(engine.isComplete())
                        {
                            // 1. reset NULL events
                            m_nullEvents = 0;
                            // 2. count ZERO events
                            final boolean zeroEvent = engine.hasZeroReadings();
                            // 3.
                            if(zeroEvent)
                            {
                                // Zero readings of a waiting batch do not count toward the stop
                                // limit.
                                if(m_trip.getStatus() != SampleBatch.BatchStatus.WAIT)
                                   ++m_zeroEvents;
                            }
                            else {
                                // !zeroEvent
                                m_zeroEvents = 0;
                                // 4.
                                ++m_emptyCount;
                            }   // if-not zero event
                            // 5. check for got trip info
                            if(!zeroEvent && m_emptyCount >= 5)
                            {
                                m_trip.markGot();
                            }   // if got trip info

                            List<DataItem> rawData = buildObdData(engine);

                            if(rawData != null)
                                sendObdData(rawData, ux.getTime(), bLocalUse, isIgnorable(m_trip));
                        }   // possible if only trip values exists
                        else
                            m_zeroEvents = 0;
                    }   // if engine parameters available

                    GpsPosition gpsData = eventData.getGpsInfo();

                    if(gpsData != null && gpsData.isValid())
                    {
                        sendGpsData(gpsData, ux.getTime(), isIgnorable(m_trip));
                    }

                    final Object parameters = eventData.getStatusInfo();

                    if(parameters != null)
                    {
                        Logger.logFine("TRIP event..");
                    }

                    // stop on error
                    if (m_errorCode != 0) {
                        Logger.logDebug("Partial loop interrupted!, reason: "
                                + ErrorMessages.describeCode(m_errorCode));
                        return;
                    }

                    // remove current from array
                    if(m_eventReader.removeEvent(realm, ux))
                        iterator.remove();
                    // start trip once trip info is got
                    if(m_trip.getStatus() == SampleBatch.BatchStatus.GOT)
                    {
                        Logger.logFine("Handled non NULL event, ux: " + ux.getTime());
                        // The pass stops here. onStepSucceeded continues with the batch once the session
                        // exists.
                        setError(startTrip(m_trip.getIndex()));
                        // should stop now
                        return;
                    }   // If handled moved here
                }    // while (... hasNext
                // proceed with connect trip here ..
                continueLoop();
            }   // synchronized
        }   // processEvents(..)

        // can be called after partial execution if exception occurs
        private void continueLoop()
        {
            if(m_bPending)
            {
                m_bPending = false;
                scheduleRetry(1000);
            }

            // With 10 or more samples left, another pass is sent. Otherwise maybeEndTrip acts only
            // if the batch is empty.
            if (m_trip.getSamples().size() >= 10) {
                m_state = State.HANDLE_EVENTS;
                reportProgress(false);
                sendPartialData();
            } else
                maybeEndTrip();
        }   // continueLoop()

    }   // class EventsTask


    private class StepTask implements Runnable {
        @Override // Runnable
        public void run() {
            step();
        }
    }   // class StepTask

}   // class TripRecorder
