/*
 * Runs LicenseClient against a content provider registered under com.example.key, which hands
 * queries to a LicenseProvider built with a public key that the test sets. The client holds a
 * private key as a string. The licence holds only when that key pairs with the provider's public
 * key. It is refused for another pair, for an authority with no provider, and for a key string
 * that decodes but holds no key.
 */
package com.galvavel.util.license;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galvavel.util.RsaUtil;

import java.security.KeyPair;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseClientTest {

	/** The key app's provider: it hands each query to a LicenseProvider holding its public key. */
	public static class KeyAppProvider extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; it must be set before
		 * setupContentProvider, which runs onCreate.
		 */
		static String publicKey;
		private LicenseProvider licenseProvider;

		public boolean onCreate() {
			licenseProvider = new LicenseProvider(publicKey);
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return licenseProvider.query(uri, projection, selection, args, sortOrder);
		}

		/**
		 * Only query is used; the other operations do nothing.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private boolean query(String uri, KeyPair pair) {
		return new LicenseClient(activity, uri, RsaUtil.getKeyAsString(pair.getPrivate())).queryLicense();
	}

	@Test
	public void licenceHoldsOnlyForTheMatchingKeyPair() throws Exception {
		KeyPair pair = RsaUtil.generateKeyPair();
		KeyAppProvider.publicKey = RsaUtil.getKeyAsString(pair.getPublic());
		Robolectric.setupContentProvider(KeyAppProvider.class, "com.example.key");
		assertTrue(query("content://com.example.key/licence", pair));
		// A fresh pair's private key does not match the provider's public key, so the licence is
		// refused.
		assertFalse(query("content://com.example.key/licence", RsaUtil.generateKeyPair()));
		// No provider answers for com.example.none, so the query finds nothing and the licence is
		// refused.
		assertFalse(query("content://com.example.none/licence", pair));
		// Decodes, but holds no key.
		String noKey = new String(Base64.encode(new byte[] { 1, 2, 3 }));
		assertFalse(new LicenseClient(activity, "content://com.example.key/licence", noKey).queryLicense());
	}
}
