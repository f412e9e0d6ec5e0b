package com.selrifen.skb.provider.Helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SkbOutputStream
 *
 * helper for writing little-endian encoded values
 * and length-prefixed byte arrays to a stream
 *
 */
public class SkbOutputStream
{
  private final OutputStream _stream;

  /**
   * SkbOutputStream Constructor
   *
   * @param stream outstream instance to fill up
   */
  public SkbOutputStream(final OutputStream stream)
  {
    this._stream = stream;
  }

  /**
   * Provides a ByteArrayInputStream over a copy of the stream's content.
   *
   * @return ByteArrayInputStream from a call to '.toByteArray()' on
   *         the stream itself, if stream is instance of
   *         ByteArrayOutputStream else return null.
   */
  public InputStream getByteInputStream()
  {
    if (this._stream instanceof ByteArrayOutputStream)
    {
      return new ByteArrayInputStream(((ByteArrayOutputStream) this._stream).toByteArray());
    }

    // Streams of any other type have no readable buffer, so callers must handle null.
    return null;
  }

  public void writeByte(final int value) throws IOException
  {
    this._stream.write(value);
  }

  public void writeInt(final int value) throws IOException
  {
    final byte[] intBytes = new byte[4];

    int remaining = value;
    for (int i = 0; i < 4; ++i)
    {
      // The cast keeps the low 8 bits, so bytes are written least significant first: 0x01020304
      // becomes 04 03 02 01.
      intBytes[i] = (byte) remaining;
      // Arithmetic shift fills with sign bits, which is harmless since only four bytes are ever
      // taken.
      remaining = remaining >> 8;
    }
    this._stream.write(intBytes);
  }

  public void writeLong(final long value) throws IOException
  {
    final byte[] longBytes = new byte[8];

    long remaining = value;
    for (int i = 0; i < 8; ++i)
    {
      longBytes[i] = (byte) remaining;
      remaining = remaining >> 8;
    }
    this._stream.write(longBytes);
  }

  public void writeBytes(final byte[] value) throws IOException
  {
    // Each array is prefixed by its 4-byte little-endian length, the layout readBytes expects.
    this.writeInt(value.length);
    this._stream.write(value);
  }

  public void writeString(final String value) throws IOException
  {
    // Encodes with the platform default charset; readString must decode with the same one.
    final byte[] bytes = value.getBytes();
    this.writeBytes(bytes);
  }
}
