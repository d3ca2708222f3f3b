package com.milerel.logbook.service.ecu.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.milerel.dongle.BleReader;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ble.BleConnection;
import com.milerel.logbook.service.bluetooth.ble.ShadowBleGatt;
import com.milerel.logbook.service.data.DataRequest;
import com.milerel.logbook.service.location.LocationController;
import com.milerel.logbook.service.state.EventListener2.Event;
import com.milerel.logbook.service.state.ReadTask;
import com.milerel.protocol.DeviceProtocol;
import com.milerel.protocol.Packet;
import com.milerel.protocol.ParsedResponse;
import com.milerel.protocol.ReaderFrames;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BLE reader jobs run by their task over BleConnection against the reader stand-in, as InitState and
 * ReadState run them: live data, firmware update, and the connection's error paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBleGatt.class)
public class BleReaderTest {

    static final String MAC = "AA:BB:CC:DD:EE:FF";
    static final String KEY = "00112233445566778899AABBCCDDEEFF";

    /** The host the states give a task: it records the events and the step's outcome. */
    static class Host implements ReadTask.ReaderCallback, ObdConnection.ObdCallback {
        final List<String> events = new ArrayList<>();
        /**
         * Both task outcomes and connection callbacks overwrite this field, so only the latest one
         * is seen; tests set it back to null between steps.
         */
        String outcome;

        /**
         * Returns null for every event type, and getPendingCommand also returns null.
         */
        @Override public String getValue(Event type) { return null; }
        @Override public void handleEvent(Event event, String value) { events.add(event + "=" + value); }
        @Override public Context getContext() { return ApplicationProvider.getApplicationContext(); }
        @Override public void onStepSucceeded() { outcome = "ok"; }
        @Override public void onStepFailed(String step) { outcome = "failed"; }
        @Override public void onAborted() { outcome = "aborted"; }
        @Override public LocationController getPendingCommand() { return null; }

        // connection callbacks, as BluetoothState takes them
        @Override public void onText(String name) { outcome = "connected " + name; }
        @Override public void onValue(int code, int detail) { outcome = "value " + code; }
        @Override public void onErrorCode(int code) { outcome = "error " + code; }
        @Override public void onRawResponse(String response) { }
        @Override public void onDataReceived(ParsedResponse response) { outcome = "data " + response.getType(); }
        @Override public void onFinished() { }
    }

    /** Connects as BluetoothState.connectWhenReady does and waits for the notifications to be on. */
    static BleReader connect(BleReader reader, Host host) {
        ShadowBleGatt.plugIn(reader, MAC, "T2+ 4.54");
        BleConnection.finishRequest();
        ObdConnection obd = ObdConnection.getInstance();
        assertTrue(obd.connect());
        obd.setCallback(host);
        assertTrue(obd.sendAtCommand(MAC));
        idle(100);
        // onText stored "connected " plus the name set by plugIn, which proves the link is up.
        assertEquals("connected T2+ 4.54", host.outcome);
        host.outcome = null;
        return reader;
    }

    /**
     * Advances only the main looper's virtual clock; the reader's answers and the request timeouts
     * all run on it.
     */
    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @After
    public void tearDown() {
        ObdConnection.kill();
    }

    @Test
    public void liveDataShowsTheRunningEngine() {
        Host host = new Host();
        BleReader reader = connect(new BleReader(KEY), host);
        reader.startEngine();
        idle(5000);
        TripState.startNewTrip(0L, true); // as LogbookStateMachine does before the read state
        TripState.getTripRecord().setCarId(7);

        ObdTripRecorder recorder = new ObdTripRecorder(host);
        // A single tick sends one request, and 0x44 is the only frame id the reader receives.
        recorder.tick();
        idle(500);

        assertEquals("ok", host.outcome);
        assertEquals(Arrays.asList("RPM_IS_NON_ZERO=true"), host.events);
        assertEquals(Arrays.asList(0x44), reader.getReceived());
    }

    @Test
    public void firmwareUpdateSendsTheAssetImage() {
        BleReader reader = new BleReader(KEY).setFirmware(15, 4, 50, 3, 100000);
        // A one-element array lets the anonymous Host reach a FotaUpdater created after connect;
        // it must be filled before any task ticks, or handleEvent hits a null element.
        FotaUpdater[] fota = new FotaUpdater[1];
        Host host = new Host() { // InitState hands the handshake's events to the next steps
            @Override public void handleEvent(Event event, String value) {
                super.handleEvent(event, value);
                fota[0].onEvent(event, value);
            }
        };
        connect(reader, host);
        TripState.setLabels(MAC, KEY);
        fota[0] = new FotaUpdater(host);
        new MetaInitState(host).tick();
        idle(1000);
        assertEquals("ok", host.outcome);
        host.outcome = null;

        // The updater is reset before its tick, after the handshake events it received.
        fota[0].reset();
        fota[0].tick();
        // A virtual two minutes leaves room for every block of the image.
        idle(120000);

        assertEquals("ok", host.outcome);
        assertEquals("PROGRESS=100", host.events.get(host.events.size() - 1));
        // start, 557 blocks of the 100000-byte image, the CRC check that completes it
        assertEquals(557, reader.getReceived().stream().filter(id -> id == 0x18).count());
        // The CRC check, with frame id 0x16, is the last frame the reader received.
        assertEquals(0x16, (int) reader.getReceived().get(reader.getReceived().size() - 1));
        host.events.clear();
        // A second handshake after the update reports the updated product, bank and version.
        new MetaInitState(host).tick();
        idle(1000);
        assertEquals(Arrays.asList("PRODUCT=15", "BANK=12", "VERSION=4.54"), host.events);
    }

    @Test
    public void badFrameTimeoutAndLostLinkReachTheTask() {
        Host host = new Host();
        BleReader reader = connect(new BleReader(KEY), host);
        ObdConnection obd = ObdConnection.getInstance();
        DeviceProtocol protocol = new DeviceProtocol();
        // Per the assertions below, 2000 is the timeout in ms and 1 the number of resends.
        DataRequest status = new DataRequest(protocol.buildQueryRequest(), 2000, 1, protocol.getBuilder());
        // While the reader is silent, only frames the test injects come back.
        reader.setSilent(true);

        // a reply whose CRC is damaged
        obd.sendRequest(status);
        byte[] frame = ReaderFrames.encode(0x24, Packet.Action.GET, new byte[0]);
        // Flips the lowest bit of the last byte, which the comment above calls the CRC.
        frame[frame.length - 1] ^= 1;
        reader.notifyBytes(frame);
        idle(100);
        assertEquals("error -4", host.outcome);

        // no answer: one resend after the request's timeout, then the error
        host.outcome = null;
        obd.sendRequest(status);
        idle(2100);
        // Three 0x24 frames: the request from the damaged-frame case, this second request, and its
        // one resend at 2000 ms.
        assertEquals(Arrays.asList(0x24, 0x24, 0x24), reader.getReceived());
        // At 2100 ms the request has been resent but not yet given up.
        assertEquals(null, host.outcome);
        idle(2000);
        // The resend's own 2000 ms timeout ends the request with error -1.
        assertEquals("error -1", host.outcome);

        // the reader is pulled out
        reader.unplug();
        idle(100);
        // Unplugging reaches the host as onValue(-11), and the connection then reports that it is
        // not connected.
        assertEquals("value -11", host.outcome);
        assertTrue(!obd.isConnected());
    }
}
