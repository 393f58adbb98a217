/*
 * Turns application writes into application_data records and hands each one to the Connection to
 * be sent. The shared OutgoingRecord is filled and sent one fragment at a time, so no record body
 * goes over the fragment limit. On a failure the record is emptied before the connection handles
 * the exception.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Application data output over a Connection: each write is cut into
 * application_data records of at most 16384 bytes.
 */
class AppOutputStream extends OutputStream
{
    private static final int MAX_FRAGMENT = 16384;

    // 23 = application_data
    OutgoingRecord output = new OutgoingRecord((byte) 23);

    private final Connection connection;

    /**
     * Reused by write(int); both write methods are synchronized, so the shared byte is never
     * overwritten mid-send.
     */
    private final byte[] singleByte = new byte[1];

    AppOutputStream(Connection c)
    {
        connection = c;
    }

    /**
     * Sends the bytes, split into a one-byte record and the rest when the
     * connection asks for it. The stream's own lock guards the record;
     * the connection's lock is not held here, as writeRecord may run the
     * handshake, which reads records and then takes that lock.
     */
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        // Checked before any record is built, so a closed connection fails before bytes reach the
        // record.
        connection.ensureOpen();
        try
        {
            // Example: 40000 bytes with splitting on go out as records of 1, 16384, 16384 and 7231
            // bytes; with len 0 nothing is sent.
            if (len > 1 && connection.shouldSplitAppData())
            {
                output.write(b, off, 1);
                connection.writeRecord(output);
                off++;
                len--;
            }
            while (len > 0)
            {
                int n = Math.min(len, MAX_FRAGMENT);
                output.write(b, off, n);
                connection.writeRecord(output);
                off += n;
                len -= n;
            }
        }
        catch (Exception e)
        {
            // Drops any body left from the failed send, so the next write does not carry stale
            // bytes.
            output.reset();
            connection.handleException(e);
        }
    }

    public synchronized void write(int b) throws IOException
    {
        singleByte[0] = (byte) b;
        write(singleByte, 0, 1);
    }

    public void close() throws IOException
    {
        connection.close();
    }
}
