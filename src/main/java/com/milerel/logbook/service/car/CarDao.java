/*
 * Stores and loads car records in the cars table opened through CarDbHelper, mapping each CarData
 * field to a column by its position in CarDbHelper.columnNames. One shared instance holds one
 * helper. Each public operation checks that helper, builds its SQL in a StringBuilder and runs it
 * through the query, insert, update and delete methods inherited from SqliteHelper. saveCar counts
 * rows with the car's id to choose between insertCar and updateCar, and getCar turns the matching
 * row back into a CarData through readCar. Errors are logged and turned into 0, false, null or an
 * empty list.
 */
package com.milerel.logbook.service.car;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.milerel.logbook.service.database.SqliteHelper;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Package-private, so only the car package reaches it; column 0 (carId) is the key in every WHERE
 * clause built here.
 */
final class CarDao extends SqliteHelper {

    /**
     * Each method gets its readable or writable database from this helper; when it is null,
     * isUnavailable makes each method return its default at once.
     */
    private CarDbHelper dbHelper;

    private static CarDao instance;

    /**
     * Guards the null check and creation in getInstance, so two threads calling it first cannot
     * build two instances.
     */
    private static final Object lock = new Object();

    /**
     * Only the context from the first call is used; later calls get the same object whatever
     * context they pass.
     */
    public static CarDao getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new CarDao(context);
            }
        }
        return instance;
    }

    private CarDao(Context context) {
        this.dbHelper = CarDbHelper.getInstance(context);
    }

    /**
     * Returns the row count of the cars table, or 0 when the helper is missing, no cursor or row
     * comes back, or reading throws.
     */
    int countCars() {
        if (this.isUnavailable())
            return 0;

        // prepare SQL statement
        StringBuilder sb = new StringBuilder(32);
        sb.append("SELECT COUNT() FROM ").append(CarDbHelper.TABLE_NAME);

        // query DB
        final Cursor cursor = this.query(sb, dbHelper.getReadableDatabase());
        if (cursor != null) {
            try {
                int count = 0;
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                // Returning from inside try still runs finally, so the cursor is closed on this
                // path too.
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

    private boolean isUnavailable() {
        return (this.dbHelper == null);
    }

    /**
     * Create car DB entry if it's a new car, or update existing one.
     *
     * @param car - car data object
     */
    boolean saveCar(CarData car) {
        if (this.isUnavailable())
            return false;

        // prepare SQL statement
        StringBuilder sb = new StringBuilder(64);
        // Counts rows whose carId equals the car's id, which is 0 or 1 given the UNIQUE constraint
        // on carId. For example, a stored car with id 5 gives 1 and goes to updateCar, while an
        // unstored id 6 gives 0 and goes to insertCar.
        sb.append("SELECT COUNT(*) FROM ").append(CarDbHelper.TABLE_NAME)
                .append(" WHERE ").append(CarDbHelper.columnNames[0]).append("=?");

        // query DB
        final Cursor cursor = this.queryById(sb, car.getId(), dbHelper.getWritableDatabase());
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getInt(0) != 0) {
                    // existing car
                    return this.updateCar(car);
                }
            } catch (Exception e) {
                // After a logged exception, as after a null cursor or a zero count, control falls
                // through to insertCar.
                Logger.logWarning("Exception: " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        // new car
        return this.insertCar(car);
    }

    /**
     * Collects the carId of every row in cursor order; the list is never null and is empty when
     * the helper is missing or no cursor comes back.
     */
    List<Integer> getAllCarIds() {
        List<Integer> cars = new ArrayList<>();
        if (this.isUnavailable())
            return cars;

        // prepare SQL statement
        StringBuilder sb = new StringBuilder(32);
        sb.append("SELECT ").append(CarDbHelper.columnNames[0]);
        sb.append(" FROM ").append(CarDbHelper.TABLE_NAME);

        // query DB
        final Cursor cursor = this.query(sb, dbHelper.getReadableDatabase());
        if (cursor != null) {
            try {
                // moveToFirst returns false on an empty table, so the do-while body never runs on
                // a row that does not exist.
                if (cursor.moveToFirst()) {
                    do {
                        cars.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // An exception mid-loop keeps the ids already added, and that partial list is
                // returned.
                Logger.logWarning("Exception: " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else {
            Logger.logDebug("No cars in db!");
        }
        return cars;
    }

    /**
     * Returns the car with this id, or null when the helper is missing, no row matches, or reading
     * fails.
     */
    CarData getCar(int id) {
        if (this.isUnavailable())
            return null;

        // prepare SQL statement
        StringBuilder sb = new StringBuilder(64);
        sb.append("SELECT ").append(CarDbHelper.columnNames[0]);
        // After column 0, each remaining column is appended with a comma, selecting all of them so
        // that readCar can find each one by name.
        for (int i = 1; i < CarDbHelper.columnNames.length; i++) {
            sb.append(", ").append(CarDbHelper.columnNames[i]);
        }
        sb.append(" FROM ").append(CarDbHelper.TABLE_NAME)
                .append(" WHERE ").append(CarDbHelper.columnNames[0]).append("=?");

        // query DB
        final Cursor cursor = this.queryById(sb, id, dbHelper.getReadableDatabase());
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return readCar(cursor);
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
     * Deletes the row whose carId equals id, binding the id as a string argument rather than
     * writing it into the SQL.
     */
    boolean deleteCar(int id) {
        if (this.isUnavailable())
            return false;

        // set where clause: car Id
        String whereClause = CarDbHelper.columnNames[0] + "=?";
        // where argument: car Id
        String[] whereArgs = { String.valueOf(id) };
        return this.delete(dbHelper.getWritableDatabase(), CarDbHelper.TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Values match columns only by index, so this order must follow CarDbHelper.columnNames; for
     * instance, trim lands in nickName, engine type in fuelType and max gear in biggestGear.
     */
    private boolean insertCar(CarData car) {
        if (this.isUnavailable())
            return false;

        ContentValues values = new ContentValues();
        values.put(CarDbHelper.columnNames[0], car.getId());
        values.put(CarDbHelper.columnNames[1], car.getMake());
        values.put(CarDbHelper.columnNames[2], car.getModel());
        values.put(CarDbHelper.columnNames[3], car.getTrim());
        values.put(CarDbHelper.columnNames[4], car.getPlateNumber());
        values.put(CarDbHelper.columnNames[5], car.getVin());
        values.put(CarDbHelper.columnNames[6], car.getPidMask());
        values.put(CarDbHelper.columnNames[7], car.getMileage());
        values.put(CarDbHelper.columnNames[8], car.getModelYear());
        values.put(CarDbHelper.columnNames[9], car.getEngineType());
        values.put(CarDbHelper.columnNames[10], car.getEmissionClass());
        values.put(CarDbHelper.columnNames[11], car.getCo2Emissions());
        values.put(CarDbHelper.columnNames[12], car.getServiceDate());
        values.put(CarDbHelper.columnNames[13], car.getServiceMiles());
        values.put(CarDbHelper.columnNames[14], car.getServiceInterval());
        values.put(CarDbHelper.columnNames[15], car.getEngineSize());
        values.put(CarDbHelper.columnNames[16], car.getFuelCorrection());
        values.put(CarDbHelper.columnNames[17], car.getMaxGear());
        values.put(CarDbHelper.columnNames[18], car.getGear1Ratio());
        values.put(CarDbHelper.columnNames[19], car.getGear2Ratio());
        values.put(CarDbHelper.columnNames[20], car.getGear3Ratio());
        values.put(CarDbHelper.columnNames[21], car.getGear4Ratio());
        values.put(CarDbHelper.columnNames[22], car.getGear5Ratio());
        values.put(CarDbHelper.columnNames[23], car.getGear6Ratio());
        values.put(CarDbHelper.columnNames[24], car.getGear7Ratio());
        values.put(CarDbHelper.columnNames[25], car.getGear8Ratio());
        // Indexes 26 and 27 are reserved1 and reserved2, which hold the reader parameter and the
        // ready flag stored as 1 or 0.
        values.put(CarDbHelper.columnNames[26], car.getReaderParam());
        values.put(CarDbHelper.columnNames[27], car.isReady() ? 1 : 0);
        // The last three reserved columns get the fixed text tbd on every write, and readCar does
        // not read them back.
        values.put(CarDbHelper.columnNames[28], "tbd");
        values.put(CarDbHelper.columnNames[29], "tbd");
        values.put(CarDbHelper.columnNames[30], "tbd");
        return this.insert(dbHelper.getWritableDatabase(), CarDbHelper.TABLE_NAME, values);
    }

    /**
     * Puts the same values as insertCar, carId included, into the row matching the car's id; a new
     * field must be added to both lists.
     */
    private boolean updateCar(CarData car) {
        if (this.isUnavailable())
            return false;

        ContentValues values = new ContentValues();
        values.put(CarDbHelper.columnNames[0], car.getId());
        values.put(CarDbHelper.columnNames[1], car.getMake());
        values.put(CarDbHelper.columnNames[2], car.getModel());
        values.put(CarDbHelper.columnNames[3], car.getTrim());
        values.put(CarDbHelper.columnNames[4], car.getPlateNumber());
        values.put(CarDbHelper.columnNames[5], car.getVin());
        values.put(CarDbHelper.columnNames[6], car.getPidMask());
        values.put(CarDbHelper.columnNames[7], car.getMileage());
        values.put(CarDbHelper.columnNames[8], car.getModelYear());
        values.put(CarDbHelper.columnNames[9], car.getEngineType());
        values.put(CarDbHelper.columnNames[10], car.getEmissionClass());
        values.put(CarDbHelper.columnNames[11], car.getCo2Emissions());
        values.put(CarDbHelper.columnNames[12], car.getServiceDate());
        values.put(CarDbHelper.columnNames[13], car.getServiceMiles());
        values.put(CarDbHelper.columnNames[14], car.getServiceInterval());
        values.put(CarDbHelper.columnNames[15], car.getEngineSize());
        values.put(CarDbHelper.columnNames[16], car.getFuelCorrection());
        values.put(CarDbHelper.columnNames[17], car.getMaxGear());
        values.put(CarDbHelper.columnNames[18], car.getGear1Ratio());
        values.put(CarDbHelper.columnNames[19], car.getGear2Ratio());
        values.put(CarDbHelper.columnNames[20], car.getGear3Ratio());
        values.put(CarDbHelper.columnNames[21], car.getGear4Ratio());
        values.put(CarDbHelper.columnNames[22], car.getGear5Ratio());
        values.put(CarDbHelper.columnNames[23], car.getGear6Ratio());
        values.put(CarDbHelper.columnNames[24], car.getGear7Ratio());
        values.put(CarDbHelper.columnNames[25], car.getGear8Ratio());
        values.put(CarDbHelper.columnNames[26], car.getReaderParam());
        values.put(CarDbHelper.columnNames[27], car.isReady() ? 1 : 0);
        values.put(CarDbHelper.columnNames[28], "tbd");
        values.put(CarDbHelper.columnNames[29], "tbd");
        values.put(CarDbHelper.columnNames[30], "tbd");

        // set where clause
        String whereClause = CarDbHelper.columnNames[0] + "=?";
        // where argument: car Id
        String[] whereArgs = { String.valueOf(car.getId()) };
        return this.update(dbHelper.getWritableDatabase(), CarDbHelper.TABLE_NAME, values, whereClause, whereArgs);
    }

    /**
     * Fills a new CarData from the cursor's current row. Each column is found with getColumnIndex,
     * so select order does not matter, but the cursor must already be on a row.
     */
    private CarData readCar(Cursor cursor) {
        CarData car = new CarData();
        car.setId(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[0])));
        car.setMake(cursor.getString(cursor.getColumnIndex(CarDbHelper.columnNames[1])));
        car.setModel(cursor.getString(cursor.getColumnIndex(CarDbHelper.columnNames[2])));
        car.setTrim(cursor.getString(cursor.getColumnIndex(CarDbHelper.columnNames[3])));
        car.setPlateNumber(cursor.getString(cursor.getColumnIndex(CarDbHelper.columnNames[4])));
        car.setVin(cursor.getString(cursor.getColumnIndex(CarDbHelper.columnNames[5])));
        car.setPidMask(cursor.getString(cursor.getColumnIndex(CarDbHelper.columnNames[6])));
        car.setMileage(cursor.getFloat(cursor.getColumnIndex(CarDbHelper.columnNames[7])));
        car.setModelYear(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[8])));
        car.setEngineType(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[9])));
        car.setEmissionClass(cursor.getString(cursor.getColumnIndex(CarDbHelper.columnNames[10])));
        car.setCo2Emissions(cursor.getString(cursor.getColumnIndex(CarDbHelper.columnNames[11])));
        car.setServiceDate(cursor.getString(cursor.getColumnIndex(CarDbHelper.columnNames[12])));
        car.setServiceMiles(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[13])));
        car.setServiceInterval(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[14])));
        car.setEngineSize(cursor.getFloat(cursor.getColumnIndex(CarDbHelper.columnNames[15])));
        car.setFuelCorrection(cursor.getFloat(cursor.getColumnIndex(CarDbHelper.columnNames[16])));
        car.setMaxGear(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[17])));
        car.setGear1Ratio(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[18])));
        car.setGear2Ratio(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[19])));
        car.setGear3Ratio(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[20])));
        car.setGear4Ratio(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[21])));
        car.setGear5Ratio(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[22])));
        car.setGear6Ratio(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[23])));
        car.setGear7Ratio(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[24])));
        car.setGear8Ratio(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[25])));
        car.setReaderParam(cursor.getString(cursor.getColumnIndex(CarDbHelper.columnNames[26])));
        // True only for a stored 1, matching the 1 or 0 that insertCar and updateCar write.
        car.setReady(cursor.getInt(cursor.getColumnIndex(CarDbHelper.columnNames[27])) == 1);
        return car;
    }
}
