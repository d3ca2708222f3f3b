/*
 * Exercises TripDatabase on a real SQLite file under Robolectric: a trip summary is saved and
 * reloaded by a fresh instance, OBD and GPS rows are stored, counted and encoded into hex upload
 * payloads, and a failure report to TripSender drops the block it concerns. setUp opens the
 * database for trip name "42" and registers it with TripState as the trip detector, so code that
 * reaches the detector through TripState works on this instance. tearDown clears that registration
 * so no test sees another test's database.
 */
package com.milerel.logbook.service.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.data.DataItem;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.util.GeoPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class TripDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TripDatabase db;

    @Before
    public void setUp() {
        db = new TripDatabase();
        // The name "42" gives the file trip_42.db, which loadTrip later opens by that file name.
        db.open(context, "42");
        TripState.setTripDetector(db);
    }

    @After
    public void tearDown() {
        TripState.setTripDetector((TripDatabase) null);
    }

    /**
     * One OBD row: the unix time as owner, the trip name as note, a reading under id 210 and a
     * speed under id 0x0D (13); the two rows built in the first test differ only in time and
     * speed.
     */
    private static TripRecord obdRecord(String unixTime, String speed) {
        TripRecord record = new TripRecord();
        record.setOwner(unixTime);
        record.setNote("42");
        record.addPoint(new DataItem(210, "12.34", "m"));
        record.addPoint(new DataItem(0x0D, speed, "km/h"));
        return record;
    }

    @Test
    public void storesTripWithObdAndGpsRecordsAndBuildsUploadPayload() {
        TripSummary trip = new TripSummary();
        trip.setName("42");
        trip.setCarId(7);
        trip.setStartPoint(new GeoPoint(60.5, 24.25));
        assertTrue(db.saveTrip(trip));
        assertTrue(db.insertObdBatch(Arrays.asList(obdRecord("1500000000", "80"), obdRecord("1500000001", "81"))));
        TripDetails gps = new TripDetails();
        gps.setTitle("1500000000");
        gps.setDescription("42");
        gps.setSpeedLimit(50);
        gps.setLatitude(60.5);
        gps.setLongitude(24.25);
        gps.setRpmLimit(900);
        assertTrue(db.insertGps(gps));
        assertEquals(2, db.getObdCount());
        assertEquals(1, db.getGpsCount());

        // each record: field count, then type/length/flag/data per field; readings, not units
        String obd = db.readObdData(500).toString();
        assertEquals("0002"
                + "04d00a7f1500000000d1027f42d2020204d20d010050"
                + "04d00a7f1500000001d1027f42d2020204d20d010051", obd.substring(8));
        // The first eight characters are the CRC32 of everything after them, as computed by crc()
        // below; right after them "0002" counts the two records.
        assertEquals(crc(obd.substring(8)), obd.substring(0, 8));
        // The GPS payload carries the same eight-character prefix, here followed by a count of one
        // record.
        assertEquals("0001" + "06d00a7f1500000000d1027f42d4010032d50406039b2820d6040601720690d702000384",
                db.readGpsData().substring(8));

        // A new TripDatabase reading the file shows that saveTrip wrote the summary to disk rather
        // than keeping it only in db.
        TripSummary loaded = new TripDatabase().loadTrip(context, "trip_42.db");
        assertNotNull(loaded);
        assertEquals("42", loaded.getName());
        assertEquals(7, loaded.getCarId());
        assertEquals(60.5, loaded.getStartPoint().getLatitude(), 0);
        assertEquals(24.25, loaded.getStartPoint().getLongitude(), 0);
    }

    @Test
    public void theServersAccountIdSetAfterTheFirstSaveIsReloaded() {
        TripSummary trip = new TripSummary();
        trip.setName("42");
        assertTrue(db.saveTrip(trip));
        // the server's answer to the create gives the trip its account id, saved again:
        // a restart must find it, or the trip is created a second time instead of updated
        trip.setAccountId(3117);
        assertTrue(db.saveTrip(trip));

        // A separate instance reads the file, so the id must have been written by the second save.
        assertEquals(3117, new TripDatabase().loadTrip(context, "trip_42.db").getAccountId());
    }

    @Test
    public void reportedBadPacketsAreDroppedAndTheBlockCountsAsSent() {
        db.insertObdBatch(Arrays.asList(obdRecord("1500000000", "80"), obdRecord("1500000001", "81")));
        // A block is read first, so the failure report below has data already taken for sending.
        db.readObdData(500);
        final List<String> events = new ArrayList<>();
        TripSender sender = new TripSender(new TripSender.TripSenderListener() {
            @Override
            public void onFinished() {
                events.add("finished");
            }

            @Override
            public void onFailure(int errorCode) {
                events.add("failure " + errorCode);
            }
        });

        // Error 2001 naming record index 1 ends in onFinished, not onFailure, and both rows of the
        // block are gone afterwards.
        sender.onDataSendFailed(Operation.SEND_OBD_DATA, 2001, new int[]{1});

        assertEquals(Arrays.asList("finished"), events);
        assertEquals(0, db.getObdCount());
    }

    /**
     * Lowercase and zero-padded to eight digits, as in the payload prefix; getBytes uses the
     * default charset, which is enough for the ASCII hex body.
     */
    private static String crc(String body) {
        CRC32 crc32 = new CRC32();
        crc32.update(body.getBytes());
        return String.format("%08x", crc32.getValue());
    }
}
