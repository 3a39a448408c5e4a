/*
 * Stores string settings as key/value rows in a SQLite table, and the typed getters and setters
 * convert to and from strings through getString and setString. The constructor opens the writable
 * database at once, so the instance is usable right away, and close should be called when done.
 * getString also writes: it inserts the default for a missing key, so later reads and keyExists
 * see that row.
 */
package com.galvavel.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingDbAdapter {
    
    private static final String COLUMN_ID           = "_id";
    private static final String COLUMN_KEY          = "settingKey";
    private static final String COLUMN_VALUE        = "value";

    private static final String TABLE_SETTINGS       = "settings";

    private static final String DATABASE_NAME = "settings";
    private static final int DATABASE_VERSION = 1;
    
    /**
     * The "if not exists" clause lets the statement run against a database that already has the
     * table without failing.
     */
    private static final String SETTINGS_CREATE = 
            "create table if not exists " + TABLE_SETTINGS + " (" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_KEY + " text not null, " +
                    COLUMN_VALUE + " text null" +
                    ")";
    
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public SettingDbAdapter(Context ctx) {
        mDbHelper = new DatabaseHelper(ctx);
        // Opening here makes the helper create the table through onCreate on first use.
        mDb = mDbHelper.getWritableDatabase();
    }
    
    public void close() {
        mDbHelper.close();
    }
    
    /**
     * Returns true if key already exists in database
     */
    public boolean keyExists(String key) {
        // The key column is not unique, so any number of matching rows counts and only presence is
        // tested.
        Cursor cursor = mDb.query(TABLE_SETTINGS, new String[] {COLUMN_ID, 
                COLUMN_KEY, COLUMN_VALUE}, COLUMN_KEY + " = ?",
                new String[] { key }, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Obtain a string setting, given the key.
     */
    public String getString(String key, String def) {
        String val = null;
        Cursor cursor = mDb.query(TABLE_SETTINGS, new String[] {COLUMN_ID, 
                COLUMN_KEY, COLUMN_VALUE}, COLUMN_KEY + " = ?",
                new String[] { key }, null, null, null);
        // An empty result leaves the cursor after the last row, which the check below uses to
        // choose between the stored value and the default.
        cursor.moveToFirst();
        try {
            if (!cursor.isAfterLast()) {
                // When several rows share one key, the first row returned is the one read.
                val = DbUtil.readString(cursor, COLUMN_VALUE);
            } else {
                val = def;
                // Create the record to make things much easier
                ContentValues initialValues = new ContentValues();
                initialValues.put(COLUMN_KEY, key);
                initialValues.put(COLUMN_VALUE, def);
                mDb.insert(TABLE_SETTINGS, null, initialValues);
            }
        } finally {
            cursor.close();
        }
        return val;
    }

    
    /**
     * Set a string valued setting, given the key.
     */
    public void setString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_VALUE, value);
        // On a closed database the call does nothing.
        if (mDb.isOpen()) {
            int numRows = mDb.update(TABLE_SETTINGS, values, COLUMN_KEY + "= ?",
                    new String[] { key });
            // The update touches every row with the key, and a new row is inserted only when none
            // exists. For example, a first setString("a","1") inserts a row and a second
            // setString("a","2") updates it.
            if (numRows == 0) {
                mDb.insert(TABLE_SETTINGS, null, values);
            }
        }
    }

    
    /**
     * Obtain a boolean setting.
     */
    public boolean getBoolean(String key, boolean defValue) {
        String val = getString(key, Boolean.toString(defValue));
        // Boolean.valueOf yields true only for "true" in any letter case; any other stored text
        // reads as false.
        return Boolean.valueOf(val);
    }

    // Note: Does not use batch-updating.
    public void setBoolean(String key, boolean val) {
        setString(key, Boolean.toString(val));
    }

    /**
     * Obtain an integer setting.
     */
    public int getInteger(String key, int defValue) {
        String val = getString(key, Integer.toString(defValue));
        // A stored value that is not a decimal integer, for example one written through setString,
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(val);
    }

    // Note: Does not use batch-updating.
    public void setInteger(String key, int val) {
        setString(key, Integer.toString(val));
    }


    private static class DatabaseHelper extends SQLiteOpenHelper {
    
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
    
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SETTINGS_CREATE);
        }
    
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Applies each step in turn; for example, going from version 1 to 3 calls upgradeTo(2)
            // and then upgradeTo(3).
            for (int i=oldVersion+1; i<=newVersion; i++) {
                upgradeTo(db, i);
            }
        }
        
        // No schema changes between versions yet
        private void upgradeTo(SQLiteDatabase db, int version) {
        }
        
    }

}
