/*
 * Builds the settings screen with no service bound, checks the row count and the first row's
 * stored interval text, then toggles the alerts switch in row 3. It checks that both the stored
 * setting and the row's switch follow the toggle.
 */
package com.milerel.logbook.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsTheRowsAndTogglesASwitchRow() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);

        // A release build has 8 rows; without a service the stored defaults are shown.
        assertEquals(8, list.getAdapter().getCount());
        TextView interval = list.getAdapter().getView(0, null, list).findViewById(R.id.secondRow);
        // Row 0 is the sending interval, and its second line shows the stored default.
        assertEquals("30 seconds", interval.getText().toString());

        // The flag is read before the click, so the check holds whichever value an earlier run
        // stored.
        boolean before = UiSettings.getShowAlerts(activity);
        shadowOf(list).performItemClick(3);

        assertEquals(!before, UiSettings.getShowAlerts(activity));
        // A freshly built row view is used to show that the adapter reads the new value, not only
        // the clicked view.
        CompoundButton element = list.getAdapter().getView(3, null, list).findViewById(R.id.element);
        assertEquals(!before, element.isChecked());
    }
}
