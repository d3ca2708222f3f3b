/*
 * Runs TripSender end to end against the backend SignedInBackend starts for each test, after
 * seeding trip_77.db with 30 OBD rows one second apart and one GPS fix. setUp closes the database
 * once written; each test reopens it by file name in openDetector and registers it with TripState
 * before calling tryResend. The send completes asynchronously, so tests poll the listener's events
 * with waitFor, and tearDown unregisters the detector and stops the backend.
 */
package com.milerel.logbook.service.trip;

import static com.milerel.logbook.SignedInBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.milerel.logbook.SignedInBackend;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.data.DataItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The stored OBD and GPS records of a trip sent to the stand-in backend after the trip. */
@RunWith(RobolectricTestRunner.class)
public class TripUploadTest {

    /**
     * OBD rows use START to START+29 and the rows added in the second test START+100 and
     * START+101, so no time repeats.
     */
    private static final long START = 1500000000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because listener callbacks may arrive on another thread while waitFor polls
     * the list from the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private SignedInBackend backend;
    private TripDatabase db;
    private TripSender sender;

    @Before
    public void setUp() throws Exception {
        backend = SignedInBackend.start(true);
        db = new TripDatabase();
        db.open(context, "77");
        List<TripRecord> records = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            TripRecord record = new TripRecord();
            record.setOwner(String.valueOf(START + i));
            record.setNote("77");
            // Speeds 50 to 79 under id 0x0D, one per second.
            record.addPoint(new DataItem(0x0D, String.valueOf(50 + i), "km/h"));
            records.add(record);
        }
        assertTrue(db.insertObdBatch(records));
        TripDetails gps = new TripDetails();
        gps.setTitle(String.valueOf(START));
        gps.setDescription("77");
        gps.setLatitude(60.5);
        gps.setLongitude(24.25);
        assertTrue(db.insertGps(gps));
        // Closed so the second test can write to the file directly before openDetector reopens it.
        db.close();
        sender = new TripSender(new TripSender.TripSenderListener() {
            @Override
            public void onFinished() {
                events.add("finished");
            }

            @Override
            public void onFailure(int errorCode) {
                events.add("failure " + errorCode);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TripState.setTripDetector((TripDatabase) null);
        backend.stop();
    }

    private void openDetector() {
        db = new TripDatabase();
        // Opens the existing file by its name, not by trip name as open does.
        assertTrue(db.openDatabase(context, "trip_77.db"));
        TripState.setTripDetector(db);
    }

    @Test
    public void obdAndThenGpsRecordsAreSentAndTrimmed() throws Exception {
        openDetector();
        // true means a send was started; its outcome arrives later through the listener.
        assertTrue(sender.tryResend(0));
        assertTrue(waitFor(() -> !events.isEmpty()));
        assertEquals(List.of("finished"), events);
        assertEquals(0, db.getObdCount());
        assertEquals(0, db.getGpsCount());

        // the server keeps the GPS point: it bounds a trip of that time
        backend.call("POST", "/trips", "<trip><trip_id>T-77</trip_id><driver_id>" + backend.driverId + "</driver_id><car_id>"
                + backend.carId + "</car_id><unixtime>" + START + "</unixtime><start_time>" + START + "</start_time>"
                + "<stop_time>" + (START + 60) + "</stop_time></trip>");
        // min_y holds the fix's latitude and min_x its longitude, so the one GPS point reached the
        // server and lies within the trip created for START to START+60.
        String bbox = backend.call("GET", "/trip_bbox?trip_id=T-77", null);
        assertEquals("60.5", SignedInBackend.tag(bbox, "min_y"));
        assertEquals("24.25", SignedInBackend.tag(bbox, "min_x"));
    }

    @Test
    public void theSameBadRecordsReportedAgainAndAgainDeleteTheBrokenTrip() throws Exception {
        // two records without their time field, which the server refuses by index
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath("trip_77.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Rows written outside TripDatabase keep exactly this obdData.
        for (int i = 0; i < 2; i++) {
            ContentValues row = new ContentValues();
            row.put("unixTime", String.valueOf(START + 100 + i));
            row.put("obdData", "01d1027f77");
            raw.insert("obd", null, row);
        }
        raw.close();
        openDetector();
        // The packet this first read builds is kept so it can be sent again by hand after the app
        // gives up.
        String good = db.readObdData(30).toString();

        for (int attempt = 1; attempt <= 6; attempt++) {
            // Cleared so that waitFor waits for this attempt's own result.
            events.clear();
            assertTrue(sender.tryResend(0));
            assertTrue(waitFor(() -> !events.isEmpty()));
            assertEquals(List.of("failure 2001"), events);
            // The detector stays active through five refusals of the same records; the sixth
            // removes it and deletes the trip's file.
            assertEquals(attempt < 6, TripState.isTripDetectorActive());
        }
        assertFalse(context.getDatabasePath("trip_77.db").exists());

        // the server stored the packet's 30 good records, though the app gave the trip up
        String again = backend.send("POST", "/obd_datas", "<obd_data>"
                + Base64.getUrlEncoder().encodeToString(good.getBytes()) + "</obd_data>");
        // The kept packet went straight to /obd_datas in URL-safe Base64; if error_id is not 2003,
        // the response body serves as the assertion message.
        assertEquals(again, "2003", SignedInBackend.tag(again, "error_id"));
    }
}
