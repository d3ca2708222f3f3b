/*
 * Starts a trip with an ELM327 dongle served by the ShadowRfcommDevice shadow, unplugs it and
 * waits for the engine to report the ECU link lost. It then brings the link back with a shake and
 * checks that the service is connected again. The count of ATZ commands taken before the unplug is
 * the baseline that shows a new initialisation reached the dongle.
 */
package com.milerel.logbook.service;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.milerel.dongle.Elm327Dongle;
import com.milerel.logbook.BoundApp;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ShadowRfcommDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** A trip whose ELM327 dongle is pulled out: the service drops the lost link and connects again once it is back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class ElmReconnectTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private Elm327Dongle dongle;
    private ServiceController<LogbookService> service;

    @After
    public void tearDown() throws Exception {
        dongle.unplug();
        ObdConnection.kill();
        BoundApp.release(service);
    }

    @Test
    public void lostLinkIsNoticedAndTheDongleIsConnectedAgain() throws Exception {
        dongle = ShadowRfcommDevice.plugIn();
        new TripSettingsStore().saveDriverId(5);
        service = BoundApp.bind();
        assertTrue(ShadowRfcommDevice.startTrip(app));
        assertTrue(LogbookService.getEngine().isEcuConnected());
        // ATZ is the ELM327 reset command, so the count taken here can only grow if the link is
        // set up again after the unplug.
        int resets = Collections.frequency(dongle.getReceived(), "ATZ");

        dongle.unplug();
        // This waits up to 60000 ms for the engine to notice that the link is gone. A false result
        // fails the test with the given message.
        assertTrue("lost link not noticed", BoundApp.until(() -> !LogbookService.getEngine().isEcuConnected(), 60000));

        // the dongle answers the next link again; the service waits for the car to move, then connects
        assertTrue(ShadowRfcommDevice.shake(app));
        assertTrue(Collections.frequency(dongle.getReceived(), "ATZ") > resets);
        assertTrue(LogbookService.getEngine().isEcuConnected());
    }
}
