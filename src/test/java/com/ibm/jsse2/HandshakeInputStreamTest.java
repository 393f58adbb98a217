/*
 * Feeds HandshakeInputStream hand-built records through BytesRecord, with no digest. It checks
 * that a message split across records can be re-read after mark and reset. It also checks that
 * discarded and buffered bytes are dropped without hashing, and that a vector length past the data
 * is refused.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.net.ssl.SSLProtocolException;

import org.junit.Test;

/*
 * DigestPair cannot be built at run time (its algorithm names are blank),
 * so the stream runs without one: any hashing would throw.
 */
public class HandshakeInputStreamTest {

    // record that hands out fixed bytes
    static class BytesRecord extends InputRecord {
        private final byte[] data;
        private int pos;

        /**
         * Takes ints so that tests can write unsigned byte values without casts.
         */
        BytesRecord(int[] bytes) {
            data = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                data[i] = (byte) bytes[i];
            }
        }

        public int available() {
            return data.length - pos;
        }

        public int read(byte[] b, int off, int len) {
            int n = Math.min(len, available());
            // Returns -1 once the data is used up, and also for a zero-length request.
            if (n <= 0) {
                return -1;
            }
            System.arraycopy(data, pos, b, off, n);
            pos += n;
            return n;
        }
    }

    @Test
    public void messageSplitOverRecordsIsReadAfterReset() throws Exception {
        HandshakeInputStream in = new HandshakeInputStream(null);
        // type 13, length 9: uint16 0x1234, vector8 {7}, vector16 {1, 2, 3}
        in.addRecord(new BytesRecord(new int[] { 13, 0, 0, 9, 0x12, 0x34, 1 }));
        // Marks before the 4-byte header so that reset can return to the type byte.
        in.mark(4);
        assertEquals(13, in.readUint8());
        int length = in.readUint24();
        assertEquals(9, length);
        // Only 3 of the 9 body bytes (0x12, 0x34, 1) have arrived, so the message is incomplete
        // and the reader rewinds.
        assertEquals(3, in.available());
        in.reset();

        // These 6 bytes complete the 9-byte body: uint16 0x1234, vector8 length 1 holding 7, and
        // vector16 length 3 holding 1, 2, 3.
        in.addRecord(new BytesRecord(new int[] { 7, 0, 3, 1, 2, 3 }));
        assertEquals(13, in.readUint8());
        assertEquals(9, in.readUint24());
        assertEquals(0x1234, in.readUint16());
        assertArrayEquals(new byte[] { 7 }, in.readVector8());
        assertArrayEquals(new byte[] { 1, 2, 3 }, in.readVector16());
        assertEquals(0, in.available());
    }

    @Test
    public void discardedHelloRequestIsNotHashed() throws Exception {
        HandshakeInputStream in = new HandshakeInputStream(null);
        // A hello request (type 0, length 0) followed by one byte of a later message.
        in.addRecord(new BytesRecord(new int[] { 0, 0, 0, 0, 14 }));
        // Skips the 4-byte header; the null digest means any hashing would throw, so this path
        // must hash nothing.
        in.discard(4);
        in.finishMessage();
        in.discardBuffered();
        assertEquals(14, in.readUint8());
    }

    @Test
    public void vectorLongerThanDataIsRejected() throws Exception {
        HandshakeInputStream in = new HandshakeInputStream(null);
        // The 16-bit length prefix says 5 bytes, but only 2 follow.
        in.addRecord(new BytesRecord(new int[] { 0, 5, 1, 2 }));
        try {
            in.readVector16();
            fail();
        } catch (SSLProtocolException e) {
            // expected
        }
    }
}
