/*
 * Builds the main screen and checks its layout and menu. The pager holds exactly two pages with
 * one indicator dot each, the test action is hidden, and choosing settings starts
 * SettingsActivity.
 */
package com.milerel.logbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.milerel.logbook.R;
import com.milerel.logbook.activity.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPagesActivityTest {

    @Test
    public void showsBothPagesAndOpensTheScreensFromItsMenu() {
        MainPagesActivity activity = Robolectric.buildActivity(MainPagesActivity.class).setup().get();
        // Runs the work the activity posted to the main looper during setup, so the pager,
        // indicator and toolbar menu are populated before they are checked.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.mainPager);
        assertEquals(2, pager.getAdapter().getCount());
        // The indicator has one child per page, so its count must match the adapter's count of 2.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.scrollIndicator)).getChildCount());

        Menu menu = ((Toolbar) activity.findViewById(R.id.actionToolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_test).isVisible());
        // Calls the activity's menu handler directly with the item taken from the toolbar's own
        // menu, rather than clicking it.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
