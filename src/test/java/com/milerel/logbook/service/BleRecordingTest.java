/*
 * Checks a complete recording with a BLE reader served by the ShadowBleGatt shadow. The reader is
 * given a 300-second drive that started an hour ago, a car holding its address and key is saved,
 * and the service is created, started and enabled directly. checkCredentials then opens the
 * connection, and the test pumps the main looper until the download is done. It finally checks the
 * commands the reader received, that the event cache was emptied, and the car id and stop time of
 * the trip rebuilt in the trip_ database.
 */
package com.milerel.logbook.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.milerel.dongle.BleReader;
import com.milerel.logbook.BoundApp;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ble.ShadowBleGatt;
import com.milerel.logbook.service.trip.TripDatabase;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.service.trip.model.EventReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/**
 * Recording with the BLE reader, as the service runs it once the beacon monitor has found the reader
 * and handed its address and key over (checkCredentials): connect, handshake, flash log download
 * into the event cache and the trips rebuilt from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBleGatt.class)
public class BleRecordingTest {
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";

    @After
    public void tearDown() {
        // kill tears down the connection that checkCredentials opened, so it does not carry over
        // into the next test.
        ObdConnection.kill();
    }

    @Test
    public void downloadsTheReaderLogAndRebuildsTheTrip() throws Exception {
        BoundApp.resetCaches(); // settings and car caches of an earlier test's application
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BleReader reader = ShadowBleGatt.plugIn(new BleReader(KEY, 0x0133), MAC, "T2+ 4.54");
        // The start is one hour back in epoch seconds. With now at 10000 s, for example, the drive
        // runs from 6400 to 6700 s, so it is already over when the download begins.
        long start = System.currentTimeMillis() / 1000 - 3600;
        reader.logDrive(start, 300);
        app.getSharedPreferences("com.milerel.logbook.appsettings", 0).edit().putInt("o", 3).commit();
        BoundApp.saveCar("T2+ 4.54", "T2+", MAC, KEY);
        new TripSettingsStore().saveDriverId(5);
        LogbookService service = Robolectric.buildService(LogbookService.class).create().startCommand(0, 1).get();
        LogbookService.enable();

        // This is the service package's ServiceController, built around the running service. It
        // gets the same address and key as the saved car and the plugged-in reader.
        assertTrue(new ServiceController(service).checkCredentials(MAC, KEY));
        // 1200 rounds of a 2 ms sleep plus 10 ms of looper time give the connection threads real
        // time and advance the looper clock by 12 seconds. The assertions below rely on the
        // handshake and download having finished within that.
        for (int i = 0; i < 1200; i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }

        // status, address, key, version, clock, four parameters, trouble codes, clock set, flash use, log packets
        assertEquals(Arrays.asList(0x24, 0x25, 0x26, 0x02, 0x34, 0x08, 0x08, 0x08, 0x08, 0x54, 0x34, 0x20, 0x0C, 0x0D),
                reader.getReceived().subList(0, 14));
        // One marker and an empty event cache show that the downloaded events were used up in
        // building the trip.
        assertEquals(1, TripState.getMarkerTotal());
        assertTrue(new EventReader().loadAllEvents().isEmpty());
        String db = Arrays.stream(app.databaseList()).filter(n -> n.startsWith("trip_")).findFirst().get();
        TripSummary trip = new TripDatabase().loadTrip(app, db);
        // The stop time is stored as a string of epoch seconds and equals the drive's start plus
        // its 300 seconds.
        assertEquals(7, trip.getCarId());
        assertEquals(start + 300, Long.parseLong(trip.getStopTime()));
    }
}
