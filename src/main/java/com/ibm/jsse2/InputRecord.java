/*
 * Reads one TLS record: readFrom loads the header and fragment, decrypt removes the encryption and
 * padding, verifyMac checks and strips the MAC, and then the stream methods serve the remaining
 * plaintext. Input from the engine's buffer streams must hold whole records: too few bytes raise
 * an underflow SSLException, not an end of stream. The fragment array grows and is reused, and the
 * plaintext window shrinks as each step strips bytes. hasValidData is true only after a MAC check
 * while the record is in application data mode.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import com.ibm.compat.MultiBufferInputStream;

/**
 * One SSL/TLS record read from a stream. The fragment is decrypted and
 * its MAC checked in place; then its bytes are served through the
 * InputStream methods.
 */
class InputRecord extends InputStream
{
    private static final int HEADER_SIZE = 5;

    // largest fragment allowed: 2^14 plus 2048 for MAC and padding
    private static final int MAX_FRAGMENT = 16384 + 2048;

    // largest plaintext a record may carry
    private static final int MAX_PLAINTEXT = 16384;

    private final byte[] header = new byte[HEADER_SIZE];

    private byte[] fragment = new byte[0];

    // bytes pos..end of fragment are still to be served
    private int pos;
    private int end;

    private byte type;

    private boolean verified;

    private boolean appDataMode;

    // handshake hashes; HandshakeInputStream feeds them
    private DigestPair digests;

    private ProtocolVersion version;

    /**
     * Marks whether the record is being handed out as application data.
     */
    void setAppDataMode(boolean mode)
    {
        appDataMode = mode;
    }

    /**
     * Reads the header and fragment of the next record. The output
     * stream is where an answer to the peer would go; reading a record
     * never needs one.
     */
    void readFrom(InputStream in, OutputStream out) throws IOException
    {
        // Clears the last record's window and verified flag before anything new is read.
        reset();

        // the engine's buffers: too short input is an underflow, not an end
        boolean buffered = in instanceof MultiBufferInputStream;

        if (buffered && in.available() < HEADER_SIZE)
        {
            throw underflow();
        }
        readFully(in, header, HEADER_SIZE, buffered);

        byte t = header[0];
        // Only content types 20 to 23 are accepted.
        if (t < 20 || t > 23)
        {
            throw new SSLProtocolException("Unknown record type " + t);
        }
        // The length is big-endian: bytes 0x48 0x01 give 18433, which is over the 18432 limit and
        // is rejected.
        int len = ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
        if (len > MAX_FRAGMENT)
        {
            throw new SSLProtocolException("Record too long: " + len);
        }

        if (buffered && in.available() < len)
        {
            throw underflow();
        }
        // The array only grows, so one buffer serves every later record of up to that size.
        if (fragment.length < len)
        {
            fragment = new byte[len];
        }
        readFully(in, fragment, len, buffered);

        type = t;
        // pos is still 0 from reset, so the window starts as the whole fragment.
        end = len;
    }

    private static void readFully(InputStream in, byte[] b, int len, boolean buffered)
        throws IOException
    {
        int got = 0;
        while (got < len)
        {
            int n = in.read(b, got, len - got);
            if (n <= 0)
            {
                // From engine buffers a short read means more input is needed; from a socket it is
                // the end of the stream.
                if (buffered)
                {
                    throw underflow();
                }
                throw new EOFException("End of stream in SSL record");
            }
            got += n;
        }
    }

    private static SSLException underflow()
    {
        SSLException e = new SSLException("Incomplete SSL record");
        // The BufferUnderflowException cause lets callers tell an incomplete record apart from
        // other SSL errors.
        e.initCause(new BufferUnderflowException());
        return e;
    }

    /**
     * Whether the plaintext of an application data record may not fit
     * in dstRemaining bytes. Called before decryption, so it counts the
     * padding as data, but never more than a record's largest plaintext.
     */
    boolean wouldOverflow(int dstRemaining, SSLMac mac)
    {
        if (type != 23)
        {
            return false;
        }
        // Example: 16500 fragment bytes with a 20-byte MAC give 16480, capped at 16384, so 16384
        // bytes of room is enough.
        int max = end - pos - mac.getMacLength();
        if (max > MAX_PLAINTEXT)
        {
            max = MAX_PLAINTEXT;
        }
        return max > dstRemaining;
    }

    /**
     * Decrypts the fragment in place and strips the padding.
     */
    void decrypt(BaseCipher cipher) throws BadPaddingException
    {
        // The cipher returns the length left after padding is stripped, so the window then covers
        // data plus MAC; this must run before verifyMac.
        end = pos + cipher.decrypt(fragment, pos, end - pos);
    }

    /**
     * Checks the MAC at the end of the fragment and strips it.
     */
    boolean verifyMac(SSLMac mac)
    {
        int macLen = mac.getMacLength();
        int len = end - pos - macLen;
        if (len < 0)
        {
            // A fragment shorter than the MAC fails without computing anything.
            return false;
        }
        byte[] expected = mac.mac(type, fragment, pos, len);
        int diff = 0;
        for (int i = 0; i < macLen; i++)
        {
            // Every MAC byte's difference is ORed in, so the loop runs over all bytes whether or
            // not an early one differs.
            diff |= expected[i] ^ fragment[pos + len + i];
        }
        if (diff != 0)
        {
            return false;
        }
        // Cutting off the MAC leaves only the data for reads.
        end = pos + len;
        verified = true;
        return true;
    }

    byte getType()
    {
        return type;
    }

    public int available()
    {
        return end - pos;
    }

    public int read()
    {
        if (pos >= end)
        {
            return -1;
        }
        return fragment[pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len)
    {
        if (len == 0)
        {
            return 0;
        }
        if (pos >= end)
        {
            return -1;
        }
        // Reads never go past the window, so a short count comes back, not an error.
        if (len > end - pos)
        {
            len = end - pos;
        }
        System.arraycopy(fragment, pos, b, off, len);
        pos += len;
        return len;
    }

    public void close()
    {
        reset();
    }

    /**
     * Whether the record holds verified application data to hand out.
     */
    boolean hasValidData()
    {
        // Needs both the mode and a passed MAC check; reset clears the check, so a new record is
        // never valid before verifyMac.
        return appDataMode && verified;
    }

    void setDigests(DigestPair d)
    {
        digests = d;
    }

    DigestPair getDigests()
    {
        return digests;
    }

    void setProtocolVersion(ProtocolVersion v)
    {
        version = v;
    }

    ProtocolVersion getProtocolVersion()
    {
        return version;
    }

    /**
     * Drops the record's content; digests and version are kept.
     */
    public void reset()
    {
        pos = 0;
        end = 0;
        type = 0;
        verified = false;
    }
}
