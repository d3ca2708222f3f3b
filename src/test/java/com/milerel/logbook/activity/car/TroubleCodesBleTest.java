/*
 * Runs the same read-then-clear flow as the classic test, but over a simulated BLE reader attached
 * through ShadowBleGatt. setUp binds the service, writes mode 3 to the app settings and stores a
 * car with the reader's name, type, MAC and key. The test plugs in a BleReader with the same key
 * and MAC, taps the action button twice, and compares the reader's log of received commands. Work
 * runs on Robolectric's paused main looper, so idle() advances virtual time in steps.
 */
package com.milerel.logbook.activity.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.milerel.dongle.BleReader;
import com.milerel.logbook.BoundApp;
import com.milerel.logbook.R;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ble.ShadowBleGatt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/** Trouble codes read and cleared on the BLE reader from the trouble codes screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBleGatt.class)
public class TroubleCodesBleTest {

    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    /**
     * The same value is given to the stored car and to the simulated reader.
     */
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";
    private ServiceController<LogbookService> service;

    @Before
    public void setUp() throws Exception {
        service = BoundApp.bind();
        Context app = ApplicationProvider.getApplicationContext();
        // the service runs the BLE reader (mode 3), so the screen offers the cars with a BLE reader and a key
        app.getSharedPreferences("com.milerel.logbook.appsettings", 0).edit().putInt("o", 3).commit();
        // Arguments are the reader's name, type, MAC and key, matching what the reader is plugged
        // in with below.
        BoundApp.saveCar("T2+ 4.54", "T2+", MAC, KEY);
    }

    @After
    public void tearDown() {
        ObdConnection.kill();
        BoundApp.release(service);
    }

    @Test
    public void readsAndClearsTheReaderCodes() {
        // The two numeric codes come back in the list as "P0133" and "C0123", in that order.
        BleReader reader = ShadowBleGatt.plugIn(new BleReader(KEY, 0x0133, 0x4123), MAC, "T2+ 4.54");
        // the screen offers the clear only while the service reports no connection (ServiceController.isConnected)
        ConnectivityManager network = (ConnectivityManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        // The screen is built only after the network is off, so it reads the disconnected state
        // from the start.
        TroubleCodesActivity screen = Robolectric.buildActivity(TroubleCodesActivity.class).setup().get();

        screen.findViewById(R.id.dtcActionButton).performClick();
        // Reading over BLE takes several posted and delayed steps; one idle of the looper is not
        // enough for them.
        idle();
        ListView codes = screen.findViewById(R.id.dtcList);
        assertEquals(2, codes.getAdapter().getCount());
        assertEquals("P0133", codes.getAdapter().getItem(0));
        assertEquals("C0123", codes.getAdapter().getItem(1));
        assertEquals(screen.getString(R.string.dtc_has_faults), ((TextView) screen.findViewById(R.id.dtcStatus)).getText().toString());

        // the button now clears, after the confirmation unless it was turned off
        screen.findViewById(R.id.dtcActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation appears only if it was not turned off, so both cases are handled: when
        // the fragment tagged "clearDTC" is showing, its positive choice is triggered on the
        // activity directly.
        if (screen.getSupportFragmentManager().findFragmentByTag("clearDTC") != null) {
            screen.onPositiveClick();
        }
        idle();
        // The adapter held in codes is still the screen's list, and it empties after the clear.
        assertEquals(0, codes.getAdapter().getCount());
        // address, key, codes read; then address, key and the four clear requests
        assertEquals(Arrays.asList(0x25, 0x26, 0x54, 0x25, 0x26, 0x54, 0x54, 0x54, 0x54), reader.getReceived());
    }

    /**
     * Twenty steps of 100 ms advance 2 seconds of virtual time; stepping, rather than one jump,
     * lets messages posted with a delay during an earlier step run within the same call.
     */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
