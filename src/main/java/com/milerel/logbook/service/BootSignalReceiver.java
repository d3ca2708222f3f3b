/*
 * Starts LogbookService after the device finishes booting or after this app's package is replaced,
 * but only when UiSettings reports logging as enabled. A null context, intent or action ends the
 * call after a debug log, and any other action is ignored.
 */
package com.milerel.logbook.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.milerel.logbook.UiSettings;
import com.milerel.logbook.util.Logger;

public class BootSignalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            Logger.logDebug("Context null!");
            return;
        }

        if (intent == null || intent.getAction() == null) {
            Logger.logDebug("Intent null!");
            return;
        }

        Logger.logDebug("intent: " + intent + " action: " + intent.getAction());

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (UiSettings.getLoggingEnabled(context)) {
                Intent serviceIntent = createServiceIntent(context);
                // From API 26 the service must be started as a foreground service, and Android
                // then requires it to call startForeground soon after. Older versions use a plain
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context.getApplicationContext(), serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        }
        else if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            if (UiSettings.getLoggingEnabled(context)) {
                Intent serviceIntent = createServiceIntent(context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context.getApplicationContext(), serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Uses the application context so the intent does not hold the receiver's short-lived context.
     */
    private Intent createServiceIntent(Context context) {
        return new Intent(context.getApplicationContext(), LogbookService.class);
    }
}
