/*
 * Stores and reads events in the Realm file "meta_event_cache.realm" at schema version 0, with
 * each event keyed by its time. saveEvent inserts or overwrites one event, loadAllEvents returns
 * the (time, sequence) of every stored event sorted, and deleteEvent removes events by time; each
 * of these opens and closes its own Realm. For batch work, openTransaction returns an open Realm
 * inside a write transaction, loadEvent and removeEvent work on that Realm, and commitAndClose
 * must be called last to commit and release it.
 */
package com.milerel.logbook.service.trip.model;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.service.ecu.reader.Sample;
import com.milerel.logbook.util.Logger;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides helper class for access to event data in Realm.
 */
public class EventReader extends RealmConfig
{
    public EventReader()
    {
        super("meta_event_cache", 0);
    }

    public boolean saveEvent(EventData data)
    {
        boolean saved = false;

        // A fresh Realm instance per call, always closed in the finally block.
        Realm realm = Realm.getInstance(buildConfiguration());

        try
        {
            // The lookup happens before beginTransaction(); all writes below happen between
            // beginTransaction() and commitTransaction(), the same pair that openTransaction and
            // commitAndClose use.
            RealmResults<EventRecord> record = realm.where(EventRecord.class)
                .equalTo("m_ux", data.getUnixTime()).findAll();
            realm.beginTransaction();

            // m_ux is the primary key, so the query finds at most one row: an existing row is
            // updated in place, and otherwise a new one is created.
            if (record != null && record.size() > 0)
            {
                EventRecord existing = record.get(0);
                if (existing == null)
                {
                    // Returns false before commitTransaction; the finally block still closes the
                    // Realm.
                    return false;
                }
                existing.copyFrom(realm, data);
                saved = true;
            } else
            {
                // The primary key value must be given at creation; creating a second object with
                // an existing key would throw, so the lookup above decides the path.
                EventRecord realmData = realm.createObject(EventRecord.class, data.getUnixTime());
                realmData.copyFrom(realm, data);
                saved = true;
            }

            realm.commitTransaction();

            // In debug builds, the event is read back after commit, and saved turns false if no
            // row with that time is found.
            if (AppConfig.isDebugEnabled())
            {   // Check if the event has been written!
                record = realm.where(EventRecord.class).equalTo("m_ux", data.getUnixTime()).findAll();
                if (record.size() > 0)
                {
                    Logger.logDebug("Event WRITE: " + record.get(0));
                } else
                {
                    Logger.logDebug("No written event data found!");
                    saved = false;
                }
            }
        } catch (Exception ex)
        {
            Logger.logDebug("Exception: " + ex.getLocalizedMessage());
            // Any exception from the query, the copy or the commit reports the save as failed.
            saved = false;
        } finally
        {
            realm.close();
        }

        return saved;
    }

    public List<Sample> loadAllEvents()
    {
        List<Sample> events = new ArrayList<>();
        Realm realm = Realm.getInstance(buildConfiguration());

        try
        {
            // Reads every stored event; only time and sequence are kept, not the engine or GPS
            // parts.
            RealmResults<EventRecord> events_db = realm.where(EventRecord.class).findAll();

            for (EventRecord e : events_db)
            {
                events.add(new Sample(e.getUnixTime(), e.getSequence()));
            }
        } catch (Exception ex)
        {
            Logger.logDebug("Exception: " + ex.getLocalizedMessage());
        } finally
        {
            realm.close();
        }

        // The sort runs after the Realm is closed, because the list holds plain Sample objects
        // rather than live Realm rows.
        Collections.sort(events, new Sample());

        return events;
    }

    public boolean deleteEvent(Sample event)
    {
        Realm realm = Realm.getInstance(buildConfiguration());
        // deleteEventRows catches its own exceptions, so commit and close are still reached after
        // a failed query.
        realm.beginTransaction();

        boolean deleted = deleteEventRows(realm, event);

        realm.commitTransaction();
        realm.close();

        return deleted;
    }

    ////////////// Transaction
    public Realm openTransaction()
    {
        Realm realm = Realm.getInstance(buildConfiguration());
        // The caller owns this Realm and its open transaction until commitAndClose is called.
        realm.beginTransaction();

        return realm;
    }

    public EventData loadEvent(Realm realm, Sample data)
    {
        // Returns null when no event has the sample's time or the query fails.
        return findEvent(realm, data);
    }

    public boolean removeEvent(Realm realm, Sample event)
    {
        // Deletion happens inside the caller's transaction and takes effect only at
        // commitAndClose.
        return deleteEventRows(realm, event);
    }

    public void commitAndClose(Realm realm)
    {
        realm.commitTransaction();
        realm.close();
    }
    /////////////////

    private EventData findEvent(Realm realm, Sample data)
    {
        EventData event = null;

        try
        {
            // Matches by time only; the sample's sequence is not used.
            RealmResults<EventRecord> events = realm.where(EventRecord.class)
                .equalTo("m_ux", data.getTime()).findAll();

            // With time as the primary key, index 0 is the only possible match.
            if (events.size() > 0)
            {
                Logger.logDetail("Event DATA: " + events.get(0));
                event = new EventData(events.get(0));
            } else
            {
                Logger.logDebug("No DATA for ux: " + data.getTime());
            }

        } catch (Exception ex)
        {
            Logger.logDebug("Exception: " + ex.getLocalizedMessage());
        }
        return event;
    }

    /**
     * Finds events by time and deletes them from the Realm database.
     *
     * @param data Time + Sequence to filter event
     */
    private boolean deleteEventRows(Realm realm, Sample data)
    {
        boolean deleted = false;

        try
        {
            // Only time filters the rows; the sample's sequence plays no part in selecting what is
            // deleted.
            RealmResults<EventRecord> events = realm.where(EventRecord.class)
                .equalTo("m_ux", data.getTime()).findAll();

            // Delete selected event list
            if (!events.isEmpty())
            {
                // Walks from the last index down, so removing a row does not shift the indices
                // still to be visited.
                for (int i = events.size() - 1; i >= 0; i--)
                {
                    Logger.logDetail("Event DELETE: " + events.get(i));
                    EventRecord record = events.get(i);
                    if (record != null)
                    {
                        record.deleteFromRealm();
                        // True once any row has been removed; with a unique time that is at most
                        // one row.
                        deleted = true;
                    } else
                    {
                        Logger.logWarning("Remove event data Failed!, ux: " + data);
                    }
                }
            }
        } catch (Exception ex)
        {
            Logger.logDebug("Exception: " + ex.getLocalizedMessage());
        }

        return deleted;
    }
}
