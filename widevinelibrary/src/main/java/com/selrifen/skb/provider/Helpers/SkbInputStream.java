/*
 * Reads little-endian ints and longs, length-prefixed byte arrays and strings from one wrapped
 * stream, and throws IOException when the stream ends before a value is complete. Each call
 * consumes bytes, so values must be read in the order they were written. The ByteArrayOutputStream
 * constructor reads from a copy of that buffer's current contents, so later writes to the buffer
 * are not seen.
 */
package com.selrifen.skb.provider.Helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SkbInputStream {

    private final InputStream stream;

    public SkbInputStream(InputStream stream) {
        this.stream = stream;
    }

    public SkbInputStream(ByteArrayOutputStream byteArray) {
        stream = new ByteArrayInputStream(byteArray.toByteArray());
    }

    public int readByte() throws IOException {
        int result = stream.read();
        // InputStream.read returns -1 at end of stream.
        if (result < 0)
            throw new IOException();

        return result;
    }

    /**
     * Little-endian: bytes 01 00 00 00 give 1. Reads until all 4 bytes are in; the end of the
     * stream before that throws.
     */
    public int readInt() throws IOException {
        byte[] v = new byte[4];
        if (4 == readFully(v)) {
            int r = 0;
            for (int i = 3; i >= 0; --i)
                r = (r << 8) ^ (v[i] & 0xFF);
            return r;
        } else
            throw new IOException();
    }

    /**
     * Little-endian, like readInt, and it also reads until all 8 bytes are in.
     */
    public long readLong() throws IOException {
        byte[] v = new byte[8];
        if (8 == readFully(v)) {
            long r = 0;
            for (int i = 7; i >= 0; --i)
                r = (r << 8) ^ (v[i] & 0xFF);
            return r;
        } else
            throw new IOException();
    }

    /**
     * A single read may return fewer bytes than asked, so this loops. It stops early only when
     * read returns -1 or 0, and then returns a count below v.length.
     */
    private int readFully(byte[] v) throws IOException {
        int total = 0;
        int n;
        while (total < v.length && (n = stream.read(v, total, v.length - total)) > 0)
            total += n;
        return total;
    }

    public byte[] readBytes() throws IOException {
        int length = readInt();
        if (length < 0)
            throw new IOException();

        // The chunk buffer is capped at 8192 bytes, so a huge length prefix does not allocate the
        // whole amount before any data arrives.
        byte[] buffer = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = length;
        while (remaining > 0) {
            int n = stream.read(buffer, 0, Math.min(remaining, buffer.length));
            if (n < 0)
                throw new IOException();
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public String readString() throws IOException {
        // Decodes with the platform default charset.
        return new String(readBytes());
    }
}
