/*
 * Checks WatchdogTask's timeout on Robolectric's main looper, whose clock moves only when idleFor
 * advances it, so the 59, 2 and 61 second steps are exact; an anonymous ReaderCallback counts
 * onStepFailed calls into failures and otherwise returns null or does nothing.
 */
package com.milerel.logbook.service.state;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.milerel.logbook.service.location.LocationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The read loop's watchdog fails the reader after 60 s without a reset, and a reset restarts the window. */
@RunWith(RobolectricTestRunner.class)
public class WatchdogTaskTest {

    /**
     * Written only by onStepFailed and read between clock steps.
     */
    private int failures;

    @Test
    public void failsOnlyAfterSixtySecondsWithoutAReset() {
        WatchdogTask watchdog = new WatchdogTask(new ReadTask.ReaderCallback() {
            public String getValue(EventListener2.Event type) { return null; }
            public void handleEvent(EventListener2.Event event, String value) { }
            public Context getContext() { return null; }
            public void onStepSucceeded() { }
            public void onStepFailed(String step) { failures++; }
            public void onAborted() { }
            public LocationController getPendingCommand() { return null; }
        });
        watchdog.tick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        watchdog.onEvent(EventListener2.Event.RESET_WATCHDOG, null);
        // With the tick at 0 s and the reset at 59 s, this brings the clock to 118 s, where the
        // window restarted by the reset is still 1 s short of 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(0, failures);

        // At 120 s, 61 s after the reset, exactly one failure has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, failures);

        watchdog.tick();
        watchdog.stop();
        // A stop right after a fresh tick must cancel the pending timeout, so 61 s later the count
        // is still 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, failures);
    }
}
