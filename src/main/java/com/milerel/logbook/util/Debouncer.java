package com.milerel.logbook.util;

import android.os.Handler;
import android.os.Looper;

/** Allows delayed execution of a task and stopping it if scheduling another task */
public final class Debouncer {

    //region private properties

    private final Handler handler;
    private final TimeoutTask task;
    private final TimeoutListener listener;
    private int delay;

    //endregion

    //region construction

    public Debouncer(TimeoutListener listener) {
        this.task = new TimeoutTask();
        this.listener = listener;
        // Bound to the main looper, so onTimeout always runs on the main thread whichever thread
        // schedules.
        this.handler = new Handler(Looper.getMainLooper());
    }

    //endregion

    //region public methods

    /** Schedules a handler task with delay */
    public void schedule(int delay) {
        // Removes any pending run first, so only the latest schedule fires.
        this.cancel();
        // Read by the task when it runs, so a reschedule also replaces the value passed to
        // onTimeout.
        this.delay = delay;
        this.handler.postDelayed(this.task, delay);
    }

    /** Cancels a scheduled handler task */
    public void cancel() {
        // Removing a task that is not pending does nothing.
        this.handler.removeCallbacks(this.task);
    }

    //endregion

    //region private classes

    /** A background task handler for delayed execution */
    private class TimeoutTask implements Runnable {

        @Override
        public void run() {
            listener.onTimeout(delay);
        }
    }

    //endregion

    //region interface

    public interface TimeoutListener {
        void onTimeout(int delay);
    }

    //endregion
}
