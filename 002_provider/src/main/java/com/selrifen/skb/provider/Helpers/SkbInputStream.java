package com.selrifen.skb.provider.Helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * SkbInputStream
 *
 * helper for reading little-endian encoded values
 * and length-prefixed byte arrays from a stream
 *
 */
public class SkbInputStream
{
  private final InputStream _stream;

  /**
   * SkbInputStream Constructor
   *
   * @param stream input stream with binary data
   */
  public SkbInputStream(final InputStream stream)
  {
    this._stream = stream;
  }

  /**
   * SkbInputStream Constructor from OutputStream
   *
   * @param bytes contains the binary data to read from
   */
  public SkbInputStream(final ByteArrayOutputStream bytes)
  {
    this._stream = new ByteArrayInputStream(bytes.toByteArray());
  }

  public int readByte() throws IOException
  {
    final int r = _stream.read();
    if (r >= 0)
      return r;
    throw new IOException();
  }

  public int readInt() throws IOException
  {
    final byte[] intBytes = new byte[4];
    // A single read may return fewer than 4 bytes even when more data would follow; any short read
    // throws rather than retrying.
    final int num = this._stream.read(intBytes);
    if (4 == num)
    {
      int _return_value = 0;
      // Bytes are folded from the last index down, so the stream is little-endian: bytes 01 00 00
      // 00 give 1.
      for (int i = 3; i >= 0; --i)
      {
        _return_value = (_return_value << 8) ^ (intBytes[i] & 0xFF);
      }
      return _return_value;
    }
    throw new IOException();
  }

  public long readLong() throws IOException
  {
    final byte[] longBytes = new byte[8];
    final int num = this._stream.read(longBytes);
    if (8 == num)
    {
      long _return_value = 0;
      for (int i = 7; i >= 0; --i)
      {
        _return_value = (_return_value << 8) ^ (longBytes[i] & 0xFF);
      }
      return _return_value;
    }
    throw new IOException();
  }

  public byte[] readBytes() throws IOException
  {
    final int bytesLength = this.readInt();
    // The length comes straight from the stream; a negative prefix makes the array allocation
    // throw NegativeArraySizeException.
    final byte[] bytes = new byte[bytesLength];
    final int num = this._stream.read(bytes);

    // A zero length reads nothing and returns an empty array; otherwise a partial read throws.
    if (bytesLength == num)
      return bytes;

    throw new IOException();
  }

  public String readString() throws IOException
  {
    final byte[] bytes = this.readBytes();
    // Decodes with the platform default charset, so it matches writeString only when both sides
    // share that charset.
    return new String(bytes);
  }
}
