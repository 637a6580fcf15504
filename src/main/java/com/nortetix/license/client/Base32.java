/*
 * Decodes Base32 text into bytes at five bits per character. The alphabet is a parameter, so
 * Base32LicenseChars reuses the same loop; '=' padding is dropped and lowercase is accepted.
 */
package com.nortetix.license.client;

import java.io.ByteArrayOutputStream;

/** Base32 decoding (RFC 4648 alphabet); an IllegalArgumentException for a character outside it. */
public class Base32 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] decode(String text) {
        return decode(text, ALPHABET);
    }

    static byte[] decode(String text, String alphabet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : text.replace("=", "").toCharArray()) {
            int value = alphabet.indexOf(Character.toUpperCase(c));
            if (value < 0) {
                throw new IllegalArgumentException("Not a base32 character: " + c);
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            // When eight bits have gathered, the top eight are written, and out.write keeps only
            // the low byte. "MY" gives M=12, Y=24, a 10-bit buffer, and writes 0x66; fewer than
            // eight leftover bits at the end are discarded.
            if (bits >= 8) {
                bits -= 8;
                out.write(buffer >> bits);
            }
        }
        return out.toByteArray();
    }
}
