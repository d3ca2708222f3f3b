/*
 * Defines the callbacks shared by the read steps: a periodic tick, named events carrying a string
 * value, a query that returns text for an event, and stop and reset. The Event constants are the
 * names passed through onEvent and onDataSent, and steps use them to signal each other without
 * direct references.
 */
package com.milerel.logbook.service.state;

public interface EventListener2 {
    
    public static enum Event {
        RECOGNIZE_DONE,
        TRIP_CREATED,
        INTERMIT_SEND,
        OLD_TRIPS_MODE,
        UPDATE_LOCAL_CAR,
        INITIALISE_ANALYZER,
        REMOVE_OLD_TRIP,
        HAS_TRIP,
        POSTPONE_NOTIFICATIONS,
        START_RATIO_SAMPLING,
        CANCEL_RATIO_SAMPLING,
        CAR_EDITED_BY_USER,
        SLEEP_DONE,
        SPLIT_TRIP,
        UPDATE_TRIP,
        RPM_IS_NON_ZERO,    // RPM value for trip detection purposes
        SPEED_VALUE,
        BANK,
        VERSION,
        PRODUCT,
        PROGRESS,
        TRIP_UX,
        RESET_WATCHDOG,
        ALL_EVENTS_READ,
        CONTINUE_READ, // continue reading obd events
        FAIL_ON_COMPLETE, // set "completed with error"
    }

    
    public void tick();
    
    public void onEvent(EventListener2.Event a_eventID, String a_value);
    
    public String onDataSent(EventListener2.Event a_eventID);

    public void stop();

    public void reset();
}
