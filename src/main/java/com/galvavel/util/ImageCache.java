/*
 * Caches decoded bitmaps by absolute path and fills the cache on one background thread started by
 * the constructor. getBitmap records the requested file plus the displayed and pre-cache lists,
 * then waits on the cache map until the worker has stored that file. The worker picks the next
 * missing path in priority order (requested, displayed, pre-cache), decodes it outside the lock,
 * stores it, wakes waiters and then evicts and recycles entries outside those three sets. The
 * cache map is the lock and wait/notify monitor for the shared fields; stop marks the cache
 * stopped, recycles the entries and wakes both sides so they return null.
 */
package com.galvavel.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Caches bitmaps for files, loading them on a background thread: first the
 * requested file, then the displayed files, then the files to pre-cache.
 */

@SuppressWarnings("boxing")
public class ImageCache {

	private final Map<String, CacheEntry> cache;
	private final int width;
	private final int height;
	/**
	 * Selects the worker's decode path: a thumbnail lookup through dirToThumb when true, a bounded
	 * decode of the file itself when false.
	 */
	private final boolean isIcon;
	private final Map<String, String> dirToThumb;

	/**
	 * Path most recently requested by getBitmap; the worker loads it before anything else, and
	 * pageOut always keeps it.
	 */
	private String fileNow;
	private boolean isStopped;
	private Collection<File> filesToDisplay;
	private Collection<File> filesToCache;
	private final Thread imageLoaderThread;

	private static class CacheEntry {
		private boolean isDead = false;
		private final String filename;
		private final Bitmap bitmap;

		public CacheEntry(String filename, Bitmap bitmap) {
			super();
			this.filename = filename;
			this.bitmap = bitmap;
		}

		public String getFilename() {
			return filename;
		}

		public Bitmap getBitmap() {
			// Once recycled, the entry reports no bitmap instead of a recycled one.
			return isDead ? null : bitmap;
		}

		public void recycleBitmap() {
			if (bitmap != null) {
				bitmap.recycle();
			}
			isDead = true;
		}
	}

	public ImageCache(Context context, boolean isIcon, int width, int height, Map<String, String> dirToThumb) {
		super();
		this.isIcon = isIcon;
		this.width = width;
		this.height = height;
		this.dirToThumb = dirToThumb;
		imageLoaderThread = new Thread(new ImageLoadingWorker());
		cache = new HashMap<String, CacheEntry>();
		imageLoaderThread.start();
	}

	/**
	 * Blocks the caller until the worker has loaded this file. A failed decode still stores an
	 * entry with a null bitmap, so the loop ends and null is returned, as it is after stop.
	 */
	public Bitmap getBitmap(File file, Collection<File> filesToDisplay, Collection<File> filesToCache) {
		synchronized (cache) {
			if (isStopped) {
				return null;
			}
			String absolutePath = file.getAbsolutePath();
			fileNow = absolutePath;
			this.filesToDisplay = filesToDisplay;
			this.filesToCache = filesToCache;
			int count = 0;
			// Rechecked after each wait, since stop ends the worker that would store the entry.
			while (!isStopped) {
				CacheEntry current = cache.get(absolutePath);
				if (current != null) {
					Bitmap result = current.getBitmap();
					Log.v(this, "Returning bitmap after "+count+" retries");
					return result;
				}
				count++;
				try {
					// Wakes the worker, which may be waiting for a new request, before this thread
					// waits for the entry to appear.
					cache.notifyAll();
					cache.wait();
				} catch (InterruptedException e) {
					Log.v(this, "Interrupted");
					return null;
				}
			}
			return null;
		}
	}

	private void pageOut() {
		synchronized (cache) {
			Set<String> filesNeeded = new HashSet<String>();
			filesNeeded.add(fileNow);
			for (File file : this.filesToDisplay) {
				filesNeeded.add(file.getAbsolutePath());
			}
			for (File file : this.filesToCache) {
				filesNeeded.add(file.getAbsolutePath());
			}
			Set<String> filesNotNeeded = new HashSet<String>();
			for (String filename : cache.keySet()) {
				if (!filesNeeded.contains(filename)) {
					filesNotNeeded.add(filename);
				}
			}
			// Keys are collected first and removed afterwards, so the key set is not changed while
			// it is being iterated.
			for (String filename : filesNotNeeded) {
				CacheEntry removed = cache.remove(filename);
				removed.recycleBitmap();
			}
		}
	}

	private String getNextFileToCache() {
		synchronized (cache) {
			while (true) {
				if(isStopped){
					Log.v(this, "getNextFile: stopped");
					return null;
				}
				if (fileNow != null) {
					Log.v(this, "First priority");
					CacheEntry current = cache.get(fileNow);
					if (current == null) {
						return fileNow;
					}
				}
				if (filesToDisplay != null) {
					Log.v(this, "Second priority");
					for (File file : filesToDisplay) {
						String absolutePath = file.getAbsolutePath();
						CacheEntry current = cache.get(absolutePath);
						if (current == null) {
							return absolutePath;
						}
					}
				}
				if (filesToCache != null) {
					Log.v(this, "Third priority");
					for (File file : filesToCache) {
						String absolutePath = file.getAbsolutePath();
						CacheEntry current = cache.get(absolutePath);
						if (current == null) {
							return absolutePath;
						}
					}
				}
				// Every wanted file is cached, so the worker sleeps until getBitmap or stop
				// notifies.
				try {
					cache.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
	}

	private class ImageLoadingWorker implements Runnable {

		@Override
		public void run() {
			while (true) {
				String filename = getNextFileToCache();
				if (filename == null) {
					Log.v(this, "image loading worker stopped");
					return;
				}
				// Decoding runs without the lock, so getBitmap callers and stop are not blocked
				// while a file is decoded.
				Bitmap bitmap;
				if (isIcon) {
					Log.v(ImageCache.this, "is icon");
					bitmap = ImageSampleUtil.getThumbNail(new File(filename), dirToThumb, width, height);
				} else {
					Log.v(ImageCache.this, "is not icon");
					bitmap = ImageSampleUtil.decodeFileWithMinBound(filename, width, height);
				}
				Log.v(ImageCache.this, "Paged in "+filename);
				synchronized (cache) {
					// A bitmap decoded after stop is recycled and not stored, since stop already
					// recycled the stored entries.
					if (isStopped) {
						if (bitmap != null) {
							bitmap.recycle();
						}
					} else {
						CacheEntry entry = new CacheEntry(filename, bitmap);
						// Storing even a null bitmap marks the path as done for
						// getNextFileToCache, which would otherwise pick it again.
						cache.put(filename, entry);
						cache.notifyAll();
					}
				}
				pageOut();
			}
		}
	}

	public void stop() {
		synchronized (cache) {
			isStopped = true;
			for (CacheEntry entry : cache.values()) {
				entry.recycleBitmap();
			}
			cache.notifyAll();
		}
	}

}
