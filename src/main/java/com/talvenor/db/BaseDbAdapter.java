/*
 * Base for database adapters: the constructor opens a writable database from the supplied helper
 * and turns on foreign-key checks. Static helpers read typed values from the current cursor row by
 * column name.
 */
package com.talvenor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class BaseDbAdapter {
	protected final Context context;
	protected SQLiteDatabase db;
	protected SQLiteOpenHelper dbHelper;
	protected static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public BaseDbAdapter(Context context, SQLiteOpenHelper helper) {
    	// Strict parsing makes the shared formatter reject out-of-range fields instead of rolling
    	// them over into the next unit.
    	dateFormat.setLenient(false);
        this.context = context;
        this.dbHelper = helper;
        try {
            db = dbHelper.getWritableDatabase();
			db.execSQL("PRAGMA foreign_keys=ON;"); 
        }
        catch (Exception ex) {
        	// If opening fails, db is left null.
        	Log.e("BasicDBAdapter", "Error opening database: " + ex.getMessage());
        }
    }

    /**
     * getColumnIndexOrThrow throws if the cursor has no column with this name.
     */
    public static int getIntColumn(Cursor cursor, String field) {
    	return cursor.getInt(cursor.getColumnIndexOrThrow(field));
    }
    
    public static long getLongColumn(Cursor cursor, String field) {
    	return cursor.getLong(cursor.getColumnIndexOrThrow(field));
    }
    
    public static boolean getBooleanColumn(Cursor cursor, String field) {
    	// Only a stored 1 reads as true; 0, 2 or -1 all give false.
    	return cursor.getInt(cursor.getColumnIndexOrThrow(field)) == 1;
    }
    
    public static String getStringColumn(Cursor cursor, String field) {
    	return cursor.getString(cursor.getColumnIndexOrThrow(field));
    }
}
