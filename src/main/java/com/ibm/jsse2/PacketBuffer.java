/*
 * Queues encoded records as an OutputStream and hands them out one whole record per fill call.
 * Writes append at count in a byte array that grows on demand. fill reads the first record's
 * length from its header, copies that record across the destination buffers and shifts the rest to
 * the front. Records must be written whole and in order, so the front of the array always begins a
 * header.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * The engine's queue of encoded records waiting to be handed out by
 * wrap. Records are written to it whole and handed out whole, one a call.
 */
class PacketBuffer extends OutputStream
{
    /**
     * Record header length; fill takes the body length from header bytes 3 and 4, big-endian.
     */
    private static final int HEADER_SIZE = 5;

    private byte[] buf;

    /**
     * Bytes queued: buf[0..count) holds the records, oldest first.
     */
    private int count;

    PacketBuffer(int size)
    {
        buf = new byte[size];
    }

    public void write(int b)
    {
        grow(1);
        buf[count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len)
    {
        grow(len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    private void grow(int len)
    {
        if (count + len > buf.length)
        {
            // Doubles the array, or grows it to exactly what is needed if that is more: with
            // length 16 and 10 queued, writing 20 gives 32 and writing 40 gives 50.
            byte[] bigger = new byte[Math.max(buf.length * 2, count + len)];
            System.arraycopy(buf, 0, bigger, 0, count);
            buf = bigger;
        }
    }

    boolean isEmpty()
    {
        return count == 0;
    }

    int fill(ByteBuffer dst) throws IOException
    {
        return fill(new ByteBuffer[] { dst });
    }

    /**
     * Moves the first queued record, whole, into the buffers, filling each
     * in turn, and returns the number of bytes moved: one record a call.
     * Each buffer is handed back with position at where the output began
     * and limit at its end. Throws an IOException caused by a
     * BufferOverflowException when the record does not fit.
     */
    int fill(ByteBuffer[] dst) throws IOException
    {
        if (count == 0)
        {
            return 0;
        }
        int room = 0;
        for (int i = 0; i < dst.length; i++)
        {
            room += dst[i].remaining();
        }

        // Header bytes 0x01 and 0x00 give a 256 byte body, so n is 261.
        int n = HEADER_SIZE + (((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF));
        // n > count means the first record is not yet fully queued. Throwing leaves count and the
        // buffers untouched, so the caller can retry with more room.
        if (n > count || n > room)
        {
            IOException e = new IOException("Buffer too small for the next record");
            e.initCause(new BufferOverflowException());
            throw e;
        }

        int off = 0;
        for (int i = 0; i < dst.length; i++)
        {
            int start = dst[i].position();
            // Once the record is used up k is 0, so later buffers come back empty, with position
            // and limit both at start.
            int k = Math.min(dst[i].remaining(), n - off);
            dst[i].put(buf, off, k);
            off += k;
            dst[i].limit(dst[i].position());
            dst[i].position(start);
        }

        // Moves the remaining records to the front so the next call finds a header at index 0.
        System.arraycopy(buf, n, buf, 0, count - n);
        count -= n;
        return n;
    }
}
