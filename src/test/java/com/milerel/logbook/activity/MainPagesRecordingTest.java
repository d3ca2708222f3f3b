/*
 * Exercises the main screen's recording toggle through the real service, bound by BoundApp.bind.
 * Each test sets up different preconditions, such as a saved car, a driver id, location
 * permissions and Bluetooth state, and then checks which refusal, dialog, notification or
 * permission request the tap produces. setUp makes GPS available and Bluetooth on, so those checks
 * pass unless a test changes them. The helpers always idle the loopers around reading the menu, so
 * the item's checked state reflects the service's latest answer.
 */
package com.milerel.logbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.milerel.logbook.BoundApp;
import com.milerel.logbook.LooperServiceIpc;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.dialog.ShowDialogActivity;
import com.milerel.logbook.service.LogbookService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Enabling and disabling recording from the main screen's menu, through the service's IPC */
@RunWith(RobolectricTestRunner.class)
public class MainPagesRecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LogbookService> service;
    private LooperServiceIpc ipc;
    private MainPagesActivity main;

    @Before
    public void setUp() throws Exception {
        // GPS availability and Bluetooth are switched on before the service binds, so a refusal in
        // these tests comes only from what each test leaves missing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        service = BoundApp.bind();
        ipc = ServiceBinder.getService();
        main = Robolectric.buildActivity(MainPagesActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        BoundApp.release(service);
    }

    private MenuItem recording() {
        // Idles first, because the menu's checked state is updated asynchronously after the
        // service answers.
        BoundApp.idle();
        return ((Toolbar) main.findViewById(R.id.actionToolbar)).getMenu().findItem(R.id.action_recording);
    }

    private void tapRecording() {
        main.onOptionsItemSelected(recording());
        BoundApp.idle();
    }

    private String shown() {
        // All text in the activity's view tree, so a refusal message can be found wherever it is
        // shown.
        return BoundApp.texts(main.getWindow().getDecorView());
    }

    private void addCar() {
        // A car entry with its label, type, Bluetooth address and key setting; recording is
        // refused until one exists.
        BoundApp.saveCar("ELM327", "OBD2", "00:11:22:33:44:55", "NoAES");
    }

    private void addCarAndDriver() {
        addCar();
        // Sets driver id 5; together with a car, this satisfies both checks the first test walks
        // through.
        ipc.setDriverId(5, "Driver");
    }

    @Test
    public void refusalsForAMissingCarOrDriverAreShown() {
        // With no car at all, the first refusal asks the user to select a dongle.
        tapRecording();
        assertTrue(shown().contains(main.getText(R.string.main_menuSelectDongle)));

        // Once a car exists, the refusal moves on to the missing driver, which shows the car is
        // checked first.
        addCar();
        tapRecording();
        assertTrue(shown().contains(main.getText(R.string.service_error_driver)));
        assertFalse(recording().isChecked());
    }

    @Test
    public void bluetoothOffOpensItsDialogAndANotificationThatOpensItAgain() {
        addCarAndDriver();
        // Location is granted, so Bluetooth being off is the only thing that can stop recording
        // here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);

        tapRecording();

        Intent dialog = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The dialog is identified by the command id extra the test expects, 5; the notification's
        // tap intent below must carry the same id.
        assertEquals(5, dialog.getIntExtra("com.milerel.logbook.commandId", 0));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the PendingIntent behind notification 4370 and checks that tapping it reopens the
        // same dialog.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(4370).contentIntent).getSavedIntent();
        assertEquals(ShowDialogActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(5, tap.getIntExtra("com.milerel.logbook.commandId", 0));
        assertFalse(recording().isChecked());
    }

    @Test
    public void withoutLocationPermissionTheMainScreenAsksForIt() {
        addCarAndDriver();
        // No location permission is granted in this test, so the tap must reach the permission
        // request; the stored account is set up so that nothing earlier in the flow stops it.
        ipc.setUserName("driver@example.com"); // a signed-in account
        ipc.setPassword("password1");

        tapRecording();

        // The main screen itself requests fine location; Robolectric records the request without
        // answering it.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(notifications).getNotification(4374).contentIntent).getSavedIntent();
        assertEquals(MainPagesActivity.class.getName(), tap.getComponent().getClassName());
        // The notification's intent reopens the main screen with command id 11.
        assertEquals(11, tap.getIntExtra("com.milerel.logbook.commandId", 0));
        assertFalse(recording().isChecked());
        // Starting a new main screen with that intent must ask for the permission again, which
        // shows the command id is acted on at startup.
        MainPagesActivity tapped = Robolectric.buildActivity(MainPagesActivity.class, tap).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(tapped).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void enablesRecordingAndStopsItAfterTheConfirmation() throws Exception {
        addCarAndDriver();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        tapRecording();
        // The first tap enables recording directly; the item is checked and the engine runs.
        assertTrue(recording().isChecked());
        assertTrue(LogbookService.getEngine().isRunning());

        tapRecording();
        // Turning recording off goes through a confirmation activity, which BoundApp.next obtains
        // from the main screen's started intents.
        ShowDialogActivity confirm = (ShowDialogActivity) BoundApp.next(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the service process the confirmation before the state checks.
        BoundApp.idle();

        assertTrue(confirm.isFinishing());
        // Recording stays on until the positive button is pressed, and both the IPC flag and the
        // menu item then report it as off.
        assertFalse(ipc.isServiceEnabled());
        assertFalse(recording().isChecked());
    }
}
