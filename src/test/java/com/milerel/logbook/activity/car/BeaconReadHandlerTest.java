/*
 * Drives BeaconReadHandler against a BleReader plugged in through ShadowBleGatt with a fixed key,
 * and checks which listener callback fires. The read helper builds a beacon for the same MAC,
 * gives it a key, starts reading and idles the main looper for a second so the whole exchange
 * completes. The callback's outcome is captured in the result field. ObdConnection.kill() runs
 * between the two reads and after each test, so no connection carries over.
 */
package com.milerel.logbook.activity.car;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.milerel.dongle.BleReader;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ble.LooperBeacon;
import com.milerel.logbook.service.bluetooth.ble.ShadowBleGatt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Pairing a beacon reader: its key is checked and the car's bank and reader codes are written to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBleGatt.class)
public class BeaconReadHandlerTest {

    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";
    /**
     * Set by whichever ReadListener callback fired. It is reset to null before each read, so a
     * read that calls no callback leaves null.
     */
    private String result;

    @After
    public void tearDown() {
        ObdConnection.kill();
    }

    @Test
    public void writesTheCarCodesWithTheRightKeyOnly() {
        BleReader reader = ShadowBleGatt.plugIn(new BleReader(KEY), MAC, "T2+ 4.54");
        read(KEY);
        assertEquals("ready 15 false", result); // 4.54 bank 12 needs no update
        // 0x12 and 0x34 are the upper and lower 16-bit halves of the 0x00120034 handed to the
        // handler in read.
        assertArrayEquals(new byte[]{0x12, 0x00}, reader.getParameter(0x1F)); // beacon major and minor, little-endian
        assertArrayEquals(new byte[]{0x34, 0x00}, reader.getParameter(0x20));

        ObdConnection.kill();
        // A key different from the one the reader holds must be refused.
        read("FFEEDDCCBBAA99887766554433221100");
        assertEquals("unauthorized", result);
    }

    private void read(String key) {
        Context context = ApplicationProvider.getApplicationContext();
        LooperBeacon beacon = new LooperBeacon("00000000-0000-00b0-0040-510400bb00f0", 0x12, 0x34, 1f, "T2+ 4.54", MAC);
        beacon.setKey(key);
        result = null;
        new BeaconReadHandler(context, new BeaconReadHandler.ReadListener() {
            @Override public void onReady(LooperBeacon b, boolean compatible, int product) { result = "ready " + product + " " + compatible; }
            @Override public void onFailure() { result = "failure"; }
            @Override public void onUnauthorized() { result = "unauthorized"; }
        }, 0x00120034, beacon, new ProgressDialog(context)).startReading();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
}
