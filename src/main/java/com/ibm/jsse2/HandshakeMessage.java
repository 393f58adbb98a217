/*
 * Defines the SSLv3/TLS handshake messages. Each concrete message class can either be built from
 * local state or parsed from a HandshakeInputStream. It reports its type code and body length and
 * writes its body, and writeMessage in the base class frames that body with a type byte and a
 * 3-byte length. Finished and CertificateVerify take digest objects from a DigestPair and combine
 * them with the master secret, using the TLS PRF or signature path from TLS 1.0 on and the SSLv3
 * pad-based hashing before that. The Diffie-Hellman and RSA server key exchange messages sign, or
 * verify, the client and server random bytes followed by their length-prefixed key parameters.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * Common root of every handshake message. writeMessage is its only shared framing logic, and it
 * relies on each subclass returning a getBodyLength equal to exactly the number of bytes its
 * writeBody emits.
 */
abstract class
HandshakeMessage
implements
    CipherSuiteConstants
{
    /**
     * Handshake type codes. writeMessage writes one of them as the first byte of a message, and
     * each subclass's getType returns the one that matches it. Values 3 to 10 and 17 to 19 have no
     * message class here.
     */
    static final byte HELLO_REQUEST        = 0;
    static final byte CLIENT_HELLO         = 1;
    static final byte SERVER_HELLO         = 2;
    
    static final byte CERTIFICATE          = 11;
    static final byte SERVER_KEY_EXCHANGE  = 12;
    static final byte CERTIFICATE_REQUEST  = 13;
    static final byte SERVER_HELLO_DONE    = 14;
    static final byte CERTIFICATE_VERIFY   = 15;
    static final byte CLIENT_KEY_EXCHANGE  = 16;
    static final byte FINISHED             = 20;

    /**
     * The print methods test only this for null before asking Debug.isEnabled whether to print
     * their detailed output.
     */
    static final Debug debug = Debug.create( decodeString("") );
    
    
    /**
     * Utility method to convert a BigInteger to a byte array in unsigned
     * format as needed in the handshake messages. BigInteger uses
     * 2's complement format, i.e. it prepends an extra zero if the MSB
     * is set. We remove that.
     */
    static byte[]
    stripSignByte( BigInteger bi )
    {
        // toByteArray gives the minimal two's-complement form, so a positive value whose top bit
        // is set gains a leading zero byte: 255 becomes {0x00, 0xFF} and leaves this method as
        // {0xFF}.
        byte[] b = bi.toByteArray();
        
        // The length check keeps zero, encoded as the single byte {0x00}, from being stripped to
        // an empty array. Negative values never start with 0x00, so they come back unchanged.
        if ((b.length > 1) && (b[0] == 0)) {
            // Allocates a new array one byte shorter and copies everything after the leading zero
            // into it. The array from toByteArray is not modified.
            int n = b.length - 1;
            byte[] newarray = new byte[n];
            System.arraycopy(b, 1, newarray, 0, n);
            b = newarray;
        }
        
        return b;
    }

    
    /**
     * Write a handshake message on the (handshake) output stream.
     * This is just a four byte header followed by the data.
     * Messages longer than 2^24 bytes are rejected.
     */
    public final void
    writeMessage( HandshakeOutputStream s )
    throws IOException
    {
        // The length check runs before any byte is written, so a rejected message leaves the
        // stream untouched.
        int len = getBodyLength();
        
        if (len > (1 << 24)) {
            throw new SSLException( ""
                + decodeString("")
                + getType() + decodeString("") + len
            );
        }
        
        // Header layout is the type byte, then the body length as a 3-byte value, then the body.
        // getBodyLength is called again here, so a subclass must return the same value on every
        // call.
        s.write( getType() );
        s.writeUint24( getBodyLength() );
        writeBody( s );
    }


    /**
     * Classes implementing HandshakeMessage are required to implement
     * the following methods.
     *     int    getType();
     *     int    getBodyLength();
     *     void    writeBody( HandshakeOutputStream out ) throws IOException;
     *     void    print( PrintStream p ) throws IOException;
     */
    abstract   int    getType();
    abstract   int    getBodyLength();
    abstract   void   writeBody( HandshakeOutputStream out )
        throws IOException;
    abstract   void   print( PrintStream p ) throws IOException;


    // XOR-decodes a string constant, cycling through five key characters
    private static String decodeString(
        String s
    ) {
        // The key repeats every five characters. Index 0 and index 5 both use 'P', and index 7
        // uses ' '. Because XOR with the same key undoes itself, running the result through again
        // restores the input.
        char[] data = s.toCharArray();
        int len = data.length;
        int i = 0;
        do {
            char c = data[i];
            switch (i % 5) {
                case 0: 
                    c ^= 'P';
                    break;
                case 1: 
                    c ^= 'N';
                    break;
                case 2: 
                    c ^= ' ';
                    break;
                case 3: 
                    c ^= 'r';
                    break;
                default: 
                    c ^= '*';
                    break;
            }
            data[i] = c;
            ++i;
        } while (i < len);
        return new String( data );
    }

    
    
    /*
     * Defines the finished message sent by both client and server
     * at the end of the handshake protocol.
     */
    static final
    class Finished
    extends HandshakeMessage
    {
        /* verify data: 12 bytes for TLS, 36 bytes (MD5 + SHA) for SSLv3 */
        private byte                    verifyData [];

        /**
         * The sender argument of the Finished constructor, verify and computeVerifyData takes one
         * of these values. Any other value makes computeVerifyData throw a RuntimeException.
         */
        static final int      SENDER_CLIENT = 1;
        static final int      SENDER_SERVER = 2;

        // constants used to compute finished message

        private static final byte[] clientLabel = {};
        /**
         * Only the SSLv3 path feeds these labels into the digests. The TLS path uses
         * TLSPrf.CLIENT_FINISHED_LABEL or SERVER_FINISHED_LABEL instead.
         */
        private static final byte[] serverLabel = {};


        int getType() { return FINISHED; }


        /*
         * Constructs this handshake message from the shared master secret
         * and the messages which have been exchanged.
         */
        Finished(
            ProtocolVersion     protocolVersion,
            DigestPair          dPairs,
            int                 sender,
            byte                masterSecret [] )
        {
            // The verify data is computed once, at construction. writeBody then sends the stored
            // bytes unchanged.
            verifyData = computeVerifyData(protocolVersion, dPairs, sender, masterSecret);
        }


        /*
         * Constructs this handshake message from the on-the-wire bytes
         * in a handshake message.
         */
        Finished(ProtocolVersion protocolVersion,
                HandshakeInputStream input) throws IOException {
            // The body has no length prefix, so its size comes from the protocol version. From TLS
            // 1.0 on it is 12 bytes. For SSLv3 it is 36 bytes, 16 from the first digest and 20
            // from the second.
            int msglen = (protocolVersion.code >= ProtocolVersion.TLS_V1.code
                          ? 12 : 36);

            verifyData = new byte [msglen];
            // Fills verifyData from the stream. Its size was fixed above from the version alone.
            input.read(verifyData);
        }

        /*
         * Verify that a given finishing message received from one
         * side is consistent with locally computed checksums of
         * the handshaking messages, using the shared master secret.
         */
        boolean verify(
            ProtocolVersion     protocolVersion,
            DigestPair          dPairs,
            int                 sender,
            byte                masterSecret [] )
        {
            // Recomputes the expected value from the local digests and compares it with the
            // received bytes. Arrays.equals also compares lengths, so data of the wrong size
            // returns false instead of throwing.
            return Arrays.equals(
                computeVerifyData(protocolVersion, dPairs, sender, masterSecret),
                verifyData);
        }

        /*
         * Get the handshaking messages' computed checksum
         */
        byte[] getVerifyData()
        {
            // Returns the field itself. Changes the caller makes to the array alter what writeBody
            // later sends.
            return verifyData;
        }

        
        private static byte[] computeVerifyData(
            ProtocolVersion     protocolVersion,
            DigestPair          dPairs,
            int                 sender,
            byte                masterSecret [] )
        {
            byte[]              digestLabel;
            byte[]              digestCompletionTerminator;
            MessageDigest       dPrimary;
            MessageDigest       dSecondary;

            // The sender picks both the SSLv3 label and the TLS PRF label. A client Finished and a
            // server Finished over the same handshake therefore produce different values.
            if (sender == SENDER_CLIENT) {
                digestLabel = clientLabel;
                digestCompletionTerminator = TLSPrf.CLIENT_FINISHED_LABEL;
            } else if (sender == SENDER_SERVER) {
                digestLabel = serverLabel;
                digestCompletionTerminator = TLSPrf.SERVER_FINISHED_LABEL;
            } else {
                throw new RuntimeException( ""
                    + decodeString8("") + sender
                );
            }

            // Both digest objects are finished with digest() further down. Taking them from
            // copyPrimary and copySecondary on each call lets the constructor and verify both
            // start from the DigestPair.
            dPrimary = dPairs.copyPrimary();
            dSecondary = dPairs.copySecondary();

            // From TLS 1.0 on, the finished hash of each digest is passed to TLSPrf together with
            // the master secret and the finished label. TLSPrf writes exactly tlsBuf.length, that
            // is 12, output bytes.
            if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
                byte[]  tlsBuf = new byte[12];

                TLSPrf.tlsPrf(
                    dPrimary,
                    dSecondary,
                    masterSecret,
                    digestCompletionTerminator,
                    dPrimary.digest(),
                    dSecondary.digest(),
                    tlsBuf
                );
                return tlsBuf;
            }
            
            
            /*
             * SSL3:  MD5 (master, pad2,
             *     MD5  (handshake_messages, sender, master, pad1))
             *              + SHA (master, pad2,
             *             SHA  (handshake_messages, sender, master, pad1)) 
             */
            updateDigest(dPrimary, digestLabel, SSLMac.IPAD_48, SSLMac.OPAD_48,
                masterSecret);
            // The primary digest uses 48-byte pads and the secondary 40-byte pads. These are the
            // SSLv3 pad sizes for a 16-byte and a 20-byte digest, matching the two digest calls
            // below.
            updateDigest(dSecondary, digestLabel, SSLMac.IPAD_40, SSLMac.OPAD_40,
                masterSecret);

            // Layout is 36 = 16 + 20: the first digest fills bytes 0 to 15 and the second fills
            // bytes 16 to 35.
            byte[] ssl3Buf = new byte[36];
            try {
                dPrimary.digest(ssl3Buf, 0, 16);
                dSecondary.digest(ssl3Buf, 16, 20);
            } catch (DigestException e) {
                // digest(buf, offset, len) throws DigestException when len is shorter than the
                // digest's output. That exception is rethrown unchecked with its cause attached.
                throw new RuntimeException( ""
                    + decodeString8("")
                    , e
                );
            }
            return ssl3Buf;
        }

        /**
         * Adds the sender label before the handshake-data hashing. Afterwards md holds the input
         * of the outer SSLv3 hash, and the caller's digest() call completes it.
         */
        private static void updateDigest(
            MessageDigest   md,
            byte[]          sender,
            byte[]          pad1,
            byte[]          pad2,
            byte[]          secret )
        {
            md.update( sender );
            CertificateVerify.hashHandshakeData( md, pad1, pad2, secret );
        }


        /**
         * The body is verifyData alone, so a TLS Finished body is 12 bytes and an SSLv3 one is 36.
         */
        int getBodyLength()
        {
            return verifyData.length;
        }
        void writeBody( HandshakeOutputStream s ) throws IOException
        {
            s.write( verifyData );
        }

        void print( PrintStream s ) throws IOException
        {
            s.println( decodeString8("") );
            // The header line is always printed. The verify-data bytes are printed only when
            // debugging is enabled.
            if (debug!=null && Debug.isEnabled( decodeString8("") )) {
                Debug.printBytes( s, decodeString8(""), verifyData );
                s.println( decodeString8("") );
            }
        }

        
        // XOR-decodes a string constant, cycling through five key characters
        private static String decodeString8(
            String s
        ) {
            // Same XOR scheme as the base class with a different five-character key. Index 3 and
            // index 8 both use 'Z'.
            char[] data = s.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                char c = data[i];
                switch (i % 5) {
                    case 0: 
                        c ^= '/';
                        break;
                    case 1: 
                        c ^= '@';
                        break;
                    case 2: 
                        c ^= '\u001d';
                        break;
                    case 3: 
                        c ^= 'Z';
                        break;
                    default: 
                        c ^= '_';
                        break;
                }
                data[i] = c;
                ++i;
            } while (i < len);
            return new String( data );
        }

    }


    /*
     * The CertificateVerify message is the client's digital signature on the
     * the nonsecrets in the handshake, using the private key associated with
     * the client and used in the client cert message.
     */
    static final
    class CertificateVerify
    extends HandshakeMessage
    {
        /**
         * Holds the signature bytes. The first constructor produces them by signing; the second
         * reads them from the stream. writeBody sends them behind a 2-byte length.
         */
        private byte[] signature;
    
        int getType() { return CERTIFICATE_VERIFY; }
    
        
        /**
         * The order of steps is required. The engine is chosen from the key's algorithm,
         * initialised for signing with the caller's SecureRandom, fed the handshake hashes, and
         * only then asked for the signature.
         */
        CertificateVerify(
            ProtocolVersion     protocolVersion,
            DigestPair          dPairs,
            PrivateKey          privateKey,
            byte                masterSecret [],
            SecureRandom        sr )
        throws GeneralSecurityException
        {
            String              algorithm;
            SignatureEngine     engine;
    
            algorithm = privateKey.getAlgorithm();
            engine = createSigner(protocolVersion, algorithm, privateKey);
            engine.initSignRandom(privateKey, sr);
            updateSignature(engine, protocolVersion, dPairs, algorithm, masterSecret);
            signature = engine.sign();
        }
    
    
        /*
         * Extract the "signed" hashes from the body of the message so that
         * they can be checked using the public key extracted from the client's
         * cert. 
         */
        CertificateVerify( HandshakeInputStream input )
            throws IOException
        {
            // Reads a vector with a 2-byte length prefix, matching writeVector16 in writeBody and
            // the 2 + length counted in getBodyLength.
            signature = input.readVector16();
        }


        /*
         * Verify the signature ... this involves computing the hashes
         * of the handshake messages as above, and verifying that the
         * signature matches ...
         */
        boolean verify(
            ProtocolVersion     protocolVersion,
            DigestPair          dPairs,
            PublicKey           publicKey,
            byte                masterSecret[] )
        throws GeneralSecurityException
        {
            String              algorithm;
            SignatureEngine     engine;
    
            // The algorithm of the peer's public key chooses the verifier. updateSignature then
            // feeds exactly the same data the signer fed, so a genuine signature verifies.
            algorithm = publicKey.getAlgorithm();
            engine = createVerifier( protocolVersion, algorithm );
            engine.initVerify( publicKey );
            updateSignature(engine, protocolVersion, dPairs, algorithm, masterSecret);
            return engine.verify( signature );
        }

        /**
         * Same as verify, except the caller passes the digests directly. They are updated and
         * finished in place, so the caller should pass objects it no longer needs.
         */
        boolean verifyWithDigests(
            ProtocolVersion     protocolVersion,
            MessageDigest       dPrimary,
            MessageDigest       dSecondary,
            PublicKey           publicKey,
            byte                masterSecret[] )
                throws GeneralSecurityException
        {
            String              algorithm;
            SignatureEngine     engine;
    
            algorithm = publicKey.getAlgorithm();
            engine = createVerifier(protocolVersion, algorithm);
            engine.initVerify(publicKey);
            updateSignatureWithDigests(engine, protocolVersion, dPrimary, dSecondary,
            algorithm, masterSecret);
            return engine.verify(signature);
        }


        /**
         * The first branch applies to every protocol version. For the second algorithm, the engine
         * differs between TLS 1.0 and later and SSLv3. Any other algorithm raises a
         * SignatureException that names it.
         */
        private static SignatureEngine createVerifier(
            ProtocolVersion     protocolVersion,
            String              algorithm )
        throws GeneralSecurityException
        {
            if (algorithm.equals( decodeString6("") )) {
                return new SignatureEngine( decodeString6("")
                    );

            } else if (algorithm.equals( decodeString6("") )) {
                if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
                    return new SignatureEngine( decodeString6("")
                        );
                }
                return new SignatureEngine( decodeString6("")
                    );
            }
            throw new SignatureException( ""
                + decodeString6("") + algorithm
            );
        }
    
        /**
         * Mirrors createVerifier branch for branch, but binds the private key to the engine. A
         * signature made by one therefore matches the verifier the other side picks for the same
         * key type and version.
         */
        private static SignatureEngine createSigner(
            ProtocolVersion     protocolVersion,
            String              algorithm,
            PrivateKey          privateKey )
        throws GeneralSecurityException
        {
            if (algorithm.equals( decodeString6("") )) {
                return new SignatureEngine( privateKey,
                    decodeString6("")
                );
    
            } else if (algorithm.equals( decodeString6("") )) {
                if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
                    return new SignatureEngine( privateKey,
                        decodeString6("")
                    );
                }
                return new SignatureEngine( privateKey,
                    decodeString6("")
                );
            }
            throw new SignatureException( ""
                + decodeString6("") + algorithm
            );
        }
    
    
        /**
         * Works on digests obtained from the DigestPair. The first algorithm hands both digests to
         * the engine, after SSLv3 pad hashing when the version is before TLS. Every other
         * algorithm uses only the secondary digest: from TLS on, its plain hash is signed; for
         * SSLv3 the pad hash is assembled by hand.
         */
        private static void updateSignature(
            SignatureEngine     engine,
            ProtocolVersion     protocolVersion,
            DigestPair          dPairs,
            String              algorithm,
            byte                masterSecret[] )
        throws SignatureException
        {
            MessageDigest       dPrimary;
            MessageDigest       dSecondary;
    
            dPrimary = dPairs.copyPrimary();
            dSecondary = dPairs.copySecondary();

            // TLS 1.0 and later count as TLS here. Anything with a lower version code takes the
            // SSLv3 pad paths.
            boolean isTLS = protocolVersion.code >= ProtocolVersion.TLS_V1.code;

            if ( algorithm.equals( decodeString6("")
            ) ) {
                if (! isTLS) {
                    hashHandshakeData( dPrimary, SSLMac.IPAD_48,
                        SSLMac.OPAD_48, masterSecret );
                    hashHandshakeData( dSecondary, SSLMac.IPAD_40, 
                        SSLMac.OPAD_40, masterSecret );
                }
                engine.setDigests(dPrimary, dSecondary);

            } else if ( isTLS ) {
                byte[] digestBuf = dSecondary.digest();
                engine.updateBytes(digestBuf);

            } else {
                // SSLv3 inner hash is H(messages || secret || IPAD_40). The engine is then fed
                // secret, OPAD_40 and that inner hash, so its own hashing forms the outer part.
                dSecondary.update( masterSecret );
                dSecondary.update( SSLMac.IPAD_40 );
                byte[] digestBuf = dSecondary.digest();
                engine.updateBytes(masterSecret);
                engine.updateBytes(SSLMac.OPAD_40);
                engine.updateBytes(digestBuf);
            }
        }

        /**
         * Identical branching to updateSignature, but it uses the caller's digests as given. For
         * this reason verify and verifyWithDigests must both stay in step with the signing path.
         */
        private static void updateSignatureWithDigests(
            SignatureEngine     engine,
            ProtocolVersion     protocolVersion,
            MessageDigest       dPrimary,
            MessageDigest       dSecondary,
            String              algorithm,
            byte                masterSecret[] )
        throws SignatureException
        {
            boolean isTLS = protocolVersion.code >= ProtocolVersion.TLS_V1.code;

            if ( algorithm.equals( decodeString6("") ) ) {
                if ( !isTLS ) {
                    hashHandshakeData( dPrimary, SSLMac.IPAD_48,
                                       SSLMac.OPAD_48, masterSecret );
                    hashHandshakeData( dSecondary, SSLMac.IPAD_40, 
                                       SSLMac.OPAD_40, masterSecret );
                }
                engine.setDigests(dPrimary, dSecondary);

            } else if ( isTLS ) {
                byte[] digestBuf = dSecondary.digest();
                engine.updateBytes(digestBuf);

            } else {
                dSecondary.update( masterSecret );
                dSecondary.update( SSLMac.IPAD_40 );
                byte[] digestBuf = dSecondary.digest();
                engine.updateBytes(masterSecret);
                engine.updateBytes(SSLMac.OPAD_40);
                engine.updateBytes(digestBuf);
            }
        }

    
        /**
         * Finishes the inner hash H(messages || secret || pad1), then restarts md with secret,
         * pad2 and the inner hash. The caller's next digest() yields the SSLv3 outer hash.
         * Finished.updateDigest also uses this method.
         */
        static void hashHandshakeData(
            MessageDigest   md,
            byte            pad1[],
            byte            pad2[],
            byte            masterSecret[] )
        {
            md.update( masterSecret );
            md.update( pad1 );
            byte[] digestBuf = md.digest();
            md.update( masterSecret );
            md.update( pad2 );
            md.update( digestBuf );
        }
    
    
        int getBodyLength()
        {
            // The 2 counts the length prefix written by writeVector16.
            return 2 + signature.length;
        }
        void writeBody( HandshakeOutputStream s ) throws IOException
        {
            s.writeVector16( signature );
        }
    
        void print( PrintStream s ) throws IOException
        {
            s.println( decodeString6("") );
        }
    
        
        // XOR-decodes a string constant, cycling through five key characters
        private static String decodeString6(
            String s
        ) {
            char[] data = s.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                char c = data[i];
                switch (i % 5) {
                    case 0: 
                        c ^= '2';
                        break;
                    case 1: 
                        c ^= '\u001e';
                        break;
                    case 2: 
                        c ^= ':';
                        break;
                    case 3: 
                        c ^= 'q';
                        break;
                    default: 
                        c ^= '\024';
                        break;
                }
                data[i] = c;
                ++i;
            } while (i < len);
            return new String( data );
        }
    
    }


    /*
     * The server is done sending its part of the initial handshake messages.
     * This message has an empty body.
     */
    static final
    class ServerHelloDone
    extends HandshakeMessage
    {
        int getType() { return SERVER_HELLO_DONE; }

        /**
         * The body is empty, so neither constructor has any state to set.
         */
        ServerHelloDone()
        {
        }

        /**
         * Reads nothing. The empty body is already accounted for by the 0 that getBodyLength
         * returns.
         */
        ServerHelloDone(HandshakeInputStream input)
        {
        }

        int getBodyLength()
        {
            return 0;
        }
        void writeBody( HandshakeOutputStream s ) throws IOException
        {
        }

        void print( PrintStream s ) throws IOException
        {
            s.println( decodeString11("") );
        }

        
        // XOR-decodes a string constant, cycling through five key characters
        private static String decodeString11(
            String s
        ) {
            char[] data = s.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                char c = data[i];
                switch (i % 5) {
                    case 0: 
                        c ^= 'z';
                        break;
                    case 1: 
                        c ^= '@';
                        break;
                    case 2: 
                        c ^= '$';
                        break;
                    case 3: 
                        c ^= '\\';
                        break;
                    default: 
                        c ^= 'n';
                        break;
                }
                data[i] = c;
                ++i;
            } while (i < len);
            return new String( data );
        }

    }


    /*
     * CertificateRequest ... sent by servers to ask clients to
     * identify themselves.
     */
    static final
    class CertificateRequest
    extends HandshakeMessage
    {
        /* Pre-defined CertificateRequest.cert_types */
        static final int cct_rsa_sign               = 1;
        /**
         * Certificate type codes carried one byte each in certTypes. print maps them to names, and
         * any unknown value is printed as a number.
         */
        static final int cct_dss_sign               = 2;
        static final int cct_rsa_fixed_dh           = 3;
        static final int cct_dss_fixed_dh           = 4;
        static final int cct_rsa_ephemeral_dh       = 5;
        static final int cct_dss_ephemeral_dh       = 6;

        /**
         * The built message points certTypes at one of these shared arrays. Changing a message's
         * certTypes contents would therefore change every later request that uses the same array.
         */
        private static final byte[] defaultCertTypes =
                { cct_rsa_sign, cct_dss_sign };
        private static final byte[] dssCertTypes =
                { cct_dss_sign };
        private static final byte[] rsaCertTypes =
                { cct_rsa_sign };

        byte[]                  certTypes;
        /**
         * One entry per requested certificate authority. Each entry is written with its own 2-byte
         * length prefix.
         */
        DistinguishedName[]     distinguishedNames;
        

        int getType() { return CERTIFICATE_REQUEST; }
        

        /**
         * Lists one distinguished name per CA certificate, taken from its subject. An empty ca
         * array gives an empty name list.
         */
        CertificateRequest( X509Certificate[] ca, CipherSuite.KeyExchange keyExchange )
        throws IOException
        {
            // always use X500Principal
            distinguishedNames = new DistinguishedName[ca.length];
            for (int i = 0; i < ca.length; i++) {
                X500Principal dn = ca[i].getSubjectX500Principal();
                distinguishedNames[i] = new DistinguishedName(dn);
            }

            // the accepted certificate types depend on the key exchange
            if ((keyExchange == CipherSuiteConstants.RSA_KX)
            || (keyExchange == CipherSuiteConstants.RSA_EXPORT_KX) ){
                certTypes = defaultCertTypes;
            } else if (keyExchange == CipherSuiteConstants.DHE_RSA_KX) {
                certTypes = rsaCertTypes;
            } else {
                certTypes = dssCertTypes;
            }
        }

    
        CertificateRequest( HandshakeInputStream input )
        throws IOException
        {
            // Reads the certificate types with a 1-byte length prefix, then the total byte length
            // of the name list.
            certTypes = input.readVector8();
            
            int len = input.readUint16();
            ArrayList v = new ArrayList();
            // Each name consumes its 2-byte prefix plus its encoding. For example, len 27 with
            // names of 22 and 5 bytes reaches 0. len 2 skips the loop and fails the check below. A
            // name that overshoots makes len negative and also fails.
            while (len >= 3) {
                DistinguishedName dn = new DistinguishedName( input );
                v.add(dn);
                len -= dn.getBodyLength();
            }
    
            if (len != 0) {
                throw new SSLProtocolException( ""
                    + decodeString5("")
                );
            }
    
            distinguishedNames = new DistinguishedName[v.size()];
            // toArray fills the presized typed array, so the result is a DistinguishedName[] and
            // not an Object[].
            distinguishedNames = (DistinguishedName[])v.toArray(distinguishedNames);
        }


        // the requested certificate authorities as principals
        X500Principal[] getPrincipals() throws IOException
        {
            // toPrincipal turns a malformed encoding into an SSLProtocolException. One bad name
            // therefore fails the whole call.
            X500Principal[] principals = new X500Principal[distinguishedNames.length];
            for (int i = 0; i < distinguishedNames.length; i++) {
                principals[i] = distinguishedNames[i].toPrincipal();
            }
            return principals;
        }


        int getBodyLength()
        {
            // Adds 1 for the cert-type length byte and 2 for the name-list length. For example,
            // two cert types and one 20-byte name give 1 + 2 + 2 + 22 = 27.
            int len = 1 + certTypes.length + 2;
            for (int i = 0; i < distinguishedNames.length; i++) {
                len += distinguishedNames[i].getBodyLength();
            }
            return len;
        }


        void writeBody( HandshakeOutputStream s ) throws IOException
        {
            // dnLen sums each name's 2 + encoded length. This is the value the parser decrements
            // through, excluding the list's own 2-byte prefix.
            int dnLen = 0;
            for (int i = 0; i < distinguishedNames.length; i++) {
                dnLen += distinguishedNames[i].getBodyLength();
            }
            s.writeVector8( certTypes );
            s.writeUint16( dnLen );
            for (int i = 0; i < distinguishedNames.length; i++) {
                distinguishedNames[i].writeTo(s);
            }
        }

        void print( PrintStream s ) throws IOException
        {
            s.println( decodeString5("") );
            if (debug!=null && Debug.isEnabled( decodeString5("") )) {
                s.print( decodeString5("") );
                for (int i = 0; i < certTypes.length; i++) {
                    switch (certTypes[i]) {
                    case cct_rsa_sign:
                        s.print( decodeString5("") );
                        break;
                    case cct_dss_sign:
                        s.print( decodeString5("") );
                        break;
                    case cct_rsa_fixed_dh:
                        s.print( decodeString5("") );
                        break;
                    case cct_dss_fixed_dh:
                        s.print( decodeString5("") );
                        break;
                    case cct_rsa_ephemeral_dh:
                        s.print( decodeString5("") );
                        break;
                    case cct_dss_ephemeral_dh:
                        s.print( decodeString5("") );
                        break;
                    default:
                        s.print( ""
                            + decodeString5("")
                            + certTypes[i]
                        );
                    }
                    // Prints a separator between type names but not after the last one.
                    if (i != certTypes.length - 1) {
                        s.print( decodeString5("")
                            );
                    }
                }
                s.println();
                s.println( decodeString5("") );
                for (int i = 0; i < distinguishedNames.length; i++) {
                    distinguishedNames[i].print(s);
                }
            }
        }

        // XOR-decodes a string constant, cycling through five key characters
        private static String decodeString5(
            String s
        ) {
            // The five-character key is applied by index modulo 5. Index 6, for example, uses the
            // second key character, '\''.
            char[] data = s.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                char c = data[i];
                switch (i % 5) {
                    case 0: 
                        c ^= '\016';
                        break;
                    case 1: 
                        c ^= '\'';
                        break;
                    case 2: 
                        c ^= 'u';
                        break;
                    case 3: 
                        c ^= '7';
                        break;
                    default: 
                        c ^= '_';
                        break;
                }
                data[i] = c;
                ++i;
            } while (i < len);
            return new String( data );
        }

    }


    static final
    class DistinguishedName
    {
        /**
         * Holds the DER bytes of an X.500 name exactly as received or as produced by
         * X500Principal.getEncoded. It is written back unchanged.
         */
        byte            encoded [];      // X.500 name, as encoded

        DistinguishedName(HandshakeInputStream input)
            throws IOException
        {
            // The 2-byte length prefix read here is the same 2 that getBodyLength adds and that
            // CertificateRequest's parser subtracts.
            encoded = input.readVector16();
        }

        DistinguishedName(X500Principal dn) {
            encoded = dn.getEncoded();
        }

        /**
         * Converts the IllegalArgumentException that X500Principal throws on a bad encoding into
         * an SSLProtocolException with the original as its cause.
         */
        X500Principal toPrincipal() throws IOException
        {
            try {
                return new X500Principal(encoded);
            } catch (IllegalArgumentException e) {
                throw (SSLProtocolException)new SSLProtocolException( e.getMessage() )
                    .initCause(e);
            }
        }

        int getBodyLength()
        {
            // The 2 counts the vector's length prefix. For example, a 20-byte name occupies 22
            // bytes.
            return 2 + encoded.length;
        }

        void writeTo( HandshakeOutputStream s ) throws IOException
        {
            s.writeVector16( encoded );
        }

        void
        print( PrintStream s )
        throws IOException
        {
            X500Principal name = new X500Principal(encoded);
            s.println( "" + name.toString() + "");
        }

    }

    
    /*
     * Diffie-Hellman server key exchange message: prime, generator and
     * public value, optionally signed.
     */
    static final
    class DhServerKeyExchange
    extends ServerKeyExchange
    {
        // Prime, base (aka generator), public value
        private byte        prime [];
        /**
         * prime, generator and publicValue hold unsigned magnitudes, because loadParams strips the
         * sign byte. The getters add it back with BigInteger(1, …).
         */
        private byte        generator [];
        private byte        publicValue []; // or Y, or g^X

        private byte        signature [];
        /**
         * Only the parsing constructors set this. Both building constructors leave it false.
         */
        private boolean     exportable;


        public BigInteger getPrime() {
                // The signum of 1 treats the bytes as a positive magnitude. {0xFF} reads as 255,
                // not -1, which undoes stripSignByte.
                return new BigInteger(1, prime);
        }
        public BigInteger getGenerator() {
                return new BigInteger(1, generator);
        }
        public BigInteger getPublicValue() {
                return new BigInteger(1, publicValue);
        }
        public boolean isExportable() {
                return exportable;
        }

        /**
         * Signed data is client random || server random || len16(p) || p || len16(g) || g ||
         * len16(Ys). For example, a 128-byte prime contributes the length bytes 0x00 0x80. Signer
         * and verifier share this method, so both see identical input.
         */
        private void updateSignature(
                SignatureEngine signer, byte[] clnt, byte[] svr)
                throws SignatureException {
                int sigLen;
                signer.updateBytes(clnt);
                signer.updateBytes(svr);
                sigLen = prime.length;
                signer.updateByte((byte)(sigLen >> 8));
                signer.updateByte((byte)(sigLen & 0x0ff));
                signer.updateBytes(prime);
                sigLen = generator.length;
                signer.updateByte((byte)(sigLen >> 8));
                signer.updateByte((byte)(sigLen & 0x0ff));
                signer.updateBytes(generator);
                sigLen = publicValue.length;
                signer.updateByte((byte)(sigLen >> 8));
                signer.updateByte((byte)(sigLen & 0x0ff));
                signer.updateBytes(publicValue);
        }

        /*
         * Construct an unsigned Diffie-Hellman server key exchange
         * message.
         */
        DhServerKeyExchange(DhKeyExchange dh)
        {
                // Leaving signature null makes getBodyLength and writeBody omit it entirely.
                loadParams(dh);
                signature = null;
        }


        /*
         * Construct a signed Diffie-Hellman server key exchange message.
         */
        DhServerKeyExchange(DhKeyExchange dh, PrivateKey privateKey,
                byte clnt[], byte svr[], SecureRandom random)
        throws GeneralSecurityException
        {
                SignatureEngine signer;

                loadParams(dh);

                // A case-insensitive match on the private key's algorithm chooses between two
                // signature engines. Keys of any other algorithm take the else branch.
                if (privateKey.getAlgorithm().equalsIgnoreCase( decodeString12("") ))
                        signer = new SignatureEngine( privateKey,
                           decodeString12(""));
                else
                        signer = new SignatureEngine( privateKey, 
                           decodeString12(""));
                // The engine must be initialised for signing before updateSignature feeds it data
                // and before sign() is called.
                signer.initSignRandom(privateKey, random);
                updateSignature(signer, clnt, svr);
                signature = signer.sign();
        }

        private void loadParams(DhKeyExchange dh) {
                // Stored without the two's-complement sign byte, so each field's length is the
                // unsigned size written on the wire.
                prime = stripSignByte(dh.getPrime());
                generator = stripSignByte(dh.getGenerator());
                publicValue = stripSignByte(dh.getPublicValue());
        }

        /* Parse a Diffie-Hellman server key exch message without a signature */
        DhServerKeyExchange(HandshakeInputStream input, boolean exportable)
                throws IOException
        {
                // Reads three 2-byte-prefixed vectors in the order writeBody writes them.
                prime = input.readVector16();
                generator = input.readVector16();
                publicValue = input.readVector16();
                signature = null;
                this.exportable = exportable;
        }


        /* Parse a signed Diffie-Hellman server key exch message */
        DhServerKeyExchange(HandshakeInputStream input,
                PublicKey publicKey,
                byte clntNonce[], byte svrNonce[], int messageSize,
                boolean exportable)
        throws IOException, GeneralSecurityException
        {
                byte signature[];
                SignatureEngine verifier;

                prime = input.readVector16();
                generator = input.readVector16();
                publicValue = input.readVector16();
                this.exportable = exportable;

                // read the signature
                signature = input.readVector16();

                // The verifier depends on the type of the peer's public key. A key that is neither
                // DSA nor RSA raises an SSLKeyException before any verification is attempted.
                if (publicKey instanceof DSAPublicKey)
                        verifier = new SignatureEngine(decodeString12(""));
                else if (publicKey instanceof RSAPublicKey)
                        verifier = new SignatureEngine(decodeString12(""));
                else
                        throw new SSLKeyException( decodeString12(""));
                verifier.initVerify(publicKey);
                updateSignature(verifier, clntNonce, svrNonce);
                // A failed verification throws, so this constructor never returns a parsed message
                // whose signature did not check.
                if (!verifier.verify(signature))
                        throw new SSLKeyException( decodeString12("") );
        }

        int getBodyLength()
        {
                // The 6 counts the three 2-byte length prefixes. For example, a 128-byte prime,
                // 1-byte generator and 128-byte public value give 263, and a 128-byte signature
                // adds 130.
                int len = 6 + prime.length + generator.length + publicValue.length;
                if (signature != null) {
                        len += signature.length + 2;
                }
                        return len;
        }

        void writeBody(HandshakeOutputStream s)
                throws IOException
        {
                s.writeVector16(prime);
                s.writeVector16(generator);
                s.writeVector16(publicValue);
                // The signature vector is appended only when present, matching the check in
                // getBodyLength.
                if (signature != null) {
                        s.writeVector16(signature);
			}
	}


        void print( PrintStream s ) throws IOException
        {
            s.println( decodeString12("") );
            // Parameter bytes are printed only when debugging is enabled. The signature itself is
            // never dumped, only one of two lines depending on whether it is null.
            if (debug!=null && Debug.isEnabled( decodeString12("") )) {
                Debug.printBytes( s, decodeString12(""), prime );
                Debug.printBytes( s, decodeString12(""), generator );
                Debug.printBytes( s, decodeString12(""), publicValue );
                if ( signature == null ) {
                    s.println( decodeString12("") );
                } else {
                    s.println( decodeString12("") );
                }
            }
        }

        
        // XOR-decodes a string constant, cycling through five key characters
        private static String decodeString12(
            String s
        ) {
            // Decoding uses position modulo 5. Index 10 starts the key again at 'm'.
            char[] data = s.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                char c = data[i];
                switch (i % 5) {
                    case 0: 
                        c ^= 'm';
                        break;
                    case 1: 
                        c ^= '&';
                        break;
                    case 2: 
                        c ^= '\027';
                        break;
                    case 3: 
                        c ^= '\n';
                        break;
                    default: 
                        c ^= 'j';
                        break;
                }
                data[i] = c;
                ++i;
            } while (i < len);
            return new String( data );
        }
    }


    /*
     * RSA server key exchange message: modulus and exponent of an RSA
     * public key, signed with the server's private key.
     */
    static final
    class RsaServerKeyExchange
    extends ServerKeyExchange
    {

        private byte            modulus [];
        private byte            exponent [];
        private byte            signature [];

	/**
	 * The engine is created by either constructor and kept here. updateSignature feeds this field
	 * rather than taking an engine as a parameter.
	 */
	private SignatureEngine signer;

        /**
         * Signed data is client random || server random || len16(modulus) || modulus ||
         * len16(exponent) || exponent. Both signing and verifySignature use this same sequence.
         */
        private void updateSignature(byte[] clnt, byte[] svr)
                throws SignatureException {
                int sigLen;
                signer.updateBytes(clnt);
                signer.updateBytes(svr);
                sigLen = modulus.length;
                signer.updateByte((byte)(sigLen >> 8));
                signer.updateByte((byte)(sigLen & 0x0ff));
                signer.updateBytes(modulus);
                sigLen = exponent.length;
                signer.updateByte((byte)(sigLen >> 8));
                signer.updateByte((byte)(sigLen & 0x0ff));
                signer.updateBytes(exponent);
        }


	/*
         * Construct an RSA server key exchange message, signed using the
         * given private key.
         */
        RsaServerKeyExchange(
                PublicKey publicKey,
                PrivateKey privateKey,
                RandomValue clnt,
                RandomValue svr,
                SecureRandom sr)
                throws GeneralSecurityException {

		// Get the modulus and exponent from the public key
                RSAPublicKey rsaKey = (RSAPublicKey)publicKey;
                // The cast throws ClassCastException when the public key is not an RSAPublicKey.
                // Sign bytes are stripped so the lengths match the unsigned wire form.
                modulus = stripSignByte(rsaKey.getModulus());
                exponent = stripSignByte(rsaKey.getPublicExponent());

		// Create the signature
		if (privateKey.getAlgorithm().equalsIgnoreCase( decodeString13("") ))
                        signer = new SignatureEngine( privateKey,
                           decodeString13(""));
                else
                        signer = new SignatureEngine( privateKey,
                           decodeString13(""));
                // Signing order is init, then feed the randoms and parameters, then sign.
                signer.initSignRandom(privateKey, sr);
                updateSignature(clnt.bytes, svr.bytes);
                signature = signer.sign();
        }


        /*
         * Parse an RSA server key exchange message.
         */
       RsaServerKeyExchange(
                                HandshakeInputStream input,
                                PublicKey publicKey,
                                int keyExchangeMessageSize)
                         throws IOException, NoSuchAlgorithmException {

		// Create the signer engine
                if (publicKey instanceof DSAPublicKey)
                        signer = new SignatureEngine(decodeString13(""));
                else
                        signer = new SignatureEngine(decodeString13(""));

		// Get the Modulus, Exponent, and Signature
                modulus = input.readVector16();
                // The parsing constructor only reads the vectors and checks nothing. A caller must
                // call verifySignature before trusting the modulus and exponent.
                exponent = input.readVector16();
                signature = input.readVector16();
        }


	/*
	 * Get the rsa public key of the server, based on the modulus
	 * and the exponent.
	 */
	PublicKey getPublicKey() {
		// Rebuilds the key through the vendor's KeyFactory, treating both fields as positive
		// magnitudes. Any failure, checked or not, comes out as a RuntimeException with the cause
		// attached.
		try {
			KeyFactory factory = KeyFactory.getInstance(
			   decodeString13(""),
				JsseEnvironment.getVendorName());
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
				new BigInteger(1, modulus),
				new BigInteger(1, exponent));
			return factory.generatePublic(keySpec);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	
	boolean verifySignature(PublicKey publicKey,
		RandomValue clnt, RandomValue svr)
 		throws GeneralSecurityException {
		// initVerify switches the stored engine to verification mode, and updateSignature then
		// feeds the same sequence the signer used.
		signer.initVerify(publicKey);
		updateSignature(clnt.bytes, svr.bytes);
		return signer.verify(signature);
	}

	int getBodyLength() {
		// The 6 counts the three 2-byte length prefixes. Unlike the Diffie-Hellman message, the
		// signature is always counted.
		return 6 + modulus.length + 
			exponent.length + signature.length;
	}

        void writeBody(HandshakeOutputStream s)
                throws IOException {
                s.writeVector16( modulus );
                s.writeVector16( exponent );
		s.writeVector16( signature );
	}

        void print( PrintStream s ) throws IOException
        {
            s.println( decodeString13("") );
            // Only the modulus and exponent are dumped, and only when debugging is enabled.
            if (debug!=null && Debug.isEnabled( decodeString13("") )) {
                Debug.printBytes( s, decodeString13(""), modulus );
                Debug.printBytes( s, decodeString13(""), exponent );
            }
        }

        
        // XOR-decodes a string constant, cycling through five key characters
        private static String decodeString13(
            String s
        ) {
            // Position i uses key character i mod 5. Index 4 and index 9 both use 'T'.
            char[] data = s.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                char c = data[i];
                switch (i % 5) {
                    case 0: 
                        c ^= 'I';
                        break;
                    case 1: 
                        c ^= '\027';
                        break;
                    case 2: 
                        c ^= 'f';
                        break;
                    case 3: 
                        c ^= 'E';
                        break;
                    default: 
                        c ^= 'T';
                        break;
                }
                data[i] = c;
                ++i;
            } while (i < len);
            return new String( data );
        }

    }

    /**
     * Supplies the one type code shared by the Diffie-Hellman and RSA variants. Each subclass
     * defines its own body.
     */
    static abstract class ServerKeyExchange extends HandshakeMessage {

        int getType() {
                return SERVER_KEY_EXCHANGE;
        }
    }


    static final
    class Certificate2
    extends HandshakeMessage
    {
        /**
         * Stores the array reference the caller passed in. getCertificates returns that same
         * reference.
         */
        private X509Certificate[] certificates;
    
        int getType() { return CERTIFICATE; }
    
        // Create the handshake message
        Certificate2(X509Certificate[] certificates) {
            this.certificates = certificates;
        }
    
    
        // Unmarshall the handshake message from the input stream.
        Certificate2(HandshakeInputStream input)
        throws IOException
        {
            // listLen is the 3-byte total of all entries. Each entry costs 3 + certLen, so a
            // 1000-byte list holding a 600-byte certificate leaves 397 for the next entry.
            int listLen = input.readUint24();
            Vector v = new Vector(3);
            while (listLen > 0) {
                int certLen = input.readUint24();
                byte[] cert = new byte[certLen];
                listLen -= 3 + certLen;

                int off   = 0;
                int count = 0;
                // read may return fewer bytes than asked, so the loop continues until the buffer
                // is full. A negative count, meaning end of stream, raises an
                // SSLProtocolException.
                while (off != cert.length) {
                    count = input.read(cert, off, cert.length - off);
                    if (count < 0) {
                        throw new SSLProtocolException( ""
                            + decodeString4("")
                        );
                    }
                    off += count;
                }

                try {
                    // A parse failure becomes an SSLProtocolException carrying the
                    // CertificateException as its cause.
                    CertificateFactory cf = CertificateFactory.getInstance(
                                            decodeString4(""));
                    ByteArrayInputStream bais = new ByteArrayInputStream(cert);
                    v.addElement(cf.generateCertificate(bais));
                } catch (CertificateException e) {
                    throw (SSLProtocolException)new SSLProtocolException(e.getMessage())
                        .initCause(e);
                }
            }

            // Copies into a typed array. The cast fails with ClassCastException if the factory
            // returned a non-X509 certificate.
            certificates = new X509Certificate[v.size()];
            for (int i=0; i<certificates.length; i++) {
                certificates[i] = (X509Certificate)v.elementAt(i);
            }
        }
    
    
        int getBodyLength()
        {
            // Starts at 3 for the list-length field, and each certificate adds its 3-byte prefix
            // plus its DER length. For example, certificates of 600 and 800 bytes give 1409.
            int len = 3;
            try {
                for ( int i = certificates.length - 1; i >= 0; i-- ) {
                    len += 3 + certificates[i].getEncoded().length;
                }
            } catch ( CertificateException ce ) {
                // ignore
            }
            return len;
        }
    
    
        void writeBody( HandshakeOutputStream s ) throws IOException
        {
            try {
                // The list length is the body length minus its own 3-byte field, so it agrees with
                // what writeMessage wrote in the header.
                s.writeUint24( getBodyLength() - 3 );
                for ( int i = 0; i < certificates.length; i++ ) {
                    s.writeVector24( certificates[i].getEncoded() );
                }
            } catch ( CertificateException ce ) {
                throw (SSLProtocolException) new SSLProtocolException( ce.getMessage() )
                                                .initCause(ce);
            }
        }
    
    
        void print( PrintStream s ) throws IOException
        {
            s.println( decodeString4("") );
            // The full form of each certificate is printed with its index only when debugging is
            // enabled.
            if (debug!=null && Debug.isEnabled( decodeString4("") )) {
                for (int i = 0; i < certificates.length; i++) {
                    s.println( ""
                        + decodeString4("")
                        + i
                        + decodeString4("")
                        + certificates[i]
                    );
                }
                s.println( decodeString4("") );
            }
        }
    
    
        public X509Certificate[] getCertificates()
        {
            // Returns the internal array, so changes the caller makes to its elements are visible
            // to writeBody.
            return certificates;
        }
        
        // XOR-decodes a string constant, cycling through five key characters
        private static String decodeString4(
            String s
        ) {
            // The key character is picked by i % 5. Index 2 and index 7 both use 'Y'.
            char[] data = s.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                char c = data[i];
                switch (i % 5) {
                    case 0: 
                        c ^= '\017';
                        break;
                    case 1: 
                        c ^= '.';
                        break;
                    case 2: 
                        c ^= 'Y';
                        break;
                    case 3: 
                        c ^= '\020';
                        break;
                    default: 
                        c ^= ':';
                        break;
                }
                data[i] = c;
                ++i;
            } while (i < len);
            return new String( data );
        }
    
    }


    /*
     * SERVER_HELLO ... first message from server to client.
     * This is where clients find out what options have been
     * selected by servers for use during the connection.
     */
    static final
    class ServerHello
    extends HandshakeMessage
    {
        ProtocolVersion     version;// version of protocol
        RandomValue         random;
        ByteArrayValue      sessionId;
        CipherSuite         cipherSuite;
        byte                compressionMethod;
        /**
         * Starts as an empty list, so getBodyLength and writeBody work when the parsed message
         * carried no extensions.
         */
        ExtensionList       extensions = new ExtensionList();
        int                 reserved;


        int getType() { return SERVER_HELLO; }
    

        /**
         * Leaves every field unset except extensions. version, random, sessionId and cipherSuite
         * must be assigned before getBodyLength or writeBody is called.
         */
        ServerHello()
        {
        }


        // loaded from the data streaming in
        ServerHello(HandshakeInputStream input, int length)
            throws IOException
        {
            // The two bytes are the major and then the minor version. The cipher suite is likewise
            // read as two bytes and looked up by CipherSuite.forCodes.
            version     = ProtocolVersion.forBytes(
                              input.readUint8(), input.readUint8());
            random      = new RandomValue( input );
            sessionId   = new ByteArrayValue( input.readVector8() );
            cipherSuite = CipherSuite.forCodes(
                              input.readUint8(), input.readUint8());
            compressionMethod = (byte) input.readUint8();
            // The length is computed with the default extension list. If it falls short of the
            // declared body length, extensions follow and are parsed.
            if (getBodyLength() != length) {
                extensions = new ExtensionList(input);
            }
        }
    
        
        /*
         * Length of this message's body.
         */
        int getBodyLength()
        {
            // Counts 2 for version, 32 for random, 1 for the session-id length, 2 for the suite
            // and 1 for compression. For example, a 32-byte session id gives 70 plus the extension
            // bytes.
            return 2 + 32 + 1 + sessionId.size() + 2 + 1 + extensions.getEncodedLength();
        }
    
        
        void writeBody( HandshakeOutputStream output )
            throws IOException
        {
            output.writeUint8( version.major );
            output.writeUint8( version.minor );
            random.writeTo( output );
            output.writeVector8( sessionId.copyBytes() );
            // Writes the high byte, then the low byte: a code of 0x1234 is written as 0x12, 0x34.
            output.writeUint8(cipherSuite.code >> 8);
            output.writeUint8(cipherSuite.code        & 0x0ff);
            output.writeUint8( (int)compressionMethod );
            extensions.writeTo(output);
        }
    
        void print( PrintStream s ) throws IOException
        {
            s.println( decodeString10("") + version );
            // The version is always printed. Random, session, suite, compression and extensions
            // are printed only when debugging is enabled.
            if (debug!=null && Debug.isEnabled( decodeString10("") )) {
                s.print( decodeString10("") );
                random.dump( s );
                s.print( decodeString10("") );
                s.println( sessionId );
                s.println( decodeString10("") + cipherSuite );
                s.println( decodeString10("") + compressionMethod );
                extensions.print(s);
                s.println( decodeString10("") );
            }
        }
    
        
        // XOR-decodes a string constant, cycling through five key characters
        private static String decodeString10(
            String s
        ) {
            // Each character is XORed with key entry i % 5. Index 1 and index 6 both use 'N'.
            char[] data = s.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                char c = data[i];
                switch (i % 5) {
                    case 0: 
                        c ^= '\001';
                        break;
                    case 1: 
                        c ^= 'N';
                        break;
                    case 2: 
                        c ^= '{';
                        break;
                    case 3: 
                        c ^= '\033';
                        break;
                    default: 
                        c ^= '<';
                        break;
                }
                data[i] = c;
                ++i;
            } while (i < len);
            return new String( data );
        }
    
    }


    /*
     * CLIENT_HELLO ... the FIRST message in a handshake.
     */
    static final
    class ClientHello
    extends HandshakeMessage
    {
        ProtocolVersion     version; // version of protocol
        RandomValue         random;
        ByteArrayValue      sessionId;
        CipherSuiteList     cipherSuites;
        byte[]              compressionMethods;
        ExtensionList       extensions = new ExtensionList();

        /**
         * A one-element list offering only compression method 0. The field is shared, so built
         * messages must not alter the array's contents.
         */
        private static final byte[] defaultCompression = { 0 };

        int getType() {
            return CLIENT_HELLO;
        }

        /*
         * Create a client hello message for the given protocol version.
         */
        ClientHello( SecureRandom generator, ProtocolVersion version )
        {
            // Leaves sessionId and cipherSuites null. Both must be set before getBodyLength or
            // writeBody is called.
            this.version = version;
            this.random = new RandomValue( generator );
            this.compressionMethods = defaultCompression;
        }
    
    
        int getBodyLength()
        {
            // Each cipher suite takes 2 bytes and the suite list has a 2-byte length. For example,
            // an empty session id, 10 suites and one compression method give 2 + 32 + 1 + 0 + 2 +
            // 20 + 1 + 1 = 59 before extensions.
            return 2 + 32 + 1 + sessionId.size() + 2 + cipherSuites.size()*2 +
                1 + compressionMethods.length + extensions.getEncodedLength();
        }

        /*
         * Parse the body of a client hello message; extensions are read
         * only if the body is longer than the fixed part.
         */
        ClientHello( HandshakeInputStream input, int bodyLength )
            throws IOException
        {
            version             = ProtocolVersion.forBytes(
                                      input.readUint8(), input.readUint8());
            random              = new RandomValue( input );
            sessionId           = new ByteArrayValue( input.readVector8() );
            cipherSuites        = new CipherSuiteList( input );
            compressionMethods  = input.readVector8();
            // The message counts as having extensions only if the fixed-part length, computed with
            // the empty default list, differs from the declared body length.
            if (getBodyLength() != bodyLength) {
                extensions = new ExtensionList(input);
            }
        }
    
        void writeBody(HandshakeOutputStream output) throws IOException
        {
            output.writeUint8( version.major );
            output.writeUint8( version.minor );
            random.writeTo( output );
            output.writeVector8( sessionId.copyBytes() );
            // getBodyLength counts 2 + 2 × size for this vector, so CipherSuiteList.writeTo must
            // emit exactly that many bytes.
            cipherSuites.writeTo( output );
            output.writeVector8( compressionMethods );
            extensions.writeTo(output);
        }
        
        void print( PrintStream s ) throws IOException
        {
            s.println( decodeString7("") + version );
            // The version is always printed. Details, including the raw compression-method bytes,
            // are printed only when debugging is enabled.
            if (debug!=null && Debug.isEnabled( decodeString7("") )) {
                s.print( decodeString7("") );
                random.dump( s );
                s.print( decodeString7("") );
                s.println( sessionId );
                s.println( decodeString7("") + cipherSuites );
                Debug.printBytes(
                    s,  decodeString7(""),
                    compressionMethods );
                extensions.print(s);
                s.println( decodeString7("") );
            }
        }

        
        // XOR-decodes a string constant, cycling through five key characters
        private static String decodeString7(
            String s
        ) {
            // The key cycles with period five. Index 0 and index 5 both use '\b'.
            char[] data = s.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                char c = data[i];
                switch (i % 5) {
                    case 0: 
                        c ^= '\b';
                        break;
                    case 1: 
                        c ^= '\t';
                        break;
                    case 2: 
                        c ^= '6';
                        break;
                    case 3: 
                        c ^= 'q';
                        break;
                    default: 
                        c ^= 'K';
                        break;
                }
                data[i] = c;
                ++i;
            } while (i < len);
            return new String( data );
        }

    }


    /*
     * HELLO_REQUEST ... a message with an empty body.
     */
    static final
    class HelloRequest
    extends HandshakeMessage
    {
        int getType() { return HELLO_REQUEST; }

        /**
         * The body is empty, so this constructor and the parsing one have nothing to initialise.
         */
        HelloRequest(
        ) {}


        /**
         * Consumes no bytes, in line with the 0 that getBodyLength reports.
         */
        HelloRequest( HandshakeInputStream input ) throws IOException
        {
        }

        int getBodyLength()
        {
            return 0;
        }

        void writeBody( HandshakeOutputStream output ) throws IOException
        {
        }

        void print( PrintStream s ) throws IOException
        {
            s.println( decodeString9("") );
        }

        
        // XOR-decodes a string constant, cycling through five key characters
        private static String decodeString9(
            String s
        ) {
            // Index i is XORed with key character i mod 5. Index 3 and index 8 both use '\036'.
            char[] data = s.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                char c = data[i];
                switch (i % 5) {
                    case 0: 
                        c ^= '\034';
                        break;
                    case 1: 
                        c ^= 'B';
                        break;
                    case 2: 
                        c ^= '|';
                        break;
                    case 3: 
                        c ^= '\036';
                        break;
                    default: 
                        c ^= '.';
                        break;
                }
                data[i] = c;
                ++i;
            } while (i < len);
            return new String( data );
        }

    }

}
