/*
 * Keeps car makes and their model lists in the carmakes table opened through CarMakeDbHelper, with
 * one row per make keyed by makeId. saveMake counts rows with the make's id to choose between
 * updateMake and insertMake. Both join the model list into one string for the model column.
 * getAllMakes reads id and name only, getModels splits one make's stored string back into a list,
 * and reset closes the helper and deletes the database file. Errors are logged and returned as 0,
 * false, null or an empty list.
 */
package com.milerel.logbook.service.car;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.milerel.logbook.service.database.SqliteHelper;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class CarMakeDao extends SqliteHelper {

    /**
     * Set once from CarMakeDbHelper.getInstance, which builds the helper on the application
     * context rather than the caller's.
     */
    private final CarMakeDbHelper dbHelper;

    private static CarMakeDao instance;

    private static final Object lock = new Object();

    /**
     * The lock makes lazy creation happen once; later calls ignore their context argument.
     */
    public static CarMakeDao getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new CarMakeDao(context);
            }
        }
        return instance;
    }

    private CarMakeDao(Context context) {
        this.dbHelper = CarMakeDbHelper.getInstance(context);
    }

    /**
     * Reads the single count column; returns 0 when the helper is missing, the result is empty, or
     * reading throws.
     */
    public int countMakes() {
        if (this.isUnavailable())
            return 0;

        // prepare SQL statement
        StringBuilder sb = new StringBuilder(32);
        sb.append("SELECT COUNT() FROM ").append(CarMakeDbHelper.TABLE_NAME);

        // query DB
        final Cursor cursor = this.query(sb, dbHelper.getReadableDatabase());
        if (cursor != null) {
            try {
                int count = 0;
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                return count;
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return 0;
    }

    /**
     * Closes the helper shared by every caller; SQLiteOpenHelper reopens the database on the next
     * getReadableDatabase or getWritableDatabase call.
     */
    public void close() {
        if (this.dbHelper != null)
            this.dbHelper.close();
    }

    private boolean isUnavailable() {
        return (this.dbHelper == null);
    }

    /**
     * Create car make DB entry if it's a new car make, or update existing one.
     *
     * @param car - car tag object
     * @param models - list of car models for this make
     */
    public boolean saveMake(CarTag car, List<String> models) {
        if (this.isUnavailable())
            return false;

        // prepare SQL statement
        StringBuilder sb = new StringBuilder(48);
        // A non-zero count for this makeId leads to updateMake, while zero, a null cursor or a
        // logged exception all lead to insertMake. For example, saving a make whose id is already
        // stored replaces its name and its whole model list.
        sb.append("SELECT COUNT(*) FROM ").append(CarMakeDbHelper.TABLE_NAME)
                .append(" WHERE ").append(CarMakeDbHelper.columnNames[0]).append("=?");

        // query DB
        final Cursor cursor = this.queryById(sb, car.getTagId(), dbHelper.getWritableDatabase());
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getInt(0) != 0) {
                    // existing car make
                    return this.updateMake(car, models);
                }
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        // new car make
        return this.insertMake(car, models);
    }

    public List<CarTag> getAllMakes() {
        List<CarTag> makes = new ArrayList<CarTag>();
        if (this.isUnavailable())
            return makes;

        // prepare SQL statement
        StringBuilder sb = new StringBuilder(32);
        sb.append("SELECT ").append(CarMakeDbHelper.columnNames[0]);
        // get all column names except the model list
        for (int i = 1; i < CarMakeDbHelper.columnNames.length-1; i++) {
            sb.append(", ").append(CarMakeDbHelper.columnNames[i]);
        }
        sb.append(" FROM ").append(CarMakeDbHelper.TABLE_NAME);

        // query DB
        final Cursor cursor = this.query(sb, dbHelper.getReadableDatabase());
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        makes.add(readMake(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else {
            Logger.logDebug("No makes in db!");
        }
        return makes;
    }

    public List<String> getModels(int makeId) {
        if (this.isUnavailable())
            return null;

        // prepare SQL statement
        StringBuilder sb = new StringBuilder(32);
        sb.append("SELECT ").append(CarMakeDbHelper.columnNames[0]);
        // Selects every column, although readModels uses only the model column, which it finds by
        // name.
        for (int i = 1; i < CarMakeDbHelper.columnNames.length; i++) {
            sb.append(", ").append(CarMakeDbHelper.columnNames[i]);
        }
        sb.append(" FROM ").append(CarMakeDbHelper.TABLE_NAME)
                .append(" WHERE ").append(CarMakeDbHelper.columnNames[0]).append("=?");

        // query DB
        final Cursor cursor = this.queryById(sb, makeId, dbHelper.getReadableDatabase());
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return readModels(cursor);
                }
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return null;
    }

    /**
     * Closes first, then deletes carmakes.db through the context, discarding the boolean result.
     * The next database access through the same helper creates the table again via onCreate.
     */
    public void reset(Context context) {
        this.close();
        dbHelper.deleteDatabase(context);
    }

    private boolean insertMake(CarTag car, List<String> models) {
        if (this.isUnavailable())
            return false;

        ContentValues values = new ContentValues();
        values.put(CarMakeDbHelper.columnNames[0], car.getTagId());
        values.put(CarMakeDbHelper.columnNames[1], car.getTagName());
        // joinValues turns the list into the one string stored in the model column; getModels
        // relies on splitValues to turn it back.
        values.put(CarMakeDbHelper.columnNames[2], joinValues(models));
        return this.insert(dbHelper.getWritableDatabase(), CarMakeDbHelper.TABLE_NAME, values);
    }

    private boolean updateMake(CarTag car, List<String> models) {
        if (this.isUnavailable())
            return false;

        ContentValues values = new ContentValues();
        values.put(CarMakeDbHelper.columnNames[0], car.getTagId());
        values.put(CarMakeDbHelper.columnNames[1], car.getTagName());
        values.put(CarMakeDbHelper.columnNames[2], joinValues(models));

        // set where clause
        String whereClause = CarMakeDbHelper.columnNames[0] + "=?";
        // where argument: car make Id
        String[] whereArgs = { String.valueOf(car.getTagId()) };
        return this.update(dbHelper.getWritableDatabase(), CarMakeDbHelper.TABLE_NAME, values, whereClause, whereArgs);
    }

    /**
     * Reads only the two columns getAllMakes selects, so the CarTag returned carries no models.
     */
    private CarTag readMake(Cursor cursor) {
        CarTag car = new CarTag();
        car.setTagId(cursor.getInt(cursor.getColumnIndex(CarMakeDbHelper.columnNames[0])));
        car.setTagName(cursor.getString(cursor.getColumnIndex(CarMakeDbHelper.columnNames[1])));
        return car;
    }

    private List<String> readModels(Cursor cursor) {
        return splitValues(cursor.getString(cursor.getColumnIndex(CarMakeDbHelper.columnNames[2])));
    }
}
