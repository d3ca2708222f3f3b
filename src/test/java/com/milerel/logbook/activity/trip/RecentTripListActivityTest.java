package com.milerel.logbook.activity.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milerel.backend.BackendServer;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.LogbookService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The recent trips list and one trip, fed by the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class RecentTripListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LogbookService> service;
    private BackendServer backend;
    private String cookie;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(0);
        System.setProperty("milerel.baseUrl", backend.getBaseUrl());
        // an account with a car and one trip, made directly on the backend
        call("POST", "/accounts", "<account><email>trips@example.com</email><password>secret123</password>"
                + "<password_confirmation>secret123</password_confirmation><name>Tester</name></account>");
        call("POST", "/users/sign_in", "<user><email>trips@example.com</email><password>secret123</password></user>");
        String driverId = tag(call("GET", "/current_driver", null), "id");
        String carId = tag(call("POST", "/cars", "<car><make>Audi</make><model>A4</model><plate>ABC-123</plate></car>"), "id");
        long start = System.currentTimeMillis() / 1000 - 7200;
        call("POST", "/trips", "<trip><trip_id>T-1</trip_id><driver_id>" + driverId + "</driver_id><car_id>" + carId
                + "</car_id><unixtime>" + start + "</unixtime><start_time>" + start + "</start_time><stop_time>"
                + (start + 1800) + "</stop_time><looper_score>87</looper_score><trip_distance>12500</trip_distance>"
                + "<fuel_consumption>6.5</fuel_consumption><total_consumption>0.8</total_consumption>"
                + "<avg_speed>52</avg_speed><top_speed>110</top_speed></trip>");

        service = Robolectric.buildService(LogbookService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LogbookService.class),
                service.get().onBind(new Intent(app, LogbookService.class)));
        for (int i = 0; i < 500 && ServiceBinder.getService() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the app holds the session the way the request chain stores it
        ServiceBinder.getService().putTimestamp(cookie, System.currentTimeMillis() / 1000);
    }

    @After
    public void tearDown() {
        ServiceBinder.scheduleRelease(app, 0);
        service.destroy();
        backend.stop();
        System.clearProperty("milerel.baseUrl");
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
        shadowOf(Looper.getMainLooper()).idle();
        trip.onClick(null, 1);
        trip.onEditConfirmed("Customer visit");
        assertEquals("Business", text(trip.getWindow().getDecorView(), R.id.currentTripType));

        trip.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        for (int i = 0; i < 1000 && shadowOf(trip).getResultCode() != Activity.RESULT_OK; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(trip).getResultCode());
        String stored = call("GET", "/get_latest_trips?count=20&ux_max=", null);
        assertEquals("1", tag(stored, "purpose"));
        assertEquals("Customer visit", tag(stored, "info"));
    }

    /** Opens the recent trips list, checks its row and opens the trip from it. */
    private RecentTripActivity openTrip() throws Exception {
        RecentTripListActivity list = Robolectric.buildActivity(RecentTripListActivity.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        for (int i = 0; i < 1000 && (recycler.getAdapter() == null || recycler.getChildCount() == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 800);
        }
        View row = recycler.getChildAt(0);
        assertNotNull("no trip row", row);
        assertEquals("87", text(row, R.id.scoreValueText));
        assertEquals("12.5 km", text(row, R.id.tripDistanceText));

        row.performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(RecentTripActivity.class.getName(), opened.getComponent().getClassName());
        RecentTripActivity trip = Robolectric.buildActivity(RecentTripActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return trip;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** One request to the backend with the session cookie; keeps the cookie it sets. */
    private String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/xml");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        String set = c.getHeaderField("Set-Cookie");
        if (set != null) {
            cookie = set.split(";", 2)[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(bytes);
        }
        assertEquals(bytes.toString("UTF-8"), true, c.getResponseCode() < 300);
        return bytes.toString("UTF-8");
    }
}
