/*
 * Builds the Realm configuration for a named file and schema version, and subclasses such as
 * EventReader use it whenever they open a Realm.
 */
package com.milerel.logbook.service.trip.model;

import com.milerel.logbook.LooperApplication;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Supplement class to manage configuration parameters of Realm persistent database.
 */
class RealmConfig
{
    private final String realmName;
    private final int schemaVersion;

    RealmConfig(String name, int version)
    {
        realmName = name;
        schemaVersion = version;
    }

    /**
     * Realm.init runs on every call, before the builder is used.
     */
    RealmConfiguration buildConfiguration()
    {
        // Register context
        Realm.init(LooperApplication.getContext());

        // Example: name "meta_event_cache" gives the file "meta_event_cache.realm". When the
        // stored schema does not match, the file is deleted and all its data is lost, with no
        // migration.
        return new RealmConfiguration.Builder()
            .name(realmName + ".realm")
            .schemaVersion(schemaVersion)
            .deleteRealmIfMigrationNeeded()
            .build();
    }

}
