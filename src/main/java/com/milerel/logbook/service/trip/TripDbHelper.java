/*
 * Creates and opens a per-device SQLite database with three tables: one wide trip table, and OBD
 * and GPS tables that each store a time string and a data string, with the time unique within each
 * table. The database file name comes either from the caller or from "trip_" + flavor + ".db".
 * When the framework finds no stored schema, onCreate builds all three tables. When it finds an
 * older one, onUpgrade takes one of two paths: version 1 to 2 adds the eight version-2 columns to
 * the trip table and sets the upgraded flag, and any other pair of versions drops every table and
 * rebuilds it through onCreate. onCreate and onUpgrade run only once the database is first opened
 * through this helper, so isUpgraded reports false until then.
 */
package com.milerel.logbook.service.trip;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milerel.logbook.util.Logger;

/**
 * Package-private helper; the framework calls onCreate or onUpgrade lazily, on the first
 * getReadableDatabase or getWritableDatabase call.
 */
final class TripDbHelper extends SQLiteOpenHelper
{
    /**
     * Passed to SQLiteOpenHelper, which compares it with the version stored in the file and calls
     * onCreate for a new file or onUpgrade for a lower stored version; raising it needs a matching
     * branch in onUpgrade.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Parts of the name built by the flavor constructor: flavor "a1" gives the file "trip_a1.db",
     * so each flavor gets its own database.
     */
    private static final String DATABASE_BASE_NAME = "trip_";
    private static final String DATABASE_TAIL_NAME = ".db";

    private static final String TABLE_TRIPS = "trip";
    private static final String TABLE_OBD = "obd";
    private static final String TABLE_GPS = "gps";

    private static final String COL_TRIP_VERSION = "version";
    private static final String COL_TRIP_TRIP_ID = "tripId";
    private static final String COL_TRIP_DRIVER_ID = "driverId";
    private static final String COL_TRIP_ACCOUNT_ID = "accountId";
    private static final String COL_TRIP_PURPOSE = "purpose";
    private static final String COL_TRIP_INFO = "info";
    private static final String COL_TRIP_ALLOWANCE = "allowance";
    private static final String COL_TRIP_COST_CENTER = "costCenter";
    private static final String COL_TRIP_CAR_ID = "carId";
    private static final String COL_TRIP_SERVER_ID = "serverId";
    private static final String COL_TRIP_START_TIME = "startTime";
    private static final String COL_TRIP_FINAL_SCORE = "finalScore";
    private static final String COL_TRIP_VIN = "vin";
    private static final String COL_TRIP_PID_MASK = "pidMask";
    private static final String COL_TRIP_TOTAL_LITERS = "totalLitres";
    private static final String COL_TRIP_FUEL_CONSUMPTION = "fuelConsumption";
    private static final String COL_TRIP_STOP_TIME = "stopTime";
    private static final String COL_TRIP_AVG_SPEED = "avgSpeed";
    private static final String COL_TRIP_TOP_SPEED = "topSpeed";
    private static final String COL_TRIP_DISTANCE = "tripDistance";
    private static final String COL_TRIP_RESERVED_1 = "reserved1";
    private static final String COL_TRIP_RESERVED_2 = "reserved2";
    private static final String COL_TRIP_RESERVED_3 = "reserved3";
    private static final String COL_TRIP_RESERVED_4 = "reserved4";
    private static final String COL_TRIP_RESERVED_5 = "reserved5";
    private static final String COL_TRIP_ENGINE_BRAKE_COUNT = "engineBrakeCount";
    private static final String COL_TRIP_ENGINE_BRAKE_TIME = "engineBrakeTime";
    private static final String COL_TRIP_STOPS_COUNT = "stopsCount";
    private static final String COL_TRIP_IDLING_TIME = "idlingTime";
    private static final String COL_TRIP_HEAVY_SPEEDUP = "heavySpeedup";
    private static final String COL_TRIP_HEAVY_BRAKE = "heavyBrake";
    private static final String COL_TRIP_TOTAL_RPM_COUNT = "totalRpmCount";
    private static final String COL_TRIP_TOTAL_RPM_VALUE = "totalRpmValue";

    /**
     * The OBD and GPS tables both name their time column "unixTime", and each table has its own
     * UNIQUE constraint on it, so a second row with the same time conflicts only within the same
     * table.
     */
    private static final String COL_OBD_DATE = "unixTime";
    private static final String COL_OBD_DATA = "obdData";
    private static final String COL_GPS_DATE = "unixTime";
    private static final String COL_GPS_DATA = "gpsData";

    /**
     * Set only by the in-place 1-to-2 migration; a fresh create or a drop-and-rebuild leaves it
     * false. It lives in this instance only and is not stored in the database.
     */
    private boolean upgraded;

    /**
     * DB constructor with an explicit database file name.
     */
    TripDbHelper(String helperDbName, Context context)
    {
        // Uses the given name as the database file name unchanged.
        super(context, helperDbName, null, DATABASE_VERSION);
    }

    /**
     * DB constructor for the trip database named after the given id.
     */
    TripDbHelper(Context context, String deviceFlavor)
    {
        // Example: flavor "x" opens or creates "trip_x.db" at schema version 2.
        super(context, DATABASE_BASE_NAME + deviceFlavor + DATABASE_TAIL_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {   // All calls to onCreate are wrapped in a transaction
        Logger.logDebug("Creates new database: " + db.getPath());

        // Only a starting capacity; the builder grows if the trip statement is longer, and the
        // buffer is reused for the two smaller statements below.
        StringBuilder sb = new StringBuilder(640 + 15);
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TABLE_TRIPS);
        sb.append(" (");
        // Most trip columns are declared VARCHAR, which gives them text affinity in SQLite, and
        // the counters are declared int.
        sb.append(COL_TRIP_VERSION).append(" int");
        sb.append(", ").append(COL_TRIP_TRIP_ID).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_DRIVER_ID).append(" int");
        sb.append(", ").append(COL_TRIP_ACCOUNT_ID).append(" int");
        sb.append(", ").append(COL_TRIP_PURPOSE).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_INFO).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_ALLOWANCE).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_COST_CENTER).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_CAR_ID).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_SERVER_ID).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_START_TIME).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_FINAL_SCORE).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_VIN).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_PID_MASK).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_TOTAL_LITERS).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_FUEL_CONSUMPTION).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_STOP_TIME).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_AVG_SPEED).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_TOP_SPEED).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_DISTANCE).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_RESERVED_1).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_RESERVED_2).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_RESERVED_3).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_RESERVED_4).append(" VARCHAR");
        sb.append(", ").append(COL_TRIP_RESERVED_5).append(" VARCHAR");
        // Version 2 columns
        sb.append(", ").append(COL_TRIP_ENGINE_BRAKE_COUNT).append(" int");
        sb.append(", ").append(COL_TRIP_ENGINE_BRAKE_TIME).append(" int");
        sb.append(", ").append(COL_TRIP_STOPS_COUNT).append(" int");
        sb.append(", ").append(COL_TRIP_IDLING_TIME).append(" int");
        sb.append(", ").append(COL_TRIP_HEAVY_SPEEDUP).append(" int");
        sb.append(", ").append(COL_TRIP_HEAVY_BRAKE).append(" int");
        sb.append(", ").append(COL_TRIP_TOTAL_RPM_COUNT).append(" int");
        // totalRpmValue is VARCHAR while the other version-2 counters are int; onUpgrade uses the
        // same types and order, so a fresh and an upgraded trip table end up with matching
        // columns.
        sb.append(", ").append(COL_TRIP_TOTAL_RPM_VALUE).append(" VARCHAR");
        sb.append(")");
        // IF NOT EXISTS lets onCreate run again on a database that still holds the table without
        // failing.
        db.execSQL(sb.toString());

        // ROW: DATE, DATA
        sb.setLength(0);
        // Builds "CREATE TABLE IF NOT EXISTS obd (unixTime VARCHAR, obdData VARCHAR, UNIQUE
        // (unixTime))".
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_OBD);
        sb.append(" (").append(COL_OBD_DATE).append(" VARCHAR, ");
        sb.append(COL_OBD_DATA).append(" VARCHAR, UNIQUE (");
        sb.append(COL_OBD_DATE).append("))");
        db.execSQL(sb.toString());

        // ROW: DATE, DATA
        sb.setLength(0);
        // Same two-column shape as the OBD table, with its own UNIQUE time constraint.
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_GPS);
        sb.append(" (").append(COL_GPS_DATE).append(" VARCHAR, ");
        sb.append(COL_GPS_DATA).append(" VARCHAR, UNIQUE (");
        sb.append(COL_GPS_DATE).append("))");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {   // All calls to onUpgrade are wrapped in a transaction
        Logger.logDebug("Upgrade database, old ver: " + oldVersion + ", new ver: " + newVersion);

        // Provide fail-safe conversion
        if (newVersion == DATABASE_VERSION && oldVersion == 1)
        {
            // Each ALTER appends one version-2 column at the end of the trip table; rows already
            // stored get NULL in the new columns. A failing statement throws, the framework's
            // transaction rolls back, and upgraded stays false.
            db.execSQL(
                "ALTER TABLE " + TABLE_TRIPS
                    + " ADD COLUMN " + COL_TRIP_ENGINE_BRAKE_COUNT + " int"
            );
            db.execSQL(
                "ALTER TABLE " + TABLE_TRIPS
                    + " ADD COLUMN " + COL_TRIP_ENGINE_BRAKE_TIME + " int"
            );
            db.execSQL(
                "ALTER TABLE " + TABLE_TRIPS
                    + " ADD COLUMN " + COL_TRIP_STOPS_COUNT + " int"
            );
            db.execSQL(
                "ALTER TABLE " + TABLE_TRIPS
                    + " ADD COLUMN " + COL_TRIP_IDLING_TIME + " int"
            );

            db.execSQL(
                "ALTER TABLE " + TABLE_TRIPS
                    + " ADD COLUMN " + COL_TRIP_HEAVY_SPEEDUP + " int"
            );
            db.execSQL(
                "ALTER TABLE " + TABLE_TRIPS
                    + " ADD COLUMN " + COL_TRIP_HEAVY_BRAKE + " int"
            );
            db.execSQL(
                "ALTER TABLE " + TABLE_TRIPS
                    + " ADD COLUMN " + COL_TRIP_TOTAL_RPM_COUNT + " int"
            );
            db.execSQL(
                "ALTER TABLE " + TABLE_TRIPS
                    + " ADD COLUMN " + COL_TRIP_TOTAL_RPM_VALUE + " VARCHAR"
            );

            // Reached only after all eight columns were added, so a true flag means the trip table
            // now has the full version-2 column set.
            upgraded = true;
        } else
        {
            // Otherwise drop and recreate all tables
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIPS);
            // Drops all three tables, so every stored trip, OBD and GPS row is lost on this path.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_OBD);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_GPS);

            // Rebuilds the tables inside the same upgrade transaction, leaving a schema identical
            // to a fresh database.
            onCreate(db);
        }
    }

    /**
     * Read by callers after the database has been opened, to learn whether the in-place migration
     * ran in this instance.
     */
    boolean isUpgraded()
    {
        return upgraded;
    }

}
