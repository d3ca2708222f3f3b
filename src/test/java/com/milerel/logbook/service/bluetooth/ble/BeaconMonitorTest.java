/*
 * Tests the beacon reader mode by calling altbeacon's region and ranging callbacks directly. setUp
 * enables Bluetooth LE and location, runs app.onCreate so the beacon monitor is built, and binds
 * the service. It also installs a simple distance formula, saves a car whose id packs the reader's
 * major and minor, and selects reader type 3. The test enables the service, checks that exiting
 * the region stops ranging and entering starts it again, feeds four beacons and checks which
 * reader's address and key reach TripState. tearDown resets the static distance calculator and
 * stops the beacon monitor before the service is released.
 */
package com.milerel.logbook.service.bluetooth.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.milerel.logbook.BoundApp;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Beacon monitoring in the beacon reader modes: altbeacon's callbacks as the library makes them (Robolectric does no scanning) */
@RunWith(RobolectricTestRunner.class)
public class BeaconMonitorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
    private ServiceController<LogbookService> service;

    @Before
    public void setUp() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.onCreate(); // the app starting on a phone with Bluetooth LE on: builds the beacon monitor and its receiver
        service = BoundApp.bind();
        // Distance is -rssi / 20: -20 gives 1.0, -40 gives 2.0, -90 gives 4.5 and -120 gives 6.0,
        // so a stronger signal always means a nearer beacon.
        Beacon.setDistanceCalculator((txPower, rssi) -> -rssi / 20.0);
        CarData car = new CarData();
        // (1 << 16) | 2 is 65538: the high 16 bits hold major 1 and the low bits minor 2, matching
        // beacon(1, 2, ...).
        car.setId((1 << 16) | 2); // the reader's major and minor
        car.setReaderParams("Meta", "BLE", "C0:00:00:00:00:02", "reader-key");
        new CarSyncManager().saveCar(car, false);
        ServiceBinder.getService().setReaderType(3); // the beacon reader mode, as the reader type screen sets it
    }

    @After
    public void tearDown() {
        // The calculator is static in the library, so it is reset to keep it from leaking into
        // later tests.
        Beacon.setDistanceCalculator(null);
        ((LooperApplication) app).stopBeacon();
        ObdConnection.kill(); // the dongle connection that the engine opened
        BoundApp.release(service);
    }

    /**
     * All test beacons share id1 and txPower -59; only major, minor, address and rssi vary.
     */
    private static Beacon beacon(int major, int minor, String mac, int rssi) {
        return new Beacon.Builder().setId1("00000000-0000-00b0-0040-510400bb00f0").setId2(String.valueOf(major))
                .setId3(String.valueOf(minor)).setBluetoothAddress(mac).setBluetoothName("Reader").setRssi(rssi)
                .setTxPower(-59).build();
    }

    @Test
    public void leavingTheRegionStopsRangingEnteringStartsItAndTheClosestKnownReaderIsConnected() {
        ServiceBinder.getService().setDriverId(5, "Driver");
        ServiceBinder.getService().enableService(); // enables the service, which starts the beacon scan in this mode
        BoundApp.idle();
        // Enabling the service in this mode registered exactly one ranging notifier.
        assertEquals(1, beacons.getRangingNotifiers().size());
        Region region = beacons.getRangedRegions().iterator().next();

        ((LooperApplication) app).didExitRegion(region);
        assertTrue(beacons.getRangingNotifiers().isEmpty());
        assertTrue(beacons.getRangedRegions().isEmpty());

        ((LooperApplication) app).didEnterRegion(region);
        assertEquals(1, beacons.getRangedRegions().size());
        // The :09 beacon is nearest at 1.0, but its major 9 and minor 9 match no saved car. Among
        // the 1/2 beacons, :02 at 2.0 is nearer than :01 at 4.5 and :03 at 6.0, and :02 is also
        // the saved reader address.
        beacons.getRangingNotifiers().iterator().next().didRangeBeaconsInRegion(new ArrayList<>(Arrays.asList(
                beacon(1, 2, "C0:00:00:00:00:01", -90), beacon(9, 9, "C0:00:00:00:00:09", -20),
                beacon(1, 2, "C0:00:00:00:00:02", -40), beacon(1, 2, "C0:00:00:00:00:03", -120))), region);
        // Two seconds of looper time let the chosen reader's connection start before TripState is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // As asserted, reset here yields the connected reader's address and stop yields its key.
        assertEquals("C0:00:00:00:00:02", TripState.reset());
        assertEquals("reader-key", TripState.stop());
    }
}
