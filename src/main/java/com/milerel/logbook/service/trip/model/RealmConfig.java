package com.milerel.logbook.service.trip.model;

import com.milerel.logbook.LooperApplication;

import io.realm.t;
import io.realm.w;

/**
 * Supplement class to manage configuration parameters of Realm persistent database.
 */
class RealmConfig
{
    /**
     * The name is stored without an extension; ".realm" is appended when the configuration is
     * built.
     */
    private final String realmName;
    private final int schemaVersion;

    RealmConfig(String name, int version)
    {
        realmName = name;
        schemaVersion = version;
    }

    /**
     * Builds a new configuration on every call, for example "meta_event_cache" gives
     * "meta_event_cache.realm".
     */
    w buildConfiguration()
    {
        // Register context
        t.a(LooperApplication.getContext());

        return new w.a_2()
            .a(realmName + ".realm")
            .a(schemaVersion)
            .a()
            .b();
    }

}
