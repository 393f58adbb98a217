/*
 * Holds the client's Diffie-Hellman public value for a ClientKeyExchange message. The value is
 * built from a BigInteger or parsed from the handshake stream. When the value is carried in the
 * client certificate, the body is empty.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/*
 * Diffie-Hellman client key exchange: the client's public value, or an
 * empty body when the value is in the client's certificate.
 */
final class DhClientKeyExchange
extends HandshakeMessage
{
    // client's public value; null when implicit
    private byte[]      publicValue;


    int getType() { return CLIENT_KEY_EXCHANGE; }


    /*
     * Empty message: the public value is in the client certificate.
     */
    DhClientKeyExchange()
    {
    }

    DhClientKeyExchange( BigInteger publicValue )
    {
        // stripSignByte is applied before storing, so the stored bytes are what goes on the wire.
        this.publicValue = stripSignByte( publicValue );
    }

    DhClientKeyExchange( HandshakeInputStream input ) throws IOException
    {
        publicValue = input.readVector16();
    }


    BigInteger getClientPublicValue()
    {
        // Signum 1 reads the stored bytes as an unsigned magnitude, so a leading byte of 0x80 or
        // more still gives a positive value.
        return new BigInteger( 1, publicValue );
    }


    int getBodyLength()
    {
        if (publicValue == null) {
            return 0;
        }
        // A 2-byte length prefix comes before the value: a 128-byte value gives a 130-byte body.
        return 2 + publicValue.length;
    }

    void writeBody( HandshakeOutputStream s ) throws IOException
    {
        if (publicValue != null) {
            s.writeVector16( publicValue );
        }
    }

    void print( PrintStream s ) throws IOException
    {
        s.println( "ClientKeyExchange, DH public value" );
    }
}
