/*
 * Records trips from an ELM327 dongle served by the ShadowRfcommDevice shadow and checks what the
 * service derives from them. That covers the VIN and the trip upload to a signed-in backend, a
 * toll notification armed by a GPS fix, and the gear ratio, speed, scores, distance and fuel in
 * the broadcasts and the stored OBD rows. Tests that need the server take their service from
 * SignedInBackend, while the third test binds one itself, and tearDown decides what to stop by
 * whether a backend exists. endTrip, last and largest read the results back.
 */
package com.milerel.logbook.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import androidx.test.core.app.ApplicationProvider;

import com.milerel.backend.BackendServer;
import com.milerel.dongle.Elm327Dongle;
import com.milerel.logbook.BoundApp;
import com.milerel.logbook.SignedInBackend;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ShadowRfcommDevice;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.trip.TripDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** Recording a trip with the ELM327 dongle, from the shake that wakes the service to the stored OBD records, and what is computed from them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class ElmTripRecordingTest {
    private static final String DURATION_ODO = "com.milerel.logbook.durationOdo";

    private final Application app = ApplicationProvider.getApplicationContext();
    private Elm327Dongle dongle;
    private ServiceController<LogbookService> service;
    private SignedInBackend backend;

    @After
    public void tearDown() throws Exception {
        // dongle and backend stay null when a test fails before setting them. When a backend was
        // started, its service is left to backend.stop, and release is only called for a plain
        // bind.
        if (dongle != null) {
            dongle.unplug();
        }
        ObdConnection.kill();
        if (backend != null) {
            backend.stop();
        } else {
            BoundApp.release(service);
        }
    }

    /** Ends the trip, so that the pending OBD records are written, and gives its database's name */
    private String endTrip() throws InterruptedException {
        // disable(0) stops the recording. The OBD connection becoming null, or 3 seconds passing,
        // marks the point at which the pending records are taken to be written.
        LogbookService.disable(0);
        BoundApp.until(() -> ObdConnection.getInstance() == null, 3000);
        String tripDb = null;
        // This keeps the last trip_*.db name in the database list, so with several trips the
        // result depends on the list's order. It stays null when no trip database exists.
        for (String name : app.databaseList()) {
            tripDb = name.startsWith("trip_") && name.endsWith(".db") ? name : tripDb;
        }
        return tripDb;
    }

    /** The last broadcast of the action that the service sent */
    private Intent last(String action) {
        Intent last = null;
        // Robolectric keeps every broadcast sent, in order, so the last match holds the newest
        // values for that action. The result is null if none was sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            last = action.equals(sent.getAction()) ? sent : last;
        }
        return last;
    }

    /** The largest value of a numeric field in the trip's stored OBD rows, read as the backend reads them */
    private double largest(String tripDb, int field) {
        double largest = 0;
        try (SQLiteDatabase db = app.openOrCreateDatabase(tripDb, 0, null);
             Cursor rows = db.rawQuery("SELECT obdData FROM obd", null)) {
            while (rows.moveToNext()) {
                Map<Integer, Object> fields = new HashMap<>();
                // readRecord parses each obdData text from offset 0 into field numbers mapped to
                // values. A missing field counts as 0.0, and a present value must be a Double or
                // the cast throws.
                BackendServer.readRecord(rows.getString(0), 0, fields);
                largest = Math.max(largest, (Double) fields.getOrDefault(field, 0.0));
            }
        }
        return largest;
    }

    @Test
    public void recordsATripFromTheDongle() throws Exception {
        dongle = ShadowRfcommDevice.plugIn();
        backend = SignedInBackend.start(true); // the sign-in replaces the stored cars with the driver's car
        service = backend.service;
        // The first car after the sign-in gets the dongle's address and the reader parameters used
        // for the ELM327, so the trip connects over the shadowed RFCOMM link.
        CarData car = new CarSyncManager().getCars().get(0);
        car.setReaderParams("OBDII", "OBD2", ShadowRfcommDevice.MAC, "NoAES");
        new CarSyncManager().saveCar(car, false);

        assertTrue(ShadowRfcommDevice.startTrip(app));
        assertEquals("1G1JC5444R7252367", TripState.getTripRecord().getVin());
        Thread.sleep(2000); // the drive goes on
        // This is taken after the two-second drive. A stop time of end - 1 or later therefore
        // shows the trip was closed after the drive, allowing one second of rounding.
        long end = System.currentTimeMillis() / 1000;

        String tripDb = endTrip();
        // the trip reaches the server with the end of the drive as its stop time, and its records are sent
        String trip = backend.call("GET", "/get_latest_trips?count=1", null);
        long start = Long.parseLong(SignedInBackend.tag(trip, "start_time"));
        long stop = Long.parseLong(SignedInBackend.tag(trip, "stop_time"));
        assertTrue(trip, start < stop && stop >= end - 1);
        TripDatabase db = new TripDatabase();
        db.openDatabase(app, tripDb);
        // No OBD rows left in the trip's database after the end shows that the records were taken
        // out once they were sent.
        assertEquals(0, db.getObdCount());
        db.close();
    }

    @Test
    public void aFixWestOfGreenwichDuringTheDriveReachesTheNotifications() throws Exception {
        dongle = ShadowRfcommDevice.plugIn();
        backend = SignedInBackend.start(true);
        service = backend.service;
        CarData car = new CarSyncManager().getCars().get(0);
        car.setReaderParams("OBDII", "OBD2", ShadowRfcommDevice.MAC, "NoAES");
        new CarSyncManager().saveCar(car, false);
        // The server returns the new notification's id in an id tag, and that id is later used as
        // the request code of the alert's PendingIntent.
        String toll = SignedInBackend.tag(backend.call("POST", "/private_notifications", "<private_notification>"
                + "<title>Toll</title><lat>40.7128</lat><lon>-74.0060</lon><radius>300</radius></private_notification>"), "id");
        assertTrue(ShadowRfcommDevice.startTrip(app));

        // the phone's fix in New York goes through the recording's location step to the service's notifications,
        // which fetch the ones near it and arm the alert of the driver's toll there
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.0060);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // With FLAG_NO_CREATE, getBroadcast returns an existing matching PendingIntent or null. So
        // this only tests whether the service armed an alert with this action and the notification
        // id as request code, and the check repeats for up to 10 seconds.
        Intent alarm = new Intent("com.milerel.logbook.LogbookService.BroadcastReceiver");
        assertTrue("no alert for the notification at the fix", BoundApp.until(() -> {
            LogbookService.getCurrentTrip().requeueSelected();
            return PendingIntent.getBroadcast(app, Integer.parseInt(toll), alarm, PendingIntent.FLAG_NO_CREATE) != null;
        }, 10000));
    }

    @Test
    public void fuelGearRatioAndScoreComeFromTheDongleData() throws Exception {
        dongle = ShadowRfcommDevice.plugIn();
        CarData car = new CarSyncManager().getCar(7);
        car.setEngineType(1); // a car that its owner filled in: its engine, size and gears make it valid
        new CarSyncManager().saveCar(car, false);
        new TripSettingsStore().saveDriverId(5);
        service = BoundApp.bind();

        assertTrue(ShadowRfcommDevice.startTrip(app));
        // the car speeds up to 90 km/h and keeps it: the engine turns 3420 rpm, 38 per km/h in that gear
        assertTrue(BoundApp.until(() -> last(DURATION_ODO).getIntExtra("com.milerel.logbook.currentRatio", 0) == 38, 60000));
        assertEquals(7, last(DURATION_ODO).getIntExtra("com.milerel.logbook.carId", 0));
        Intent meters = last("com.milerel.logbook.speedRpmScore");
        assertEquals(90, meters.getIntExtra("com.milerel.logbook.speed", 0));
        assertTrue(meters.getIntExtra("com.milerel.logbook.currentScore", 0) > 0);
        assertTrue(meters.getIntExtra("com.milerel.logbook.averageScore", 0) > 0);

        // Ending the trip writes the pending records first, so the rows read below cover the whole
        // drive.
        String tripDb = endTrip();
        assertTrue(largest(tripDb, 210) > 50); // metres driven
        assertTrue(largest(tripDb, 211) > 0); // fuel use in l/h, from the dongle's air flow
    }
}
