/*
 * Stores one trip in its own SQLite file. The file holds a trip table for the summary, plus obd
 * and gps tables that queue timestamped readings encoded with HexRecordBuilder. A caller opens a
 * file with open or openDatabase, writes the summary with saveTrip, and appends readings with
 * insertObdBatch, insertGps or insertGpsBatch. readObdData and readGpsData return the oldest rows
 * as one block and remember the last timestamp read; trimObd and trimGps then delete everything up
 * to that timestamp. Row counts are cached in obdCount and gpsCount, where -1 means unknown and
 * forces a COUNT query. Only open, close and openExisting are synchronized.
 */
package com.milerel.logbook.service.trip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.service.data.DataItem;
import com.milerel.logbook.service.database.SqliteHelper;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TripDatabase extends SqliteHelper
{
    /**
     * Set by readObdData to the unixTime of the last row it returned, and null until that happens.
     * trimObd deletes up to and including this value, and readObdTimes stops listing at it.
     */
    private String lastObdTime;		//up to the last entry that was read from the DB
    /**
     * The gps counterpart of lastObdTime, set by readGpsData and used by trimGps and readGpsTimes.
     */
    private String lastGpsTime;
    private TripDbHelper dbHelper;	//helper class to create/update table schema
    private SQLiteDatabase database;
    /**
     * Cached number of obd rows, where -1 means unknown. Inserts add to it, deletes reset it to
     * -1, and getObdCount refills it from the table.
     */
    private int obdCount=-1;
    /**
     * Cached number of gps rows, with the same -1 rule as obdCount.
     */
    private int gpsCount=-1;
    /**
     * Set only by openDatabase, never by open, so delete(Context) removes the file last named
     * through openDatabase.
     */
    private String dbName="";

    /**
     * Closes any current file first, then opens dbNameIn through TripDbHelper. On SQLException the
     * error is logged and everything is closed again. There is no return value, so callers must
     * check isOpen.
     */
    public synchronized void open(Context context,String dbNameIn)
    {
        close();
        dbHelper = new TripDbHelper(context,dbNameIn);
        try
        {
            database = dbHelper.getWritableDatabase();
        }
        catch(SQLException e)
        {
            Logger.logException(e);
            close();
        }
    }

    public synchronized void close()
    {
        // The path is looked up only for a debug log, and its own try keeps a failing getPath from
        // stopping the close.
        if((database!=null)&&(AppConfig.isDebugEnabled()))
        {
			String path="";
            try
			{
                path = database.getPath();
			}
			catch(Exception e)
			{
				Logger.logWarning("Exception: " + e.getMessage());
			}

            Logger.logDebug("Closing: " + path);
        }

        // The helper is nulled in finally, so a failing close still leaves the instance reading as
        // closed.
        if(dbHelper!=null)
        {
            try
			{
				dbHelper.close();
			}
			catch(Exception e)
			{
				Logger.logWarning("Exception: " + e.getMessage());
			}
            finally
			{
				dbHelper = null;
			}
        }
        if(database!=null)
        {
            database.close();
            database = null;
        }
    }

    public boolean isOpen()
    {
        if(isClosed())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

	//opens a trip DB file and reads its first trip record
    public TripSummary loadTrip(Context context,String fileName)
    {
        // openDatabase replaces dbName and any open file. A missing file returns null here without
        // a file being created.
        if(!openDatabase(context,fileName))
        {
            return null;
        }

        //read the single record from the trip table
        StringBuilder queryString = new StringBuilder(330);
        StringBuilder query = queryString.append("SELECT version,tripId,driverId,accountId,purpose,info,allowance,").
                append("costCenter,carId,serverId,startTime,finalScore,vin,pidMask,").
                append("totalLitres,fuelConsumption,stopTime,avgSpeed,topSpeed,tripDistance,").
                append("reserved1,reserved2,reserved3,reserved4,").
                append("engineBrakeCount,engineBrakeTime,stopsCount,idlingTime,").
                append("heavySpeedup,heavyBrake,totalRpmCount,totalRpmValue").append(" FROM trip");
        Cursor cursor = query(query,database);
        int version=0;

        if (cursor != null)
        {
            try
            {
                // Only the first row is read, even if rows for several tripIds exist.
                if (cursor.moveToFirst())
                {
                    version = cursor.getInt(cursor.getColumnIndex("version"));

                    TripSummary summary = new TripSummary();
                    summary.setName(cursor.getString(cursor.getColumnIndex("tripId")));
                    summary.setDriverId(cursor.getInt(cursor.getColumnIndex("driverId")));
                    summary.setAccountId(cursor.getInt(cursor.getColumnIndex("accountId")));
                    summary.setPurpose(cursor.getInt(cursor.getColumnIndex("purpose")));
                    summary.setInfo(cursor.getString(cursor.getColumnIndex("info")));
                    summary.setAllowanceLabel(cursor.getString(cursor.getColumnIndex("allowance")));
                    summary.setCostCenterId(cursor.getString(cursor.getColumnIndex("costCenter")));
                    summary.setCarId(cursor.getInt(cursor.getColumnIndex("carId")));
                    summary.setServerId(cursor.getInt(cursor.getColumnIndex("serverId")));
                    summary.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
                    summary.setLooperScore(cursor.getInt(cursor.getColumnIndex("finalScore")));
                    summary.setVin(cursor.getString(cursor.getColumnIndex("vin")));
                    summary.setPidMasks(cursor.getString(cursor.getColumnIndex("pidMask")), "", "");
                    summary.setTotalConsumption(cursor.getFloat(cursor.getColumnIndex("totalLitres")));
                    summary.setFuelConsumption(cursor.getFloat(cursor.getColumnIndex("fuelConsumption")));
                    summary.setStopTime(cursor.getString(cursor.getColumnIndex("stopTime")));
                    summary.setAvgSpeed(cursor.getFloat(cursor.getColumnIndex("avgSpeed")));
                    summary.setTopSpeed(cursor.getInt(cursor.getColumnIndex("topSpeed")));
                    summary.setTripDistance(cursor.getFloat(cursor.getColumnIndex("tripDistance")));
                    // reserved1 and reserved2 hold the start and end points as text, written with
                    // format() by insertTrip and updateTrip.
                    summary.getStartPoint().parse(cursor.getString(cursor.getColumnIndex("reserved1")));
                    summary.getEndPoint().parse(cursor.getString(cursor.getColumnIndex("reserved2")));
                    summary.setFlagText(cursor.getString(cursor.getColumnIndex("reserved3")));
                    summary.setTag(cursor.getString(cursor.getColumnIndex("reserved4")));
                    // insertTrip always writes version 2, so these counters are read for such
                    // rows. Rows with a lower version leave them unset here.
                    if(version>=2)
					{
						summary.setEngineBrakingCount(cursor.getInt(cursor.getColumnIndex("engineBrakeCount")));
						summary.setEngineBrakingTime(cursor.getInt(cursor.getColumnIndex("engineBrakeTime")));
						summary.setStopsCount(cursor.getInt(cursor.getColumnIndex("stopsCount")));
						summary.setIdlingTime(cursor.getInt(cursor.getColumnIndex("idlingTime")));
						summary.setHeavyAccelerationCount(cursor.getInt(cursor.getColumnIndex("heavySpeedup")));
						summary.setHeavyBrakingCount(cursor.getInt(cursor.getColumnIndex("heavyBrake")));
						summary.setRpmCount(cursor.getInt(cursor.getColumnIndex("totalRpmCount")));
						summary.setRpmSum(cursor.getLong(cursor.getColumnIndex("totalRpmValue")));
					}
					return summary;
                }
            }
            catch(Exception e)
            {
                // Any read error yields null, the same result as an empty table.
                Logger.logWarning("Exception: " + e.getMessage());
                return null;
            }
            finally
            {
                if(cursor != null)
                {
                    cursor.close();
                }
            }
        }
        // Reached when the query returned no cursor or the table has no rows.
        return null;
    }

    /**
     * Works as an upsert keyed by tripId: a COUNT query decides between updateTrip and insertTrip.
     * If the count cannot be read, it falls through to insertTrip.
     */
    public boolean saveTrip(TripSummary trip)
    {
        if(isClosed())
        {
            return false;
        }

        //does the record exist?
        StringBuilder query = new StringBuilder(64).append("SELECT COUNT(*) FROM trip WHERE tripId=?");
        Cursor cursor = queryByArg(query,trip.getName(),database);

        if(cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    int count = cursor.getInt(0);
                    if(count!=0)
                    {
                        // The finally block still closes the cursor after this return.
                        return updateTrip(trip);
                    }
                }
            }
            catch(Exception e)
            {
                Logger.logWarning("Exception: " + e.getMessage());
            }
            finally
            {
                if(cursor != null)
                {
                    cursor.close();
                }
            }
        }

        //record doesnt exist (or could not be checked)
        return insertTrip(trip);
    }

    /**
     * use a single SQL insert to write a number of records to the DB
     */
    public boolean insertObdBatch(List<TripRecord> dbData)
    {
        if(isClosed())
        {
            return false;
        }

        //optimise into a single insert statement
        // format: "INSERT INTO %table%SELECT '%1stvalue%' AS '%column_1%', '%nthvalue%' AS '%column_1%' UNION SELECT '%value%','%value%';"
        StringBuilder query = new StringBuilder(32);
        // Each record becomes one SELECT of two literals, joined by UNION, so the whole batch runs
        // as a single INSERT. For owners A, B and C the text is INSERT INTO 'obd' SELECT 'A' AS
        // 'unixTime', '<a>' AS 'obdData' UNION SELECT 'B','<b>' UNION SELECT 'C','<c>'; where <a>
        // is record A's built block. With a single record, only the unixTime alias is written.
        query.append("INSERT INTO 'obd' SELECT '");
        int i=0;
        int iMax=dbData.size();
        // The do loop reads dbData.get(0) before any size test, so the list must hold at least one
        // record.
        do
        {
            // The record owner is written as the row's unixTime key, and also as field 208 inside
            // the record.
            query.append(dbData.get(i).getOwner());
            if (i == 0) {
                query.append("' AS 'unixTime', '");
            } else {
                query.append("','");
            }
            List<DataItem> data = dbData.get(i).getPoints();
            HexRecordBuilder record = new HexRecordBuilder();
            // The argument equals the number of fields added below: the owner and note headers,
            // plus one field per data point.
            record.begin(data.size()+2);
            record.setType(208);
            record.setString(dbData.get(i).getOwner(),-1);
            record.finish();

            record.setType(209);
            record.setString(dbData.get(i).getNote(),-1);
            record.finish();

            int j=0;
            int jMax=data.size();
            while(j<jMax)
            {
                record.setType(data.get(j).getCode());
                // Each point is stored under its own code with the builder's encoding flag,
                // whereas the two headers pass -1.
                record.setString(data.get(j).getName(),record.getEncodingFlag());
                record.finish();
                j++;
            }

            i++;
            // i has already been advanced at this point. So i>=iMax marks the last record and
            // closes the statement, and i==1 marks the first of several, which closes with the
            // obdData alias.
            if(i>=iMax)
            {
                query.append(record.build(-1));
                query.append("';");
            }
            else if(i==1)
            {
                query.append(record.build(-1));
                query.append("' AS 'obdData' UNION SELECT '");
            }
            else
            {
                query.append(record.build(-1));
                query.append("' UNION SELECT '");
            }
        }
        while(i<iMax);

        // On success i equals dbData.size() and is added to the cache. A failure discards the
        // cache so that getObdCount queries the table again.
        if(execSql(database,query))
        {
            if(obdCount!=-1)
            {
                obdCount += i; //assumes all inserts succeeded
            }
            else
            {
                obdCount = i;
            }
            return true;
        }
        else
        {
            obdCount = -1;
            return false;
        }
    }

	public boolean insertGps(TripDetails gpsData)
	{
		if(isClosed())
		{
			return false;
		}

		ContentValues values = new ContentValues();
		// The title becomes the row key and is repeated inside the record as field 208.
		values.put("unixTime", gpsData.getTitle()); //always use unix time as key
		HexRecordBuilder record = new HexRecordBuilder();
		// Six fields follow, matching the argument to begin.
		record.begin(6);

		record.setType(208);
		record.setString(gpsData.getTitle(), -1);
		record.finish();

		record.setType(209);
		record.setString(gpsData.getDescription(), -1);
		record.finish();

		record.setType(212);
		record.setInteger(gpsData.getSpeedLimit());
		record.finish();

		record.setType(213);
		// Latitude and longitude both go through setDecimal with the same second argument, 6.
		record.setDecimal(gpsData.getLatitude(),6);
		record.finish();

		record.setType(214);
		record.setDecimal(gpsData.getLongitude(),6);
		record.finish();

		record.setType(215);
		record.setInteger(gpsData.getRpmLimit());
		record.finish();

		values.put("gpsData", record.build(-1).toString());
		if(insert(database,"gps",values))
		{
			if(gpsCount!=-1)
			{
				gpsCount++;
			}
			else
			{
				gpsCount = 1;
			}
			return true;
		}
		else
		{
			// A failed insert marks the count unknown, so the next getGpsCount runs a COUNT query.
			gpsCount = -1;
			return false;
		}
	}

	/**
	 * Inserts rows one at a time through insertGps and stops at the first failure. Rows inserted
	 * before the failure stay in the table, and that failure has already reset gpsCount to -1.
	 */
	public boolean insertGpsBatch(List<TripDetails> dbGpsData)
	{
		if(isClosed())
		{
			return false;
		}

		for(TripDetails gps:dbGpsData)
		{
			if(!insertGps(gps))
			{
				return false;
			}
		}
		//an empty list counts as not inserted
		return !dbGpsData.isEmpty();
	}

	/**
	 * Returns the cached count when known; otherwise it runs COUNT on the obd table and caches the
	 * result. It also returns 0 when closed or when the query fails, so a 0 does not prove the
	 * table is empty.
	 */
	public int getObdCount()
    {
        if(isClosed())
        {
            return 0;
        }

        if(obdCount>-1)
        {
        	return obdCount;    //use cached value from insert
        }

        //read number of items from DB and cache it
        Cursor cursor = query(new StringBuilder(32).append("SELECT COUNT() FROM obd"),database);

        if(cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    obdCount = cursor.getInt(0);
                    return obdCount;
                }
            }
            catch(Exception e)
            {
                Logger.logWarning("Exception: " + e.getMessage());
                return 0;
            }
            finally
            {
            	if(cursor != null)
				{
					cursor.close();
				}
            }
        }
        return 0;
    }

	/**
	 * Works the same way as getObdCount, on the gps table and the gpsCount cache.
	 */
	public int getGpsCount()
	{
		if(isClosed())
		{
			return 0;
		}

		if(gpsCount>-1)
		{
			return gpsCount;    //use cached value from insert
		}

		//read number of items from DB and cache it
		Cursor cursor = query(new StringBuilder(32).append("SELECT COUNT() FROM gps"),database);

		if(cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					gpsCount = cursor.getInt(0);
					return gpsCount;
				}
			}
			catch(Exception e)
			{
				Logger.logWarning("Exception: " + e.getMessage());
				return 0;
			}
			finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
		}
		return 0;
	}

	/**
	 * Must follow readObdData, which sets lastObdTime. Because reads go oldest first, this deletes
	 * the rows returned by that read together with any row whose unixTime is lower.
	 */
	void trimObd()
    {
        deleteObdUpTo(lastObdTime);
    }

	/**
	 * Must follow readGpsData, which sets lastGpsTime.
	 */
	void trimGps()
	{
		deleteGpsUpTo(lastGpsTime);
	}

	/**
	 * Removes only rows whose unixTime equals titleTime exactly. The cached count is marked
	 * unknown before the delete runs, whatever its outcome.
	 */
	boolean deleteObd(String titleTime)
    {
        if(isClosed())
        {
            return false;
        }
        obdCount = -1;
        return delete(database,"obd","unixTime=?",new String[]{titleTime});
    }

	boolean deleteGps(String titleTime)
	{
		if(isClosed())
		{
			return false;
		}
		gpsCount = -1;
		return delete(database,"gps","unixTime=?",new String[]{titleTime});
	}

	//builds a Hex Record formatted block of the oldest obd entries (at most 500)
	public StringBuilder readObdData(int max)
    {
        // Returns null when closed. When the query yields no cursor, it returns an empty build
        // with a count of 0.
        if(isClosed())
        {
            return null;
        }

        StringBuilder query = new StringBuilder(64).append("SELECT unixTime,obdData FROM obd ORDER BY unixTime ASC");
        Cursor cursor = query(query,database);
        int count=0;
        // max is capped at 500, but the do loop reads one row before testing the limit. With 10
        // rows, max=3 reads 3 rows, max=800 reads all 10, and max=0 still reads 1.
        int readMax=Math.min(max,500);
        HexRecordBuilder tripData = new HexRecordBuilder();
        if(cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                	//build Hex Record formatted data
                    do {
                        count++;
                        // Overwritten on every row, so after the loop it holds the newest
                        // timestamp returned, which is the bound trimObd deletes up to.
                        lastObdTime = cursor.getString(0);
                        tripData.append(cursor.getString(1));

                    } while (cursor.moveToNext() && (count < readMax));
                }

                return tripData.build(count);
            }
            catch(Exception e)
            {
                Logger.logWarning("Exception: " + e.getMessage());
                // A failure partway through still returns the rows gathered so far, and
                // lastObdTime already points at the last of them.
                return tripData.build(count);
            }
            finally
            {
            	if(cursor != null)
				{
					cursor.close();
				}
            }
        }
        return tripData.build(count);
    }

	/**
	 * Follows the same steps as readObdData, with the limit fixed at 500 rows and lastGpsTime as
	 * the marker.
	 */
	public StringBuilder readGpsData()
	{
		if(isClosed())
		{
			return null;
		}

		StringBuilder query = new StringBuilder(64).append("SELECT unixTime,gpsData FROM gps ORDER BY unixTime ASC");
		Cursor cursor = query(query,database);
		int count=0;
		final int readMax=500;
		HexRecordBuilder tripData = new HexRecordBuilder();
		if(cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					//build Hex Record formatted data
					do {
						count++;
						lastGpsTime = cursor.getString(0);
						tripData.append(cursor.getString(1));

					} while (cursor.moveToNext() && (count < readMax));
				}

				return tripData.build(count);
			}
			catch(Exception e)
			{
				Logger.logWarning("Exception: " + e.getMessage());
				return tripData.build(count);
			}
			finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
		}
		return tripData.build(count);
	}

	/**
	 * Lists obd timestamps oldest first, at most 500, and stops after adding the row that matches
	 * lastObdTime. With times 10, 20, 30 and 40 and lastObdTime 30, it returns 10, 20 and 30. The
	 * match is tested with AppUtils.isSameNonEmpty.
	 */
	List<String> readObdTimes()
	{
		if(isClosed())
		{
			return null;
		}

		StringBuilder query = new StringBuilder(64).append("SELECT unixTime FROM obd ORDER BY unixTime ASC");
		Cursor cursor = query(query,database);
		List<String> timeList = new ArrayList<>();

		if(cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					String time;
					// ++count runs before the match test and counts rows already added, so the
					// 500th row ends the list.
					int count = 0;
					do {
						time = cursor.getString(0);
						timeList.add(time);
					} while (cursor.moveToNext() && (++count < 500) && !AppUtils.isSameNonEmpty(time, lastObdTime));
				}

				return timeList;
			}
			catch(Exception e)
			{
				Logger.logWarning("Exception: " + e.getMessage());
				return timeList;
			}
			finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
		}
		return timeList;
	}

	/**
	 * Mirrors readObdTimes on the gps table, using lastGpsTime. Only column 0 of the query is
	 * read.
	 */
	List<String> readGpsTimes()
	{
		if(isClosed())
		{
			return null;
		}

		StringBuilder query = new StringBuilder(64).append("SELECT unixTime,gpsData FROM gps ORDER BY unixTime ASC");
		Cursor cursor = query(query,database);
		List<String> timeList = new ArrayList<>();

		if(cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					String time;
					int count = 0;
					do {
						time = cursor.getString(0);
						timeList.add(time);
					} while (cursor.moveToNext() && (++count < 500) && !AppUtils.isSameNonEmpty(time, lastGpsTime));
				}

				return timeList;
			}
			catch(Exception e)
			{
				Logger.logWarning("Exception: " + e.getMessage());
				return timeList;
			}
			finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
		}
		return timeList;
	}


	/**
	 * True only when a helper exists and reports isUpgraded, so a closed instance is never ready.
	 */
	public boolean isReady()
	{
		if((dbHelper !=null)&&(dbHelper.isUpgraded()))
		{
			return true;
		}
		return false;
	}

	/**
	 * Closes first so the file is not held open, then removes dbName through
	 * Context.deleteDatabase. A true result means only that a name was set, because
	 * deleteDatabase's own result is ignored.
	 */
	public boolean delete(Context context)
	{
		Logger.logDebug("delete db: " + dbName);

		//close db then delete the file/table
		if(context==null)
		{
			return false;
		}
		close();

		if(!AppUtils.isNullOrEmpty(dbName))
		{
			// Delete the database
			context.deleteDatabase(dbName);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The name is recorded before opening, so dbName changes even when the open fails.
	 */
	public boolean openDatabase(Context context,String name)
	{
		dbName = name;
		return openExisting(context);
	}

	public String getDbName()
	{
		return dbName;
	}

	// ********************************************* PRIVATE METHODS ******************************************
	private synchronized boolean openExisting(Context context)
	{
		// An empty name fails before the file system is checked.
		if(AppUtils.isNullOrEmpty(dbName))
		{
			Logger.logWarning("open db: " + dbName + " failed, file not found");
			return false;
		}

		// Only an existing file is opened; a missing file returns false without a new database
		// being created.
		if(context.getDatabasePath(dbName).exists())
		{
			Logger.logDebug("open db: " + dbName);
			close();
			dbHelper = new TripDbHelper(dbName,context);
			try
			{
				database = dbHelper.getWritableDatabase();
				return true;
			}
			catch(SQLException e)
			{
				// On failure the new helper stays assigned while database stays null, which
				// isClosed still treats as closed.
				Logger.logException(e);
				return false;
			}
		}
		else
		{
			Logger.logWarning("open db: " + dbName + " failed, file not found");
			return false;
		}
	}

    private boolean isClosed()
    {
        // Every data method checks this first, and both references must be set for the instance to
        // count as open.
        if((dbHelper==null)||(database==null))
        {
            return true;
        }

        return false;
    }

    private boolean insertTrip(TripSummary trip)
    {
        ContentValues values = new ContentValues();
        // Always writes version 2, so loadTrip reads the driving counters below back. reserved5
        // gets the fixed text tbd.
        values.put("version", 2);
        values.put("tripId", trip.getName());
        values.put("driverId", trip.getDriverId());
        values.put("accountId", trip.getAccountId());
        values.put("purpose", trip.getPurpose());
        values.put("info", trip.getInfo());
        values.put("allowance", trip.getAllowanceLabel());
        values.put("costCenter", trip.getCostCenterId());
        values.put("carId", trip.getCarId());
        values.put("serverId", trip.getServerId());
        values.put("startTime", trip.getStartTime());
        values.put("finalScore", trip.getLooperScore());
        values.put("vin", trip.getVin());
        values.put("pidMask", trip.getPidMask());
        values.put("totalLitres", trip.getTotalConsumption());
        values.put("fuelConsumption", trip.getFuelConsumption());
        values.put("stopTime", trip.getStopTime());
        values.put("avgSpeed", trip.getAvgSpeed());
        values.put("topSpeed", trip.getTopSpeed());
        values.put("tripDistance", trip.getTripDistance());
        values.put("reserved1", trip.getStartPoint().format());
        values.put("reserved2", trip.getEndPoint().format());
        values.put("reserved3", trip.getFlagText());
        values.put("reserved4", trip.getTag());
        values.put("reserved5", "tbd");

		values.put("engineBrakeCount", trip.getEngineBrakingCount());
		values.put("engineBrakeTime", trip.getEngineBrakingTime());
		values.put("stopsCount", trip.getStopsCount());
		values.put("idlingTime", trip.getIdlingTime());
		values.put("heavySpeedup", trip.getHeavyAccelerationCount());
		values.put("heavyBrake", trip.getHeavyBrakingCount());
		values.put("totalRpmCount", trip.getRpmCount());
		values.put("totalRpmValue", trip.getRpmSum());

        return insert(database, "trip", values);
    }

    private boolean updateTrip(TripSummary trip)
    {
        // version and tripId keep the values written by the first insert.
        ContentValues values = new ContentValues();
        values.put("driverId", trip.getDriverId());
        values.put("accountId", trip.getAccountId());
        values.put("purpose", trip.getPurpose());
        values.put("info", trip.getInfo());
        values.put("allowance", trip.getAllowanceLabel());
        values.put("costCenter", trip.getCostCenterId());
        values.put("carId", trip.getCarId());
        values.put("serverId", trip.getServerId());
        values.put("startTime", trip.getStartTime());
        values.put("finalScore", trip.getLooperScore());
        values.put("vin", trip.getVin());
        values.put("pidMask", trip.getPidMask());
        values.put("totalLitres", trip.getTotalConsumption());
        values.put("fuelConsumption", trip.getFuelConsumption());
        values.put("stopTime", trip.getStopTime());
        values.put("avgSpeed", trip.getAvgSpeed());
        values.put("topSpeed", trip.getTopSpeed());
        values.put("tripDistance", trip.getTripDistance());
        values.put("reserved1", trip.getStartPoint().format());
        values.put("reserved2", trip.getEndPoint().format());
        values.put("reserved3", trip.getFlagText());
        values.put("reserved4", trip.getTag());
        values.put("reserved5", "tbd");

		values.put("engineBrakeCount", trip.getEngineBrakingCount());
		values.put("engineBrakeTime", trip.getEngineBrakingTime());
		values.put("stopsCount", trip.getStopsCount());
		values.put("idlingTime", trip.getIdlingTime());
		values.put("heavySpeedup", trip.getHeavyAccelerationCount());
		values.put("heavyBrake", trip.getHeavyBrakingCount());
		values.put("totalRpmCount", trip.getRpmCount());
		values.put("totalRpmValue", trip.getRpmSum());

        // Matches by tripId, so every row carrying that name receives the new values.
        return update(database, "trip", values, "tripId=?", new String[]{trip.getName()});
    }

    /**
     * Deletes every row at or below titleTime. It is reached through trimObd, with lastObdTime as
     * the bound.
     */
    private boolean deleteObdUpTo(String titleTime)
    {
        if(isClosed())
        {
            return false;
        }
        obdCount = -1;
        return delete(database,"obd","unixTime<=?",new String[]{titleTime});
    }

	/**
	 * Deletes every row at or below titleTime. It is reached through trimGps, with lastGpsTime as
	 * the bound.
	 */
	private boolean deleteGpsUpTo(String titleTime)
	{
		if(isClosed())
		{
			return false;
		}
		gpsCount = -1;
		return delete(database,"gps","unixTime<=?",new String[]{titleTime});
	}
}
