package com.nortetix.license.client;

/**
 * Thrown when a license key can't be read, doesn't match the product, or is no longer valid.
 */
public class InvalidLicenseException extends Exception {
    /**
     * A checked exception, so every caller must handle or declare it.
     */
    public InvalidLicenseException(String message, String licenseKey) {
        super(message);
    }

    public InvalidLicenseException(String message, String licenseKey, String registeredTo) {
        super(message);
    }

    /**
     * The cause is kept, so its stack trace appears with this one.
     */
    public InvalidLicenseException(String message, String licenseKey, Throwable cause) {
        super(message, cause);
    }

    public InvalidLicenseException(String message, License license) {
        super(message);
    }
}
