/*
 * Runs ReaderSelectActivity end to end: a BleReader is plugged in through ShadowBleGatt, the app
 * builds its beacon monitor, and one ranged beacon for that reader is reported to the ranging
 * notifier. The test then clicks that beacon's row. The activity fetches the reader's key from the
 * backend and exchanges with the reader until it finishes with a result or shows a dialog. scanFor
 * does all of this, and each test varies only the reader's key or firmware, or turns raw-data
 * logging on. setUp and tearDown pair the distance calculator, backend, beacon monitor and OBD
 * connection so nothing leaks between tests.
 */
package com.milerel.logbook.activity.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.milerel.dongle.BleReader;
import com.milerel.logbook.BoundApp;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.SignedInBackend;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ble.ShadowBleGatt;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Choosing a BLE reader found by the beacon scan: its key comes from the server and the reader must accept it */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBleGatt.class)
public class BeaconReaderSelectTest {

    private static final String MAC = "00:1A:7D:DA:71:13"; // a reader that the backend knows, with its key
    private static final String KEY = "000102030405060708090a0b0c0d0e0f";
    private final Application app = RuntimeEnvironment.getApplication();
    private SignedInBackend backend;

    @Before
    public void setUp() throws Exception {
        // Bluetooth LE is declared present so that the later app.onCreate builds the beacon
        // monitor.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Every beacon gets a fixed distance of 1.0 whatever its RSSI and TX power. tearDown puts
        // the calculator back to null.
        Beacon.setDistanceCalculator((txPower, rssi) -> 1.0);
        // Gives a signed-in backend whose carId is passed to the activity in scanFor.
        backend = SignedInBackend.start(true);
    }

    @After
    public void tearDown() throws Exception {
        Beacon.setDistanceCalculator(null);
        ((LooperApplication) app).stopBeacon();
        ObdConnection.kill();
        backend.stop();
    }

    private ReaderSelectActivity scanFor(BleReader reader) throws Exception {
        ShadowBleGatt.plugIn(reader, MAC, "MSY0000001"); // also switches Bluetooth on
        app.onCreate(); // the app starting on a phone with Bluetooth LE on: builds the beacon monitor
        Intent intent = new Intent(app, ReaderSelectActivity.class).putExtra("com.milerel.logbook.readerType", 3)
                .putExtra("com.milerel.logbook.carId", Integer.parseInt(backend.carId));
        ReaderSelectActivity select = Robolectric.buildActivity(ReaderSelectActivity.class, intent).setup().get();
        // The ranging notifier exists only once the activity has started ranging, so the test
        // waits for it before calling it directly.
        SignedInBackend.waitFor(() -> !BeaconManager.getInstanceForApplication(app).getRangingNotifiers().isEmpty());
        // The beacon is fed straight to the first notifier for the first ranged region. Its MAC
        // and name match the plugged-in reader, so the row maps to that reader.
        BeaconManager.getInstanceForApplication(app).getRangingNotifiers().iterator().next().didRangeBeaconsInRegion(
                new ArrayList<>(Collections.singletonList(new Beacon.Builder().setId1("00000000-0000-00b0-0040-510400bb00f0")
                        .setId2("12").setId3("1").setBluetoothAddress(MAC).setBluetoothName("MSY0000001")
                        .setRssi(-60).setTxPower(-59).build())),
                BeaconManager.getInstanceForApplication(app).getRangedRegions().iterator().next());
        SignedInBackend.waitFor(() -> ((RecyclerView) select.findViewById(R.id.recyclerReaders)).getAdapter().getItemCount() > 0);
        RecyclerView list = select.findViewById(R.id.recyclerReaders);
        // The list is measured and laid out by hand so that a child view exists to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        // the key comes over HTTP, then the reader answers on the main looper, by its own clock
        for (int i = 0; i < 5000 && !select.isFinishing() && select.getSupportFragmentManager().getFragments().isEmpty(); i++) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return select;
    }

    @Test
    public void theFoundReaderIsReturnedWithItsKeyFromTheServer() throws Exception {
        BleReader reader = new BleReader(KEY);
        ReaderSelectActivity select = scanFor(reader);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(MAC, result.getStringExtra("com.milerel.logbook.resultMac"));
        assertEquals(KEY, result.getStringExtra("com.milerel.logbook.resultAes"));
        // Both ids must be among what the reader received. The received list is the failure
        // message.
        assertTrue(reader.getReceived().toString(), reader.getReceived().containsAll(Arrays.asList(0x25, 0x26)));
    }

    @Test
    public void aReaderWithOldFirmwareIsUpdatedFirst() throws Exception {
        // The reader reports an older firmware, so the activity updates it before returning the
        // key.
        BleReader reader = new BleReader(KEY).setFirmware(15, 4, 50, 3, 100000);
        ReaderSelectActivity select = scanFor(reader);
        assertEquals(KEY, shadowOf(select).getResultIntent().getStringExtra("com.milerel.logbook.resultAes"));
        assertEquals(557, reader.getReceived().stream().filter(id -> id == 0x18).count()); // the image's blocks
    }

    @Test
    public void aReaderThatRefusesTheKeyIsNotTaken() throws Exception {
        ReaderSelectActivity select = scanFor(new BleReader("f0e0d0c0b0a090807060504030201000"));
        // A refused key leaves the activity open and shows the failure text in a dialog instead of
        // returning a result.
        assertFalse(select.isFinishing());
        assertTrue(BoundApp.texts(((DialogFragment) select.getSupportFragmentManager().getFragments().get(0))
                .getDialog().getWindow().getDecorView()).contains(select.getString(R.string.meta_access_challenge_failed)));
    }

    @Test
    public void withRawDataLoggingOnTheReaderExchangeGoesToTheRawDataFile() throws Exception {
        // Returns true when the toggle turned the mode on. It must be on before the scan so the
        // exchange is written to the file.
        assertTrue(ServiceBinder.getService().toggleSimulationMode()); // what the settings row turns on
        scanFor(new BleReader(KEY));
        String raw = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "milerel/data/meta_raw_data.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(raw, raw.startsWith("TS:") && raw.contains(" REQ:") && raw.contains(" RES:"));
    }
}
