/*
 * Builds one record of a fixed content type. The body is written through the ByteArrayOutputStream
 * methods; encode then MACs and encrypts it behind a 5-byte header and empties the body. writeTo
 * sends the result to a stream. drain spreads it over a caller's ByteBuffers and, on the final
 * record, flips them so they hold only this output. The MAC, cipher and version must be set before
 * a record is emitted.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Builds one SSL/TLS record of a content type: the body is written with
 * write(), then writeTo() or drain() MACs, encrypts and emits it with
 * its header and empties the body.
 */
class OutgoingRecord extends ByteArrayOutputStream
{
    private static final int HEADER_SIZE = 5;

    private final byte type;

    private ProtocolVersion version;

    private SSLMac mac;

    private BaseCipher cipher;

    // positions of the caller's buffers where the output of drain began
    private int[] starts;

    OutgoingRecord(byte contentType)
    {
        type = contentType;
    }

    boolean isEmpty()
    {
        return count == 0;
    }

    void setMac(SSLMac m)
    {
        mac = m;
    }

    void setCipher(BaseCipher c)
    {
        cipher = c;
    }

    void setProtocolVersion(ProtocolVersion v)
    {
        version = v;
    }

    byte getType()
    {
        return type;
    }

    /**
     * Whether the record, once MACed and encrypted, is longer than
     * dstRemaining bytes.
     */
    boolean wouldOverflow(int dstRemaining, SSLMac m, BaseCipher c)
    {
        // Example: 100 body bytes with a 20-byte MAC need 5 plus the cipher's output size for 120
        // bytes.
        return HEADER_SIZE + c.outputSize(count + m.getMacLength()) > dstRemaining;
    }

    /**
     * Writes the record, header and fragment, to the stream in one write.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        byte[] packet = encode();
        out.write(packet, 0, packet.length);
    }

    /**
     * Writes the record into the buffers, filling each in turn, and
     * returns its length. The buffers' positions advance; when last is
     * true (the final record of a wrap) each buffer is handed back with
     * position at where the first drain since then began and limit at
     * the end of the output.
     */
    int drain(ByteBuffer[] dst, boolean last)
    {
        // Room is counted across all buffers, because one record may be split over several.
        int room = 0;
        for (int i = 0; i < dst.length; i++)
        {
            room += dst[i].remaining();
        }
        // Checked before encode, so on overflow the body is still there and the caller can retry
        // with more room.
        if (wouldOverflow(room, mac, cipher))
        {
            throw new BufferOverflowException();
        }
        // Starting positions are recorded only on the first drain after a final one, so several
        // records of one wrap share the same starts.
        if (starts == null)
        {
            starts = new int[dst.length];
            for (int i = 0; i < dst.length; i++)
            {
                starts[i] = dst[i].position();
            }
        }

        byte[] packet = encode();
        int off = 0;
        for (int i = 0; i < dst.length && off < packet.length; i++)
        {
            // Example: buffers with 100 and 200 bytes left take a 150-byte record as 100 and then
            // 50.
            int n = Math.min(dst[i].remaining(), packet.length - off);
            dst[i].put(packet, off, n);
            off += n;
        }

        if (last)
        {
            for (int i = 0; i < dst.length; i++)
            {
                // Continuing the example from positions 10 and 0: the limits become 110 and 50 and
                // the positions go back to 10 and 0.
                dst[i].limit(dst[i].position());
                dst[i].position(starts[i]);
            }
            starts = null;
        }
        return packet.length;
    }

    /**
     * Empties the body and forgets where a pending drain began.
     */
    public void reset()
    {
        super.reset();
        // Also clears the start positions, so the next drain records fresh ones.
        starts = null;
    }

    // MACs and encrypts the body into header + fragment; empties the body
    private byte[] encode()
    {
        // The MAC covers the content type and the plain body.
        byte[] m = mac.mac(type, buf, 0, count);
        int plain = count + m.length;
        // The cipher's output size for body plus MAC sets the array size.
        byte[] packet = new byte[HEADER_SIZE + cipher.outputSize(plain)];
        System.arraycopy(buf, 0, packet, HEADER_SIZE, count);
        System.arraycopy(m, 0, packet, HEADER_SIZE + count, m.length);
        // Encrypts body plus MAC in place after the header and returns the fragment length written
        // to the header.
        int len = cipher.encrypt(packet, HEADER_SIZE, plain);

        packet[0] = type;
        packet[1] = version.major;
        packet[2] = version.minor;
        // Writes the fragment length big-endian into header bytes 3 and 4.
        packet[3] = (byte) (len >> 8);
        packet[4] = (byte) len;
        // Emptying the body here means each record is emitted only once.
        count = 0;
        return packet;
    }
}
