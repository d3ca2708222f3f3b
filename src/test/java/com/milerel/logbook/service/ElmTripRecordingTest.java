package com.milerel.logbook.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.milerel.dongle.Elm327Dongle;
import com.milerel.logbook.BoundApp;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ShadowRfcommDevice;
import com.milerel.logbook.service.trip.TripDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Recording a trip with the ELM327 dongle, from the shake that wakes the service to the stored OBD records. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class ElmTripRecordingTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private Elm327Dongle dongle;
    private ServiceController<LogbookService> service;

    @After
    public void tearDown() throws Exception {
        if (dongle != null) {
            dongle.unplug();
        }
        ObdConnection.kill();
        service.destroy();
    }

    @Test
    public void recordsATripFromTheDongle() throws Exception {
        dongle = ShadowRfcommDevice.plugIn();
        new TripSettingsStore().saveTripIndex(5);
        service = Robolectric.buildService(LogbookService.class).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LogbookService.class),
                service.get().onBind(new Intent(app, LogbookService.class)));

        assertTrue(ShadowRfcommDevice.startTrip(app));
        assertEquals("1G1JC5444R7252367", TripState.getTripRecord().getDate());

        LogbookService.disable(0); // the trip ends: the pending OBD records are written
        BoundApp.until(() -> ObdConnection.getInstance() == null, 3000);
        String tripDb = null;
        for (String name : app.databaseList()) {
            tripDb = name.startsWith("trip_") && name.endsWith(".db") ? name : tripDb;
        }

        TripDatabase db = new TripDatabase();
        db.openDatabase(app, tripDb);
        assertTrue(db.getObdCount() >= 2); // the trip's start record and the records read after it
        db.close();
    }
}
