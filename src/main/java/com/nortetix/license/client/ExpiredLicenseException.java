package com.nortetix.license.client;

/** Thrown when a license, or the demo period, has run out. */
public class ExpiredLicenseException extends InvalidLicenseException {
    /**
     * A subclass, so catching InvalidLicenseException also catches expiry.
     */
    public ExpiredLicenseException(String message, String licenseKey) {
        super(message, licenseKey);
    }
}
