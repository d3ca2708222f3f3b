/*
 * A view-action broadcast with action 500 and target 503, sent while MainPagesActivity is open,
 * makes that screen start DownSliderActivity with the two texts. The test builds the slider from
 * the recorded intent, checks its title and rendered body, and taps it closed.
 */
package com.milerel.logbook.activity.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.milerel.logbook.R;
import com.milerel.logbook.activity.MainPagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownSliderActivityTest {

    @Test
    public void showsASliderMessageOfTheServiceAndClosesOnTap() {
        // The main screen must be running for its receiver to get the broadcast and start the
        // slider.
        MainPagesActivity main = Robolectric.buildActivity(MainPagesActivity.class).setup().get();
        Intent message = new Intent("com.milerel.logbook.viewAction");
        message.addCategory("com.milerel.logbook.viewActionCat");
        message.putExtra("com.milerel.logbook.viewActionAction", 500);
        message.putExtra("com.milerel.logbook.viewActionTarget", 503);
        message.putExtra("com.milerel.logbook.viewActionText1", "Road works");
        // The second text is HTML; the tags become styling, so the shown text has none of them.
        message.putExtra("com.milerel.logbook.viewActionText2", "<b>Lane</b> closed");
        main.sendBroadcast(message, "com.milerel.logbook.permission.IPC_BROADCAST");
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records the start instead of running it, so the slider is built from this
        // intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DownSliderActivity.class.getName(), started.getComponent().getClassName());
        DownSliderActivity slider = Robolectric.buildActivity(DownSliderActivity.class, started).setup().get();
        assertEquals("Road works", ((TextView) slider.findViewById(R.id.sliderTitle)).getText().toString());
        // trim allows for whitespace that the HTML conversion may add.
        assertEquals("Lane closed", ((TextView) slider.findViewById(R.id.sliderText)).getText().toString().trim());

        slider.findViewById(R.id.sliderLayout).performClick();
        assertTrue(slider.isFinishing());
    }
}
