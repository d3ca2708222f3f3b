/*
 * Exercises EventReader's Realm-backed event cache under Robolectric: saving, listing the stored
 * events as Sample keys of time and sequence, loading and removing one inside a transaction the
 * caller holds, and deleting by key.
 */
package com.milerel.logbook.service.trip.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milerel.logbook.service.database.TripSummary;
import com.milerel.logbook.service.ecu.reader.Sample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class EventReaderTest {

    /**
     * An event with a valid fix at the given latitude and a fixed longitude, wrapped in a
     * TripSummary as its GPS info.
     */
    private static EventData event(long unixTime, int sequence, double latitude) {
        TripSnapshot fix = new TripSnapshot();
        fix.setLatitude(latitude);
        fix.setLongitude(24.25);
        fix.setFixValid(true);
        EventData event = new EventData();
        event.setUnixTime(unixTime);
        event.setSequence(sequence);
        event.setGpsInfo(new TripSummary(fix));
        return event;
    }

    @Test
    public void cacheKeepsFindsAndDeletesEvents() {
        EventReader reader = new EventReader();
        assertTrue(reader.saveEvent(event(1500000002L, 1, 61.0)));
        assertTrue(reader.saveEvent(event(1500000001L, 2, 60.5)));
        // the same time replaces the stored event
        assertTrue(reader.saveEvent(event(1500000002L, 5, 62.0)));

        List<Sample> samples = new EventReader().loadAllEvents();
        // The list is sorted by time, not by save order, and the replaced event carries sequence 5
        // from its later save.
        assertEquals(Arrays.asList(new Sample(1500000001L, 2), new Sample(1500000002L, 5)), samples);

        // loadEvent and removeEvent work on the realm returned here, and commitAndClose is needed
        // to finish.
        Realm realm = reader.openTransaction();
        EventData loaded = reader.loadEvent(realm, samples.get(1));
        assertEquals(62.0, loaded.getGpsInfo().getLatitude(), 0);
        assertTrue(loaded.hasAnyData());
        assertTrue(reader.removeEvent(realm, samples.get(1)));
        reader.commitAndClose(realm);

        assertTrue(reader.deleteEvent(samples.get(0)));
        assertTrue(reader.loadAllEvents().isEmpty());
        // A second delete of the same key finds nothing and returns false.
        assertFalse(reader.deleteEvent(samples.get(0)));
    }
}
