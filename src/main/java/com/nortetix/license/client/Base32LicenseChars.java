package com.nortetix.license.client;

/**
 * Base32 over the characters that license keys are typed in, leaving out the look-alikes
 * I, L, O and U.
 */
public class Base32LicenseChars {
    /**
     * A character's index is its value: '0' is 0, 'A' is 10.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    public static byte[] decode(String text) {
        return Base32.decode(text, ALPHABET);
    }
}
