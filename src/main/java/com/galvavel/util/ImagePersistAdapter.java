/*
 * Saves captured pictures as JPEG files under a configured image directory and records in a SQLite
 * database which contacts each image file belongs to. The constructor opens the database at once,
 * creating or upgrading it through the nested helper, so the other methods can use the shared db
 * handle until close is called. savePicture inserts a placeholder row into the temp image table
 * and uses the returned row id as the new file's name, then downsamples and compresses the bytes
 * into that file. The image map table links contact ids to file path strings; the link, unlink,
 * fetch and delete methods read and change those rows by path or contact id.
 */
package com.galvavel.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Stores captured pictures in the image directory and keeps a mapping between
 * contacts and image files. Each new picture gets its file name from a row id
 * in the temp image table.
 */
public class ImagePersistAdapter {

	/**
	 * Temp image table whose autoincrement ids name new picture files; this class only ever writes
	 * -1 into its position column.
	 */
	private static final String TABLE_IMAGE = "tempImage";

	private static final String TABLE_IMAGE_CREATE = "create table if not exists " + TABLE_IMAGE
			+ " (_id integer primary key autoincrement, position integer not null)";

	public static final String KEY_ROWID = "_id";

	private static final String KEY_POSITION = "position";

	public static final String KEY_FILENAME = "filename";

	public static final String KEY_PERSONID = "personId";

	private static final String TABLE_IMAGE_MAP = "imageMap";

	/**
	 * Each map row pairs one contact id with one file path, so a file may be linked to several
	 * contacts and a contact to several files.
	 */
	private static final String TABLE_IMAGE_MAP_CREATE = "create table if not exists "
			+ TABLE_IMAGE_MAP
			+ " (_id integer primary key autoincrement, personId integer not null, filename text not null)";

	/**
	 * This table only supports legacy code.
	 */
	private static final String TABLE_V1_PERM_IMAGE = "image";

	/**
	 * Only used when converting from the v1 database.
	 */
	public static final String KEY_PARENTID = "parentId";

	/**
	 * Required only from v1 to v2 upgrade. This is the old permanent image
	 * table. New table uses filenames in a map. This stores file ids.
	 */
	private static final String TABLE_V1_PERM_IMAGE_CREATE = "create table if not exists "
			+ TABLE_V1_PERM_IMAGE
			+ " (_id integer primary key autoincrement, parentId integer not null, position integer not null)";

	/**
	 * Writable database opened in the constructor and shared by all instance methods; it stays
	 * usable until close() closes the helper.
	 */
	private SQLiteDatabase db;

	private static final int databaseVersion = 2;

	private static final String databaseName = "IMAGES";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private String v1directory;

		DatabaseHelper(Context ctx, String databaseName, int databaseVersion, String v1directory) {
			super(ctx, databaseName, null, databaseVersion);
			this.v1directory = v1directory;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_IMAGE_CREATE);
			db.execSQL(TABLE_IMAGE_MAP_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			/*
			 * The V1 table (image) in which file names were ids in database
			 * (contact ids to boot) must now be moved to tempImage + imageMap
			 */
			db.execSQL(TABLE_IMAGE_CREATE);
			db.execSQL(TABLE_IMAGE_MAP_CREATE);

			// The v1 table is created if absent so the query below works even when it never
			// existed, in which case nothing is copied.
			if (oldVersion <= 1) {
				db.execSQL(TABLE_V1_PERM_IMAGE_CREATE);
				/*
				 * Auto-convert of entries from version 1
				 */
				Cursor c = db.query(TABLE_V1_PERM_IMAGE, null, null, null, null, null, null);
				try {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						// The v1 row id was the file's base name, so a row with id 12 and parentId
						// 5 becomes a map entry with personId 5 and filename v1directory +
						// "/12.jpg".
						long filename = DbUtil.readLong(c, KEY_ROWID);
						long personId = DbUtil.readLong(c, KEY_PARENTID);
						/*
						 * Add entry to the new style table.
						 */
						ContentValues values = new ContentValues();
						values.put(KEY_FILENAME, v1directory + "/" + filename + ".jpg");
						values.put(KEY_PERSONID, personId);
						db.insert(TABLE_IMAGE_MAP, null, values);
						c.moveToNext();
					}
				} finally {
					c.close();
				}
			}
		}
	}

	private String imageDirectory;

	private DatabaseHelper dbHelper;

	private String imageSuffix;

	public ImagePersistAdapter(Context ctx, String v1imageDirectory, String imageDirectory,
			String imageSuffix) {
		this.imageDirectory = imageDirectory;
		this.imageSuffix = imageSuffix;
		dbHelper = new DatabaseHelper(ctx, databaseName, databaseVersion, v1imageDirectory);
		// Getting the writable database here runs onCreate or onUpgrade as needed, so the tables
		// exist before any other method runs.
		db = dbHelper.getWritableDatabase();
	}

	/*
	 * START temp image stuff.
	 */

	public File savePicture(byte[] data) {
		// The insert's id, e.g. 42, names the file; the row is inserted before the directory is
		// checked, so the id is used up even when the method then returns null.
		long rowId = createTempImageRecord();
		File imageFile = getImageFile(rowId);
		if (imageFile == null)
			return null;
		/*
		 * Downsample so that neither side exceeds the limit, then save as JPEG.
		 */
		final int LIMIT = 1600;
		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		// With inJustDecodeBounds only the width and height are read and no pixels are allocated,
		// so the sample size can be chosen before the full decode.
		boundsOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, boundsOptions);
		int height = boundsOptions.outHeight;
		int width = boundsOptions.outWidth;
		// The sample size rounds up so each side fits within 1600, e.g. a 4000x3000 picture gives
		// max(5599/1600, 4599/1600) = max(3, 2) = 3.
		int sampleSize = ImageSampleUtil.getSampleSizeWithMaxBound(width, height, LIMIT, LIMIT);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		try {
			OutputStream outStream = new ThreadSafeOutputStream(new FileOutputStream(imageFile));
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
			} finally {
				outStream.close();
			}
		} catch (IOException ioex) {
			// This package's Log writes nothing while its debug flag is false; the null return
			// tells the caller no file was saved.
			Log.e(this, "exception while opening", ioex);
			return null;
		}
		bm.recycle();
		System.gc();
		return imageFile;
	}

	/**
	 * Returns the directory, creating it and any parents on first use; null means it could not be
	 * made, and getImageFile passes that null on to savePicture.
	 */
	public File createStorageDir() {
		File storageFile = new File(imageDirectory);
		if (!storageFile.exists()) {
			boolean mkdirResult = storageFile.mkdirs();
			if (!mkdirResult) {
				Log.e(this, "Cannot create directory " + imageDirectory);
				return null;
			}
		}
		return storageFile;
	}

	private File getImageFile(long rowId) {
		File storageDir = createStorageDir();
		if (storageDir == null)
			return null;
		// The name depends only on the row id and suffix, e.g. row 42 with suffix "jpg" gives
		// 42.jpg in the image directory.
		return new File(storageDir, rowId + "." + imageSuffix);
	}

	private long createTempImageRecord() {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_POSITION, -1);
		return db.insert(TABLE_IMAGE, null, initialValues);
	}

	/*
	 * START saved image stuff
	 */

	public List<File> fetchImages(long personId) {
		// Grouping by filename returns each linked path once even if duplicate rows exist for this
		// contact.
		Cursor c = db.query(TABLE_IMAGE_MAP, new String[] { KEY_FILENAME }, KEY_PERSONID + "="
				+ personId, null, KEY_FILENAME, null, null);
		try {
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned.
			c.moveToFirst();
			List<File> result = new LinkedList<File>();
			while (!c.isAfterLast()) {
				String filename = DbUtil.readString(c, KEY_FILENAME);
				File file = new File(filename);
				result.add(file);
				c.moveToNext();
			}
			return result;
		} finally {
			c.close();
		}
	}

	/**
	 * This closes the shared db handle, so no other method of this instance can use the database
	 * afterwards.
	 */
	public void close() {
		dbHelper.close();
	}

	public void deleteFile(File item) {
		// Rows are matched by absolute path, so only links stored with that exact string are
		// removed; the file itself is deleted afterwards whether or not any row matched.
		db.delete(TABLE_IMAGE_MAP, KEY_FILENAME + "=?", new String[] { item.getAbsolutePath() });
		item.delete();
	}

	public List<Long> fetchContacts(String filename) {
		LinkedList<Long> list = new LinkedList<Long>();
		// Grouping by personId lists each contact once for this path.
		Cursor c = db.query(TABLE_IMAGE_MAP, new String[] { KEY_PERSONID }, KEY_FILENAME + "=?",
				new String[] { filename }, KEY_PERSONID, null, null);
		c.moveToFirst();
		try {
			while (!c.isAfterLast()) {
				long personId = DbUtil.readLong(c, KEY_PERSONID);
				list.add(personId);
				c.moveToNext();
			}
			return list;
		} finally {
			c.close();
		}
	}

	public void linkContactAndImage(long personId, String filename) {
		// Deleting the same pair first keeps at most one row per contact and file, so linking
		// twice still leaves a single link.
		unlinkContactAndImage(personId, filename);
		ContentValues cv = new ContentValues();
		cv.put(KEY_PERSONID, personId);
		cv.put(KEY_FILENAME, filename);
		/*
		 * Link the new value.
		 */
		db.insert(TABLE_IMAGE_MAP, null, cv);
	}

	/**
	 * Removes only the given pair; other contacts linked to the same file keep their rows, and the
	 * file stays on disk.
	 */
	public void unlinkContactAndImage(long personId, String filename) {
		db.delete(TABLE_IMAGE_MAP, KEY_PERSONID + "=? and " + KEY_FILENAME + "=?",
				new String[] { Long.toString(personId), filename });
	}

}
