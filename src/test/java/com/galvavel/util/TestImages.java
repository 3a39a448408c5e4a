package com.galvavel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Bitmaps, JPEGs made from them with Bitmap.compress, and the sizes that files decode to. */
class TestImages {

	static Bitmap bitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	static byte[] jpegBytes(int width, int height) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap(width, height).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
		return bytes.toByteArray();
	}

	static File jpeg(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpegBytes(width, height));
		}
		return file;
	}

	/** "widthxheight" of a bitmap. */
	static String size(Bitmap bitmap) {
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	/** "widthxheight" of the image in a file. */
	static String size(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		return options.outWidth + "x" + options.outHeight;
	}
}
