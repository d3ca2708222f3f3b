/*
 * Tests the fuelling screens against a signed-in backend set up fresh for each test. A fuelling is
 * posted over HTTP, the list is loaded, and waitFor polls for rows, saves and the activity
 * finishing. One test edits a fuelling opened from the list and then deletes it. The other loads
 * the whole list, opens the chart screen from the menu and sums the bars of one chart.
 */
package com.milerel.logbook.activity.car;

import static com.milerel.logbook.SignedInBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.milerel.logbook.R;
import com.milerel.logbook.SignedInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** A fuelling edited and deleted from the fuellings list, and the list's bar chart, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class FuellingServerTest {

    private SignedInBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = SignedInBackend.start(true);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    /**
     * Posts a fuelling for the backend's car with the given volume, dated ago seconds before now.
     * The other fields stay fixed.
     */
    private void addFuelling(String volume, long ago) throws Exception {
        backend.call("POST", "/fuellings", "<fuelling><car_id>" + backend.carId + "</car_id><mileage>12345</mileage>"
                + "<full_tank>true</full_tank><pa_type>2</pa_type><sum>60.5</sum><volume>" + volume + "</volume><unix_time>"
                + (System.currentTimeMillis() / 1000 - ago) + "</unix_time></fuelling>");
    }

    /**
     * The recent-fuellings list as XML, used to check what the server holds.
     */
    private String stored() throws Exception {
        return backend.call("GET", "/fuellings/recent_fuellings/99999999", null);
    }

    @Test
    public void fuellingOpenedFromTheListIsUpdatedThenDeleted() throws Exception {
        addFuelling("40.25", 3600);
        FuellingsActivity list = Robolectric.buildActivity(FuellingsActivity.class).setup().get();
        View row = firstRow(list.findViewById(R.id.recycler));
        assertNotNull("no fuelling row", row);
        row.performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        AddFuellingActivity edit = Robolectric.buildActivity(AddFuellingActivity.class, opened).setup().get();
        assertEquals("40.25", ((EditText) edit.findViewById(R.id.editTextFuelVolume)).getText().toString());

        ((EditText) edit.findViewById(R.id.editTextFuelVolume)).setText("42.5");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // Polls until the stored XML shows the new volume. Checked exceptions from the HTTP call
        // are rethrown as AssertionError because the lambda cannot throw them.
        assertTrue(waitFor(() -> {
            try {
                return stored().contains("<volume>42.5");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));

        // Delete is chosen from the menu and confirmed through onPositiveClick. The activity must
        // finish and the server must hold no fuelling.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        edit.onPositiveClick();
        assertTrue(waitFor(edit::isFinishing));
        assertFalse(stored().contains("<fuelling>"));
    }

    @Test
    public void chartSumsTheVolumesOfTheMonth() throws Exception {
        // Two fuellings of 40 and 20, one and two minutes old, so both fall in the current month.
        addFuelling("40", 60);
        addFuelling("20", 120);
        FuellingsActivity list = Robolectric.buildActivity(FuellingsActivity.class).setup().get();
        assertNotNull(firstRow(list.findViewById(R.id.recycler)));
        // the list has loaded all pages
        assertTrue(waitFor(() -> list.findViewById(com.google.android.material.R.id.snackbar_text) != null));
        // The snackbar is awaited first and its text is then checked, so a different message fails
        // here rather than in the chart.
        assertEquals(list.getString(R.string.fuellings_all_received),
                ((TextView) list.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_graphs));
        // The chart screen is started asynchronously, so its intent is peeked until present before
        // it is taken.
        assertTrue(waitFor(() -> shadowOf(list).peekNextStartedActivity() != null));

        FuellingsBarChartListActivity chart = Robolectric.buildActivity(FuellingsBarChartListActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ListView charts = chart.findViewById(R.id.barChartList);
        // Five charts are expected. The bars of item 2 must sum to 40 + 20 = 60, within 0.01.
        assertEquals(5, charts.getAdapter().getCount());
        float volume = 0;
        for (BarEntry entry : ((BarData) charts.getAdapter().getItem(2)).getDataSets().get(0).getEntries()) {
            volume += entry.getVal();
        }
        assertEquals(60f, volume, 0.01f);
    }

    /** Lets the list's request answer and the list lay out; null when no row shows up */
    private static View firstRow(RecyclerView recycler) throws InterruptedException {
        // Each check re-measures at 480 by 800 and lays out so children are made, until item 0
        // shows with view type 0. The waitFor result is ignored, so after a timeout child 0 may be
        // null.
        waitFor(() -> {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 800);
            return recycler.getChildCount() > 0 && recycler.getAdapter().getItemViewType(0) == 0;
        });
        return recycler.getChildAt(0);
    }
}
