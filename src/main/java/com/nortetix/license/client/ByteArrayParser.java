/*
 * Reads a byte array front to back as a cursor: each read advances, and bytesRemaining tells how
 * much is left.
 */
package com.nortetix.license.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** Reads big-endian numbers from a license payload; an IOException when the bytes run out. */
public class ByteArrayParser {
    private final ByteArrayInputStream bytes;
    private final DataInputStream in;

    public ByteArrayParser(byte[] data) {
        bytes = new ByteArrayInputStream(data);
        in = new DataInputStream(bytes);
    }

    public Byte readByte() throws IOException { return in.readByte(); }

    public Short readShort() throws IOException { return in.readShort(); }

    public Integer readInteger() throws IOException { return in.readInt(); }

    /** A three-byte unsigned integer. */
    public Integer readIntegerMidget() throws IOException {
        // Bytes 01 02 03 give (1 << 16) | 0x0203 = 66051; the range is 0 to 16,777,215.
        return (in.readUnsignedByte() << 16) | in.readUnsignedShort();
    }

    public Long readLong() throws IOException { return in.readLong(); }

    /**
     * DataInputStream adds no buffer, so the wrapped stream's available() equals the bytes still
     * unread.
     */
    public int bytesRemaining() { return bytes.available(); }
}
