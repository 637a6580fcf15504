/*
 * Holds the immutable fields of one product license, either passed in directly or decoded from a
 * key plus a licensee name. The decoding constructor builds a DefaultLicenseDecryptor, rejects the
 * key unless the trimmed name matches the key's name hash, and copies the decoded values into
 * primitive fields, with Long.MAX_VALUE for a missing expiration date. The variant byte drives
 * both the display name from variantNameForByte and the sort order used by compareTo, through a
 * private priority table. toString and toHtml render the fields as text.
 */
package com.nortetix.license.client;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

public class License implements Serializable,Comparable<License> {
    private final int orderID;
    private final short productCode;
    private final short version;
    /**
     * The three dates are milliseconds since the Java epoch, with Long.MAX_VALUE standing for no
     * limit.
     */
    private final long maxReleaseDate;
    private final long expirationDate;
    private final long orderDate;
    private final byte variant;
    private final String encryptedKey;
    private final String registeredTo;

    /**
     * Variant codes carried in a key; variantNameForByte and getRegistrationPriority each map
     * these values.
     */
    public static final byte DEMO_VARIANT = (byte)0;
    public static final byte STANDARD_VARIANT = (byte)1;
    public static final byte ENTERPRISE_VARIANT = (byte)2;
    public static final byte DEVELOPER_VARIANT = (byte)3;
    public static final byte DEVELOPER_ENTERPRISE_VARIANT = (byte)4;
    public static final byte FBA_ENTERPRISE_VARIANT = (byte)5;
    public static final byte PROFESSIONAL_EDITION_VARIANT = (byte)6;
    public static final byte FREE_VARIANT = (byte)7;
    public static final byte SINGLE_USER_VARIANT = (byte)8;
    public static final byte BLACKLISTED_VARIANT = (byte)0x7f;

    /**
     * Product code whose missing max release date DefaultLicenseDecryptor derives from the order
     * date.
     */
    public static final int PORTFOLIO_PRODUCT_CODE = 35;

    /**
     * Leading character of a key, which selects its decoding and payload layout.
     */
    public static final char ALGORITHM_VERSION_B = 'B';
    public static final char ALGORITHM_VERSION_C = 'C';
    public static final char ALGORITHM_VERSION_D = 'D';

    /**
     * Stores the given values as they are, with no decoding, name check or validation.
     */
    public License(int orderID, short productCode, short version, byte variant, long orderDate, long expirationDate, long maxReleaseDate, String licenseKey, String companyName) {
        this.orderID = orderID;
        this.productCode = productCode;
        this.version = version;
        this.variant = variant;
        this.orderDate = orderDate;
        this.expirationDate = expirationDate;
        this.maxReleaseDate = maxReleaseDate;
        this.encryptedKey = licenseKey;
        this.registeredTo = companyName;
    }


    /** Create a license from an encrypted key and registeredTo company/user/whatever. */
    public License(String encryptedKey, String registeredTo) throws  IllegalArgumentException, InvalidLicenseException {
        this.encryptedKey = encryptedKey;
        // Surrounding spaces are removed before the hash check and are not stored; a null name is
        // left as is and makes isRegisteredTo throw NullPointerException.
        if (registeredTo != null) { registeredTo = registeredTo.trim(); }

        // Throws InvalidLicenseException if the key is empty, malformed or fails its checksum.
        DefaultLicenseDecryptor decryptor = new DefaultLicenseDecryptor(encryptedKey);

        if (!decryptor.isRegisteredTo(registeredTo)) {
            throw new InvalidLicenseException("The license key is valid, but the registered to name was entered incorrectly.", encryptedKey, registeredTo);
        }
        this.registeredTo = registeredTo;
        this.orderID = decryptor.getOrderId().intValue();
        this.productCode = decryptor.getProductId().shortValue();
        this.version = decryptor.getVersion().shortValue();
        this.variant = decryptor.getVariant();
        // For B and C keys this may fall back to the decryptor's order-number lookup.
        this.orderDate = decryptor.getOrderDate().getTime();
        this.expirationDate = (decryptor.getExpirationDate() == null) ? Long.MAX_VALUE : decryptor.getExpirationDate().getTime();
        // Already in milliseconds, with a value derived by the decryptor when the key has none.
        this.maxReleaseDate = decryptor.getMaxReleaseDate();
    }

    /** The order ID this license was issued for. */
    public int getOrderID() { return orderID; }

    /** The product code indicates which product the license is valid for. */
    public short getProductCode() { return productCode; }

    public short getVersion() { return version; }

    /**
     * A value representing the type of license (demo, standard, enterprise, etc.)
     * See the *_VARIANT constants in this class for the defined values.
     */
    public byte getVariant() { return variant; }

    /**
     * The date when the license key expires, or Long.MAX_VALUE if it does not expire.
     */
    public long getExpirationDate() { return expirationDate; }

    /** The latest release date covered by this license key. For portfolio without an encoded date this is one year after the order date. */
    public long getMaxReleaseDate() { return maxReleaseDate; }

    /**
     * The encrypted license key.
     */
    public String getEncryptedKey() { return encryptedKey; }

    /** The name of the company or individual the license is registered to */
    public String getRegisteredTo() { return registeredTo; }


    public String getVariantName() {
        return variantNameForByte(variant);
    }

    /**
     * Unmapped bytes still yield a name that includes the raw value; for example, 9 gives "Unknown
     * License Type 9".
     */
    public static String variantNameForByte(byte variantByte) {
        switch (variantByte)
        {
            case License.DEMO_VARIANT:
                return "Demo version";
            case License.STANDARD_VARIANT:
                return "Standard License";
            case License.ENTERPRISE_VARIANT:
                return "Enterprise License";
            case License.DEVELOPER_VARIANT:
                return "Developer License (Workgroup)";
            case License.DEVELOPER_ENTERPRISE_VARIANT:
                return "Solution Bundling License";
            case License.FBA_ENTERPRISE_VARIANT:
                return "FBA Member License";
            case License.PROFESSIONAL_EDITION_VARIANT:
                return "Professional Edition";
            case License.FREE_VARIANT:
                return "Free License";
            case License.SINGLE_USER_VARIANT:
                return "Single User License";
            case License.BLACKLISTED_VARIANT:
                return "Disabled";

            default:
                return "Unknown License Type " + variantByte;
        }
    }

    public boolean isPortfolio() {
        return getProductCode() == PORTFOLIO_PRODUCT_CODE;
    }

    /**
     * Sorts ascending by priority, so demo (0) compared with standard (30) gives -30 and sorts
     * first; the subtraction cannot overflow because priorities lie between 0 and 100.
     */
    public int compareTo(License o) {
        return getRegistrationPriority() - o.getRegistrationPriority();
    }

    /**
     * The ranking differs from the numeric codes: free and single-user rank below standard, and
     * developer sits between standard and enterprise. The blacklisted code 0x7f and any unknown
     * value fall to the default of 100.
     */
    private int getRegistrationPriority() {
        switch (variant) {
            case 0: return 0;    // demo
            case 7: return 10;   // free
            case 8: return 20;   // single-user
            case 1: return 30;
            case 3: return 40;   // dev
            case 2: return 50;
            case 4: return 60;
            case 5: return 70;   // fba ee
            case 6: return 80;   // PE
            default: return 100; // disabled or unknown
        }
    }

    public String toString() {
        return "License{" +
                "orderID=" + orderID +
                ", productCode=" + productCode +
                ", version=" + version +
                ", maxReleaseDate=" + maxReleaseDate +
                ", expirationDate=" + expirationDate +
                ", variant=" + variant +
                ", encryptedKey='" + encryptedKey + '\'' +
                ", registeredTo='" + registeredTo + '\'' +
                '}';
    }


    public String toHtml() {
        // Uses the default locale's medium date format, so output varies by locale, and a license
        // with no expiration shows the date for Long.MAX_VALUE.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return "<table>" +
                "<tr><td>registeredTo</td><td>"+registeredTo+"</td></tr>" +
                "<tr><td>registeredTo</td><td>"+registeredTo+"</td></tr>" +
                "<tr><td>expirationDate</td><td>"+ df.format(new Date(expirationDate)) +"</td></tr>" +
                "<tr><td>maxReleaseDate</td><td>"+ df.format(new Date(maxReleaseDate)) +"</td></tr>" +
                "<tr><td>orderDate</td><td>"+ df.format(new Date(orderDate)) +"</td></tr>" +
                "<tr><td>orderId</td><td>"+orderID+"</td></tr>" +
                "<tr><td>productCode</td><td>"+productCode+"</td></tr>" +
                "<tr><td>variant</td><td>"+variant+"</td></tr>" +
                "<tr><td>version</td><td>"+version+"</td></tr>" +
                "</table>";
    }

    /**
     * Milliseconds, taken from the decryptor or from the first constructor.
     */
    public long getOrderDate() {
        return orderDate;
    }
}
