/*
 * Exercises the image adapters and the cache behind them under Robolectric, on small JPEGs written
 * into a temporary folder with chosen modification times. The grid test maps each picture folder
 * to its own thumbnail folder and checks the order of files, thumbnail sizes on screen and on
 * disk, reloading and stopping. A second test holds the ImageSampleUtil class lock so a loader
 * stays busy, which lets stop be seen waking a caller that waits for its file. The others cover
 * the lists handed to DirectoryDisplayAdapter, the gallery adapter's sizing and lookups, and how
 * ImageFile sorts.
 */
package com.galvavel.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Writes a 400x300 JPEG under the temporary root, creating any subfolders, and sets its
	 * modification time so each test fixes the newest-first order itself.
	 */
	private File jpeg(String name, long modified) throws Exception {
		File file = TestImages.jpeg(new File(folder.getRoot(), name), 400, 300);
		file.setLastModified(modified);
		return file;
	}

	/**
	 * The casts fail for anything but an ImageView holding a BitmapDrawable, so the check after
	 * stop expects such a drawable with a null bitmap rather than no drawable.
	 */
	private static Bitmap shownBitmap(View imageView) {
		return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
	}

	@Test
	public void gridShowsThumbsOfTheFoldersNewestFirst() throws Exception {
		// By time the order is b1, a2, a1; a.png is a JPEG too but fails the .jpg suffix, and a2,
		// passed in the list argument, is expected to be left out, which leaves two files.
		File a1 = jpeg("a/a1.jpg", 1000000);
		File a2 = jpeg("a/a2.jpg", 2000000);
		jpeg("a/a.png", 3000000);
		File b1 = jpeg("b/b1.jpg", 4000000);
		Map<String, String> map = new HashMap<>();
		map.put(a1.getParent(), folder.getRoot() + "/thumbs/a");
		map.put(b1.getParent(), folder.getRoot() + "/thumbs/b");
		GridView grid = new GridView(context);
		ImageGridViewAdapter adapter = new ImageGridViewAdapter(context, grid, map, Arrays.asList(a2), ".jpg");
		assertEquals(2, adapter.getCount());
		assertEquals(b1, adapter.getFile(0));
		assertEquals(a1, adapter.getFile(1));

		// A 400x300 picture at a height of 100 is 400 * 100 / 300 = 133.33 wide, truncated to 133,
		// and the same thumb is also expected on disk under the picture's name in the mapped
		// folder.
		assertEquals("133x100", TestImages.size(shownBitmap(adapter.getView(1, null, grid))));
		assertEquals("133x100", TestImages.size(new File(folder.getRoot(), "thumbs/a/a1.jpg")));

		// A view already tagged with the file still gets the cache's bitmap.
		ImageView tagged = new ImageView(context);
		tagged.setTag(a1.getAbsolutePath());
		assertEquals("133x100", TestImages.size(shownBitmap(adapter.getView(1, tagged, grid))));

		// A file added after construction is picked up only by reloadContent, and its later time
		// puts it first.
		File a3 = jpeg("a/a3.jpg", 5000000);
		adapter.reloadContent();
		assertEquals(a3, adapter.getFile(0));
		// After stop the view still gets a BitmapDrawable, but one with no bitmap.
		adapter.stop();
		assertNull(shownBitmap(adapter.getView(1, null, grid)));
	}

	@Test
	public void stopWakesACallerWaitingForItsFile() throws Exception {
		File file = jpeg("a.jpg", 1000000);
		ImageCache cache = new ImageCache(context, true, 80, 80, new HashMap<String, String>());
		List<Bitmap> got = new ArrayList<>();
		// The result is recorded from the caller's own thread; daemon status keeps a caller that
		// never wakes from holding the run open.
		Thread caller = new Thread(() -> got.add(cache.getBitmap(file, Arrays.asList(file), Arrays.asList(file))));
		caller.setDaemon(true);
		// The loader blocks in getThumbNail while the test holds its lock, so the caller waits.
		synchronized (ImageSampleUtil.class) {
			caller.start();
			// Polls until the caller is parked in a wait, so stop is only called once it is really
			// waiting on the loader.
			while (caller.getState() != Thread.State.WAITING) {
				Thread.sleep(10);
			}
			// Stop runs while the lock is still held, so the loader cannot finish and only stop
			// can release the caller.
			cache.stop();
		}
		// The time limit keeps a missed wakeup from hanging the run; the caller must then have
		// returned null.
		caller.join(5000);
		assertEquals(Arrays.asList((Bitmap) null), got);
	}

	@Test
	public void visibleAndCachedFilesIncludeTheLast() throws Exception {
		// With one file, position zero is both the first and the last, so both lists must still
		// contain it.
		File only = jpeg("a/only.jpg", 1000000);
		List<List<File>> handed = new ArrayList<>();
		GridView grid = new GridView(context);
		DirectoryDisplayAdapter adapter = new DirectoryDisplayAdapter(grid, Collections.singleton(only.getParent()),
				new SuffixNameFilter(".jpg")) {
			// Records the visible and cached lists instead of building a view; returning null is
			// enough for this check.
			protected View getView(File file, List<File> visible, List<File> cached, View convertView, ViewGroup parent) {
				handed.add(visible);
				handed.add(cached);
				return null;
			}
		};
		adapter.getView(0, null, grid);
		assertEquals(Arrays.asList(Arrays.asList(only), Arrays.asList(only)), handed);
	}

	@Test
	public void galleryShowsExistingFilesAtItsHeight() throws Exception {
		File one = jpeg("one.jpg", 1000000);
		File two = jpeg("two.jpg", 1000000);
		File missing = new File(folder.getRoot(), "missing.jpg");
		Gallery gallery = new Gallery(context);
		ImageDisplayAdapter adapter = new ImageDisplayAdapter(context, gallery, Arrays.asList(one, missing, two),
				android.R.layout.simple_list_item_1, 100, 80);
		// missing.jpg is never written, so only two of the three files count and the later ones
		// move up a position.
		assertEquals(2, adapter.getCount());
		View first = adapter.getView(0, null, gallery);
		View view = adapter.getView(1, null, gallery);
		assertTrue(view.getLayoutParams() instanceof Gallery.LayoutParams);
		// Width follows the picture's ratio at the gallery height: 80 * 400 / 300 = 106.67,
		// truncated to 106.
		assertEquals(106, view.getLayoutParams().width);
		assertEquals(80, view.getLayoutParams().height);
		assertEquals(1, adapter.getFilePosition(two.getAbsolutePath()));
		// Lookups by path give -1 for a file that was dropped, and getImageFileAt gives null for a
		// position outside the list.
		assertEquals(-1, adapter.getFilePosition(missing.getAbsolutePath()));
		assertEquals(two, adapter.getImageFileAt(1));
		assertNull(adapter.getImageFileAt(2));
		assertNull(adapter.getImageFileAt(-1));

		// A recycled view for the same position shows the new file after changeImages.
		File square = TestImages.jpeg(new File(folder.getRoot(), "square.jpg"), 300, 300);
		adapter.changeImages(Arrays.asList(square, one));
		// A 300x300 picture at height 80 is 80 wide, so the recycled view is resized for its new
		// file rather than keeping 106.
		assertEquals(80, adapter.getView(0, first, gallery).getLayoutParams().width);

		adapter.changeImages(Collections.<File>emptyList());
		// An empty list still reports one item, a placeholder view that is not an ImageView.
		assertEquals(1, adapter.getCount());
		// A recycled placeholder gives way to an ImageView once there are pictures.
		View placeholder = adapter.getView(0, null, gallery);
		assertFalse(placeholder instanceof ImageView);
		adapter.changeImages(Arrays.asList(one));
		assertTrue(adapter.getView(0, placeholder, gallery) instanceof ImageView);
	}

	@Test
	public void imageFilesSortByPositionThenIdThenNonTempFirst() {
		// Sorting is by the second argument first, then the first, then false before true in the
		// third: (9,0) leads on its 0, (1,1) beats (2,1) on its 1, and of the two (2,1) files the
		// false one comes first.
		File f = new File("x");
		ImageFile temp = new ImageFile(2, 1, true, f);
		ImageFile kept = new ImageFile(2, 1, false, f);
		ImageFile lowId = new ImageFile(1, 1, true, f);
		ImageFile first = new ImageFile(9, 0, true, f);
		List<ImageFile> files = new ArrayList<>(Arrays.asList(temp, kept, lowId, first));
		Collections.sort(files);
		assertEquals(Arrays.asList(first, lowId, kept, temp), files);
	}
}
