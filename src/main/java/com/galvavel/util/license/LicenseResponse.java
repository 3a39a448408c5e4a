/*
 * Carries the masked value back to the client; equality compares only that value, which is what
 * verifyResponse uses to match the decrypted reply against the expected one.
 */
package com.galvavel.util.license;

import java.io.Serializable;

class LicenseResponse implements Serializable {
    private static final long serialVersionUID = 1001762974664911192L;

    private long value;

    public LicenseResponse(long value) {
        this.value = value;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) return false;
        if (!(o instanceof LicenseResponse)) return false;
        final LicenseResponse response = (LicenseResponse) o;
        return value == response.value;
    }
}
