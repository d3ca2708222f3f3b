/*
 * Base class for steps run by a ReaderCallback owner. It keeps the completed and aborted flags
 * that let a step report success or failure at most once per reset, plus a main-thread Handler for
 * delayed retries. Subclasses call init before use, then succeed, fail or abort, and scheduleRetry
 * calls succeed again after a delay.
 */
package com.milerel.logbook.service.state;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.milerel.logbook.service.location.LocationController;
import com.milerel.logbook.service.state.EventListener2.Event;
import com.milerel.logbook.util.Logger;

public abstract class ReadTask {
    protected Handler handler;
    protected ReaderCallback listener;
    protected boolean completed;
    protected boolean aborted;
    private RetryTask retryTask;

    public interface ReaderCallback {

        public String getValue(Event a_type);

        public void handleEvent(Event a_event, String a_value);

        public Context getContext();

        public void onStepSucceeded();

        public void onStepFailed(String a_step);

        public void onAborted();

        LocationController getPendingCommand();
    }

    protected void init(final ReaderCallback cb) {
        listener = cb;
        // The handler is bound to the main looper, so retry runnables run on the main thread no
        // matter which thread scheduled them.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void reset() {
        // Call this before reusing a step; without it, a second succeed or fail only logs a
        // warning.
        completed = false;
    }

    protected void succeed() {
        // Only the first result after a reset reaches the owner. Once aborted, a late result sends
        // onAborted again instead.
        if (!completed && !aborted) {
            completed = true;
            listener.onStepSucceeded();
        } else {
            if (!aborted) {
                Logger.logWarning("STEP (succeed) completed twice!");
            } else {
                abort();
            }
        }
    }

    protected void fail(String a_msg) {
        if (!completed && !aborted) {
            completed = true;
            listener.onStepFailed(a_msg);
        } else {
            if (!aborted) {
                Logger.logWarning("STEP (failed) completed twice!");
            } else {
                Logger.logWarning("POST STEP Failed:" + a_msg);
                abort();
            }
        }
    }

    protected void abort() {
        listener.onAborted();
    }

    protected void scheduleRetry(int a_delay) {
        // One RetryTask is reused, and rescheduling removes any pending run, so only the latest
        // delay counts. Calls with 1000 and then 200 give a single run after 200 ms.
        if (retryTask == null) {
            retryTask = new RetryTask(this);
        } else {
            handler.removeCallbacks(retryTask);
        }
        handler.postDelayed(retryTask, a_delay);
    }

    protected class RetryTask implements Runnable {
        private final ReadTask step;

        RetryTask(ReadTask a_step) {
            step = a_step;
        }

        @Override
        public void run() {
            // This calls succeed, so the retry reports success only if the step has not already
            // completed.
            step.succeed();
        }
    }
}
