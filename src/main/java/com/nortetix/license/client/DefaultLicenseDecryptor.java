/*
 * Decodes and verifies a license key string and exposes the fields packed into it. The constructor
 * first calls payloadForLicenseString, which records the leading algorithm letter in
 * algorithmVersion, decodes the rest through licenseStringToBytes, and checks a truncated MD5 of
 * the payload against the leading bytes. Only after that check are the payload fields parsed, in a
 * layout chosen by that letter. Values the key lacks are filled in lazily: getOrderDate falls back
 * to a lookup by order number, and getMaxReleaseDate derives and caches a limit from the product
 * id. isRegisteredTo checks a licensee name against the one-byte name hash in the key.
 */
package com.nortetix.license.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DefaultLicenseDecryptor implements LicenseDecryptor {

    // fields read from the decoded license payload
    private Number productId;
    /**
     * Held as Number because B and C keys read it with readShort while D keys read it with
     * readByte.
     */
    private Number version;
    private Number orderId;
    private Date orderDate;
    private Byte variant;
    private Date expirationDate;
    private Date maxReleaseDate;
    /**
     * One-byte hash of the licensee name, compared by isRegisteredTo.
     */
    private Byte companyHash;

    // exception text
    private static final String INVALID_LICENSE_STRING = "Invalid license string.";

    /**
     * Number of leading decoded bytes that hold the checksum, and also how many MD5 bytes are
     * compared.
     */
    public static final int HASH_LENGTH = 4;
    /**
     * Set as a side effect of payloadForLicenseString from the first character of the upper-cased
     * key, then read by licenseStringToBytes and the constructor to pick the decoding and the
     * field layout.
     */
    private char algorithmVersion;

    /**
     * Bytes fed into the digest before the payload for C and D keys; assigned in the static block.
     */
    public static final byte[] SALT;

    public DefaultLicenseDecryptor(String licenseString) throws InvalidLicenseException {
        // Evaluating this argument runs payloadForLicenseString, which verifies the checksum and
        // sets algorithmVersion, so the branch below sees the right letter; a bad key throws
        // before any field is read.
        ByteArrayParser parser = new ByteArrayParser(payloadForLicenseString(licenseString));
        try {
            if (algorithmVersion == License.ALGORITHM_VERSION_B || algorithmVersion == License.ALGORITHM_VERSION_C) {
                productId = parser.readShort();
                version = parser.readShort();
                variant = parser.readByte();
                companyHash = parser.readByte();
                orderId = parser.readInteger();
                // The expiration timestamp is optional in B and C keys and is read only when a
                // full 8-byte long remains; otherwise expirationDate stays null, which License
                // treats as never expiring.
                if (parser.bytesRemaining() >= 8) {
                    expirationDate = new Date(parser.readLong());
                }
                // B and C keys carry no order date; getOrderDate fills it from the order number on
                // first use.
                orderDate = null;   // lookup when needed
            } else if (algorithmVersion == License.ALGORITHM_VERSION_D) {
                productId = parser.readShort();
                version = parser.readByte();
                variant = parser.readByte();
                companyHash = parser.readByte();
                orderId = parser.readIntegerMidget();
                // Version D stores dates as day counts from the start of 2000, converted by
                // dateForDays.
                orderDate = dateForDays(parser.readShort());
                if(parser.bytesRemaining() > 0) {
                    // Bit 0x01 announces an expiration day count and bit 0x02 a max release day
                    // count, read in that order. For example, 0x03 means two counts follow with
                    // expiration first, and 0x02 means only the max release count follows. Without
                    // this byte both stay null.
                    byte fieldIdentifierBitSet = parser.readByte();

                    if((fieldIdentifierBitSet & 0x01) == 0x01) {
                        expirationDate = dateForDays(parser.readShort());
                    }
                    if((fieldIdentifierBitSet & 0x02) == 0x02) {
                        maxReleaseDate = dateForDays(parser.readShort());
                    }
                }
            } else {
                // Letters other than B, C and D are already rejected by licenseStringToBytes while
                // the payload is decoded.
                throw new IllegalStateException("Unknown algorithm version: " + algorithmVersion);
            }
        } catch(IOException e) {
            // This shouldn't happen, because the bytes have been hash checked by payloadForLicenseString.
            throw new InvalidLicenseException("License string was incorrectly formatted.", licenseString);
        }
    }

    /**
     * Builds midnight on the first day of 2000 in the default time zone and adds the day count, so
     * 0 gives that day itself and 31 the first day of the next month; a negative count moves
     * earlier, and null yields the current time.
     */
    private Date dateForDays(Short aShort) {
        if(aShort == null) {
            return new Date();
        }
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2000);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        cal.add(Calendar.DAY_OF_YEAR, aShort);
        return cal.getTime();
    }

    public String toString() {
        return "DefaultLicenseDecryptor{" +
                "productId=" + productId +
                ", version=" + version +
                ", orderId=" + orderId +
                ", expirationDate=" + expirationDate +
                ", maxReleaseDate=" + maxReleaseDate +
                ", variant=" + variant +
                ", companyHash=" + companyHash +
                '}';
    }

    // Step 1 of decryption is to split off the leading hash, verify it against the payload,
    // and return just the payload portion of the decoded bytes.
    // @throws InvalidLicenseException if the license string is empty, invalid, has the wrong length
    // or fails the hash check.
    public byte[] payloadForLicenseString(String licenseString) throws InvalidLicenseException {
        if (licenseString != null) { licenseString = licenseString.trim(); }
        if (licenseString == null || licenseString.length() == 0) {
            throw new InvalidLicenseException("License string is empty", licenseString);
        }
        // Upper-casing makes the version letter case-insensitive and hands the decoders a single
        // letter case.
        licenseString = licenseString.toUpperCase();
        algorithmVersion = licenseString.charAt(0);
        try {
            byte[] licenseBytes = licenseStringToBytes(licenseString.substring(1));
            byte[] digestBytes = new byte[HASH_LENGTH];
            // A key that decodes to fewer than HASH_LENGTH bytes makes this size negative, and the
            // NegativeArraySizeException handler below turns that into an InvalidLicenseException.
            byte[] payload = new byte[licenseBytes.length - digestBytes.length];

            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(licenseBytes);
            // The layout is checksum first, then payload, and together the two reads consume the
            // whole array.
            byteInputStream.read(digestBytes, 0, digestBytes.length);
            byteInputStream.read(payload, 0, payload.length);

            MessageDigest checksum = MessageDigest.getInstance("MD5");
            // C and D keys put the SALT bytes ahead of the payload in the digest, while a B key's
            // checksum is the plain MD5 of the payload.
            if (algorithmVersion == License.ALGORITHM_VERSION_D || algorithmVersion == License.ALGORITHM_VERSION_C) {
                checksum.reset();
                checksum.update(SALT);
            }
            byte[] payloadHashTmp = checksum.digest(payload);
            byte[] payloadHash = new byte[HASH_LENGTH];
            // Only the first HASH_LENGTH bytes of the 16-byte MD5 are kept for the comparison.
            System.arraycopy(payloadHashTmp, 0, payloadHash, 0, payloadHash.length);
            if (!MessageDigest.isEqual(payloadHash, digestBytes)) {
                throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString);
            }

            return payload;
        }
        catch (NegativeArraySizeException err) {
            throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString, err);
        }
        catch (NumberFormatException err) {
            throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString, err);
        }
        catch (IllegalArgumentException err) {
            // Catches any other IllegalArgumentException from decoding; NumberFormatException, a
            // subclass, is already handled above.
            throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString, err);
        }
        catch (NoSuchAlgorithmException err) {
            // MD5 is a standard algorithm on Java runtimes, so its absence is treated as a runtime
            // failure rather than a bad key.
            throw new RuntimeException(err);
        }
    }

    protected byte[] licenseStringToBytes(String licenseString) throws NumberFormatException, InvalidLicenseException {
        switch (algorithmVersion) {
            case License.ALGORITHM_VERSION_B:
                {
                // A B key is one base-36 number whose lowest bit is a sign flag: an odd value is
                // halved and negated, an even one only halved. For example, "3" is odd, becomes -1
                // and yields the single byte 0xFF, while "4" becomes 2 and yields 0x02.
                // toByteArray gives the minimal two's-complement bytes.
                BigInteger bigInt = new BigInteger(licenseString, 36);
                if (bigInt.testBit(0)) {
                    bigInt = bigInt.shiftRight(1).negate();
                } else {
                    bigInt = bigInt.shiftRight(1);
                }
                return bigInt.toByteArray();
                }
            case License.ALGORITHM_VERSION_C:
                return Base32.decode(licenseString);
            case License.ALGORITHM_VERSION_D:
                return Base32LicenseChars.decode(licenseString);
            default:
                throw new InvalidLicenseException("This license type is not supported. You may have switched the 'License Key' and 'Registered To' fields, or need to upgrade to a newer version of the product.", licenseString);
        }
    }

    public Number getProductId() {
        return productId;
    }

    public Number getVersion() {
        return version;
    }

    public Number getOrderId() {
        return orderId;
    }

    public Date getOrderDate() {
        // Only B and C keys reach this lookup, since D keys set orderDate during construction; the
        // result is then cached.
        if(orderDate == null) {
            orderDate = lookupOrderDateByOrderNumber();
        }
        return orderDate;
    }

    private Date lookupOrderDateByOrderNumber() {
        try {
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
            // Order number 0 has its own fixed answer. Otherwise the branches test ascending upper
            // bounds and the first bound at or above orderId wins, so 12000 skips the 11636 bound
            // and takes the 13350 branch, and numbers above every bound get the last value. The
            // texts are parsed as US short month/day/year.
            if(orderId.intValue() == 0) {
                return df.parse("7/1/10");
            } else if(orderId.intValue() <= 11636) {
                return df.parse("4/15/2009");
            } else if(orderId.intValue() <= 13350) {
                return df.parse("6/16/2009");
            } else if(orderId.intValue() <= 14713) {
                return df.parse("7/31/2009");
            } else if(orderId.intValue() <= 15851) {
                return df.parse("9/10/2009");
            } else if(orderId.intValue() <= 17097) {
                return df.parse("10/30/2009");
            } else if(orderId.intValue() <= 18850) {
                return df.parse("12/21/2009");
            } else if(orderId.intValue() <= 19518) {
                return df.parse("2/1/2010");
            } else if(orderId.intValue() <= 22097) {
                return df.parse("4/30/2010");
            } else if(orderId.intValue() <= 23662) {
                return df.parse("7/1/2010");
            } else {
                return df.parse("7/1/2010");
            }
        } catch(ParseException e) {
            // This shouldn't happen, dates are hard-coded above.
            throw new RuntimeException(e);
        }
    }

    public Byte getVariant() {
        return variant;
    }

    public Byte getCompanyHash() {
        return companyHash;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public boolean isRegisteredTo(String licenseeName) {
        if(licenseeName == null) throw new NullPointerException("licenseeName must not be null.");
        // Only the low 8 bits of String.hashCode are kept, so many different names share a hash
        // byte.
        byte hashcodeByte = (byte)licenseeName.hashCode();

        // This is the equivalent of Math.abs(), but with overflow.
        // integer zero actually maps to two byte values, 0 and -128:
        // Math.abs((byte)0) == 0; Math.abs((byte)-128) == -128;
        // 0x80 is -128, and 0x7f is +127.
        byte b = (byte)Math.abs(hashcodeByte);
        // A name whose hash byte is -128 therefore matches a stored hash of either -128 or 127.
        // Any other name compares its absolute value, so a low byte of -10 matches a stored 10.
        if(b == (byte)0x80) {
            if(companyHash == (byte)0x80) {
                return true;
            } else {
                b = 127;
            }
        }
        return b == companyHash;
    }

    public long getMaxReleaseDate() {
        if(maxReleaseDate == null) {
            // Without an encoded limit, portfolio products get one year after the order date
            // (which may trigger the order-number lookup), and every other product gets
            // Long.MAX_VALUE, meaning no limit; the result is cached in maxReleaseDate.
            if(productId.intValue() == License.PORTFOLIO_PRODUCT_CODE) {
                Calendar cal = new GregorianCalendar();
                cal.setTime(getOrderDate());
                cal.add(Calendar.YEAR, 1);
                maxReleaseDate = cal.getTime();
            } else {
                maxReleaseDate = new Date(Long.MAX_VALUE);
            }
        }
        return maxReleaseDate.getTime();
    }

    /** Reference date of 1/1/2000. */
    public static final Date EPOCH;
    static {
        // Sets both static constants; a ParseException is rethrown unchecked, which would make
        // class initialization fail.
        try {
            EPOCH = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse("1/1/2000");
            String SALTstr = "NaCl";
            SALT = SALTstr.getBytes();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

}
