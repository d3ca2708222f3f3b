/*
 * Shows a progress dialog chosen by the commandId extra and finishes the activity when that dialog
 * is cancelled or a "com.milerel.logbook.closeDialog" broadcast arrives. Only command 12 has a
 * dialog; any other id, including a missing extra read as 0, finishes at once. The close receiver
 * is registered in onCreate and unregistered in onDestroy, and the Google Analytics start and stop
 * reports follow onStart and onStop.
 */
package com.milerel.logbook.activity.dialog;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.BaseActivity;

/**
 * Process every command when it is necessary to show progress dialog to user.
 */
public class ShowProgressDialogActivity extends BaseActivity {

    private final ProgressCloseReceiver closeReceiver = new ProgressCloseReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filters = new IntentFilter("com.milerel.logbook.closeDialog");
        this.registerReceiver(this.closeReceiver, filters);

        ((LooperApplication) getApplication()).getTracker(LooperApplication.TrackerId.APP_TRACKER);

        int commandId = getIntent().getIntExtra("com.milerel.logbook.commandId", 0);

        switch (commandId) {
            case 12:
                // Indeterminate and cancelable: back cancels the dialog, and
                // ProgressCancelListener then finishes the activity.
                ProgressDialog.show(this, getText(R.string.main_dialog_title_bt_enabling), getText(R.string.progress_refresh_please_wait_text),
                        true, true, new ProgressCancelListener());
                break;
            default:
                this.finish();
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

    private class ProgressCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling is the only dialog event that ends the activity. Otherwise it stays until
            // the close broadcast arrives.
            finish();
        }
    }

    class ProgressCloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies the same action check as the registered filter before finishing.
            if (intent.getAction() != null && intent.getAction().equals("com.milerel.logbook.closeDialog")) {
                finish();
            }
        }
    }
}
