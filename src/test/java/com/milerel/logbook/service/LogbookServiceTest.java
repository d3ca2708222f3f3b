/*
 * Exercises LogbookService.enable on a service that setUp creates and starts. setUp also clears
 * the settings, grants GPS and location permission, removes the network, and saves an ELM327 car
 * and driver 5. With Bluetooth on, enabling starts the engine and a foreground notification. With
 * Bluetooth off or without a driver it refuses, leaves the service disabled and reports the cause
 * through a viewAction broadcast that hasViewAction looks for.
 */
package com.milerel.logbook.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import androidx.test.core.app.ApplicationProvider;

import com.milerel.logbook.BoundApp;
import com.milerel.logbook.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LogbookServiceTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private ServiceController<LogbookService> service;

    @Before
    public void setUp() {
        // Clearing the stored settings first keeps an enabled flag or disable reason from an
        // earlier test out of this one.
        SettingsStore.getPreferences(app).edit().clear().commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // offline: the notification requests that a started trip sends end at once
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        BoundApp.saveCar("ELM327", "OBD2", "00:11:22:33:44:55", "NoAES");
        new TripSettingsStore().saveDriverId(5); // driver id

        // startCommand(0, 1) delivers a start with flags 0 and start id 1 right after create.
        service = Robolectric.buildService(LogbookService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // destroy ends the service built in setUp, so each test works on a fresh one.
        service.destroy();
    }

    @Test
    public void enableStartsTheEngineAndTheForegroundNotification() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);

        assertTrue(LogbookService.enable());

        assertTrue(SettingsStore.isServiceEnabled());
        assertTrue(LogbookService.getEngine().isRunning());
        // The foreground notification uses id 4369, separate from the 4370 of the Bluetooth
        // refusal below.
        assertEquals(4369, shadowOf(service.get()).getLastForegroundNotificationId());
    }

    @Test
    public void enableRefusesWithItsDialogWhenBluetoothIsOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);

        assertFalse(LogbookService.enable());

        assertFalse(SettingsStore.isServiceEnabled());
        assertFalse(LogbookService.isServiceReady());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The refusal posts notification 4370 and broadcasts view action 200 with target 201, and
        // both numbers have to match.
        assertNotNull(shadowOf(notifications).getNotification(4370));
        assertTrue(hasViewAction(200, 201));
    }

    @Test
    public void enableRefusesWithoutADriver() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // Driver id 0 counts as no driver. With Bluetooth on, the refusal can only come from the
        // driver check, and its target is the message's string resource.
        new TripSettingsStore().saveDriverId(0);

        assertFalse(LogbookService.enable());

        assertFalse(SettingsStore.isServiceEnabled());
        assertTrue(hasViewAction(600, R.string.service_error_driver));
    }

    private boolean hasViewAction(int action, int target) {
        // This scans every broadcast recorded for the application, so an earlier match counts as
        // well as the latest one. A missing extra reads as 0 and can only match a 0 argument.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.milerel.logbook.viewAction".equals(intent.getAction())
                    && intent.getIntExtra("com.milerel.logbook.viewActionAction", 0) == action
                    && intent.getIntExtra("com.milerel.logbook.viewActionTarget", 0) == target) {
                return true;
            }
        }
        return false;
    }
}
