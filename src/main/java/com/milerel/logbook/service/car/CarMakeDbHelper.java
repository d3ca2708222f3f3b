package com.milerel.logbook.service.car;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milerel.logbook.util.Logger;

/**
 * A subclass implementing the SQLiteOpenHelper class.
 * This class helps to read and write to the SQLite DB, by extending SQLiteOpenHelper.
 * SQLiteOpenHelper provides the APIs to read and write from the DB by taking care of
 * the opening and closing of the database.
 *
 */
final class CarMakeDbHelper extends SQLiteOpenHelper {

    private static CarMakeDbHelper instance;

    private static final Object lock = new Object();

    /** Database name and version */
    private static final String   DATABASE_NAME    = "carmakes.db";
    /**
     * Raising this value runs onUpgrade, which drops every stored make.
     */
    private static final int      DATABASE_VERSION = 1;

    /** Car make DB table name */
    public static final String    TABLE_NAME       = "carmakes";

    /** Car make DB columns definition */
    static final String[] columnNames = {
        "makeId",
        "make",
        "model"
    };
    /**
     * Parallel to columnNames by index. Both arrays must keep the same length, since onCreate
     * reads them together.
     */
    private static final String[] columnTypes = {
        "int",
        "VARCHAR",
        "VARCHAR"
    };

    public static CarMakeDbHelper getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                // The application context is kept, so the singleton holds no shorter-lived
                // context.
                instance = new CarMakeDbHelper(context.getApplicationContext());
            }
        }
        return instance;
    }

    private CarMakeDbHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.logDebug("Create database");
        // prepare SQL to create table
        StringBuilder sb = new StringBuilder(64);
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (")
                .append(columnNames[0]).append(' ').append(columnTypes[0]);
        for (int i = 1; i < columnNames.length; i++) {
            sb.append(", ").append(columnNames[i]).append(' ').append(columnTypes[i]);
        }
        // For this table the statement reads: CREATE TABLE IF NOT EXISTS carmakes (makeId int,
        // make VARCHAR, model VARCHAR, UNIQUE (makeId)); The UNIQUE key is what keeps saveMake
        // from storing one make twice.
        sb.append(", UNIQUE (").append(columnNames[0]).append("));");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.logDebug("Upgrade database");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Recreate DB
        onCreate(db);
    }

    boolean deleteDatabase(Context context) {
        return context.deleteDatabase(DATABASE_NAME);
    }
}
