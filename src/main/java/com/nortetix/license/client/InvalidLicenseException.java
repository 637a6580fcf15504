package com.nortetix.license.client;

/**
 * Thrown when a license key can't be read, doesn't match the product, or is no longer valid.
 * It keeps the key (and the registered-to name, where known) that was refused.
 */
public class InvalidLicenseException extends Exception {
    private final String licenseKey;
    private final String registeredTo;

    public InvalidLicenseException(String message, String licenseKey) {
        this(message, licenseKey, (String) null);
    }

    public InvalidLicenseException(String message, String licenseKey, String registeredTo) {
        super(message);
        this.licenseKey = licenseKey;
        this.registeredTo = registeredTo;
    }

    public InvalidLicenseException(String message, String licenseKey, Throwable cause) {
        super(message, cause);
        this.licenseKey = licenseKey;
        this.registeredTo = null;
    }

    public InvalidLicenseException(String message, License license) {
        this(message, license.getEncryptedKey(), license.getRegisteredTo());
    }

    public String getLicenseKey() { return licenseKey; }

    public String getRegisteredTo() { return registeredTo; }
}
