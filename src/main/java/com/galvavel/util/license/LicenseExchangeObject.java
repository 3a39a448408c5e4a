/*
 * Holds a single long that toResponse turns into its masked counterpart, using the same mask as
 * LicenseChallenge; two instances are equal when their values match.
 */
package com.galvavel.util.license;

import java.io.Serializable;

public class LicenseExchangeObject implements Serializable {
    private static final long serialVersionUID = 735328021236400578L;

    private long value;

    public LicenseExchangeObject(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public LicenseExchangeObject toResponse() {
        return new LicenseExchangeObject(value ^ 0x123456);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) return false;
        if (!(o instanceof LicenseExchangeObject)) return false;
        final LicenseExchangeObject object = (LicenseExchangeObject) o;
        return value == object.value;
    }
}
