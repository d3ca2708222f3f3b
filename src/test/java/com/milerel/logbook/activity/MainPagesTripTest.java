/*
 * Runs a trip through a simulated ELM327 dongle, using the ShadowRfcommDevice shadow, and checks
 * the main screen's split button. Pressing the button ends the active trip. A later shake from the
 * dongle starts a new trip. The first trip's records must then be found in its own database file.
 * The dongle is plugged in before the service is bound, and tearDown undoes the steps in reverse:
 * it unplugs the dongle, kills the OBD connection, then releases the service.
 */
package com.milerel.logbook.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.milerel.dongle.Elm327Dongle;
import com.milerel.logbook.BoundApp;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ShadowRfcommDevice;
import com.milerel.logbook.service.trip.TripDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The main screen's split button during a trip recorded from the ELM327 dongle */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class MainPagesTripTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LogbookService> service;
    private Elm327Dongle dongle;

    @After
    public void tearDown() throws Exception {
        // The OBD connection is killed explicitly after unplugging, so no connection outlives this
        // test.
        dongle.unplug();
        ObdConnection.kill();
        BoundApp.release(service);
    }

    @Test
    public void splitButtonEndsTheTripAndTheNextShakeRecordsAgain() throws Exception {
        dongle = ShadowRfcommDevice.plugIn();
        service = BoundApp.bind();
        // Driver id 5 is set so the service is allowed to record the trip the dongle starts.
        ServiceBinder.getService().setDriverId(5, "Driver");
        assertTrue(ShadowRfcommDevice.startTrip(app));
        MainPagesActivity main = Robolectric.buildActivity(MainPagesActivity.class).setup().get();
        // Waits up to 10000 for a trip to become active; the result is asserted, so a trip that
        // never starts fails the test.
        assertTrue(BoundApp.until(LogbookService::isTripActive, 10000));
        // The trip's name is read while the first trip is active, so the database opened later
        // belongs to that trip and not to the next one.
        String first = TripState.getTripRecord().getName();

        main.findViewById(R.id.fabSplit).performClick();
        BoundApp.idle();
        // The split button ends the trip without any further signal from the dongle.
        assertFalse(LogbookService.isTripActive());

        assertTrue(ShadowRfcommDevice.shake(app)); // the car drives on
        assertTrue(BoundApp.until(LogbookService::isTripActive, 10000));
        TripDatabase db = new TripDatabase();
        // Each trip has its own database file, named "trip_" + the trip's name + ".db".
        db.openDatabase(app, "trip_" + first + ".db");
        // At least two OBD records show the first trip's readings were written before it ended.
        assertTrue(db.getObdCount() >= 2); // the first trip's records were saved
        db.close();
    }
}
