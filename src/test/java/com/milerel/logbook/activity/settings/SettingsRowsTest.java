/*
 * Covers the settings rows beyond the first few, with a real LogbookService bound through
 * BoundApp. Each test opens the screen after arranging state, taps rows, and settles posted work
 * with BoundApp.idle before asserting. Option rows open a dialog fragment tagged "settingsAlert"
 * whose list item is then clicked. The "milerel.build" system property switches on the developer
 * rows and must be set before open. The night mode and that property are process-wide, so tearDown
 * resets both along with the binding.
 */
package com.milerel.logbook.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.milerel.logbook.BoundApp;
import com.milerel.logbook.LooperServiceIpc;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.CredentialsActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.util.FileLogger;
import com.milerel.logbook.util.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The settings rows that the SettingsActivityTest leaves: option dialogs, account, feedback, licences, developer rows */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

    private ServiceController<LogbookService> service;
    private LooperServiceIpc ipc;
    private SettingsActivity settings;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        service = BoundApp.bind();
        // This must run after BoundApp.bind, because ServiceBinder only holds the service once the
        // binding exists.
        ipc = ServiceBinder.getService();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("milerel.build");
        // The default night mode is static, so without this reset the night choice made in one
        // test would carry into the next.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        BoundApp.release(service);
    }

    private void open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        list = settings.findViewById(android.R.id.list);
    }

    private void tapRow(int row) {
        shadowOf(list).performItemClick(row);
        // The click posts work, such as showing a dialog fragment, that only runs once the looper
        // is idled.
        BoundApp.idle();
    }

    private void choose(int row, int option) {
        tapRow(row);
        DialogFragment options = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("settingsAlert");
        // The option index is the position in the dialog's list, in the same order as the row's
        // text array.
        shadowOf(((AlertDialog) options.getDialog()).getListView()).performItemClick(option);
        BoundApp.idle();
    }

    private CharSequence rowText(int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.secondRow)).getText();
    }

    private boolean rowChecked(int row) {
        return ((CompoundButton) list.getAdapter().getView(row, null, list).findViewById(R.id.element)).isChecked();
    }

    @Test
    public void optionRowsStoreTheChoiceInTheServiceAndTheNightModeRecreates() {
        open();
        // Option 0 of the interval row is stored as 10 in the service, and the row then shows the
        // first entry of sending_interval_texts.
        choose(0, 0);
        assertEquals(10, ipc.getSendingInterval());
        assertEquals(settings.getResources().getStringArray(R.array.sending_interval_texts)[0], rowText(0));

        // Option 3 of the coffee break row is stored as 30.
        choose(1, 3);
        assertEquals(30, ipc.getCoffeeBreakTime());
        assertEquals(settings.getResources().getStringArray(R.array.coffee_break_texts)[3], rowText(1));

        // Option 3 of the night mode row is stored as 2 and also sets the global mode to
        // MODE_NIGHT_YES.
        choose(2, 3);
        assertEquals(2, ipc.getNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void accountAndFeedbackRows() {
        // The name is set before open because the account row reads it when the list is built.
        ipc.setUserName("driver@example.com");
        open();
        assertEquals("driver@example.com", rowText(5));

        tapRow(5);
        Intent account = shadowOf(settings).getNextStartedActivity();
        assertEquals(CredentialsActivity.class.getName(), account.getComponent().getClassName());
        assertTrue(account.getBooleanExtra("com.milerel.logbook.welcome.returnToPrevious", false));

        tapRow(6);
        // The feedback row starts a chooser, and the mail intent itself travels in its
        // EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the scheme-specific part is the bare address.
        assertEquals("info@company.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("driver@example.com"));
    }

    @Test
    public void licencesRowShowsTheThirdPartyLicences() {
        open();
        tapRow(7);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(BoundApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(settings.getText(R.string.common_third_party_licenses)));
    }

    @Test
    public void developerRowsToggleSimulationFileLogAndRecognitionAndSendTheLogs() {
        // The developer build adds four rows (8 to 11), giving 12 instead of 8.
        System.setProperty("milerel.build", "developer");
        // With storage already granted, turning the file log on goes straight through without a
        // permission prompt.
        shadowOf(service.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        assertEquals(12, list.getAdapter().getCount());

        tapRow(8);
        assertTrue(rowChecked(8));
        tapRow(11);
        assertTrue(rowChecked(11));

        tapRow(9); // file log on: the app's log lines go to the log file
        assertTrue(rowChecked(9));
        Logger.logDebug("a line for the log file");
        // Sending logs while file logging is still on only shows the settings_log_off_first
        // message and starts nothing.
        tapRow(10);
        assertTrue(BoundApp.texts(settings.getWindow().getDecorView()).contains(settings.getText(R.string.settings_log_off_first)));
        tapRow(9);
        assertFalse(rowChecked(9));

        tapRow(10);
        // The send is started for a result, so the screen can react when the mail app returns.
        ShadowActivity.IntentForResult sent = shadowOf(settings).getNextStartedActivityForResult();
        Intent send = sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("content://com.milerel.logbook.provider/logs/logbook_debug.txt",
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString());

        // back from the mail app, the screen offers to clear the sent logs
        shadowOf(settings).receiveResult(sent.intent, Activity.RESULT_OK, null);
        BoundApp.idle();
        // Clicking "clear" and confirming deletes the debug log written above.
        DialogFragment clear = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("clear");
        ((AlertDialog) clear.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BoundApp.idle();
        assertFalse(FileLogger.hasDebugLog());
    }

    @Test
    public void okOnTheStorageRationaleRequestsTheStoragePermission() {
        System.setProperty("milerel.build", "developer");
        open();
        // Storage is not granted here and the rationale flag is set, so tapping the file log row
        // shows the rationale dialog instead of requesting the permission at once.
        shadowOf(settings.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        tapRow(9);
        DialogFragment rationale = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("permissionRationaleDialog");
        ((AlertDialog) rationale.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BoundApp.idle();

        // The request must be recorded only after OK is clicked on the rationale dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertNotNull("no permission requested", request);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    }
}
