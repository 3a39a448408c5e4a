/*
 * Reads typed values from the cursor's current row by column name, with overloads that copy the
 * value into ContentValues under the same name.
 */
package com.galvavel.util;

import android.content.ContentValues;
import android.database.Cursor;

public class DbUtil {

	public static long readLong(Cursor cursor, String columnName) {
		// getColumnIndexOrThrow throws IllegalArgumentException for an absent column, so a
		// misspelled name fails here instead of reading a wrong column.
		int index = cursor.getColumnIndexOrThrow(columnName);
		return cursor.getLong(index);
	}

	/**
	 * Replaces any value content already holds under that column name.
	 */
	public static void readLong(ContentValues content, Cursor cursor, String columnName) {
		content.put(columnName, readLong(cursor, columnName));
	}

	public static int readInt(Cursor cursor, String columnName) {
		int index = cursor.getColumnIndexOrThrow(columnName);
		return cursor.getInt(index);
	}

	public static void readInt(ContentValues content, Cursor cursor, String columnName) {
		content.put(columnName, readInt(cursor, columnName));
	}

	public static String readString(Cursor cursor, String columnName) {
		int index = cursor.getColumnIndexOrThrow(columnName);
		return cursor.getString(index);
	}

	public static void readString(ContentValues content, Cursor cursor, String columnName) {
		content.put(columnName, readString(cursor, columnName));
	}

	public static double readDouble(Cursor cursor, String columnName) {
		int index = cursor.getColumnIndexOrThrow(columnName);
		return cursor.getDouble(index);
	}

}
