/*
 * Reacts to every broadcast it receives with one static call to LogbookService.cancelSleep,
 * without reading the intent's action or extras.
 */
package com.milerel.logbook.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.milerel.logbook.service.LogbookService;

/** Forwards received broadcasts to the LogbookService */
public class LogbookReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A static call, so the receiver needs no service instance of its own.
        LogbookService.cancelSleep();
    }
}
