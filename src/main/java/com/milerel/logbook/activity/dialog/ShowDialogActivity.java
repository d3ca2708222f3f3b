/*
 * Shows one alert chosen by the integer commandId extra of the starting intent. The activity
 * finishes once the alert is answered, cancelled or dismissed, or when a
 * "com.milerel.logbook.closeDialog" broadcast arrives. onCreate registers the close receiver,
 * starts the service through ServiceBinder, picks the title, message and buttons by commandId, and
 * shows the dialog. ButtonClickListener then acts on the click using pendingAction, which is set
 * only for commands 4 and 5. The DialogButtonListener methods handle AlertOptionsDialogFragment
 * clicks when this activity hosts one.
 */
package com.milerel.logbook.activity.dialog;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.util.Logger;

/**
 * Process every command when it is necessary to show alert dialog to user.
 */
public class ShowDialogActivity extends BaseActivity implements AlertOptionsDialogFragment.DialogButtonListener {

    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy, so each
     * instance registers it exactly once.
     */
    private final CloseDialogReceiver closeReceiver = new CloseDialogReceiver();
    /**
     * Kept so the positive button can cancel the notification of the same command that opened the
     * dialog.
     */
    private int commandId;
    /**
     * -1 means no follow-up action. On the positive button, 2 opens location settings and 1 asks
     * to turn on Bluetooth.
     */
    private int pendingAction = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filters = new IntentFilter("com.milerel.logbook.closeDialog");
        this.registerReceiver(this.closeReceiver, filters);

        ((LooperApplication) getApplication()).getTracker(LooperApplication.TrackerId.APP_TRACKER);
        // Runs on each creation, before any of the button handlers that reach the service through
        // ServiceBinder.getService().
        ServiceBinder.ensureStarted(getApplicationContext());

        // A missing extra reads as 0, which falls to the default branch and finishes without a
        // dialog.
        commandId = getIntent().getIntExtra("com.milerel.logbook.commandId", 0);

        boolean showDialog = true;
        Context appContext = getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Each case fills the builder from string resources. Commands 6 and 7 get only a neutral
        // button, which ButtonClickListener handles in its default branch by finishing.
        switch (commandId) {
            case 4:
                this.pendingAction = 2;
                builder.setTitle(appContext.getResources().getString(R.string.main_dialog_title_enable_gps));
                builder.setMessage(appContext.getResources().getString(R.string.main_dialog_text_enable_gps));
                builder.setPositiveButton(appContext.getResources().getString(R.string.common_ok), new ButtonClickListener());
                builder.setNegativeButton(appContext.getResources().getString(R.string.common_cancel), new ButtonClickListener());
                break;
            case 5:
                this.pendingAction = 1;
                builder.setTitle(appContext.getResources().getString(R.string.main_dialog_title_enable_bt));
                builder.setMessage(appContext.getResources().getString(R.string.main_dialog_text_enable_bt));
                builder.setPositiveButton(appContext.getResources().getString(R.string.common_ok), new ButtonClickListener());
                builder.setNegativeButton(appContext.getResources().getString(R.string.common_cancel), new ButtonClickListener());
                break;
            case 6:
                builder.setTitle(appContext.getResources().getString(R.string.main_dialog_title_pair_dongle));
                builder.setMessage(appContext.getResources().getString(R.string.main_dialog_text_pair_dongle));

                builder.setNeutralButton(appContext.getResources().getString(R.string.common_ok), new ButtonClickListener());
                break;
            case 9:
                builder.setTitle(appContext.getResources().getString(R.string.main_dialog_title_unsupported));
                builder.setMessage(appContext.getResources().getString(R.string.main_dialog_text_unsupported_car));

                builder.setPositiveButton(appContext.getResources().getString(R.string.common_ok), new ButtonClickListener());
                break;
            case 7:
                builder.setTitle(appContext.getResources().getString(R.string.main_dialog_title_car_not_created));
                builder.setMessage(appContext.getResources().getString(R.string.main_dialog_text_car_not_created));

                builder.setNeutralButton(appContext.getResources().getString(R.string.common_ok), new ButtonClickListener());
                break;
            case 8:
                builder.setTitle(appContext.getResources().getString(R.string.main_dialog_title_agree_stop_trip));
                builder.setMessage(appContext.getResources().getString(R.string.main_dialog_text_agree_stop_trip));

                builder.setPositiveButton(appContext.getResources().getString(R.string.common_ok), new ButtonClickListener());
                builder.setNegativeButton(appContext.getResources().getString(R.string.common_cancel), new ButtonClickListener());
                break;
            case 13:
                builder.setTitle(appContext.getResources().getString(R.string.main_dialog_title_no_pdf_reader));
                builder.setMessage(appContext.getResources().getString(R.string.main_dialog_text_no_pdf_reader));

                builder.setPositiveButton(appContext.getResources().getString(R.string.common_ok), new ButtonClickListener());
                break;
            default:
                // finish() runs at once and showDialog stays false, so no dialog is built or
                // shown.
                showDialog = false;
                this.finish();
        }

        if (showDialog) {
            // Both cancel and dismiss finish the activity, so it never stays open without its
            // dialog. A cancel is followed by a dismiss, so finish() can be reached twice.
            builder.setOnCancelListener((DialogInterface.OnCancelListener) new DismissCancelListener());
            builder.setOnDismissListener((DialogInterface.OnDismissListener) new DismissCancelListener());
            AlertDialog dialog = builder.create();
            // Outside touches do not close the prompt. Back still cancels it and then finishes the
            // activity through the listeners.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(this.closeReceiver);
    }

    @Override
    public void onPositiveClick() {
        // Delegates to the inherited requestLocationPermissions.
        requestLocationPermissions(3);
    }

    @Override
    public void onNegativeClick() {
        // A service failure is logged and reported to ServiceBinder.onConnectionLost; the activity
        // finishes either way.
        try {
            ServiceBinder.getService().disableService();
        }
        catch (Exception e) {
            Logger.logWarning("Exception: " + e.getMessage());
            ServiceBinder.onConnectionLost();
        }

        finish();
    }

    private class ButtonClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the button role constant; the neutral button and any other value land in
            // default.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Example: command 4 set pendingAction to 2, so OK opens the location source
                    // settings screen. A failed launch is only logged and the flow continues.
                    if (pendingAction == 2/* GPS NOT ENABLED */) {
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        try {
                            startActivityForResult(i, RESULT_OK);
                        }
                        catch (Exception e) {
                            Logger.logWarning("Exception: " + e.getMessage());
                        }
                    } else if (pendingAction == 1/* BT NOT ENABLED */) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        try {
                            startActivityForResult(enableBtIntent, RESULT_OK);
                        }
                        catch (Exception e) {
                            Logger.logWarning("Exception: " + e.getMessage());
                        }
                    }

                    // The notification is cancelled on every positive click except the Bluetooth
                    // one (pendingAction 1). For example, commands 4, 8, 9 and 13 clear their
                    // notification on OK.
                    if (pendingAction != 1/* BT NOT ENABLED */) {
                        try {
                            ServiceBinder.getService().cancelNotification(commandId);
                        } catch (Exception e) {
                            Logger.logWarning("Exception: " + e.getMessage());
                            ServiceBinder.onConnectionLost();
                        }
                    }

                    // Every positive path ends by finishing the activity.
                    finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    if (pendingAction == 4) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.milerel.logbook")));
                        }
                        catch (ActivityNotFoundException ex) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.milerel.logbook")));
                        }
                    }

                    // Cancel only finishes. The dismiss that follows also reaches
                    // DismissCancelListener.
                    finish();
                    break;
                default:
                    finish();
                    break;
            }
        }
    }

    private class DismissCancelListener implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            finish();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    }

    class CloseDialogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores a null intent or action and checks the action again, even though the
            // registered filter already limits it.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("com.milerel.logbook.closeDialog")) {
                finish();
            }
        }
    }
}
