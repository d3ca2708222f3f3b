/*
 * Checks the trip map page and the trip comparison chart against a backend holding two trips, T-0
 * and T-1, that start an hour apart. Both trips share the same start and end coordinates but
 * differ in distance and average speed, so the chart values can tell them apart. The map is
 * reached through the trip screen's map fragment, whose GoogleMap comes via getMapAsync. Because
 * loading is asynchronous, each step is polled with waitFor.
 */
package com.milerel.logbook.activity.trip;

import static com.milerel.logbook.SignedInBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.data.BarData;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.milerel.logbook.R;
import com.milerel.logbook.SignedInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.atomic.AtomicReference;

/** A recent trip on the map and two trips in the comparison chart, fed by the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TripMapTest {

    private SignedInBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = SignedInBackend.start(true);
        // T-1 (i = 1) starts an hour after T-0 and is 13000 m long with avg_speed 51; T-0 is 12000
        // m with avg_speed 50.
        long start = System.currentTimeMillis() / 1000 - 7200;
        for (int i = 0; i < 2; i++) {
            backend.call("POST", "/trips", "<trip><trip_id>T-" + i + "</trip_id><driver_id>" + backend.driverId
                    + "</driver_id><car_id>" + backend.carId + "</car_id><unixtime>" + (start + i * 3600) + "</unixtime>"
                    + "<start_time>" + (start + i * 3600) + "</start_time><stop_time>" + (start + i * 3600 + 1800)
                    + "</stop_time><trip_distance>" + (12000 + i * 1000) + "</trip_distance><avg_speed>" + (50 + i)
                    + "</avg_speed><top_speed>110</top_speed><fuel_consumption>6.5</fuel_consumption>"
                    + "<total_consumption>0.8</total_consumption><start_lat>60.10</start_lat><start_lon>24.80</start_lon>"
                    + "<end_lat>60.20</end_lat><end_lon>25.00</end_lon></trip>");
        }
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    @Test
    public void tripMapShowsTheRouteBoxMarkersAndTheServerOverlay() throws Exception {
        RecentTripListActivity list = Robolectric.buildActivity(RecentTripListActivity.class).setup().get();
        firstRow(list.findViewById(R.id.recycler)).performClick();
        RecentTripActivity trip = Robolectric.buildActivity(RecentTripActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().visible().get();
        TripMapFragment mapPage = trip.getMapFragment();
        assertNotNull(mapPage);
        GoogleMap map = map(mapPage);
        // the user turns to the map page
        ((ViewPager) trip.findViewById(R.id.recentViewPager)).setCurrentItem(1);
        // the route box: start and end markers on the map
        assertTrue(waitFor(() -> map.getMarkers().size() == 2));
        // Marker 0 is the start point (60.10, 24.80) and marker 1 is the end point (60.20, 25.00).
        assertEquals(60.10, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(25.00, map.getMarkers().get(1).getPosition().longitude, 1e-6);

        // the map comes to rest over the route: the server draws the route overlay for the view
        int overlays = map.getGroundOverlays().size();
        // Fits the view to the box between the two markers in a 480×800 px view with 48 px of
        // padding.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                map.getMarkers().get(0).getPosition(), map.getMarkers().get(1).getPosition()), 480, 800, 48));
        assertTrue(waitFor(() -> map.getGroundOverlays().size() > overlays));
        // The newest overlay is the last one in the list, and it must carry an image.
        assertNotNull(map.getGroundOverlays().get(map.getGroundOverlays().size() - 1).getImage());
    }

    @Test
    public void twoSelectedTripsAreComparedInTheChart() throws Exception {
        RecentTripListActivity list = Robolectric.buildActivity(RecentTripListActivity.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        firstRow(recycler).performLongClick();
        // firstRow has waited for at least two rows, so child 1 exists here; each long click
        // selects one trip.
        recycler.getChildAt(1).performLongClick();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_graphs));

        TripCompareBarChartListActivity chart = Robolectric.buildActivity(TripCompareBarChartListActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ListView charts = chart.findViewById(R.id.barChartList);
        // The comparison list holds 8 charts.
        assertEquals(8, charts.getAdapter().getCount());
        // consumption l/100 km, then average speed and distance of each trip, newest first
        assertEquals(6.5f, value(charts, 1, 0), 0.01f);
        // Bar 0 is the newer trip T-1 (51) and bar 1 is T-0 (50).
        assertEquals(51f, value(charts, 5, 0), 0.01f);
        assertEquals(50f, value(charts, 5, 1), 0.01f);
        // Distance is charted in kilometres, so T-1's 13000 m becomes 13.
        assertEquals(13f, value(charts, 7, 0), 0.01f);
    }

    private static float value(ListView charts, int chart, int bar) {
        // Reads the bar from the first data set of the chart at that list position.
        return ((BarData) charts.getAdapter().getItem(chart)).getDataSets().get(0).getEntries().get(bar).getVal();
    }

    private static GoogleMap map(TripMapFragment page) throws InterruptedException {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        // The GoogleMap is found through the SupportMapFragment among the page's child fragments.
        // The callback fills the reference, and waitFor polls until it is set.
        for (Fragment child : page.getChildFragmentManager().getFragments()) {
            if (child instanceof SupportMapFragment) {
                ((SupportMapFragment) child).getMapAsync(map::set);
            }
        }
        assertTrue(waitFor(() -> map.get() != null));
        return map.get();
    }

    private static View firstRow(RecyclerView recycler) throws InterruptedException {
        // The wait lays the list out until at least two rows exist, so both rows can be clicked.
        waitFor(() -> {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 800);
            return recycler.getChildCount() > 1;
        });
        return recycler.getChildAt(0);
    }
}
