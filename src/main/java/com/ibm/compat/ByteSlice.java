/*
 * Adapts ByteBuffers to the array, offset and length calls of MessageDigest, Signature, Cipher and
 * Mac, and copies between byte arrays and buffers. viewOf is the core step: it gives a slice over
 * the buffer's remaining bytes, and each update method passes that slice on in one call. The
 * constructor is private, so instances come only from viewOf and readRangeInto.
 */
package com.ibm.compat;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

public class ByteSlice {
  private ByteSlice() {
  }

  public void updateDigest(MessageDigest dig, ByteBuffer bb) {
    ByteSlice slice = viewOf(bb);
    dig.update(slice.bytes, slice.offset, slice.length);
  }

  public void updateSignature(Signature sig, ByteBuffer bb)
      throws SignatureException {
    ByteSlice slice = viewOf(bb);
    sig.update(slice.bytes, slice.offset, slice.length);
  }

  /**
   * Produced bytes go into output one at a time at its position; if output runs out of room, put
   * throws BufferOverflowException partway through.
   */
  public void updateCipher(Cipher cipher, ByteBuffer input, ByteBuffer output)
      throws IllegalStateException, ShortBufferException {
    ByteSlice slice = viewOf(input);
    byte[] processed = cipher.update(slice.bytes, slice.offset, slice.length);
    // update returns null when the input completes no block
    for (int i = 0; processed != null && i < processed.length; i++)
      output.put(processed[i]);
  }

  /**
   * The count is the change in output's position: starting at 4 with 16 bytes produced ends at 20,
   * so 16 is returned.
   */
  public int updateCipherCount(Cipher cipher, ByteBuffer input, ByteBuffer output)
      throws IllegalStateException, ShortBufferException {
    int startPosition = output.position();

    ByteSlice slice = viewOf(input);
    byte[] processed = cipher.update(slice.bytes, slice.offset, slice.length);
    // update returns null when the input completes no block
    for (int i = 0; processed != null && i < processed.length; i++)
      output.put(processed[i]);

    return output.position() - startPosition;
  }

  public void updateMac(Mac mac, ByteBuffer data)
      throws IllegalStateException {
    ByteSlice slice = viewOf(data);
    mac.update(slice.bytes, slice.offset, slice.length);
  }

  public byte[] bytes;
  public int offset;
  public int length;

  public static final int UNSET = -1;
  private static boolean DEBUG = false;

  // Exposes the buffer's remaining bytes as an array slice, copying them
  // (without moving the buffer's position) when no backing array is usable.
  public static ByteSlice viewOf(ByteBuffer bb) {
    ByteSlice result = new ByteSlice();

    // The offset adds arrayOffset because a sliced buffer's index 0 may lie inside the array, e.g.
    // arrayOffset 8 and position 3 give offset 11. Any exception leaves bytes null, so the copy
    // path below runs.
    if (bb.hasArray())
      try {
        result.bytes = bb.array();
        result.offset = bb.position() + bb.arrayOffset();
        result.length = bb.remaining();
        if (DEBUG) {
          System.out.println(decodeString("") + result.length);
          System.out.println(decodeString("") + bb.arrayOffset());
        }
      }
      catch (Exception e) {
      }

    // Copies exactly remaining() bytes into a new array, then restores the position so the caller
    // sees the buffer unchanged; an empty buffer gives a zero-length array.
    if (result.bytes == null) {
      result.offset = 0;
      result.length = bb.remaining();
      if (DEBUG) System.out.println(decodeString("") + result.length);
      result.bytes = new byte[result.length];
      if (result.length > 0) {
        int oldPosition = bb.position();
        bb.get(result.bytes, 0, result.length);
        bb.position(oldPosition);
      }
    }

    return result;
  }

  /**
   * Reads min(remaining, len) bytes into dest at off and advances bb's position, e.g. 10 remaining
   * and len 4 reads 4, leaving 6.
   */
  public static ByteSlice readRangeInto(ByteBuffer bb, byte[] dest, int off, int len) {
    ByteSlice result = new ByteSlice();

    result.bytes = dest;
    result.offset = off;
    result.length = bb.remaining();
    if (result.length >= len)
      result.length = len;
    if (DEBUG) System.out.println(decodeString("") + result.length);
    if (result.length > 0) bb.get(result.bytes, off, result.length);

    return result;
  }

  public static ByteSlice readInto(ByteBuffer bb, byte[] dest) {
    return readRangeInto(bb, dest, 0, bb.remaining());
  }

  public static ByteBuffer copyToBuffer(byte[] b, boolean direct) {
    return copyRangeToBuffer(b, 0, b.length, direct);
  }

  /**
   * After the put, the new buffer's position is at len, so a caller must flip or rewind it before
   * reading.
   */
  public static ByteBuffer copyRangeToBuffer(byte[] b, int off, int len,
      boolean direct) {
    ByteBuffer result = null;

    if (off < 0 || off + len > b.length) throw new IllegalArgumentException();
    result = direct ? ByteBuffer.allocateDirect(len) : ByteBuffer
        .allocate(len);
    result.put(b, off, len);

    return result;
  }

  public static ByteBuffer wrap(byte[] b) {
    return wrapRange(b, 0, b.length);
  }

  public static ByteBuffer wrapRange(byte[] b, int off, int len) {
    return ByteBuffer.wrap(b, off, len);
  }

  // XORs each character with a rotating five-value key
  private static String decodeString(String  s) {
    char[] data = s.toCharArray();
    int len = data.length;
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0: key = 80; break;
        case 1: key = 107; break;
        case 2: key = 76; break;
        case 3: key = 75; break;
        default: key = 12; break;
      }
      data[i] ^= key;
      i++;
    } while (i < len);
    return new String(data);
  }

}
