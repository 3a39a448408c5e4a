package com.galvavel.util;

import java.io.File;

public class ImageFile implements Comparable<ImageFile> {
	private long id;
	private int position;
	private boolean isTemp;
	private File galvavelCreatedFile;

	/**
	 * A null file is rejected, so getGalvavelCreatedFile is non-null unless the setter is later
	 * given null.
	 */
	public ImageFile(long _id, int _position, boolean _isTemp, File _createdFile) {
		if (_createdFile == null) {
			throw new IllegalArgumentException("Both created and imported files are null");
		}
		id = _id;
		position = _position;
		isTemp = _isTemp;
		galvavelCreatedFile = _createdFile;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the position
	 */
	public int getPosition() {
		return this.position;
	}

	/**
	 * @param position
	 *            the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * @return the isTemp
	 */
	public boolean isTemp() {
		return this.isTemp;
	}

	/**
	 * @param isTemp
	 *            the isTemp to set
	 */
	public void setTemp(boolean isTemp) {
		this.isTemp = isTemp;
	}

	/**
	 * @return the galvavelCreatedFile
	 */
	public File getGalvavelCreatedFile() {
		return this.galvavelCreatedFile;
	}

	/**
	 * @param galvavelCreatedFile
	 *            the galvavelCreatedFile to set
	 */
	public void setGalvavelCreatedFile(File galvavelCreatedFile) {
		this.galvavelCreatedFile = galvavelCreatedFile;
	}

	/**
	 * Orders by position, then by id, then puts the non-temp file before the temp one. Only equal
	 * position, id and isTemp compare as 0.
	 */
	@Override
	public int compareTo(ImageFile another) {
		if (this.position != another.position) {
			return this.position - another.position;
		} else if (id < another.id) {
			return -1;
		} else if (id == another.id) {
			if (this.isTemp == another.isTemp) {
				return 0;
			} else if (this.isTemp) {
				return 1;
			} else {
				return -1;
			}
		} else {
			return 1;
		}
	}
}
