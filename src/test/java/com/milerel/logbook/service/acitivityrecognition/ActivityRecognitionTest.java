/*
 * Hands Play services activity results to ActivityRecognizerService directly and checks whether
 * the recording service then holds a wake lock. setUp turns on the developer build property and
 * the xyz_alpha preference, grants location, turns Bluetooth on and binds the service. It also
 * listens for the viewAction broadcast carrying the recognised activity as text, saves a car and
 * driver, and enables recording, which asks for activity updates. A vehicle result at 90 leaves a
 * held wake lock, while walking and a vehicle guess at 40 are reported but leave none.
 */
package com.milerel.logbook.service.acitivityrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.milerel.logbook.BoundApp;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.bluetooth.ObdConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** The alpha feature of developer builds: Play services' activity recognition wakes the recording service in a vehicle */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LogbookService> service;
    private String status;

    @Before
    public void setUp() throws Exception {
        // The build property and the alpha preference are set before the service is bound, so they
        // are in place when it starts.
        System.setProperty("milerel.build", "developer");
        app.getSharedPreferences("com.milerel.logbook.appsettings", 0).edit().putBoolean("xyz_alpha", true).commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        service = BoundApp.bind();
        // The receiver keeps only the text of view action 700 with target 3, overwriting status
        // each time, so status holds the newest report.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent sent) {
                if (sent.getIntExtra("com.milerel.logbook.viewActionAction", 0) == 700
                        && sent.getIntExtra("com.milerel.logbook.viewActionTarget", -1) == 3) {
                    status = sent.getStringExtra("com.milerel.logbook.viewActionText1");
                }
            }
        }, new IntentFilter("com.milerel.logbook.viewAction"));
        BoundApp.saveCar("OBDII", "OBD2", "00:11:22:33:44:55", "NoAES");
        ServiceBinder.getService().setDriverId(5, "Driver");
        assertTrue(ServiceBinder.getService().enableService()); // enables recording, which asks for activity updates
        // No wake lock exists yet, so any lock seen later comes from a recognition result.
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @After
    public void tearDown() {
        // Recording is disabled before the dongle connection is killed and the service released,
        // the reverse of the set-up order.
        ServiceBinder.getService().disableService(); // disables recording
        ObdConnection.kill(); // the dongle connection that the engine opened
        BoundApp.release(service);
        System.clearProperty("milerel.build");
    }

    /** Play services hands its result to the recognizer service the way it does on a phone */
    private void recognize(int type, int confidence) {
        // The service is built with this intent, and onHandleIntent is called directly on the test
        // thread. The following idle then delivers what it posted or broadcast.
        Intent update = new Intent(app, ActivityRecognizerService.class);
        update.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                new DetectedActivity(type, confidence), System.currentTimeMillis(), 1000));
        Robolectric.buildService(ActivityRecognizerService.class, update).create().get().onHandleIntent(update);
        BoundApp.idle();
    }

    @Test
    public void drivingWakesTheService() {
        recognize(DetectedActivity.IN_VEHICLE, 90);
        assertEquals("IN VEHICLE, confidence: 90", status);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void walkingOrAnUnsureGuessLeaveItAsleep() {
        recognize(DetectedActivity.WALKING, 95);
        assertEquals("WALKING, confidence: 95", status);
        recognize(DetectedActivity.IN_VEHICLE, 40);
        assertEquals("IN VEHICLE, confidence: 40", status);
        // This passes when no wake lock exists at all or the newest one is not held, and both
        // results have already been reported in the status text.
        assertFalse(ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
