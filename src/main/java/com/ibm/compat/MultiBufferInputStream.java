/*
 * Reads a fixed array of ByteBuffers as one continuous InputStream, consuming from each buffer's
 * own position. The index field records the buffer reading has reached, and read, skip and
 * available all start from it. Mark and reset use the buffers' own marks, so reading changes the
 * caller's buffers.
 */
package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

public class MultiBufferInputStream extends InputStream {

  protected ByteBuffer[] buffers;
  /**
   * Buffers before this index are treated as drained.
   */
  private int index = 0;

  /**
   * An empty buffer throws BufferUnderflowException and the loop moves on; -1 is returned only
   * when the last buffer is also empty.
   */
  public int read() {
    int value = 0;

    for (int i = index; i < buffers.length; i++) {
      try {
        value = buffers[i].get() & 0xff;
        index = i;
        break;
      } catch (BufferUnderflowException e) {
        if (i == buffers.length - 1) {
          value = END_OF_STREAM;
          index = i;
        }
      }
    }
    
    return value;
  }

  // returned once the last buffer is drained
  private static final int END_OF_STREAM = -1;
  private static final Debug log = Debug.createWithLabel(decodeString(""), decodeString(""));

  /**
   * Fills len across buffers, e.g. len 10 over buffers with 4 and 8 remaining takes 4 then 6 and
   * returns 10. If every buffer drains first, the partial total is returned, which is 0, not -1,
   * when nothing was read.
   */
  public int read(byte[] buf, int off, int len) {
    int fill;
    int total;

    total = 0;

    if (index == buffers.length - 1) {
      fill = buffers[index].remaining();
      if (fill > 0) {
        if (len > fill) len = fill;
        buffers[index].get(buf, off, len);
        return len;
      }
      if (log != null && Debug.isEnabled(decodeString(""))) log.println(decodeString(""));
      return END_OF_STREAM;
    }

    for (int i = index; i < buffers.length; i++) {
      fill = buffers[i].remaining();
      if (len <= fill) {
        buffers[i].get(buf, off, len);
        index = i;
        total += len;
        break;
      }

      if (fill == 0) {
        if (i == buffers.length - 1) {
          index = i;
          break;
        }
      }
      else {
        buffers[i].get(buf, off, fill);
        off += fill;
        total += fill;
        len -= fill;
      }
    }

    return total;
  }

  /**
   * Skips fewer bytes than asked only when all buffers run out, e.g. toSkip 7 over buffers with 3
   * and 10 remaining skips 3 then 4.
   */
  public long skip(long toSkip) {
    long skipped = 0;
    int remaining;

    for (int i = index; i < buffers.length; i++) {
      remaining = buffers[i].remaining();
      if (toSkip > remaining) {
        toSkip -= remaining;
        skipped += remaining;
        buffers[i].position(buffers[i].limit());
      }
      else {
        skipped += toSkip;
        buffers[i].position(buffers[i].position() + (int)toSkip);
        index = i;
        break;
      }
    }

    return skipped;
  }

  public int available() {
    int available;

    available = 0;
    for (int i = index; i < buffers.length; i++) {
      available += buffers[i].remaining();
    }
    return available;
  }

  public void close() throws IOException {
    // no-op
  }

  public void mark(int readLimit) {
    int position;

    position = buffers[index].position();
    buffers[index].mark();
    buffers[index].position(position);

  }

  /**
   * Resets every buffer that has a mark; if the last buffer has none, the current buffer gets a
   * mark at 0 without its position moving.
   */
  public void reset() {
    for (int i = 0; i < buffers.length; i++) {
      try {
        buffers[i].reset();
      }
      catch (InvalidMarkException e) {
        if (i == buffers.length - 1) {
          int position = buffers[index].position();
          buffers[index].position(0);
          buffers[index].mark();
          buffers[index].position(position);
        }
      }
    }
  }

  public boolean markSupported() {
    return true;
  }

  public MultiBufferInputStream(ByteBuffer buffers[]) {
    this.buffers = buffers;
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  /**
   * Arrays use Object's equals and hashCode, so two streams are equal only when they share the
   * same array.
   */
  public int hashCode() {
    return buffers.hashCode();
  }

  public boolean equals(Object other) {
    return other instanceof MultiBufferInputStream
        && buffers.equals(((MultiBufferInputStream) other).buffers);
  }

  public String toString() {
    return buffers.toString();
  }

  // XORs each character with a rotating five-value key
  private static String decodeString(String  s) {
    char[] data = s.toCharArray();
    int len = data.length;
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0: key = 87; break;
        case 1: key = 69; break;
        case 2: key = 102; break;
        case 3: key = 85; break;
        default: key = 95; break;
      }
      data[i] ^= key;
      i++;
    } while (i < len);
    return new String(data);
  }

}
