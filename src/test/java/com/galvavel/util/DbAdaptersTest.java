/*
 * Checks the two database adapters under Robolectric. SettingDbAdapter must keep typed values
 * across instances, store a default when a missing key is read, and keep one row per key.
 * AgreementDbAdapter must find an agreement only by its exact version once one is recorded, and
 * return its rows with time and version.
 */
package com.galvavel.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdaptersTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void settingsSurviveReopening() {
		SettingDbAdapter settings = new SettingDbAdapter(context);
		settings.setString("name", "first");
		settings.setString("name", "second");
		settings.setBoolean("on", true);
		settings.setInteger("count", 42);
		settings.close();

		settings = new SettingDbAdapter(context);
		assertEquals("second", settings.getString("name", null));
		assertTrue(settings.getBoolean("on", false));
		assertEquals(42, settings.getInteger("count", 0));
		settings.close();
		// The raw settings table is opened to show that writing "name" twice updated its row
		// instead of adding a second one.
		SQLiteDatabase db = context.openOrCreateDatabase("settings", 0, null);
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "settings", "settingKey = ?", new String[] { "name" }));
		db.close();
	}

	@Test
	public void missingSettingStoresItsDefault() {
		SettingDbAdapter settings = new SettingDbAdapter(context);
		// Reading a missing key writes the given default, so the later read with 9 still returns
		// the stored 7.
		assertFalse(settings.keyExists("size"));
		assertEquals(7, settings.getInteger("size", 7));
		assertTrue(settings.keyExists("size"));
		assertEquals(7, settings.getInteger("size", 9));
		settings.close();
	}

	@Test
	public void agreementsAreFoundOnceRecorded() {
		AgreementDbAdapter agreements = new AgreementDbAdapter(context).open();
		assertFalse(agreements.hasAgreement("1.0"));
		agreements.createAgreement(1234L, "1.0");
		assertTrue(agreements.hasAgreement("1.0"));
		// A version string built to widen a query pasted together from text must match nothing.
		assertFalse(agreements.hasAgreement("1.0' or '1'='1"));
		Cursor rows = agreements.fetchAllAgreements();
		assertTrue(rows.moveToFirst());
		assertEquals(1234L, DbUtil.readLong(rows, AgreementDbAdapter.KEY_TIME));
		assertEquals("1.0", DbUtil.readString(rows, AgreementDbAdapter.KEY_VERSION));
		assertFalse(rows.moveToNext());
		rows.close();
		agreements.close();
	}
}
