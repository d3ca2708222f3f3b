/*
 * Read step that fails itself when no RESET_WATCHDOG event arrives for 60 seconds. tick arms the
 * timer and then calls scheduleRetry(0). Each RESET_WATCHDOG event cancels the pending timeout and
 * posts a new one, and stop cancels it before aborting. When AppConfig disables the watchdog,
 * resetTimer only removes any pending timeout. On expiry the listener receives onStepFailed.
 */
package com.milerel.logbook.service.state;

import android.os.Handler;
import android.os.Looper;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.util.Logger;

public class WatchdogTask extends ReadTask implements EventListener2 {
    private final Handler handler;
    private final Runnable timeoutRunnable;

    // CONSTRUCTOR *********************************************************************************

    public WatchdogTask(ReaderCallback callback) {
        super.init(callback);

        this.timeoutRunnable = new TimeoutRunnable();
        // Bound to the main looper, so the timeout runs on the main thread whatever thread built
        // this task.
        this.handler = new Handler(Looper.getMainLooper());
    }

    // METHODS *************************************************************************************

    @Override
    public void onEvent(Event event, String serial) {
        if (event == Event.RESET_WATCHDOG) {
            resetTimer();
        }
    }

    @Override
    public void tick() {
        resetTimer();

        scheduleRetry(0);
    }

    @Override
    public void stop() {
        // The timeout is removed first so it cannot report a failure after the step has been
        // aborted.
        handler.removeCallbacks(timeoutRunnable);

        super.abort();
    }

    @Override
    public String onDataSent(Event event) {
        // Nothing to do here
        return null;
    }

    private void resetTimer() {
        // Removing the callback before posting keeps at most one timeout pending, so each event
        // restarts the full 60 seconds.
        handler.removeCallbacks(timeoutRunnable);

        if (!AppConfig.isWatchdogDisabled()) {
            handler.postDelayed(timeoutRunnable, 60_000);
        }
    }

    // CLASSES *************************************************************************************

    private class TimeoutRunnable implements Runnable {
        @Override
        public void run() {
            Logger.logWarning("No actions in 60 seconds!");
            // Reports the failure directly to the listener, tagged with the caller tag from
            // Logger.
            listener.onStepFailed(
Logger.getCallerTag());
        }
    }
}
