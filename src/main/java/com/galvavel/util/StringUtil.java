package com.galvavel.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class StringUtil {

	/**
	 * Returns the whole text found at the url (http:, https: or file:), or null when it cannot be
	 * read.
	 */
	public static String readUrl( Context context, String url) {
		try {
			InputStream inputStream = new URL( url).openStream();
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte tbuf[] = new byte[1024];
				for( int b; ( b = inputStream.read( tbuf)) >= 0 ; ) {
					bos.write( tbuf, 0, b);
				}
				return bos.toString( "UTF-8");
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			Log.e( StringUtil.class, "Cannot read " + url, e);
			return null;
		}
	}
}
