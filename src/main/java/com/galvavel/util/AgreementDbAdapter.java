package com.galvavel.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database access helper for stored agreements, each with a time and a
 * version.
 * 
 */
public class AgreementDbAdapter {

    /**
     * Column names shared by the table definition, the inserts and the cursor projections.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_TIME = "time";
    public static final String KEY_VERSION = "version";

    private static final String databaseName = "AGREEMENT";
    /**
     * Raising this runs onUpgrade, which only re-creates the table if it is absent, so existing
     * rows are kept.
     */
    private static final int databaseVersion = 1;

	private static final String TABLE_AGREE = "agree";
    private static final String AGREE_CREATE =
        "create table if not exists " + TABLE_AGREE + " (" +
        "_id integer primary key autoincrement, " +
        "time integer not null, " +
        "version text not null)";

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    private Context context = null;
    
    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public AgreementDbAdapter(Context ctx) {
        this.context = ctx;
    }
    
    /**
     * Open the agreement database, creating it if needed.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws android.database.SQLException if the database could be neither
     *         opened or created
     */
    public AgreementDbAdapter open() throws SQLException {
        // Must be called before any other method, because db and dbHelper stay null until it runs.
        dbHelper = new DatabaseHelper(context, databaseName, databaseVersion);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    
    /**
     * Create a new agreement using the time and version provided.
     * 
     * @return rowId or -1 if failed
     */
    public long createAgreement(long time, String version) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TIME, time);
        initialValues.put(KEY_VERSION, version);

        // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written.
        return db.insert(TABLE_AGREE, null, initialValues);
    }

    /**
     * Return a Cursor over the list of all agreements in the database
     * 
     * @return Cursor over all agreements
     */
    public Cursor fetchAllAgreements() {
        return db.query(TABLE_AGREE, new String[] {KEY_ROWID, KEY_TIME, KEY_VERSION}, null, null, null, null, null);
    }

    /**
     * Return a Cursor over the agreements with the given version
     * 
     * @param version version of the agreement to retrieve
     * @return Cursor over matching agreements
     */
    private Cursor fetchAgreement(String version) {
    	// The version is bound as a selection argument, so quotes in it cannot alter the query.
    	return db.query(TABLE_AGREE, new String[] {KEY_ROWID, KEY_TIME,
        						KEY_VERSION}, KEY_VERSION + " = ?", new String[] {String.valueOf(version)},
        				null,
        				null,
        				null);
    }
    
    /**
     * True when at least one row stores exactly this version string.
     */
    public boolean hasAgreement(String version) {
    	Cursor agreement = fetchAgreement(version);
    	try {
			// A fresh cursor sits before its first row, so isAfterLast is true only when the query
			// matched no rows.
			return !agreement.isAfterLast();
    	} finally {
    		// Closed even on the early return so the cursor is never leaked.
    		agreement.close();
    	}
    }

    /**
     * Close the agreement database
     */
    public void close() {
        dbHelper.close();
    }


    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String databaseName, int databaseVersion) {
            super(context, databaseName, null, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(AGREE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Uses "if not exists", so running it on an existing database leaves the stored
        	// agreements untouched.
        	db.execSQL(AGREE_CREATE);
        }
    }
}
