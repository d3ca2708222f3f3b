/*
 * Presses the developer test screen's buttons against a simulated BLE reader, using the
 * ShadowBleGatt shadow, and compares the messages text after each press. The reader is registered
 * under MAC, and the saved car with the same address and the label "SN-1234" is selected through
 * UiSettings.setLabel, so the screen talks to that reader. Each press replaces the messages text,
 * so every assertion sees only the reply to that button. tearDown kills the OBD connection, so no
 * reader session survives into the next test.
 */
package com.milerel.logbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.milerel.dongle.BleReader;
import com.milerel.logbook.BoundApp;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ble.ShadowBleGatt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The developer test screen's buttons, each a request to the BLE reader of the labelled car. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBleGatt.class)
public class TestActivityBleTest {

    private static final String MAC = "AA:BB:CC:DD:EE:FF";

    @After
    public void tearDown() {
        ObdConnection.kill();
    }

    @Test
    public void buttonsQueryTheReader() {
        // Clears cached settings and cars, so the car and label saved below are the ones the
        // screen reads.
        BoundApp.resetCaches(); // settings and car caches of an earlier test's application
        Context app = ApplicationProvider.getApplicationContext();
        // a reader with no pairing key yet takes the screen's development key
        BleReader reader = ShadowBleGatt.plugIn(new BleReader(null, 0x0133), MAC, "T2+ 4.54");
        // Logs a drive that started 600 seconds ago, so the upload button has an event to send.
        reader.logDrive(System.currentTimeMillis() / 1000 - 600, 20);
        // The car's address must equal MAC, or the screen could not reach the plugged-in reader.
        BoundApp.saveCar("SN-1234", "T2+", MAC, "NoKey");
        UiSettings.setLabel(app, "SN-1234");
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        TextView messages = screen.findViewById(R.id.messagesTextView);

        // The connection message repeats the name given to the reader at plug-in, "T2+ 4.54".
        assertEquals("Connected T2+ 4.54,\nAccess challenge OK", press(screen, R.id.connectBleButton, messages));
        assertEquals("Firmware version V4R54 bank 12, product: " + com.milerel.protocol.VersionInfo.deviceNameFor(15),
                press(screen, R.id.getSwVersionButton, messages));
        assertEquals("P0133, ", press(screen, R.id.readDtcButton, messages));
        String upload = press(screen, R.id.eventUploadButton, messages);
        // Only the start of the upload message is fixed; the received count that follows is not
        // asserted.
        assertTrue(upload, upload.startsWith("Upload start, packet: 0, received: "));
    }

    private static String press(TestActivity screen, int button, TextView messages) {
        screen.findViewById(button).performClick();
        // Idles the main looper for 500 ms, so delayed BLE replies reach the messages view before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return messages.getText().toString();
    }
}
