/*
 * Drives the recent trips list and a single trip screen against a signed-in backend that trips are
 * posted to as XML. setUp posts one trip, T-1, and the tests check how its server values are
 * formatted in the list row and on the trip screen. They also check that an edited type and info
 * are saved back, and how the list pages and refreshes. The list loads asynchronously, so every
 * check either polls with waitFor or forces a measure and layout, since RecyclerView creates no
 * child views until it is laid out.
 */
package com.milerel.logbook.activity.trip;

import static com.milerel.logbook.SignedInBackend.tag;
import static com.milerel.logbook.SignedInBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.milerel.logbook.R;
import com.milerel.logbook.SignedInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

/** The recent trips list and one trip with its edits, fed by the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class RecentTripListActivityTest {

    private SignedInBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = SignedInBackend.start(true);
        // T-1 started two hours ago and lasted 1800 s; its distance of 12500 m shows as "12.5 km"
        // and its score as "87".
        long start = System.currentTimeMillis() / 1000 - 7200;
        backend.call("POST", "/trips", "<trip><trip_id>T-1</trip_id><driver_id>" + backend.driverId
                + "</driver_id><car_id>" + backend.carId + "</car_id><unixtime>" + start + "</unixtime><start_time>"
                + start + "</start_time><stop_time>" + (start + 1800) + "</stop_time><looper_score>87</looper_score>"
                + "<trip_distance>12500</trip_distance><fuel_consumption>6.5</fuel_consumption>"
                + "<total_consumption>0.8</total_consumption><avg_speed>52</avg_speed><top_speed>110</top_speed></trip>");
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    @Test
    public void listShowsTheTripsAndARowOpensTheTrip() throws Exception {
        View root = openTrip().getWindow().getDecorView();
        // each server value shows under its own label
        assertEquals("52.0 km/h", text(root, R.id.currentTripAverageSpeed));
        assertEquals("110 km/h", text(root, R.id.currentTripTopSpeed));
        assertEquals("6.5 l/100 km", text(root, R.id.currentTripAverageConsumption));
        assertEquals("87", text(root, R.id.meterValueText));
    }

    @Test
    public void editedTripTypeAndInfoAreSavedToTheServer() throws Exception {
        RecentTripActivity trip = openTrip();
        trip.findViewById(R.id.currentTripType).performClick();
        // Picks option 1 in the trip type dialog, which shows as "Business" and is saved as
        // purpose "1"; onEditConfirmed then supplies the info text.
        trip.onClick(null, 1);
        trip.onEditConfirmed("Customer visit");
        assertEquals("Business", text(trip.getWindow().getDecorView(), R.id.currentTripType));

        trip.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // The save is asynchronous, so the test polls until the screen finishes with RESULT_OK
        // before reading the server.
        assertTrue(waitFor(() -> shadowOf(trip).getResultCode() == Activity.RESULT_OK));
        String stored = backend.call("GET", "/get_latest_trips?count=20&ux_max=", null);
        assertEquals("1", tag(stored, "purpose"));
        assertEquals("Customer visit", tag(stored, "info"));
    }

    @Test
    public void scrollingLoadsTheNextPageAndPullToRefreshShowsNewTrips() throws Exception {
        long start = System.currentTimeMillis() / 1000 - 7200;
        // Twenty-four more trips, each an hour older than the last, so together with T-1 there are
        // 25, with T-1 the newest.
        for (int i = 1; i <= 24; i++) {
            postTrip("P-" + i, start - i * 3600L, 50);
        }
        RecentTripListActivity list = Robolectric.buildActivity(RecentTripListActivity.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        assertTrue(waitFor(() -> rows(recycler) >= 20));
        // The first page holds exactly 20 rows.
        assertEquals(20, rows(recycler));

        // the last rows come into view: the next page (ux_max = the last trip's start) follows
        recycler.scrollToPosition(19);
        // The second page brings the remaining 5 (25 − 20).
        assertTrue(waitFor(() -> rows(recycler) == 25));

        // a new trip shows on top after a pull to refresh, which loads the latest page again
        postTrip("N-1", start + 3600, 99);
        recycler.scrollToPosition(0);
        // This call only lays the list out again, so child 0 is the top row, still T-1 with score
        // 87.
        rows(recycler);
        assertEquals("87", text(recycler.getChildAt(0), R.id.scoreValueText));
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in a private field, and calling it directly stands
        // for the pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh reloads only the latest page, so the count drops back to 20, with N-1's
        // score of 99 on top.
        assertTrue(waitFor(() -> rows(recycler) == 20 && !swipe.isRefreshing()
                && "99".equals(text(recycler.getChildAt(0), R.id.scoreValueText))));
    }

    private void postTrip(String id, long start, int score) throws Exception {
        backend.call("POST", "/trips", "<trip><trip_id>" + id + "</trip_id><driver_id>" + backend.driverId
                + "</driver_id><car_id>" + backend.carId + "</car_id><unixtime>" + start + "</unixtime><start_time>"
                + start + "</start_time><stop_time>" + (start + 600) + "</stop_time><looper_score>" + score
                + "</looper_score><trip_distance>1000</trip_distance></trip>");
    }

    /** Lays the list out and counts its trip rows (the adapter's items without the footer) */
    private static int rows(RecyclerView recycler) {
        // Measuring and laying out at 480×800 px makes the adapter bind the visible rows before
        // counting.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        int n = recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
        // Trailing items whose view type differs from item 0's are dropped, e.g. 21 items with a
        // footer count as 20; this needs item 0 to be a trip row.
        while (n > 0 && recycler.getAdapter().getItemViewType(n - 1) != recycler.getAdapter().getItemViewType(0)) {
            n--;
        }
        return n;
    }

    /** Opens the recent trips list, checks its row and opens the trip from it. */
    private static RecentTripActivity openTrip() throws Exception {
        RecentTripListActivity list = Robolectric.buildActivity(RecentTripListActivity.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        assertTrue(waitFor(() -> {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 800);
            // The wait ends once the first row has been bound.
            return recycler.getChildCount() > 0;
        }));
        View row = recycler.getChildAt(0);
        assertEquals("87", text(row, R.id.scoreValueText));
        assertEquals("12.5 km", text(row, R.id.tripDistanceText));

        row.performClick();
        // The trip screen is built from the intent the row click started, so it receives whatever
        // the list put in it.
        return Robolectric.buildActivity(RecentTripActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
