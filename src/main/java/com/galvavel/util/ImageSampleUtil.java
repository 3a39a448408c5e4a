package com.galvavel.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Decodes images at reduced size and keeps cached JPEG thumbnails in per-directory thumb folders.
 */
public class ImageSampleUtil {

	/**
	 * This only gives sample size. It does nothing else. You need to convert
	 * this to an actual image. The sampled image stays at least as large as
	 * the bound on one side; the result is never below 1.
	 */
	public static int getSampleSizeWithMinBound(int picWidth, int picHeight, int minWidth,
			int minHeight) {
		// Integer division rounds down, so the sampled image keeps at least the bound on the
		// smaller ratio. For example, 3000x2000 with bound 400x400 gives min(7, 5) = 5. A zero
		// bound throws ArithmeticException.
		int widthSampleSize = picWidth / minWidth;
		int heightSampleSize = picHeight / minHeight;

		return Math.max(Math.min(widthSampleSize, heightSampleSize), 1);
	}

	/**
	 * This only gives sample size. It does nothing else. You need to convert
	 * this to an actual image. The sampled image fits within the bound on both
	 * sides; the result is never below 1.
	 */
	public static int getSampleSizeWithMaxBound(int imageWidth, int imageHeight, int boundWidth,
			int boundHeight) {
		// prepare to scale the image down.
		int max = Math.max((imageWidth + boundWidth - 1) / boundWidth, (imageHeight + boundHeight
				- 1)
				/ boundHeight);
		// Zero or unknown dimensions give 0 above, so this floor keeps the sample size valid at 1.
		return Math.max(max, 1);
	}

	public static Bitmap decodeUriWithMaxBound(ContentResolver resolver, Uri uri, int boundWidth,
			int boundHeight) throws IOException {
		/*
		 * Decode image size. This is just the size, nothing has yet been
		 * decoded.
		 */
		int sampleSize = 0;
		{
			BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
			boundsOptions.inJustDecodeBounds = true;
			// The bounds pass consumes the stream, so the same uri is opened again for the real
			// decode.
			InputStream boundsStream = resolver.openInputStream(uri);
			try {
				BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
			} finally {
				boundsStream.close();
			}
			int height = boundsOptions.outHeight;
			int width = boundsOptions.outWidth;
			sampleSize = ImageSampleUtil.getSampleSizeWithMaxBound(width, height, boundWidth,
					boundHeight);
		}

		/*
		 * Open the stream a second time to decode the sampled image.
		 */
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inSampleSize = sampleSize;
			// RGB_565 uses two bytes per pixel and drops alpha, halving memory compared with
			// ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			InputStream stream = resolver.openInputStream(uri);
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(stream, null, options);
			} finally {
				stream.close();
			}
			return bitmap;
		}
	}

	public static Bitmap decodeFileWithMaxBound(String filename, int boundWidth, int boundHeight) {
		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		boundsOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, boundsOptions);
		int height = boundsOptions.outHeight;
		int width = boundsOptions.outWidth;
		int sampleSize = ImageSampleUtil
				.getSampleSizeWithMaxBound(width, height, boundWidth, boundHeight);
		return decodeFile(filename, sampleSize);
	}

	private static Bitmap decodeFile(String filename, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(filename, options);
	}

	public static Bitmap decodeUri(ContentResolver resolver, Uri thumbUri, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = null;
		try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(thumbUri, "r")) {
			FileDescriptor fd = pfd.getFileDescriptor();
			bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
		} catch (FileNotFoundException ex) {
			// The uri cannot be opened; return null.
		} catch (IOException ex) {
			// Closing the descriptor failed; the decoded bitmap is still returned.
		}
		return bitmap;
	}

	public static void rotateFile(String filename, int angle) throws IOException {
		Bitmap oldBitmap = BitmapFactory.decodeFile(filename);
		final Matrix m = new Matrix();
		// Rotates about the center. createBitmap sizes the output to the rotated bounds, so 90
		// degrees swaps width and height.
		m.setRotate(angle, ((float) oldBitmap.getWidth()) / 2, ((float) oldBitmap.getHeight()) / 2);
		Bitmap bitmap = Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(), oldBitmap
				.getHeight(), m, true);
		// The source is freed before compressing so both full-size bitmaps are not kept longer
		// than needed, unless createBitmap handed it back as the result, as it may for angle 0.
		if (bitmap != oldBitmap) {
			oldBitmap.recycle();
		}
		System.gc();
		// Overwrites the original file in place as JPEG at quality 75, whatever its previous
		// format.
		FileOutputStream os = new FileOutputStream(filename);
		ThreadSafeOutputStream handledOs = new ThreadSafeOutputStream(os);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, handledOs);
			bitmap.recycle();
			System.gc();
		} finally {
			handledOs.close();
		}
	}

	// Files ending in 3gp are decoded as video.
	public static Bitmap decodeFileWithMinBound(String filename, int boundWidth, int boundHeight) {
		// Matches any name ending in "3gp", with or without a dot before it.
		if (filename.endsWith("3gp")) {
			return decodeVideoFileWithMinBound(filename);
		} else {
			return decodeImageFileWithMinBound(filename, boundWidth, boundHeight);
		}
	}

	public static Bitmap decodeImageFileWithMinBound(String filename, int boundWidth, int boundHeight) {
		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		boundsOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, boundsOptions);
		int height = boundsOptions.outHeight;
		int width = boundsOptions.outWidth;
		int sampleSize = ImageSampleUtil
				.getSampleSizeWithMinBound(width, height, boundWidth, boundHeight);
		return decodeFile(filename, sampleSize);
	}

	private static Bitmap decodeVideoFileWithMinBound(String filename) {
		Bitmap bitmap = null;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(filename);
			bitmap = mmr.getFrameAtTime();
		} catch (IllegalArgumentException ex) {
			// Assume this is a corrupt video file
		} catch (RuntimeException ex) {
			// Assume this is a corrupt video file.
		} finally {
			try {
				mmr.release();
			} catch (RuntimeException | IOException ex) {
				// Ignore failures while cleaning up.
			}
		}
		return bitmap;
	}

	private static Bitmap decodeVideoFile(Context context, Uri uri) {
		Bitmap bitmap = null;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(context, uri);
			bitmap = mmr.getFrameAtTime();
		} catch (IllegalArgumentException ex) {
			// Assume this is a corrupt video file
		} catch (RuntimeException ex) {
			// Assume this is a corrupt video file.
		} finally {
			try {
				mmr.release();
			} catch (RuntimeException | IOException ex) {
				// Ignore failures while cleaning up.
			}
		}
		return bitmap;
	}

	public static int getScaledWidthToDesiredHeight(int width, int height, int desiredHeight) {
		// The product is done in long to avoid int overflow. For example, 4000x3000 scaled to
		// height 300 gives 400. A height of 0 throws ArithmeticException.
		return (int) (((long) width * desiredHeight) / height);
	}

	/**
	 * Thumbs are cached under the same file name in the thumb folder mapped from the original's
	 * parent directory. Synchronized so concurrent callers do not create and delete the same thumb
	 * file at once.
	 */
	public static synchronized Bitmap getThumbNail(File file, Map<String, String> dirNamesMap,
			int maxWidth, int maxHeight) {
		Bitmap thumbBitmap;
		if (file.exists() && file.canRead() == true) {
			String thumbDirName = null;
			if (dirNamesMap != null) {
				thumbDirName = dirNamesMap.get(file.getParentFile().getAbsolutePath());
			}
			if (thumbDirName == null) {
				thumbBitmap = ImageSampleUtil.decodeFileWithMinBound(file.getAbsolutePath(),
						maxWidth, maxHeight);
				Log.e(ImageSampleUtil.class, "No thumb dir name specified");
			} else {
				File thumbDirFile = new File(thumbDirName);
				if (thumbDirFile.exists() == false) {
					boolean result = thumbDirFile.mkdirs();
					if (result == false) {
						Log.e(ImageSampleUtil.class, "Cannot make directory " + thumbDirName);
						return ImageSampleUtil.decodeFileWithMinBound(file.getAbsolutePath(),
								maxWidth, maxHeight);
					}
				}
				String fileName = file.getName();
				File thumbFile = new File(thumbDirFile, fileName);
				/*
				 * Do I need to recreate the file.
				 */
				boolean needToRecreate = false;
				if (thumbFile.exists() == false) {
					needToRecreate = true;
				} else {
					/*
					 * Need to recreate if thumb file preceeds actual file.
					 */
					if (thumbFile.lastModified() < file.lastModified()) {
						thumbFile.delete();
						needToRecreate = true;
					}
				}

				Log.v(ImageSampleUtil.class, "Need to recreate = " + needToRecreate);

				thumbBitmap = null;
				if (needToRecreate == false) {
					/*
					 * Try and load from thumb file.
					 */
					thumbBitmap = ImageSampleUtil.decodeImageFileWithMinBound(thumbFile
							.getAbsolutePath(), maxWidth, maxHeight);
					if (thumbBitmap == null) {
						needToRecreate = true;
						thumbFile.delete();
					} else {
						int thumbFileWidth = thumbBitmap.getWidth();
						int thumbFileHeight = thumbBitmap.getHeight();
						Log.v(ImageSampleUtil.class, "Loaded thumb with width " + thumbFileWidth
								+ " height " + thumbFileHeight);
						// Min-bound decoding keeps at least one side at the requested bound. A
						// cached thumb below it on both sides was made for a smaller request, so
						// it is rebuilt.
						if (thumbFileWidth < maxWidth && thumbFileHeight < maxHeight) {
							needToRecreate = true;
							thumbFile.delete();
						}
					}
				}
				Log.v(ImageSampleUtil.class, "Need to recreate = " + needToRecreate);
				if (needToRecreate) {
					/*
					 * Recreate from the original file.
					 */
					thumbBitmap = ImageSampleUtil.decodeFileWithMinBound(file.getAbsolutePath(),
							maxWidth, maxHeight);
					if (thumbBitmap != null) {
						try {
							FileOutputStream os = new FileOutputStream(thumbFile);
							ThreadSafeOutputStream handledOs = new ThreadSafeOutputStream(os);
							try {
								// Thumbs are saved at quality 60. A failed save only logs, and the
								// decoded bitmap is still returned.
								thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 60, handledOs);
							} finally {
								handledOs.close();
							}
						} catch (IOException ioex) {
							Log.e(ImageSampleUtil.class, "Cannot save thumb image ", ioex);
						}

					}
				}
			}
		} else {
			thumbBitmap = null;
		}
		return thumbBitmap;
	}

	public static Bitmap getVideoThumbNail(Context context, Uri uri, String name, long dateTaken,
			String thumbDirName, int maxWidth, int maxHeight) {

		Bitmap thumbBitmap;
		if (thumbDirName == null) {
			thumbBitmap = ImageSampleUtil.decodeVideoFile(context, uri);
			Log.e(ImageSampleUtil.class, "No thumb dir name specified");
		} else {
			File thumbDirFile = new File(thumbDirName);
			if (thumbDirFile.exists() == false) {
				boolean result = thumbDirFile.mkdirs();
				if (result == false) {
					Log.e(ImageSampleUtil.class, "Cannot make directory " + thumbDirName);
					return ImageSampleUtil.decodeVideoFile(context, uri);
				}
			}
			File thumbFile = new File(thumbDirFile, name);
			/*
			 * Do I need to recreate the file.
			 */
			boolean needToRecreate = false;
			if (thumbFile.exists() == false) {
				needToRecreate = true;
			} else {
				/*
				 * Need to recreate if thumb file preceeds actual file.
				 */
				if (thumbFile.lastModified() < dateTaken) {
					thumbFile.delete();
					needToRecreate = true;
				}
			}

			Log.v(ImageSampleUtil.class, "Need to recreate = " + needToRecreate);

			thumbBitmap = null;
			if (needToRecreate == false) {
				/*
				 * Try and load from thumb file.
				 */
				thumbBitmap = ImageSampleUtil.decodeImageFileWithMinBound(thumbFile
						.getAbsolutePath(), maxWidth, maxHeight);
				if (thumbBitmap == null) {
					needToRecreate = true;
					thumbFile.delete();
				} else {
					int thumbFileWidth = thumbBitmap.getWidth();
					int thumbFileHeight = thumbBitmap.getHeight();
					Log.v(ImageSampleUtil.class, "Loaded thumb with width " + thumbFileWidth
							+ " height " + thumbFileHeight);
					if (thumbFileWidth < maxWidth && thumbFileHeight < maxHeight) {
						needToRecreate = true;
						thumbFile.delete();
					}
				}
			}
			if (needToRecreate) {
				/*
				 * Recreate from the video.
				 */
				thumbBitmap = ImageSampleUtil.decodeVideoFile(context, uri);
				if (thumbBitmap != null) {
					try {
						FileOutputStream os = new FileOutputStream(thumbFile);
						ThreadSafeOutputStream handledOs = new ThreadSafeOutputStream(os);
						try {
							thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 60, handledOs);
						} finally {
							handledOs.close();
						}
					} catch (IOException ioex) {
						Log.e(ImageSampleUtil.class, "Cannot save thumb image ", ioex);
					}

				}
			}
		}
		return thumbBitmap;
	}

	public static Bitmap scaleCropImage(Bitmap original, int targetWidth, int targetHeight) {

		int width = original.getWidth();
		int height = original.getHeight();

		Bitmap largeBitmap;
		// Crops the center to the target aspect ratio, then scales. For example, 800x600 to
		// 100x100 gives newWidth 600 and newX 100.
		if ((float) width / height > (float) targetWidth / targetHeight) {
			int newWidth = height * targetWidth / targetHeight;
			int newX = (width - newWidth) / 2;
			largeBitmap = Bitmap.createBitmap(original, newX, 0, newWidth, height);
		} else if ((float) width / height < (float) targetWidth / targetHeight) {
			int newHeight = width * targetHeight / targetWidth;
			int newY = (height - newHeight) / 2;
			largeBitmap = Bitmap.createBitmap(original, 0, newY, width, newHeight);
		} else {
			largeBitmap = original;
		}
		Bitmap smallBitmap = Bitmap.createScaledBitmap(largeBitmap, targetWidth, targetHeight, true);
		// Only the intermediate crop is freed; the caller still owns original.
		if (largeBitmap != original) {
			largeBitmap.recycle();
		}
		return smallBitmap;
	}

	/**
	 * Make a square out of the thumb. Returns null when there is no thumb, as getThumbNail does.
	 */
	public static Bitmap getSquareThumbnail(File file, Map<String, String> dirNamesMap,
			int squareSize) {
		Bitmap thumb = getThumbNail(file, dirNamesMap, squareSize, squareSize);
		if (thumb == null) {
			return null;
		}
		Bitmap square = crop(thumb, squareSize);
		// The uncropped thumb is freed here, unless crop handed it back; the caller owns the
		// returned square.
		if (square != thumb) {
			thumb.recycle();
		}
		return square;
	}

	public static Bitmap crop(Bitmap bitmap, int squareSize) {
		Bitmap largeBitmap;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width > height) {
			// Center square on the shorter side. For example, 800x600 gives x = 400 - 300 = 100
			// and a 600x600 crop.
			largeBitmap = Bitmap.createBitmap(bitmap, width / 2 - height / 2, 0, height, height);
		} else {
			largeBitmap = Bitmap.createBitmap(bitmap, 0, height / 2 - width / 2, width, width);
		}
		Bitmap smallBitmap = Bitmap.createScaledBitmap(largeBitmap, squareSize, squareSize, true);
		// Only the intermediate crop is freed. The platform may hand back a square source as the
		// crop, and a crop already at the size as the result; the caller owns both.
		if (largeBitmap != bitmap && largeBitmap != smallBitmap) {
			largeBitmap.recycle();
		}
		return smallBitmap;
	}

	public static void clearStaleThumbs(File dirName, File thumbDirName) {
		if (thumbDirName.exists()) {
			/*
			 * Delete thumbs whose original is missing or newer than the thumb.
			 */
			File[] itemList = thumbDirName.listFiles();
			for (File item : itemList) {
				File file = new File(dirName, item.getName());
				// A thumb is dropped when its original is gone or was modified after the thumb was
				// written.
				if (file.exists() == false || file.lastModified() > item.lastModified()) {
					item.delete();
				}
			}
		}
	}

	public static void clearStaleThumbs(Map<String, String> allPictureDirsToThumbDirs) {
		for (String pictureDir : allPictureDirsToThumbDirs.keySet()) {
			clearStaleThumbs(new File(pictureDir), new File(allPictureDirsToThumbDirs.get(pictureDir)));
		}
	}

	/**
	 * Delete the corresponding thumb file if it exists.
	 */
	public static boolean deleteThumbNail(String thumbDir, String filename) {
		File thumbFile = new File(thumbDir + "/" + filename);
		return thumbFile.delete();
	}

	public static boolean deleteThumbNail(Map<String, String> dirNamesMap, File file) {
		boolean result;
		// Returns false without touching any thumb when the original is missing or unreadable.
		if (file.exists() && file.canRead() == true) {
			String thumbDirName = null;
			if (dirNamesMap != null) {
				thumbDirName = dirNamesMap.get(file.getParentFile().getAbsolutePath());
			}
			if (thumbDirName == null) {
				result = false;
			} else {
				File thumbDirFile = new File(thumbDirName);
				if (thumbDirFile.exists() == false) {
					result = false;
				} else {
					String fileName = file.getName();
					File thumbFile = new File(thumbDirFile, fileName);

					result = thumbFile.delete();
				}
			}
		} else {
			result = false;
		}
		return result;
	}

}
