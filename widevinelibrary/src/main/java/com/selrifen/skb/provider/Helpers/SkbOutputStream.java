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

  public void writeByte(final int var) throws IOException
  {
    this._stream.write(var);
  }

  public void writeInt(final int var) throws IOException
  {
    final byte[] intBytes = new byte[4];

    int tempVar = var;
    for (int i = 0; i < 4; ++i)
    {
      // The cast keeps the low 8 bits, so bytes are written least significant first: 0x01020304
      // becomes 04 03 02 01.
      intBytes[i] = (byte) tempVar;
      // Arithmetic shift fills with sign bits, which is harmless since only four bytes are ever
      // taken.
      tempVar = tempVar >> 8;
    }
    this._stream.write(intBytes);
  }

  public void writeLong(final long var) throws IOException
  {
    final byte[] longBytes = new byte[8];

    long tempVar = var;
    for (int i = 0; i < 8; ++i)
    {
      longBytes[i] = (byte) tempVar;
      tempVar = tempVar >> 8;
    }
    this._stream.write(longBytes);
  }

  public void writeBytes(final byte[] var) throws IOException
  {
    // Each array is prefixed by its 4-byte little-endian length, the layout readBytes expects.
    this.writeInt(var.length);
    this._stream.write(var);
  }

  public void writeString(final String var) throws IOException
  {
    // Encodes with the platform default charset; readString must decode with the same one.
    final byte[] bytes = var.getBytes();
    this.writeBytes(bytes);
  }
}
