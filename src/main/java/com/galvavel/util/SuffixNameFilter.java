/*
 * Accepts a file name when it ends with any of the given suffixes, compared case-sensitively; with
 * no suffixes every name is rejected.
 */
package com.galvavel.util;

import java.io.File;
import java.io.FilenameFilter;

public class SuffixNameFilter implements FilenameFilter {

	private String suffixes[];
	
	public SuffixNameFilter( String ... aSuffixes)
	{
		suffixes = aSuffixes;
	}
	
	@Override
	public boolean accept(File dir, String filename) {
		for (String suffix : suffixes) {
			if ( filename.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

}
