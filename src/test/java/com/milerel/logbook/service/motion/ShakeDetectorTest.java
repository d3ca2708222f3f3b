/*
 * Checks that, once recording is enabled, the service waits for a shake before it looks for the
 * dongle. setUp grants location, switches Bluetooth on, adds an accelerometer, binds the service
 * and listens for the text of the first status line. It then enables recording and advances 3 s to
 * the engine's first state, which has exactly one sensor listener and shows "Wait shaking". A
 * shake removes the listener and moves on to connecting; no shake within five seconds removes it
 * and puts the service to sleep. tearDown disables recording and advances 10 s before killing the
 * connection and releasing the service.
 */
package com.milerel.logbook.service.motion;

import static org.junit.Assert.assertEquals;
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
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.milerel.logbook.BoundApp;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.bluetooth.ObdConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** The recording service waits for the phone to be shaken before it looks for the dongle */
@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ServiceController<LogbookService> service;
    /** The last text that the service sent for the first status line */
    private String status;

    @Before
    public void setUp() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(sensors).addSensor(accelerometer);
        service = BoundApp.bind();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent sent) {
                if (sent.getIntExtra("com.milerel.logbook.viewActionAction", 0) == 700
                        && sent.getIntExtra("com.milerel.logbook.viewActionTarget", -1) == 0) {
                    status = sent.getStringExtra("com.milerel.logbook.viewActionText1");
                }
            }
        }, new IntentFilter("com.milerel.logbook.viewAction"));
        BoundApp.saveCar("OBDII", "OBD2", "00:11:22:33:44:55", "NoAES");
        ServiceBinder.getService().setDriverId(5, "Driver");
        assertTrue(ServiceBinder.getService().enableService()); // enables recording: the engine waits for a shake
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the engine's first state starts after 3 s
        // Exactly one listener means the shake detector registered once.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        assertEquals("Wait shaking", status);
    }

    @After
    public void tearDown() {
        ServiceBinder.getService().disableService(); // disables recording
        // The disable's queued steps run on the looper before the connection is killed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ObdConnection.kill(); // the dongle connection that the engine opened
        BoundApp.release(service);
    }

    @Test
    public void aShakeStartsConnectingToTheDongle() {
        // The first three readings are identical. The fourth changes x by 1.5, y by -1.8 and z by
        // 0.1, so it moves two axes clearly.
        for (int i = 0; i < 4; i++) { // three readings at rest, then one that moves two axes
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(i).setValues(i < 3 ? new float[]{0, 9.8f, 0} : new float[]{1.5f, 8f, 0.1f}).build());
        }
        // The listener is already gone right after the fourth event, before the looper runs.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // Idling lets the engine go on to the next state, whose status text is checked below.
        BoundApp.idle();
        assertEquals("Connecting..", status); // the engine went on to the Bluetooth state
    }

    @Test
    public void noShakeWithinFiveSecondsPutsTheServiceToSleep() {
        // 5100 ms is just past the five-second limit the test name gives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals("Sleeping", status);
    }
}
