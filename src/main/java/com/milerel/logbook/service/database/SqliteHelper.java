/*
 * Base class for database code that wraps SQLiteDatabase calls, so exceptions are logged and
 * turned into false or null results instead of propagating. It also has helpers for binding a
 * single query argument and for storing string lists as one comma-joined column value.
 */
package com.milerel.logbook.service.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SqliteHelper {

    protected boolean delete(SQLiteDatabase db, String tableName, String expr, String[] args)
    {
        long rows;

        try {
            rows = db.delete(tableName, expr, args);
        } catch (Exception e) {
            Logger.logException(e);
            rows = -1;
        }

        // Deleting zero matching rows also returns false, so callers cannot tell "nothing matched"
        // from a failure.
        return (rows > 0);
    }

    protected boolean insert(SQLiteDatabase db, String tableName, ContentValues rowData)
	{
		long id;
		
		try {
			id = db.insert(tableName, null, rowData);
		} catch (Exception e) {
            Logger.logException(e);
			id = -1;
		}
		
		// SQLiteDatabase.insert returns -1 on error; here only a positive row id counts as
		// success.
		return (id > 0);
	}

    protected boolean update(SQLiteDatabase db, String tableName,
                           ContentValues rowData, String expr, String[] args)
    {
        long rows;

        try {
            rows = db.update(tableName, rowData, expr, args);
        } catch (Exception e) {
            Logger.logException(e);
            rows = -1;
        }

        return (rows > 0);
    }

    protected boolean execSql(SQLiteDatabase db, StringBuilder sb)
    {
        boolean result = true;

        try {
            db.execSQL(sb.toString());
        } catch (Exception e) {
            Logger.logException(e);
            Logger.logWarning("execSQL FAILED!, query: " + sb);
            result = false;
        }

        return result;
    }
	
	protected Cursor query(StringBuilder sb, SQLiteDatabase db)
	{
        // Returns null if the query throws, so callers must check the cursor before use and close
        // it afterwards.
        return rawQuery(sb.toString(), null, db);
    }

    protected Cursor queryById(StringBuilder sb, long id, SQLiteDatabase db)
    {
        // The id is bound as its decimal string to a single ? placeholder.
        return rawQuery(sb.toString(), toLongArgs(id), db);
    }
	
	protected Cursor queryByArg(StringBuilder sb, String arg, SQLiteDatabase db)
	{
		return rawQuery(sb.toString(), toStringArgs(arg), db);
	}

    protected String joinValues(List<String> values)
    {
        StringBuilder sb = new StringBuilder();

        // ["a","b","c"] gives "a,b,c"; an empty list gives "".
        for (int i = 0; i < values.size(); ++i) {
            sb.append(values.get(i));

            if (i < values.size() - 1) {
                sb.append(',');
            }
        }

        return sb.toString();
    }

    protected List<String> splitValues(String listValue)
    {
        // String.split drops trailing empty parts, so "a,," gives [a] while "" gives [""]. Values
        // containing commas do not survive a join and split. Copying into an ArrayList makes the
        // result modifiable.
        return new ArrayList<>(Arrays.asList(listValue.split(",")));
    }

	private Cursor rawQuery(String queryString, String[] args, SQLiteDatabase db)
	{
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery(queryString, args);
		} catch (Exception e) {
            Logger.logException(e);
		}
		
		return cursor;
	}

    private String[] toLongArgs(long value)
    {
        return new String[] { String.valueOf(value) };
    }

    private String[] toStringArgs(String value)
	{
		return new String[] { value };
	}
}
