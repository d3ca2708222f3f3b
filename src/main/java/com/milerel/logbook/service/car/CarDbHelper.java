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
final class CarDbHelper extends SQLiteOpenHelper {

    /** Database name and version */
    private static final String   DATABASE_NAME    = "cars.db";
    /**
     * Raising this value runs onUpgrade, which drops every stored car.
     */
    private static final int      DATABASE_VERSION = 1;

    /** Car DB table name */
    static final String    TABLE_NAME       = "cars";

    /** Car DB columns definition */
    static final String[] columnNames = {
        "carId",
        "make",
        "model",
        "nickName",
        "plate",
        "vin",
        "pidMask",
        "mileage",
        "modelYear",
        "fuelType",
        "emissionClass",
        "emissions",
        "serviceDate",
        "serviceMiles",
        "servInterval",
        "engineSize",
        "fuelCorrection",
        "biggestGear",
        "gear1Ratio",
        "gear2Ratio",
        "gear3Ratio",
        "gear4Ratio",
        "gear5Ratio",
        "gear6Ratio",
        "gear7Ratio",
        "gear8Ratio",
        "reserved1",
        "reserved2",
        "reserved3",
        "reserved4",
        "reserved5"
    };
    /**
     * Parallel to columnNames by index. onCreate pairs them, so both arrays must keep the same
     * length of 31. SQLite gives "int" columns INTEGER affinity and "VARCHAR" columns TEXT
     * affinity, so a numeric value written to a VARCHAR column is stored as text.
     */
    private static final String[] columnTypes = {
        "int",
        "VARCHAR",                                                                      // car make
        "VARCHAR",                                                                      // car model
        "VARCHAR",                                                                      // car nickname (trim)
        "VARCHAR",                                                                      // plate number
        "VARCHAR",                                                                      // VIN
        "VARCHAR",                                                                      // PID mask
        "int",                                                                          // mileage
        "int",                                                                          // model year
        "int",                                                                          // fuel type
        "VARCHAR",                                                                      // emission classification
        "VARCHAR",                                                                      // emissions
        "VARCHAR",                                                                      // service date
        "int",                                                                          // mileage of the last car service
        "int",                                                                          // service interval
        "VARCHAR",                                                                      // engine size
        "VARCHAR",                                                                      // fuel consumption correction parameter
        "int",                                                                          // the biggest gear in the box
        "int",
        "int",
        "int",
        "int",
        "int",
        "int",
        "int",
        "int",
        "VARCHAR",
        "VARCHAR",
        "VARCHAR",
        "VARCHAR",
        "VARCHAR"
    };

    private static CarDbHelper instance;

    private static final Object lock = new Object();

    /**
     * Unlike CarMakeDbHelper, the context is passed on unchanged, and the first caller's context
     * is the one kept.
     */
    public static CarDbHelper getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new CarDbHelper(context);
            }
        }
        return instance;
    }

    private CarDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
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
        // Gives carId a unique index, so CarDao.saveCar cannot create a second row for one id.
        sb.append(", UNIQUE (").append(columnNames[0]).append("));");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.logDebug("Upgrade database");
        // Drops all car rows before onCreate rebuilds an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Recreate DB
        onCreate(db);
    }
}
