/*
 * Opens CreateNotificationActivity, checks its radius spinner, then sends the service's reply
 * broadcast and expects the screen to finish with RESULT_OK.
 */
package com.milerel.logbook.activity.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.milerel.logbook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateNotificationActivityTest {

    @Test
    public void showsTheFormAndClosesWhenTheServiceCreatedTheNotification() {
        CreateNotificationActivity activity = Robolectric.buildActivity(CreateNotificationActivity.class).setup().get();
        Spinner radius = activity.findViewById(R.id.spinnerRadius);
        // Five radius choices, with the second one preselected.
        assertEquals(5, radius.getCount());
        assertEquals(1, radius.getSelectedItemPosition());

        // The reply must match the view-action name, the category and the IPC permission to reach
        // the screen's receiver; action 300 with target 304 is the reply for a created
        // notification.
        Intent reply = new Intent("com.milerel.logbook.viewAction");
        reply.addCategory("com.milerel.logbook.viewActionCat");
        reply.putExtra("com.milerel.logbook.viewActionAction", 300);
        reply.putExtra("com.milerel.logbook.viewActionTarget", 304);
        activity.sendBroadcast(reply, "com.milerel.logbook.permission.IPC_BROADCAST");
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
