/*
 * Exercises the record layer with records built by hand and SSLMac.NULL. InputRecord reading, type
 * and length checks, and the application-data mode and overflow rules are tested. PacketBuffer is
 * tested for handing out whole records, and AppOutputStream for how it cuts writes into records,
 * checked through a connection that keeps each record body.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

import org.junit.Test;

/*
 * BaseCipher, ProtocolVersion, CipherProvider and MultiBufferInputStream
 * do not initialise at run time (blank strings), so records are built by
 * hand here and only SSLMac.NULL is used: encryption, real MACs and the
 * engine's buffer streams are not tested.
 */
public class RecordLayerTest
{
    // header (type, version 3.1, length) followed by the body
    private static byte[] record(int type, byte[] body)
    {
        byte[] r = new byte[5 + body.length];
        r[0] = (byte) type;
        r[1] = 3;
        r[2] = 1;
        // The length is written as a big-endian 16-bit value; for example, 300 gives the bytes 1
        // and 44.
        r[3] = (byte) (body.length >> 8);
        r[4] = (byte) body.length;
        System.arraycopy(body, 0, r, 5, body.length);
        return r;
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void readsRecordsFromStreamUntilEof() throws Exception
    {
        byte[] alert = new byte[] { 1, 0 };
        byte[] data = new byte[300];
        data[299] = 42;
        ByteArrayInputStream in = new ByteArrayInputStream(
            concat(record(21, alert), record(23, data)));
        InputRecord r = new InputRecord();

        r.readFrom(in, null);
        r.verifyMac(SSLMac.NULL);
        assertEquals(21, r.getType());
        assertEquals(1, r.read());
        assertEquals(0, r.read());
        // -1 marks the end of this record's body, not of the stream.
        assertEquals(-1, r.read());

        // With application-data mode off, an application-data record reports no valid data;
        // switching the mode on makes the same record readable.
        r.setAppDataMode(false);
        r.readFrom(in, null);
        r.verifyMac(SSLMac.NULL);
        assertFalse(r.hasValidData());
        r.setAppDataMode(true);
        assertTrue(r.hasValidData());
        byte[] got = new byte[400];
        // A read asking for 400 bytes returns only the record's 300.
        assertEquals(300, r.read(got, 0, got.length));
        assertEquals(42, got[299]);

        try
        {
            // The stream is exhausted, so the next header read must fail with EOFException.
            r.readFrom(in, null);
            fail();
        }
        catch (EOFException expected)
        {
        }
    }

    @Test(expected = SSLProtocolException.class)
    public void unknownContentTypeIsRejected() throws Exception
    {
        // Type 24 is outside the content types the reader accepts.
        new InputRecord().readFrom(new ByteArrayInputStream(record(24, new byte[2])), null);
    }

    @Test(expected = SSLProtocolException.class)
    public void overlongRecordIsRejected() throws Exception
    {
        byte[] header = new byte[] { 23, 3, 1, (byte) 0x48, 1 };   // 18433
        // Rejected from the header alone, since no body follows the five bytes.
        new InputRecord().readFrom(new ByteArrayInputStream(header), null);
    }

    @Test
    public void overflowCheckCountsAppDataOnlyUpToMaxPlaintext() throws Exception
    {
        InputRecord r = new InputRecord();
        r.readFrom(new ByteArrayInputStream(record(23, new byte[10])), null);
        // A 10-byte application-data record needs 10 bytes of room: 9 overflows and 10 does not.
        assertTrue(r.wouldOverflow(9, SSLMac.NULL));
        assertFalse(r.wouldOverflow(10, SSLMac.NULL));

        // padding may push the fragment past 16384; a full-size buffer must do
        r.readFrom(new ByteArrayInputStream(record(23, new byte[16384 + 40])), null);
        // The fragment is 16424 bytes, yet 16384 bytes of room count as enough.
        assertFalse(r.wouldOverflow(16384, SSLMac.NULL));

        r.readFrom(new ByteArrayInputStream(record(22, new byte[10])), null);
        // A handshake record (type 22) never reports overflow, even with no room.
        assertFalse(r.wouldOverflow(0, SSLMac.NULL));
    }

    @Test
    public void fillMovesOneWholeRecordACallAndOverflowsWhenItDoesNotFit() throws Exception
    {
        PacketBuffer queue = new PacketBuffer(8);
        byte[] first = record(22, new byte[] { 1, 2, 3 });
        byte[] second = record(21, new byte[] { 2, 40 });
        queue.write(first, 0, first.length);
        queue.write(second, 0, second.length);

        // The first record is 8 bytes, so this buffer is one byte short.
        ByteBuffer small = ByteBuffer.allocate(first.length - 1);
        try
        {
            queue.fill(small);
            fail();
        }
        catch (IOException e)
        {
            // The overflow comes back wrapped in an IOException; nothing is written and the record
            // stays queued.
            assertTrue(e.getCause() instanceof BufferOverflowException);
        }
        assertEquals(0, small.position());
        assertFalse(queue.isEmpty());

        // room for both records: only the first moves
        ByteBuffer dst = ByteBuffer.allocate(1 + first.length + second.length);
        dst.position(1);
        // Returns 8 and leaves dst ready to read that record: position back at 1 and the limit at
        // its end.
        assertEquals(first.length, queue.fill(dst));
        assertEquals(1, dst.position());
        assertEquals(1 + first.length, dst.limit());
        byte[] out = new byte[first.length];
        dst.get(out);
        assertArrayEquals(first, out);

        ByteBuffer[] two = new ByteBuffer[] { ByteBuffer.allocate(4), ByteBuffer.allocate(10) };
        // The 7-byte record skips the 4-byte buffer, which cannot hold it whole, and fills 7 of
        // the 10 bytes of the next one.
        assertEquals(second.length, queue.fill(two));
        assertTrue(queue.isEmpty());
        assertEquals(4, two[0].remaining());
        assertEquals(3, two[1].remaining());
        assertEquals(40, two[1].get(2));
    }

    // connection that keeps the body of each record written
    static class RecordingConnection implements Connection
    {
        final List bodies = new ArrayList();
        private final boolean split;

        RecordingConnection(boolean split)
        {
            this.split = split;
        }

        /**
         * Accepts only application-data records, copies out the body, then resets the record so
         * that the stream can reuse it.
         */
        public void writeRecord(OutgoingRecord rec)
        {
            assertEquals(23, rec.getType());
            bodies.add(rec.toByteArray());
            rec.reset();
        }

        public boolean shouldSplitAppData()
        {
            return split;
        }

        /**
         * The remaining methods are inert stubs, except handleException, which rethrows its
         * argument as the cause of an IOException.
         */
        public Object getLock() { return this; }
        public void processRecord(InputRecord r) { }
        public SslInputStream getReader() { return null; }
        public boolean checkError() { return false; }
        public void ensureOpen() { }
        public boolean isClosed() { return false; }
        public void close() { }
        public void handleException(Exception e) throws IOException { throw (IOException) new IOException().initCause(e); }
        public void sendWarning(byte alert) { }
        public void fatalError(byte alert, String message) { }
        public void fatalError(byte alert, Throwable cause) { }
        public void fatalError(byte alert, String message, Throwable cause) { }
        public void activateWriteState() { }
        public void setProtocolVersion(ProtocolVersion version) { }
        public String getHostName() { return null; }
        public int getPort() { return 0; }
        public String getPeerAddress() { return null; }
        public ByteArrayValue getLastSessionId() { return null; }
        public boolean isSecureRenegotiation() { return false; }
        public void setSecureRenegotiation(boolean flag) { }
        public byte[] getPeerCertDigest() { return null; }
        public void setPeerCertDigest(byte[] hash) { }
        public byte[] getClientVerifyData() { return null; }
        public void setClientVerifyData(byte[] data) { }
        public byte[] getServerVerifyData() { return null; }
        public void setServerVerifyData(byte[] data) { }
    }

    // bodies of the records one write of length bytes is sent in
    private static List sentBodies(boolean split, int length) throws IOException
    {
        RecordingConnection c = new RecordingConnection(split);
        List bodies = c.bodies;
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
        {
            // Bytes follow a counting pattern, so a body out of order or shifted fails the byte
            // comparison below.
            data[i] = (byte) i;
        }
        new AppOutputStream(c).write(data, 0, length);

        int off = 0;
        // The bodies, laid end to end, must equal the input in order and cover every byte.
        for (int i = 0; i < bodies.size(); i++)
        {
            byte[] b = (byte[]) bodies.get(i);
            for (int j = 0; j < b.length; j++)
            {
                assertEquals(data[off + j], b[j]);
            }
            off += b.length;
        }
        assertEquals(length, off);
        return bodies;
    }

    @Test
    public void appDataIsSplitOneAndRestThenCutAt16384() throws Exception
    {
        // With splitting on, 20000 bytes go out as 1 + 16384 + 3615.
        List split = sentBodies(true, 20000);
        assertEquals(3, split.size());
        assertEquals(1, ((byte[]) split.get(0)).length);
        assertEquals(16384, ((byte[]) split.get(1)).length);
        assertEquals(3615, ((byte[]) split.get(2)).length);

        // Without splitting, the first record carries 16384 bytes and the second the remaining
        // 3616.
        List plain = sentBodies(false, 20000);
        assertEquals(2, plain.size());
        assertEquals(16384, ((byte[]) plain.get(0)).length);
    }
}
