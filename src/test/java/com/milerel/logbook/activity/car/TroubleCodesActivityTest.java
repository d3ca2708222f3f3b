/*
 * Drives TroubleCodesActivity against a simulated ELM327 dongle plugged in through the
 * ShadowRfcommDevice shadow and seeded with two stored codes. setUp creates LogbookService by
 * hand, registers its binder for bindService, opens the screen and waits until ServiceBinder holds
 * the service. Each test then taps the single action button and waits for ObdConnection to drop
 * its instance, which marks the end of a task. The button switches from reading to clearing once
 * faults are found, and the dongle logs every command it received, so retries can be counted.
 */
package com.milerel.logbook.activity.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.milerel.dongle.Elm327Dongle;
import com.milerel.logbook.BoundApp;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ShadowRfcommDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Reading and clearing trouble codes with the ELM327 dongle, the classic path (BtDtcTask). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class TroubleCodesActivityTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private Elm327Dongle dongle;
    private TroubleCodesActivity screen;

    @Before
    public void setUp() throws Exception {
        // The two seeded codes are why two list rows are expected after a read.
        dongle = ShadowRfcommDevice.plugIn("P0133", "C0123");
        UiSettings.setAutoStart(app, true); // "don't show again" for the clear confirmation
        LogbookService service = Robolectric.buildService(LogbookService.class).create().get();
        // Robolectric answers bindService for this component with the service's own binder;
        // without it the bind never connects and the wait below fails.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LogbookService.class),
                service.onBind(new Intent(app, LogbookService.class)));
        screen = Robolectric.buildActivity(TroubleCodesActivity.class).setup().get();
        // The screen binds during setup, and a tap before the service is held would have nothing
        // to run the task on.
        BoundApp.until(() -> ServiceBinder.getService() != null, 1000);
    }

    @After
    public void tearDown() throws Exception {
        // Unplugging and killing any leftover link keeps shadow state and the static connection
        // from leaking into the next test.
        dongle.unplug();
        ObdConnection.kill();
    }

    @Test
    public void readsAndClearsTheStoredCodes() throws Exception {
        Button action = screen.findViewById(R.id.dtcActionButton);
        TextView status = screen.findViewById(R.id.dtcStatus);
        ListView codes = screen.findViewById(R.id.dtcList);

        // The first tap reads the codes, because the button starts out in its read state.
        action.performClick();
        BoundApp.until(() -> ObdConnection.getInstance() == null, 10000); // the task ends its link
        assertEquals(screen.getText(R.string.dtc_has_faults), status.getText());
        // One row for each seeded code.
        assertEquals(2, codes.getAdapter().getCount());
        assertEquals(screen.getText(R.string.dtc_clear_button), action.getText());

        // The second tap clears without a dialog, because setUp turned the confirmation off.
        action.performClick();
        BoundApp.until(() -> ObdConnection.getInstance() == null, 10000); // the task ends its link
        // The clear empties the dongle's own store, not only the screen's list.
        assertTrue(dongle.getStoredCodes().isEmpty());
        assertEquals(screen.getText(R.string.dtc_no_faults), status.getText());
        // After a clear finds no faults, the button returns to reading.
        assertEquals(screen.getText(R.string.dtc_read_button), action.getText());
    }

    @Test
    public void readFailsWhenTheCarDoesNotAnswer() throws Exception {
        // With the ignition off, no connection to the car can be made, so the read cannot succeed.
        dongle.setIgnition(false); // the ELM's protocol search ends in UNABLE TO CONNECT
        // offline, so the screen shows the failure (ServiceController.isConnected reports the network)
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        screen.findViewById(R.id.dtcActionButton).performClick();
        BoundApp.until(() -> ObdConnection.getInstance() == null, 10000);

        assertEquals(screen.getText(R.string.dtc_read_failed), ((TextView) screen.findViewById(R.id.dtcStatus)).getText());
        // ObdSession retried: 0100, back to automatic protocol (ATSP0), then 0100 three more times
        assertEquals(4, Collections.frequency(dongle.getReceived(), "0100"));
        assertTrue(dongle.getReceived().contains("ATSP0"));
    }
}
