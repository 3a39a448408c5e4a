/*
 * Asks a content provider, reached by its URI, to prove it holds the matching key: queryLicense
 * sends an encrypted random challenge as the query's selection string and accepts only a first-row
 * result that decrypts to the expected answer.
 */
package com.galvavel.util.license;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.galvavel.util.DbUtil;
import com.galvavel.util.Log;
import com.galvavel.util.RsaUtil;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

public class LicenseClient {

    private static final Random random = new SecureRandom();

    private Activity activity;

    private String providerUri;

    private PrivateKey key;

    public LicenseClient(final Activity activity, final String licenseProviderUri, final String privateKeyString) {
        this.activity = activity;
        this.providerUri = licenseProviderUri;

        try {
            // If the key string cannot be parsed, key stays null and every later queryLicense call
            // returns false.
            key = RsaUtil.getPrivateKeyFromString(privateKeyString);
        } catch (NoSuchAlgorithmException e) {
            Log.e(this, "No algorithm", e);
        } catch (InvalidKeySpecException e) {
            Log.e(this, "invalid key spec", e);
        }
    }

    public boolean queryLicense() {
        try {
            if (key == null) return false;

            // A fresh random value on each call means an old reply is not the expected answer for
            // a new challenge.
            final LicenseChallenge challenge = new LicenseChallenge(random.nextLong());
            final String challengeString = challenge.getChallengeString(key);
            final Cursor cursor = activity.getContentResolver().query(Uri.parse(providerUri),
                    null, challengeString, null, null);
            if (cursor == null) return false;

            try {
                cursor.moveToFirst();
                // An empty cursor means no answer, so the license is refused.
                if (cursor.isAfterLast()) return false;

                final String responseString = DbUtil.readString(cursor, LicenseProvider.COLUMN_RESULT);
                return challenge.verifyResponse(key, responseString);
            } finally {
                // Closing in finally releases the cursor on every return path.
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(this, "Cannot get response", e);
            return false;
        }
    }
}
