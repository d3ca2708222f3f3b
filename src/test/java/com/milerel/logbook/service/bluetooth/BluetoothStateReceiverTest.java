/*
 * Binds the recording service, saves a car and enables recording, then broadcasts Bluetooth
 * adapter state changes to check that the service follows them. Switching off stops the engine,
 * asks the screens to show dialog 201 and posts notification 4370. Switching back on hides the
 * dialogs and removes the notification, and the engine runs again. A receiver on the view action
 * broadcast appends each show or hide request to dialogs, so the whole sequence is checked as one
 * string.
 */
package com.milerel.logbook.service.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.milerel.logbook.BoundApp;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.LogbookService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The recording service follows Bluetooth being switched off and on */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStateReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager lets the test look up a posted notification by its id.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<LogbookService> service;
    /** The dialog targets that the service asked the screens to show (200) or hide (800), in order */
    private final StringBuilder dialogs = new StringBuilder();

    @After
    public void tearDown() {
        // Recording is disabled before the connection is killed and the service released, so the
        // engine is not left running against a dead connection.
        ServiceBinder.getService().disableService(); // disables recording
        ObdConnection.kill(); // the dongle connection that the engine opened
        BoundApp.release(service);
    }

    /**
     * The shadow state is set before the broadcast, so anything that queries the adapter while
     * handling the intent sees the same state the intent carries; BoundApp.idle runs before the
     * caller asserts.
     */
    private void switchBluetooth(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        BoundApp.idle();
    }

    @Test
    public void bluetoothOffStopsRecordingAndBackOnRestartsIt() throws Exception {
        // enableService is asserted to return true below with this GPS feature and these location
        // permissions in place.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        service = BoundApp.bind();
        BoundApp.saveCar("OBDII", "OBD2", "00:11:22:33:44:55", "NoAES");
        ServiceBinder.getService().setDriverId(5, "Driver");
        assertTrue(ServiceBinder.getService().enableService()); // enables recording
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent sent) {
                // Intents without the action extra read as 0 and are ignored; only show (200) and
                // hide (800) requests are recorded.
                int action = sent.getIntExtra("com.milerel.logbook.viewActionAction", 0);
                if (action == 200 || action == 800) {
                    dialogs.append(action == 200 ? " show " : " hide ").append(sent.getIntExtra("com.milerel.logbook.viewActionTarget", 0));
                }
            }
        }, new IntentFilter("com.milerel.logbook.viewAction"));

        switchBluetooth(BluetoothAdapter.STATE_OFF);
        // Switching off has so far asked for exactly one dialog.
        assertEquals(" show 201", dialogs.toString());
        assertFalse(ServiceBinder.getService().isEngineRunning());
        assertNotNull(shadowOf(notifications).getNotification(4370));

        // TURNING_ON is sent before ON, in the order the adapter reports them.
        switchBluetooth(BluetoothAdapter.STATE_TURNING_ON);
        switchBluetooth(BluetoothAdapter.STATE_ON);
        // The string is cumulative: after the first show 201, switching on adds hide 201, show
        // 207, hide 201 and hide 207, in that order.
        assertEquals(" show 201 hide 201 show 207 hide 201 hide 207", dialogs.toString());
        assertNull(shadowOf(notifications).getNotification(4370));
        assertTrue(ServiceBinder.getService().isEngineRunning());
    }
}
