/*
 * Builds and parses the RSA ClientKeyExchange handshake message. The client constructor makes a 48
 * byte premaster secret and encrypts it with the server key. The server constructor reads and
 * decrypts it, then checks its length and leading version bytes. getBodyLength and writeBody
 * choose the same encoding from protocolVersion, so the announced length always matches what is
 * written.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.net.ssl.SSLKeyException;

/*
 * RSA client key exchange: the 48 byte premaster secret, encrypted with
 * the server's RSA public key. TLS sends it as a vector with a 2 byte
 * length, SSL 3.0 without.
 */
final class RsaClientKeyExchange
extends HandshakeMessage
{
    /**
     * PKCS#1 v1.5 padding; on decryption, bad padding surfaces as a GeneralSecurityException from
     * doFinal.
     */
    private static final String RSA_PKCS1 = "RSA/ECB/PKCS1Padding";

    // version of the connection, decides the encoding
    private final ProtocolVersion   protocolVersion;

    // premaster secret as sent
    private byte[]                  encrypted;

    /**
     * 48 bytes whose first two hold a protocol version; set by either constructor.
     */
    byte[]                          preMaster;


    int getType() { return CLIENT_KEY_EXCHANGE; }


    /*
     * Client side: a new premaster secret starting with the version the
     * client offered, encrypted for the server.
     */
    RsaClientKeyExchange(
        ProtocolVersion     version,
        ProtocolVersion     helloVersion,
        SecureRandom        random,
        PublicKey           serverKey )
    throws IOException
    {
        protocolVersion = version;
        preMaster = newPreMaster( helloVersion, random );
        try {
            Cipher cipher = CipherProvider.getCipherByName( RSA_PKCS1 );
            cipher.init( Cipher.ENCRYPT_MODE, serverKey, random );
            encrypted = cipher.doFinal( preMaster );
        } catch (GeneralSecurityException e) {
            // initCause returns a Throwable, so the result is cast back to SSLKeyException to be
            // thrown.
            throw (SSLKeyException) new SSLKeyException(
                "Cannot encrypt the premaster secret" ).initCause( e );
        }
    }


    /*
     * Server side: reads and decrypts the premaster secret. If it does not
     * decrypt to 48 bytes starting with the client's hello version (or the
     * negotiated one, which old clients put there), a random premaster
     * secret is used instead, so the failure shows only in the Finished check.
     */
    RsaClientKeyExchange(
        ProtocolVersion     version,
        ProtocolVersion     helloVersion,
        SecureRandom        random,
        HandshakeInputStream input,
        int                 msgLen,
        PrivateKey          privateKey )
    throws IOException
    {
        protocolVersion = version;
        // TLS and later read a vector with a 2 byte length; SSL 3.0 takes all msgLen bytes of the
        // body as the ciphertext.
        if (version.code >= ProtocolVersion.TLS_V1.code) {
            encrypted = input.readVector16();
        } else {
            encrypted = new byte[msgLen];
            input.read( encrypted );
        }

        Cipher cipher;
        try {
            cipher = CipherProvider.getCipher( RSA_PKCS1, privateKey );
            // Failures setting up the cipher are reported; only a failure of the decryption itself
            // falls back to a random secret below.
            cipher.init( Cipher.DECRYPT_MODE, privateKey, random );
        } catch (GeneralSecurityException e) {
            throw (SSLKeyException) new SSLKeyException(
                "Cannot decrypt the premaster secret" ).initCause( e );
        }

        byte[] decrypted = null;
        try {
            decrypted = cipher.doFinal( encrypted );
        } catch (GeneralSecurityException e) {
            // bad padding: use a random premaster secret below
        }
        // A failed decryption, a wrong length and a wrong version all end in the same branch with
        // no exception, so from outside they cannot be told apart.
        if (decrypted != null && decrypted.length == 48
                && (hasVersion( decrypted, helloVersion )
                    || hasVersion( decrypted, version ))) {
            preMaster = decrypted;
        } else {
            // The fallback also starts with the hello version, in the same form as a valid secret.
            preMaster = newPreMaster( helloVersion, random );
        }
    }


    private static byte[] newPreMaster(
        ProtocolVersion     version,
        SecureRandom        random )
    {
        byte[] b = new byte[48];
        random.nextBytes( b );
        // Version 3.1 gives b[0] = 3 and b[1] = 1; the other 46 bytes stay random.
        b[0] = version.major;
        b[1] = version.minor;
        return b;
    }

    private static boolean hasVersion( byte[] b, ProtocolVersion version )
    {
        // Reads only b[0] and b[1]; callers pass 48 byte arrays.
        return b[0] == version.major && b[1] == version.minor;
    }


    int getBodyLength()
    {
        if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
            // Adds the 2 byte vector length prefix: a 256 byte ciphertext from a 2048-bit key
            // gives 258.
            return 2 + encrypted.length;
        }
        return encrypted.length;
    }

    void writeBody( HandshakeOutputStream s ) throws IOException
    {
        if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
            s.writeVector16( encrypted );
        } else {
            s.write( encrypted );
        }
    }

    void print( PrintStream s ) throws IOException
    {
        // Prints only the kind of message, never the secret.
        s.println( "ClientKeyExchange, RSA premaster secret" );
    }
}
