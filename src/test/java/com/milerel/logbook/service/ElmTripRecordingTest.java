package com.milerel.logbook.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.milerel.dongle.Elm327Dongle;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ShadowRfcommDevice;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class ElmTripRecordingTest {

    private static final String MAC = "00:11:22:33:44:55";
    private final Application app = ApplicationProvider.getApplicationContext();
    private Elm327Dongle dongle;

    @After
    public void tearDown() throws Exception {
        if (dongle != null) {
            dongle.unplug();
        }
        ObdConnection.kill();
    }

    @Test
    public void recordsATripFromTheDongle() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ShadowLog.stream = System.out; System.setProperty("milerel.build", "developer");
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("OBDII");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        dongle = new Elm327Dongle(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()).start();

        CarData car = new CarData();
        car.setId(7);
        car.setReaderParams("OBDII", "OBD2", MAC, "NoAES");
        new CarSyncManager().saveCar(car, false);
        new TripSettingsStore().saveTripIndex(5);
        LogbookService service = Robolectric.buildService(LogbookService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LogbookService.class),
                service.onBind(new Intent(app, LogbookService.class)));

        assertTrue(LogbookService.enable());
        until(() -> !shadowOf(sensors).getListeners().isEmpty(), 3000);
        for (int i = 0; i < 6; i++) { // the phone is shaken
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(i).setValues(new float[]{i % 2, 9.8f + i % 2, 0}).build());
        }
        long t0 = System.currentTimeMillis();
        until(() -> false, 20000);
        System.out.println(dongle.getReceived() + " " + (System.currentTimeMillis() - t0) + " " + android.os.SystemClock.uptimeMillis());
    }

    private void until(BooleanSupplier done, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 5 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }
}
