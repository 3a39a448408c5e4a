/*
 * Answers challenges on the provider side: query decrypts the challenge passed as the selection
 * string with the public key and returns the encrypted response in a one-row cursor under
 * COLUMN_RESULT.
 */
package com.galvavel.util.license;

import android.database.Cursor;
import android.net.Uri;

import com.galvavel.util.Log;
import com.galvavel.util.RsaUtil;
import com.galvavel.util.SingleRowCursor;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

public class LicenseProvider {

    public static final String COLUMN_RESULT = "result";

    private PublicKey key;

    public LicenseProvider(final String publicKeyString) {
        try {
            // If parsing fails, key stays null and only a message is logged.
            key = RsaUtil.getPublicKeyFromString(publicKeyString);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            Log.e(this, "Cannot get key");
        }
    }

    public Cursor query(Uri uri, String[] projection, String challengeString, String[] selectArgs, String sortOrder) {
        try {
            final String responseString = LicenseChallenge.getResponseString(key, challengeString);
            return new SingleRowCursor(new String[] { COLUMN_RESULT }, new Object[] { responseString });
        } catch (Exception e) {
            Log.e(this, "Cannot decrypt", e);
            // A failed decryption still yields one row, holding null, which the client's
            // verifyResponse rejects.
            return new SingleRowCursor(new String[] { COLUMN_RESULT }, new Object[] { null });
        }
    }
}
