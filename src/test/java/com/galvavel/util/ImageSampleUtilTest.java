/*
 * Checks ImageSampleUtil's sizing arithmetic and its decoding, rotating, cropping and thumbnail
 * handling on JPEGs written into a temporary folder. Thumbnails go to a folder mapped from the
 * picture's folder and keep the picture's name. The thumbnail test walks them through creation,
 * reuse, deletion and clearing of stale ones. Video frames come from Robolectric's
 * ShadowMediaMetadataRetriever, so no real video is read.
 */
package com.galvavel.util;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class ImageSampleUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void sampleSizes() {
		// A min bound keeps both sides at or above it: 3000x2000 by 5 is 600x400, while 6 would
		// drop the short side to 333. A picture already under the bound keeps sample 1.
		assertEquals(5, ImageSampleUtil.getSampleSizeWithMinBound(3000, 2000, 400, 400));
		assertEquals(1, ImageSampleUtil.getSampleSizeWithMinBound(300, 200, 400, 400));
		// A max bound needs both sides within it: 3264 / 2 = 1632 is too big and 3264 / 3 = 1088
		// fits. Zero sizes give 1.
		assertEquals(3, ImageSampleUtil.getSampleSizeWithMaxBound(3264, 2448, 1600, 1600));
		assertEquals(1, ImageSampleUtil.getSampleSizeWithMaxBound(0, 0, 1600, 1600));
		// Width keeps the 4:3 ratio at the asked height: 4000 * 300 / 3000 = 400.
		assertEquals(400, ImageSampleUtil.getScaledWidthToDesiredHeight(4000, 3000, 300));
	}

	@Test
	public void decodesFollowTheBounds() throws Exception {
		File file = TestImages.jpeg(folder.newFile("a.jpg"), 800, 600);
		ContentResolver resolver = context.getContentResolver();
		// 800x600 within 300 needs a divisor of 3, so 266x200 (800 / 3 = 266.67 truncated). At
		// least 300 allows 2, so 400x300. Within 200 by uri needs 4, so 200x150. decodeUri with 2
		// halves to 400x300.
		assertEquals("266x200", TestImages.size(ImageSampleUtil.decodeFileWithMaxBound(file.getPath(), 300, 300)));
		assertEquals("400x300", TestImages.size(ImageSampleUtil.decodeFileWithMinBound(file.getPath(), 300, 300)));
		assertEquals("200x150", TestImages.size(ImageSampleUtil.decodeUriWithMaxBound(resolver, Uri.fromFile(file), 200, 200)));
		assertEquals("400x300", TestImages.size(ImageSampleUtil.decodeUri(resolver, Uri.fromFile(file), 2)));
	}

	@Test
	public void rotateSwapsWidthAndHeight() throws Exception {
		File file = TestImages.jpeg(folder.newFile("r.jpg"), 400, 200);
		// Rotation writes back to the same file, so the 400x200 JPEG reads 200x400 afterwards.
		ImageSampleUtil.rotateFile(file.getPath(), 90);
		assertEquals("200x400", TestImages.size(file));
	}

	@Test
	public void cropsHaveTheAskedSize() {
		// crop gives a square of the asked side whether the source is wide or tall, and
		// scaleCropImage fills the exact 60x30 from either shape.
		assertEquals("50x50", TestImages.size(ImageSampleUtil.crop(TestImages.bitmap(300, 200), 50)));
		assertEquals("50x50", TestImages.size(ImageSampleUtil.crop(TestImages.bitmap(200, 300), 50)));
		assertEquals("60x30", TestImages.size(ImageSampleUtil.scaleCropImage(TestImages.bitmap(400, 100), 60, 30)));
		assertEquals("60x30", TestImages.size(ImageSampleUtil.scaleCropImage(TestImages.bitmap(100, 400), 60, 30)));

		// The platform may hand back a square source as the crop; the caller still owns it.
		Bitmap square = TestImages.bitmap(60, 60);
		ImageSampleUtil.crop(square, 50);
		assertFalse(square.isRecycled());
	}

	@Test
	public void thumbsAreMadeReusedAndCleared() throws Exception {
		File dir = folder.newFolder("pictures");
		File thumbs = new File(folder.getRoot(), "thumbs");
		Map<String, String> map = new HashMap<>();
		// Thumbs for the pictures folder go to a separate thumbs folder, under the picture's own
		// file name.
		map.put(dir.getAbsolutePath(), thumbs.getPath());
		File a = TestImages.jpeg(new File(dir, "a.jpg"), 800, 600);
		File b = TestImages.jpeg(new File(dir, "b.jpg"), 800, 600);

		// An 800x600 picture bounded below by 100x100 gives a 133x100 thumb, returned and written
		// to disk at once.
		assertEquals("133x100", TestImages.size(ImageSampleUtil.getThumbNail(a, map, 100, 100)));
		File thumbA = new File(thumbs, "a.jpg");
		assertEquals("133x100", TestImages.size(thumbA));
		// A thumb that is newer than its original and big enough is used as it is.
		TestImages.jpeg(thumbA, 120, 110);
		assertEquals("120x110", TestImages.size(ImageSampleUtil.getThumbNail(a, map, 100, 100)));
		assertEquals("100x100", TestImages.size(ImageSampleUtil.getSquareThumbnail(b, map, 100)));
		File thumbB = new File(thumbs, "b.jpg");

		// Deleting a's thumb leaves b's in place; a's is made again next so the clearing step has
		// both to choose from.
		assertTrue(ImageSampleUtil.deleteThumbNail(map, a));
		assertFalse(thumbA.exists());
		assertTrue(thumbB.exists());
		ImageSampleUtil.getThumbNail(a, map, 100, 100);
		// Once b's picture is gone, clearStaleThumbs removes b's thumb but keeps a's, and asking
		// for b's thumb in either shape gives null.
		b.delete();
		ImageSampleUtil.clearStaleThumbs(map);
		assertFalse(thumbB.exists());
		assertTrue(thumbA.exists());
		assertNull(ImageSampleUtil.getThumbNail(b, map, 100, 100));
		assertNull(ImageSampleUtil.getSquareThumbnail(b, map, 100));
	}

	@Test
	public void videoFramesBecomeThumbs() throws Exception {
		String video = new File(folder.getRoot(), "v.3gp").getPath();
		// A 64x48 frame is already under the 10x10 bound and comes back at its own size.
		ShadowMediaMetadataRetriever.addFrame(video, 1, TestImages.bitmap(64, 48));
		assertEquals("64x48", TestImages.size(ImageSampleUtil.decodeFileWithMinBound(video, 10, 10)));

		Uri uri = Uri.parse("content://media/video/5");
		ShadowMediaMetadataRetriever.addFrame(context, uri, 1, TestImages.bitmap(32, 24));
		String thumbs = new File(folder.getRoot(), "thumbs").getPath();
		// getVideoThumbNail returns the frame and also writes it into the thumbs folder under the
		// given name.
		assertEquals("32x24", TestImages.size(ImageSampleUtil.getVideoThumbNail(context, uri, "v.jpg", 0, thumbs, 10, 10)));
		assertEquals("32x24", TestImages.size(new File(thumbs, "v.jpg")));
	}
}
