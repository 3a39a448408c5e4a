/*
 * Checks SingleRowCursor, a cursor over one row given as column names and values. Each supported
 * type reads back through DbUtil at position zero, null is seen by column index, and there is no
 * second row. A float value, or fewer values than names, is refused with IllegalArgumentException.
 */
package com.galvavel.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleRowCursorTest {

	@Test
	public void rowReadsBackAtPositionZeroOnly() {
		SingleRowCursor cursor = new SingleRowCursor(new String[] { "s", "l", "i", "d", "n" },
				new Object[] { "text", 5000000000L, 7, 2.5, null });
		assertTrue(cursor.moveToFirst());
		assertEquals("text", DbUtil.readString(cursor, "s"));
		// 5000000000 is past the int range, so all 64 bits must come back.
		assertEquals(5000000000L, DbUtil.readLong(cursor, "l"));
		assertEquals(7, DbUtil.readInt(cursor, "i"));
		assertEquals(2.5, DbUtil.readDouble(cursor, "d"), 0);
		assertTrue(cursor.isNull(4));
		assertFalse(cursor.moveToNext());
		cursor.close();
	}

	@Test
	public void badValuesAreRefused() {
		assertThrows(IllegalArgumentException.class, () -> new SingleRowCursor("f", 1.5f));
		assertThrows(IllegalArgumentException.class,
				() -> new SingleRowCursor(new String[] { "a", "b" }, new Object[] { "x" }));
	}
}
