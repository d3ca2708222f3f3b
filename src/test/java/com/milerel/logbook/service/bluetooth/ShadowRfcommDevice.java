package com.milerel.logbook.service.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.milerel.dongle.Elm327Dongle;
import com.milerel.logbook.BoundApp;
import com.milerel.logbook.service.LogbookService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;
import java.util.UUID;

/**
 * Robolectric doesn't shadow the insecure RFCOMM call that BluetoothConnectionManager makes: each
 * call here gives a new shadowed socket whose streams are linked to the plugged-in dongle stand-in.
 * Also a test helper that plugs the dongle in and starts a trip with it.
 */
@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {
    public static final String MAC = "00:11:22:33:44:55";
    /**
     * Read by createInsecureRfcommSocketToServiceRecord on every call; if it is still null there,
     * dongle.connect throws a NullPointerException.
     */
    public static Elm327Dongle dongle;

    /** Turns Bluetooth on and plugs a new dongle in (with the stored codes), stored as the reader of car 7 */
    public static Elm327Dongle plugIn(String... storedCodes) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // The name given here is the same name saved with the car on the next line.
        shadowOf(adapter.getRemoteDevice(MAC)).setName("OBDII");
        BoundApp.saveCar("OBDII", "OBD2", MAC, "NoAES");
        return dongle = new Elm327Dongle(storedCodes);
    }

    /** Enables recording of the created service and shakes the phone (see shake) */
    public static boolean startTrip(Application app) throws InterruptedException {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Adds the accelerometer that shake later gets back from getDefaultSensor.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The && short-circuits, so shake only runs when enabling the service succeeded.
        return LogbookService.enable() && shake(app);
    }

    /** Shakes the phone once the service listens, and waits until the engine is read from the dongle again */
    public static boolean shake(Application app) throws InterruptedException {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Readings are only sent once some listener has registered, waiting at most 30000 ms.
        BoundApp.until(() -> !shadowOf(sensors).getListeners().isEmpty(), 30000);
        // This is the baseline count of the request string 010D1 that the dongle has already
        // received.
        int reads = Collections.frequency(dongle.getReceived(), "010D1");
        // The six readings alternate: even i sends {0, 9.8, 0} and odd i sends {1, 10.8, 0}, so
        // every reading differs from the one before.
        for (int i = 0; i < 6; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(i).setValues(new float[]{i % 2, 9.8f + i % 2, 0}).build());
        }
        // Succeeds once at least four more such requests have arrived than the baseline; a
        // baseline of 2, for example, waits for 6.
        return BoundApp.until(() -> Collections.frequency(dongle.getReceived(), "010D1") >= reads + 4, 30000);
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        // A new socket on every call gives each reconnect fresh streams: the app's writes reach
        // the dongle through the sink, and the dongle answers into the feeder.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket streams = Shadow.extract(socket);
        dongle.connect(streams.getOutputStreamSink(), streams.getInputStreamFeeder());
        return socket;
    }
}
