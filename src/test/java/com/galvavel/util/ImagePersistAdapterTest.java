/*
 * Exercises ImagePersistAdapter against its database and a pictures folder under a temporary root.
 * It checks that saved pictures are downsampled and named by their row id, that contact and image
 * links read back from either side, and that deleting a file drops its links. A hand-built version
 * 1 database checks that old image rows become links to files in the adapter's old-image folder.
 * Each test opens its own adapter through open() and closes it at the end.
 */
package com.galvavel.util;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImagePersistAdapterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	private ImagePersistAdapter open() {
		// The old-image folder /v1 is where the upgrade test expects version 1 rows to point; new
		// pictures go under the temporary root as .jpg files.
		return new ImagePersistAdapter(context, "/v1", folder.getRoot() + "/pictures", "jpg");
	}

	@Test
	public void picturesAreSavedDownsampledUnderTheirRowId() {
		ImagePersistAdapter adapter = open();
		// 2000x1200 is halved to 1000x600, while 1000x3300 is divided by three to 333x1100; the
		// files are named 1 and 2 after the rows' ids.
		File first = adapter.savePicture(TestImages.jpegBytes(2000, 1200));
		File second = adapter.savePicture(TestImages.jpegBytes(1000, 3300));
		assertEquals(new File(folder.getRoot(), "pictures/1.jpg"), first);
		assertEquals(new File(folder.getRoot(), "pictures/2.jpg"), second);
		assertEquals("1000x600", TestImages.size(first));
		assertEquals("333x1100", TestImages.size(second));
		adapter.close();
	}

	@Test
	public void contactsAndImagesLinkBothWays() throws Exception {
		ImagePersistAdapter adapter = open();
		File image = TestImages.jpeg(folder.newFile("a.jpg"), 10, 10);
		String name = image.getAbsolutePath();
		adapter.linkContactAndImage(1, name);
		// Linking the same pair twice must leave one link, so contact 1 gets the image once, and
		// the image lists contacts 1 and 2 in that order.
		adapter.linkContactAndImage(1, name);
		adapter.linkContactAndImage(2, name);
		assertEquals(Collections.singletonList(image), adapter.fetchImages(1));
		assertEquals(Arrays.asList(1L, 2L), adapter.fetchContacts(name));
		adapter.unlinkContactAndImage(2, name);
		assertEquals(Collections.singletonList(1L), adapter.fetchContacts(name));
		// Deleting through the adapter removes the file on disk and its remaining link.
		adapter.deleteFile(image);
		assertFalse(image.exists());
		assertTrue(adapter.fetchImages(1).isEmpty());
		adapter.close();
	}

	@Test
	public void version1ImagesBecomeLinks() {
		// Builds a version 1 IMAGES database by hand: rows for persons 7, 7 and 8 get
		// autoincrement ids 1, 2 and 3, which become the file names under /v1 once open() upgrades
		// it.
		SQLiteDatabase old = context.openOrCreateDatabase("IMAGES", 0, null);
		old.execSQL("create table image (_id integer primary key autoincrement, parentId integer not null,"
				+ " position integer not null)");
		for (long personId : new long[] { 7, 7, 8 }) {
			ContentValues values = new ContentValues();
			values.put("parentId", personId);
			values.put("position", 0);
			old.insert("image", null, values);
		}
		old.setVersion(1);
		old.close();
		ImagePersistAdapter adapter = open();
		assertEquals(Arrays.asList(new File("/v1/1.jpg"), new File("/v1/2.jpg")), adapter.fetchImages(7));
		assertEquals(Collections.singletonList(new File("/v1/3.jpg")), adapter.fetchImages(8));
		adapter.close();
	}
}
