package com.nortetix.license.client;

import java.util.Date;

/** The fields that a decrypted license key yields. */
public interface LicenseDecryptor {
    Number getProductId();

    Number getVersion();

    Number getOrderId();

    Date getOrderDate();

    Byte getVariant();

    Date getExpirationDate();

    /**
     * The only date given as a long; the others come as Date.
     */
    long getMaxReleaseDate();

    boolean isRegisteredTo(String licenseeName);
}
