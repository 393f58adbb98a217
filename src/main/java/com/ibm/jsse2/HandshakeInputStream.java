/*
 * Gathers handshake bytes from records into one growing buffer and parses them as big-endian
 * integers and length-prefixed vectors. Each handshake record is passed to addRecord, its fields
 * are read, and then finishMessage (or discardBuffered) adds the consumed bytes to the hash;
 * discard skips bytes without hashing them. compact frees the space in front of both the read
 * position and the hashed mark, so bytes stay until they are read and then committed.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLProtocolException;

/**
 * Reads handshake messages that may span several records. The bytes of
 * a message go into the handshake hash only when the message is
 * committed (finishMessage, discardBuffered), so a message that is being
 * checked against the hash (Finished, CertificateVerify) is not yet in it.
 */
final class HandshakeInputStream
extends InputStream
{
    private final DigestPair digests;

    // bytes received and not yet dropped
    private byte[]      buf = new byte[1024];
    private int         count;

    // next byte to read
    private int         pos;

    // position saved by mark()
    private int         markPos;

    // bytes before this position are hashed or discarded
    private int         hashed;


    HandshakeInputStream( DigestPair digests )
    {
        this.digests = digests;
    }


    /*
     * Appends the bytes the record still holds.
     */
    void addRecord( InputRecord record ) throws IOException
    {
        // Compacting first keeps the buffer from holding bytes that are already consumed and
        // committed.
        compact();
        int n;
        while ((n = record.available()) > 0) {
            ensureCapacity( count + n );
            int r = record.read( buf, count, n );
            // A record that yields nothing stops the loop, so a short read cannot spin here.
            if (r <= 0) {
                break;
            }
            count += r;
        }
    }


    public int available()
    {
        return count - pos;
    }

    public void mark( int readLimit )
    {
        markPos = pos;
    }

    public void reset()
    {
        pos = markPos;
    }

    public long skip( long n )
    {
        // Negative n skips nothing, and n never runs past the buffered bytes; the result always
        // fits an int.
        int k = (int) Math.min( Math.max( n, 0L ), (long) available() );
        pos += k;
        return k;
    }

    public int read()
    {
        if (pos >= count) {
            return -1;
        }
        return buf[pos++] & 0xff;
    }

    public int read( byte[] b, int off, int len )
    {
        if (len == 0) {
            return 0;
        }
        int n = Math.min( len, available() );
        if (n <= 0) {
            return -1;
        }
        System.arraycopy( buf, pos, b, off, n );
        pos += n;
        return n;
    }


    int readUint8() throws IOException
    {
        need( 1 );
        return buf[pos++] & 0xff;
    }

    int readUint16() throws IOException
    {
        need( 2 );
        // Example: bytes 0x01 0x02 give 258.
        int v = ((buf[pos] & 0xff) << 8) | (buf[pos + 1] & 0xff);
        pos += 2;
        return v;
    }

    int readUint24() throws IOException
    {
        need( 3 );
        int v = ((buf[pos] & 0xff) << 16) | ((buf[pos + 1] & 0xff) << 8)
                | (buf[pos + 2] & 0xff);
        pos += 3;
        return v;
    }

    byte[] readVector8() throws IOException
    {
        return readBytes( readUint8() );
    }

    byte[] readVector16() throws IOException
    {
        return readBytes( readUint16() );
    }


    /*
     * Skips n bytes that never go into the hash (HelloRequest).
     */
    void discard( int n ) throws IOException
    {
        // Moving hashed up to pos also leaves out any bytes read since the last commit, so
        // finishMessage must run first if those bytes belong in the hash.
        need( n );
        pos += n;
        if (hashed < pos) {
            hashed = pos;
        }
    }

    /*
     * Puts the bytes read since the last commit into the hash.
     */
    void finishMessage()
    {
        // Only the range from hashed to pos is added, so calling this twice hashes nothing twice.
        if (pos > hashed) {
            digests.update( buf, hashed, pos - hashed );
            hashed = pos;
        }
    }

    /*
     * Commits the bytes read so far and drops them from the buffer;
     * bytes not yet read stay.
     */
    void discardBuffered()
    {
        finishMessage();
        compact();
    }


    private byte[] readBytes( int n ) throws IOException
    {
        need( n );
        byte[] b = new byte[n];
        System.arraycopy( buf, pos, b, 0, n );
        pos += n;
        return b;
    }

    private void need( int n ) throws IOException
    {
        if (n > available()) {
            // A field longer than the buffered bytes fails here, leaving pos where it was.
            throw new SSLProtocolException( "Handshake message too short" );
        }
    }

    // drops the bytes that are read and hashed or discarded
    private void compact()
    {
        // Example: count 100, pos 40 and hashed 30 drop 30 bytes, leaving count 70, pos 10 and
        // hashed 0.
        int drop = Math.min( hashed, pos );
        if (drop <= 0) {
            return;
        }
        System.arraycopy( buf, drop, buf, 0, count - drop );
        count -= drop;
        pos -= drop;
        hashed -= drop;
        // A mark inside the dropped bytes is clamped to the new start.
        markPos = (markPos > drop) ? markPos - drop : 0;
    }

    private void ensureCapacity( int size )
    {
        if (size > buf.length) {
            // Doubling, or growing to the exact size if that is larger, keeps appends from copying
            // the buffer each time.
            byte[] b = new byte[Math.max( size, buf.length * 2 )];
            System.arraycopy( buf, 0, b, 0, count );
            buf = b;
        }
    }
}
