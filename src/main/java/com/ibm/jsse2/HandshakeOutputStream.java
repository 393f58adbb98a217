/*
 * Buffers each outgoing handshake message, then on finishMessage adds it to the handshake hash and
 * copies it into a handshake record. The record is sent through the connection each time it
 * reaches the body limit. Integers are written big-endian by taking the low byte of shifted
 * values. Callers write a message's fields, then call finishMessage; flush also sends the last
 * partial record.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects outgoing handshake messages. A finished message goes into the
 * handshake hash and into handshake records (content type 22) of at most
 * 16384 bytes; flush() sends them through the connection.
 */
final class HandshakeOutputStream
extends OutputStream
{
    private static final int    MAX_RECORD_BODY = 16384;

    // record the messages are sent in
    OutgoingRecord              record;

    private final DigestPair    digests;
    private final Connection    connection;

    // bytes written since the last finishMessage()
    private byte[]              buf = new byte[1024];
    private int                 count;


    /*
     * version is the highest version offered; the records carry
     * helloVersion until the handshake sets the negotiated version.
     */
    HandshakeOutputStream(
        ProtocolVersion     version,
        ProtocolVersion     helloVersion,
        DigestPair          digests,
        Connection          connection )
    {
        this.digests = digests;
        this.connection = connection;
        record = new OutgoingRecord( (byte) 22 );
        // Until the handshake changes it, every record goes out with helloVersion in its header.
        record.setProtocolVersion( helloVersion );
    }


    public void write( int b )
    {
        ensureCapacity( count + 1 );
        buf[count++] = (byte) b;
    }

    public void write( byte[] b, int off, int len )
    {
        ensureCapacity( count + len );
        System.arraycopy( b, off, buf, count, len );
        count += len;
    }

    void writeUint8( int v )
    {
        write( v );
    }

    void writeUint16( int v )
    {
        write( v >> 8 );
        // write(int) keeps only the low byte, so 0x1234 goes out as 0x12 then 0x34.
        write( v );
    }

    void writeUint24( int v )
    {
        write( v >> 16 );
        write( v >> 8 );
        write( v );
    }

    void writeVector8( byte[] b )
    {
        writeUint8( b.length );
        write( b, 0, b.length );
    }

    void writeVector16( byte[] b )
    {
        writeUint16( b.length );
        write( b, 0, b.length );
    }

    void writeVector24( byte[] b )
    {
        writeUint24( b.length );
        write( b, 0, b.length );
    }


    /*
     * Hashes the bytes written since the last call and moves them into
     * the record, sending each record that fills up.
     */
    void finishMessage() throws IOException
    {
        if (count == 0) {
            return;
        }
        // The whole message is hashed once, before it is cut into records, so record boundaries
        // never affect the hash.
        digests.update( buf, 0, count );
        int off = 0;
        while (off < count) {
            int room = MAX_RECORD_BODY - record.size();
            // The loop relies on send leaving room in the record. Example: with 16000 bytes
            // already in the record, a 1000-byte message puts 384 bytes in, sends, then adds the
            // other 616.
            if (room <= 0) {
                send();
                room = MAX_RECORD_BODY - record.size();
            }
            int n = Math.min( room, count - off );
            record.write( buf, off, n );
            off += n;
        }
        count = 0;
    }

    /*
     * Finishes the pending bytes and sends the record.
     */
    public void flush() throws IOException
    {
        finishMessage();
        // An empty record is not sent, so flushing twice sends nothing new.
        if (!record.isEmpty()) {
            send();
        }
    }


    private void send() throws IOException
    {
        // The connection's lock is held so this send does not interleave with other writes under
        // the same lock.
        synchronized (connection.getLock()) {
            connection.writeRecord( record );
        }
    }

    private void ensureCapacity( int size )
    {
        if (size > buf.length) {
            byte[] b = new byte[Math.max( size, buf.length * 2 )];
            System.arraycopy( buf, 0, b, 0, count );
            buf = b;
        }
    }
}
