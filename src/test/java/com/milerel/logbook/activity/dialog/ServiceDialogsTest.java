/*
 * Covers ShowDialogActivity, which opens the dialog chosen by the commandId extra, and how the
 * service's showDialog calls reach it through notifications whose tap intents carry that id. The
 * helpers open a screen with a command id, read the texts of the latest shown dialog, and press
 * its positive button, each followed by BoundApp.idle so posted work finishes. The tests check
 * each id's dialog title, what OK starts, notification cleanup, and a progress screen over
 * MainPagesActivity that a Bluetooth state broadcast opens and later closes.
 */
package com.milerel.logbook.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.milerel.logbook.BoundApp;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.MainPagesActivity;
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

/** The dialogs that the service asks the screens for, and their close broadcast */
@RunWith(RobolectricTestRunner.class)
public class ServiceDialogsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LogbookService> service;

    @Before
    public void setUp() throws Exception {
        service = BoundApp.bind();
    }

    @After
    public void tearDown() throws Exception {
        BoundApp.release(service);
    }

    /**
     * Returns the screen after setup and idle; its dialog is then looked up through ShadowDialog,
     * not from the activity.
     */
    private static Activity open(Class<? extends Activity> screen, int commandId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("com.milerel.logbook.commandId", commandId);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        BoundApp.idle();
        return activity;
    }

    private static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when the latest dialog is no longer showing, so a contains check fails
        // instead of matching text left over in a closed dialog.
        return dialog.isShowing() ? BoundApp.texts(dialog.getWindow().getDecorView()) : "";
    }

    /**
     * Expects the latest dialog to be an androidx AlertDialog with a positive button.
     */
    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BoundApp.idle();
    }

    @Test
    public void eachCommandShowsItsDialog() {
        // Each pair is a command id and the title string its dialog must show.
        int[][] commands = { { 4, R.string.main_dialog_title_enable_gps }, { 5, R.string.main_dialog_title_enable_bt },
                { 6, R.string.main_dialog_title_pair_dongle }, { 7, R.string.main_dialog_title_car_not_created },
                { 8, R.string.main_dialog_title_agree_stop_trip }, { 9, R.string.main_dialog_title_unsupported },
                { 13, R.string.main_dialog_title_no_pdf_reader } };
        for (int[] command : commands) {
            open(ShowDialogActivity.class, command[0]);
            // The message carries the id and the texts actually shown, so a failure names the
            // command.
            assertTrue(command[0] + ": " + dialogTexts(), dialogTexts().contains(app.getText(command[1])));
        }
        // Command 0 opens no dialog, and the screen finishes at once.
        assertTrue(open(ShowDialogActivity.class, 0).isFinishing());
    }

    @Test
    public void gpsOffIsRaisedByTheServiceAndOkOpensTheLocationSettings() {
        // The service's request 203 posts notification 4371, whose tap intent opens command 4.
        LogbookService.showDialog(203);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The inner shadow reads the notification's PendingIntent, and the outer one reads the
        // intent saved in it.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(4371).contentIntent).getSavedIntent();
        assertEquals(4, tap.getIntExtra("com.milerel.logbook.commandId", 0));

        Activity dialog = open(ShowDialogActivity.class, 4);
        pressOk();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dialog).getNextStartedActivity().getAction());
        // Pressing OK also cancels the notification that led to the dialog.
        assertNull(shadowOf(notifications).getNotification(4371));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void gpsPromptAfterTheBluetoothPromptOpensTheGpsDialog() {
        // Each prompt keeps its own notification: 201 becomes 4370 with command 5, and 203 becomes
        // 4371 with command 4, so the later one doesn't replace the earlier.
        LogbookService.showDialog(201);
        LogbookService.showDialog(203);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent bluetoothTap = shadowOf(shadowOf(notifications).getNotification(4370).contentIntent).getSavedIntent();
        Intent gpsTap = shadowOf(shadowOf(notifications).getNotification(4371).contentIntent).getSavedIntent();
        assertEquals(5, bluetoothTap.getIntExtra("com.milerel.logbook.commandId", 0));
        assertEquals(4, gpsTap.getIntExtra("com.milerel.logbook.commandId", 0));
    }

    @Test
    public void bluetoothOffOkAsksToTurnBluetoothOn() {
        Activity dialog = open(ShowDialogActivity.class, 5);
        pressOk();

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(dialog).getNextStartedActivity().getAction());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void bluetoothTurningOnShowsTheProgressOnTheMainScreenUntilItIsOn() throws Exception {
        // The main screen is built first, because the progress screen is expected to be started
        // from it.
        MainPagesActivity main = Robolectric.buildActivity(MainPagesActivity.class).setup().get();
        Activity dialog = open(ShowDialogActivity.class, 5);

        bluetooth(BluetoothAdapter.STATE_TURNING_ON);
        Activity progress = BoundApp.next(main);
        // STATE_TURNING_ON makes the main screen start the progress screen, which shows the
        // enabling title.
        assertEquals(ShowProgressDialogActivity.class, progress.getClass());
        assertTrue(dialogTexts().contains(app.getText(R.string.main_dialog_title_bt_enabling)));

        // STATE_ON closes both the progress screen and the dialog screen that asked for Bluetooth.
        bluetooth(BluetoothAdapter.STATE_ON);

        assertTrue(progress.isFinishing());
        assertTrue(dialog.isFinishing());
    }

    private void bluetooth(int state) {
        // The system's state-change broadcast is sent from the test, and idle delivers it to the
        // registered receivers.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        BoundApp.idle();
    }
}
