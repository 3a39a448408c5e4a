/*
 * Lists the files of a set of directories for an AdapterView, newest first, and hands subclasses
 * each row's file together with the visible slice and a wider slice to pre-load. The constructor
 * and reloadContent rebuild the list by scanning each readable directory through the filter and
 * dropping excluded absolute paths; reloadContent then notifies observers. getView derives both
 * slices from the AdapterView's first visible position and child count before delegating to the
 * abstract getView.
 */
package com.galvavel.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class DirectoryDisplayAdapter extends BaseAdapter {

	private ArrayList<File> files;

	private AdapterView<?> view;
	/**
	 * Absolute paths, so exclusion matches files by path and not by File identity.
	 */
	private Set<String> filesToExclude;
	private Set<String> dirs;
	private FilenameFilter filter;

	public DirectoryDisplayAdapter(AdapterView<?> view, Set<String> dirs, FilenameFilter filter) {
		this(view, dirs, null, filter);
	}

	public DirectoryDisplayAdapter(AdapterView<?> view, Set<String> dirs, Collection<File> filesToExclude,
			FilenameFilter filter) {
		this.view = view;
		this.dirs = dirs;
		this.filter = filter;
		// Exclusions must be set before the scan, since changeDirContent reads filesToExclude.
		setFilesToExclude(filesToExclude);
		changeDirContent(dirs, filter);
	}

	private void setFilesToExclude(Collection<File> filesToExclude) {
		this.filesToExclude = new HashSet<String>();
		if (filesToExclude != null) {
			for (File file : filesToExclude) {
				this.filesToExclude.add(file.getAbsolutePath());
			}
		}
	}

	private void changeDirContent(Set<String> dirs, FilenameFilter filter) {
		Log.v(this, "changeDirContent: start");
		this.files = new ArrayList<File>();
		for (String dir : dirs) {
			File importDir = new File(dir);
			// Missing, non-directory or unreadable entries are skipped.
			if (importDir.isDirectory() && importDir.canRead()) {
				File[] allfiles = importDir.listFiles(filter);
				for (File file : allfiles) {
					String absolutePath = file.getAbsolutePath();
					if (!filesToExclude.contains(absolutePath)) {
						files.add(file);
					}
				}
			}
		}
		Log.v(this, "changeDirContent: sort");
		// newest first, ties broken by path
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File object1, File object2) {
				// Example: a file modified at 200 sorts before one modified at 100 (compare
				// returns -1); equal times fall back to absolute path order, so the order is
				// deterministic for a given directory content.
				return object1 == object2 ? 0
						: object1.lastModified() < object2.lastModified() ? 1 : object1.lastModified() > object2
								.lastModified() ? -1 : object1.getAbsolutePath().compareTo(object2.getAbsolutePath());
			}
		});
		Log.v(this, "changeDirContent: end");
	}

	public void reloadContent() {
		changeDirContent(dirs, filter);
		notifyDataSetChanged();
	}

	public int getCount() {
		int count = files.size();
		Log.v(this, "Count is " + count);
		return count;
	}

	public Object getItem(int position) {
		return files.get(position);
	}

	public File getFile(int index) {
		return files.get(index);
	}

	public long getItemId(int position) {
		// The id is just the position, so ids change whenever reloadContent reorders the files.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final File file = getFile(position);
		Log.v(this, "Position " + position);
		int firstVisiblePosition = view.getFirstVisiblePosition();
		int visibleElements = view.getChildCount();
		// Before any child is laid out the child count is 0, so 20 visible rows are assumed.
		if (visibleElements == 0) {
			visibleElements = 20;
		}
		Log.v(this, "firstVisiblePosition " + firstVisiblePosition);
		int lastVisiblePosition = firstVisiblePosition + visibleElements - 1;
		if (lastVisiblePosition >= files.size()) {
			lastVisiblePosition = files.size() - 1;
		}
		Log.v(this, "lastVisiblePosition " + lastVisiblePosition);
		List<File> filesToDisplay = files.subList(firstVisiblePosition, lastVisiblePosition + 1);
		// Example: first visible 30 with 10 visible rows gives display positions 30 to 39 and a
		// cache window from 10 to 60, each end clamped to the list bounds; subList takes an
		// exclusive end, hence the +1.
		int firstCachedPosition = firstVisiblePosition - visibleElements * 2;
		if (firstCachedPosition < 0) {
			firstCachedPosition = 0;
		}
		Log.v(this, "firstCachedPosition " + firstCachedPosition);
		int lastCachedPosition = firstVisiblePosition + visibleElements * 3;
		if (lastCachedPosition >= files.size()) {
			lastCachedPosition = files.size() - 1;
		}
		Log.v(this, "lastCachedPosition " + lastCachedPosition);
		List<File> filesToCache = files.subList(firstCachedPosition, lastCachedPosition + 1);
		return getView(file, filesToDisplay, filesToCache, convertView, parent);
	}

	protected abstract View getView(File file, List<File> visibleFiles, List<File> preCachedFiles, View convertView,
			ViewGroup parent);
}
