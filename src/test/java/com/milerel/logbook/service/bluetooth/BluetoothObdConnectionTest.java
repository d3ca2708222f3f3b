package com.milerel.logbook.service.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.milerel.dongle.Elm327Dongle;
import com.milerel.logbook.service.data.DisconnectEvent;
import com.milerel.protocol.ParsedResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The classic link's error paths, as the read loop (ObdReader) sees them through its callback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class BluetoothObdConnectionTest implements ObdConnection.ObdCallback {

    /**
     * Each callback appends exactly one entry, and tests read entries by index, so an extra or
     * missing callback shifts every later assertion.
     */
    private final List<String> events = new ArrayList<>();
    private Elm327Dongle dongle;
    private ObdConnection connection;

    @Before
    public void setUp() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // The same dongle goes into the shadow's static field, so the socket created during
        // connect is wired to the dongle this test controls.
        dongle = ShadowRfcommDevice.dongle = new Elm327Dongle();
        BluetoothObdConnection.create(true);
        connection = ObdConnection.getInstance();
        connection.setCallback(this);
        connection.connect();
        connection.sendAtCommand("00:11:22:33:44:55");
        waitFor(1, 3000);
        assertEquals("text", events.get(0)); // connected
    }

    @After
    public void tearDown() throws Exception {
        dongle.unplug();
        ObdConnection.kill();
    }

    @Test
    public void answersAPidAndReportsNoDataAsMinus3() throws Exception {
        connection.sendMessage(new DisconnectEvent("0C", "2", "rpm", "1"));
        waitFor(2, 3000);
        // Per the OBD-II rpm formula, 0x0C80 is 3200 and 3200 / 4 gives 800 rpm.
        assertTrue(events.get(1).endsWith("41 0C 0C 80 ")); // idle, 800 rpm

        // With the ignition off the dongle's reply reaches the callback as onErrorCode(-3), not as
        // a value.
        dongle.setIgnition(false);
        connection.sendMessage(new DisconnectEvent("0D", "1", "km/h", "1"));
        waitFor(3, 3000);
        assertEquals("error -3", events.get(2));
    }

    @Test
    public void reportsALostLinkAsMinus11() throws Exception {
        connection.sendMessage(new DisconnectEvent("0D", "1", "km/h", "1"));
        waitFor(2, 3000);
        dongle.unplug();
        // The wait is longer here because the loss only shows after the dongle is unplugged.
        waitFor(3, 10000);
        // onValue records only its id, so -11 is the id the read loop reports for the lost link.
        assertEquals("value -11", events.get(2));
    }

    /**
     * Polls in 5 ms rounds, sleeping in real time and advancing the main looper by the same 5 ms.
     * For example, 3000 ms gives at most 600 rounds, and polling stops early once count events
     * exist. It never fails by itself; the assertion that follows does.
     */
    private void waitFor(int count, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 5 && events.size() < count; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    @Override
    public void onText(String message) {
        events.add("text");
    }

    @Override
    public void onRawResponse(String response) {
        events.add("raw " + response);
    }

    @Override
    public void onErrorCode(int errorType) {
        events.add("error " + errorType);
    }

    @Override
    public void onValue(int id, int value) {
        events.add("value " + id);
    }

    @Override
    public void onDataReceived(ParsedResponse data) {
        events.add("data");
    }

    @Override
    public void onFinished() {
        events.add("finished");
    }
}
