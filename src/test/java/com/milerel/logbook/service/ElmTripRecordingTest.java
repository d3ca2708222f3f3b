package com.milerel.logbook.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import com.milerel.logbook.service.trip.TripDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Recording a trip with the ELM327 dongle, from the shake that wakes the service to the stored OBD records. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class ElmTripRecordingTest {

    private static final String MAC = "00:11:22:33:44:55";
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
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("OBDII");
        dongle = ShadowRfcommDevice.dongle = new Elm327Dongle();

        CarData car = new CarData();
        car.setId(7);
        car.setReaderParams("OBDII", "OBD2", MAC, "NoAES");
        new CarSyncManager().saveCar(car, false);
        new TripSettingsStore().saveTripIndex(5);
        service = Robolectric.buildService(LogbookService.class).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LogbookService.class),
                service.get().onBind(new Intent(app, LogbookService.class)));

        assertTrue(LogbookService.enable());
        until(() -> !shadowOf(sensors).getListeners().isEmpty(), 3000);
        for (int i = 0; i < 6; i++) { // the phone is shaken
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(i).setValues(new float[]{i % 2, 9.8f + i % 2, 0}).build());
        }
        // connect, init (ATZ .. protocol search .. supported PIDs .. VIN), car match, then the read loop
        until(() -> Collections.frequency(dongle.getReceived(), "010D1") >= 4, 30000);
        assertEquals("1G1JC5444R7252367", TripState.getTripRecord().getDate());

        LogbookService.disable(0); // the trip ends: the pending OBD records are written
        until(() -> ObdConnection.getInstance() == null, 3000);
        String tripDb = null;
        for (String name : app.databaseList()) {
            tripDb = name.startsWith("trip_") && name.endsWith(".db") ? name : tripDb;
        }

        TripDatabase db = new TripDatabase();
        db.openDatabase(app, tripDb);
        assertTrue(db.getObdCount() >= 2); // the trip's start record and the records read after it
        db.close();
    }

    private void until(BooleanSupplier done, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 5 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }
}
