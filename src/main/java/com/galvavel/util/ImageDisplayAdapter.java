/*
 * Supplies gallery or list views for a list of image files, keeping only files that exist when the
 * list is given. Each row decodes its image on the calling thread within the maximum gallery
 * bounds and sizes the view to the bitmap's width at that height; when no image exists a single
 * placeholder view inflated from defaultResource is shown instead. getFilePosition and
 * getImageFileAt map between absolute paths and positions in the filtered list.
 */
package com.galvavel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ImageDisplayAdapter extends BaseAdapter {
	private Context context;
	private List<File> imageFiles;
	private final int maxWidthInGallery;
	private final int maxHeightInGallery;
	private int defaultResource;
	/**
	 * Parent used when inflating the placeholder, separate from the parent passed to getView.
	 */
	private ViewGroup parent;

	public ImageDisplayAdapter(Context c, ViewGroup parent, List<File> images, int defaultResource,
			int maxWidthInGallery, int maxHeightInGallery) {
		super();
		context = c;
		imageFiles = getExistingImages(images);
		this.defaultResource = defaultResource;
		this.maxWidthInGallery = maxWidthInGallery;
		this.maxHeightInGallery = maxHeightInGallery;
		this.parent = parent;
	}

	private List<File> getExistingImages(List<File> imageFiles) {
		List<File> result = new LinkedList<File>();
		for (File imageFile : imageFiles) {
			// Existence is checked once here; files deleted later stay in the list until
			// changeImages is called.
			if (imageFile.exists()) {
				result.add(imageFile);
			}
		}
		return result;
	}

	public void changeImages(List<File> images) {
		this.imageFiles = getExistingImages(images);
		this.notifyDataSetChanged();
	}

	public int getCount() {
		int size = imageFiles.size();
		// Reports one row for an empty list so the placeholder can be shown; getView treats any
		// position at or past the list size as that placeholder.
		return size == 0 ? 1 : size;
	}

	public Object getItem(int position) {
		// Returns the position itself, not the File; getImageFileAt gives the file.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		View result;

		if (imageFiles.size() <= position) {
			final String NO_PICTURE_TAG = "NOPICTURE";
			// The tag marks placeholder views, so a recycled one is reused without inflating
			// again.
			if (convertView != null && NO_PICTURE_TAG.equals(convertView.getTag())) {
				result = convertView;
			} else {
				LayoutInflater inflater = LayoutInflater.from(this.context);
				result = inflater.inflate(this.defaultResource, this.parent, false);
				Gallery.LayoutParams params = new Gallery.LayoutParams(this.maxWidthInGallery, this.maxHeightInGallery);
				result.setLayoutParams(params);
				result.setTag(NO_PICTURE_TAG);
			}
		} else {
			// Views are tagged with their file's absolute path; a recycled view already showing this
			// file is returned without decoding again.
			File file = imageFiles.get(position);
			final String thisPath = file.getAbsolutePath();
			ImageView imageView;
			// A recycled placeholder is no ImageView, so a new one is made for it.
			if (convertView instanceof ImageView) {
				if (thisPath.equals(convertView.getTag())) {
					return convertView;
				}
				imageView = (ImageView) convertView;
			} else {
				imageView = new ImageView(this.context);
			}

			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			final int requiredWidth = this.maxWidthInGallery;
			final int requiredHeight = this.maxHeightInGallery;

			// Setup imageView dimensions
			Bitmap bitmap = ImageSampleUtil.decodeFileWithMinBound(thisPath, requiredWidth, requiredHeight);
			if (bitmap != null) {
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				// The view takes the required height and the width computed from the bitmap's
				// dimensions for that height; only Gallery and AbsListView parents get new layout
				// params.
				int desiredWidth = ImageSampleUtil.getScaledWidthToDesiredHeight(bitmapWidth, bitmapHeight, requiredHeight);
				if (parent instanceof Gallery) {
					Gallery.LayoutParams params = new Gallery.LayoutParams(desiredWidth, requiredHeight);
					imageView.setLayoutParams(params);
				} else if (parent instanceof AbsListView) {
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(desiredWidth, requiredHeight);
					imageView.setLayoutParams(params);
				}
			}
			// A failed decode sets a null bitmap, yet the view is still tagged with the path, so a
			// later call for the same file with this view returns it without decoding.
			imageView.setImageBitmap(bitmap);
			imageView.setTag(thisPath);
			result = imageView;
		}
		return result;
	}

	/**
	 * Compares against absolute paths; returns -1 when nothing matches and the first match when
	 * paths repeat.
	 */
	public int getFilePosition(String file) {
		int position = 0;
		for (File imageFile : imageFiles) {
			if (file.equals(imageFile.getAbsolutePath())) {
				return position;
			}
			position++;
		}
		return -1;
	}

	public File getImageFileAt(int position) {
		// Out-of-range positions, including the placeholder's position 0 on an empty list, give
		// null.
		return 0 <= position && position < imageFiles.size() ? imageFiles.get(position) : null;
	}

}
