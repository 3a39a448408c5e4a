/*
 * Shows the image files of the directories keyed in importToThumbMap as 80 by 80 grid cells,
 * filtered by a SuffixNameFilter built from the given suffix, with bitmaps from an icon-mode
 * ImageCache that looks up thumbnails through the same map. getView blocks until the cache has the
 * cell's file and passes the visible and pre-cache slices so the cache loads those next; stop ends
 * the cache's loader thread.
 */
package com.galvavel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ImageGridViewAdapter extends DirectoryDisplayAdapter {

	private ImageCache imageCache;
	private Context context;

	public ImageGridViewAdapter(Context context, GridView gridView, Map<String, String> importToThumbMap,
			String galvavelFileSuffix) {
		this(context, gridView, importToThumbMap, null, galvavelFileSuffix);
	}

	public ImageGridViewAdapter(Context context, GridView gridView, Map<String, String> importToThumbMap,
			List<File> imagesToExclude, String galvavelFileSuffix) {
		super(gridView, importToThumbMap.keySet(), imagesToExclude, new SuffixNameFilter(galvavelFileSuffix));
		// Icon mode with 80 by 80 bounds, matching the layout size set in getView.
		this.imageCache = new ImageCache(context, true, 80, 80, importToThumbMap);
		this.context = context;
	}

	public void stop() {
		this.imageCache.stop();
	}

	@Override
	protected View getView(File file, List<File> visibleFiles, List<File> preCachedFiles, View convertView,
			ViewGroup parent) {
		// A ImageView used as item view
		Bitmap bitmap = imageCache.getBitmap(file, visibleFiles, preCachedFiles);
		final String filename = file.getAbsolutePath();
		ImageView imageView;
		if (convertView != null) {
			// Views are tagged with the file's absolute path; a recycled view already showing this
			// file keeps its layout and gets the cache's current bitmap.
			if (filename.equals(convertView.getTag())) {
				((ImageView) convertView).setImageBitmap(bitmap);
				return convertView;
			}
			// Recycled views are cast to ImageView, relying on this adapter having created every
			// view it gets back.
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(this.context);
		}
		imageView.setLayoutParams(new AbsListView.LayoutParams(80, 80));

		imageView.setImageBitmap(bitmap);
		imageView.setTag(filename);
		return imageView;
	}
}
