/*
 * Wraps a random long sent from client to provider: the client encrypts the challenge object, the
 * provider decrypts it and returns the encrypted masked value, and the client checks that reply
 * against its own masked copy.
 */
package com.galvavel.util.license;

import com.galvavel.util.Log;
import com.galvavel.util.RsaUtil;

import java.io.IOException;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.security.Key;

class LicenseChallenge implements Serializable {
    private static final long serialVersionUID = 735328021236400578L;

    private long value;

    public LicenseChallenge(long value) {
        this.value = value;
    }

    public String getChallengeString(final Key key) throws IOException {
        return RsaUtil.encryptObject(key, this);
    }

    public boolean verifyResponse(final Key key, final String responseString) {
        if (responseString == null) return false;
        try {
            // A reply that cannot be decrypted, or that is not a LicenseResponse, ends in the
            // catch block, so any such failure counts as a rejected license.
            final LicenseResponse response = (LicenseResponse) RsaUtil.decryptObject(key, responseString);
            return this.toResponse().equals(response);
        } catch (Exception e) {
            Log.e(this, "Cannot decrypt", e);
            return false;
        }
    }

    public static String getResponseString(final Key key, final String challengeString) throws OptionalDataException, ClassNotFoundException, IOException {
        // Runs on the provider side, with the key that pairs with the client's.
        final LicenseChallenge challengeObject = (LicenseChallenge) RsaUtil.decryptObject(key, challengeString);
        final LicenseResponse responseObject = challengeObject.toResponse();
        return RsaUtil.encryptObject(key, responseObject);
    }

    // The expected answer is the challenge value XORed with a fixed mask.
    private LicenseResponse toResponse() {
        return new LicenseResponse(value ^ 0x123456);
    }
}
