/*
 * Computes the per-record MAC for SSL 3.0 and TLS with MD5 or SHA-1, keeping a 64-bit sequence
 * number that rises by one on each mac call, so calls must follow record order. The constructor
 * picks the digest and pads from the algorithm and version. mac then routes either to the SSL 3.0
 * construction, where the raw secret precedes a fixed pad, or to the TLS HMAC construction, where
 * the secret is XORed into the pads. TLSPrf clones the 64-byte pads for its own HMAC steps.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;

final class SSLMac {

    private ProtocolVersion version;

    // NULL means no mac.
    final static SSLMac NULL = new SSLMac(CipherSuiteConstants.NULL_MAC, null, null);

    /**
     * True for TLS 1.0 and later; selects macTls over macSsl3.
     */
    private boolean tls;

    private MessageDigest digest;

    private long sequence;

    private byte[] secret;

    private byte[] innerPad;

    private byte[] outerPad;

    private int macLength;

    private CipherSuite.MacAlgorithm algorithm;

    private static final byte IPAD_BYTE = 0x36;
    private static final byte OPAD_BYTE = 0x5C;

    /**
     * Padding used with the inner and outer keys for each MAC computation
     */
    static final byte[] IPAD_48 = pad(IPAD_BYTE, 48);
    /**
     * These are shared static arrays, so the TLS path clones them before XORing in a key. SSL 3.0
     * uses 48-byte pads with MD5 and 40-byte pads with SHA-1, while TLS uses 64-byte pads.
     */
    static final byte[] OPAD_48 = pad(OPAD_BYTE, 48);
    static final byte[] IPAD_40 = pad(IPAD_BYTE, 40);
    static final byte[] OPAD_40 = pad(OPAD_BYTE, 40);
    static final byte[] IPAD_64 = pad(IPAD_BYTE, 64);
    static final byte[] OPAD_64 = pad(OPAD_BYTE, 64);

    private final static byte[] EMPTY  = new byte[0];

    /**
     * Create a new MAC of the specified type with the specified secret key.
     */
    SSLMac(CipherSuite.MacAlgorithm macAlgorithm, ProtocolVersion version, byte[] key) {
        algorithm = macAlgorithm;
        this.version = version;
        macLength = macAlgorithm.macLength;
        if (macAlgorithm == CipherSuiteConstants.NULL_MAC) {
            digest = null;
            // nothing, will generate EMPTY
        } else if (macAlgorithm == CipherSuiteConstants.MD5) {
        	digest = CipherProvider.getMd5Digest();
            // MD5 and SHA-1 need a non-null version here.
            if (version.code >= ProtocolVersion.TLS_V1.code){
            	tls = true;
                innerPad = IPAD_64.clone();
                outerPad = OPAD_64.clone();
            }else{
            	tls = false;
                // Not cloned, because the SSL 3.0 path never modifies the pads.
                innerPad = IPAD_48;
                outerPad = OPAD_48;
            }
        } else if (macAlgorithm == CipherSuiteConstants.SHA1) {
        	digest = CipherProvider.getSha1Digest();
        	if (version.code >= ProtocolVersion.TLS_V1.code){
        		tls = true;
                innerPad = IPAD_64.clone();
                outerPad = OPAD_64.clone();
            }else{
            	tls = false;
                innerPad = IPAD_40;
                outerPad = OPAD_40;
            }
        } else {
            throw new RuntimeException(decodeString("")
                                                + macAlgorithm);
        }
        if (tls) {
            // HMAC key step: the key is XORed into the first key.length pad bytes, so it must be
            // at most 64 bytes long. Bytes beyond the key stay plain pad.
            for (int i = 0; i < key.length; i++) {
                innerPad[i] ^= key[i];
                outerPad[i] ^= key[i];
            }
        }
        // Used by macSsl3, which hashes the raw secret ahead of each pad.
        this.secret = key;
        sequence = 0;
    }

    /**
     * Get the length of the MAC for a single SSL record.
     */
    int getMacLength() {
        return macLength;
    }

    final byte[] mac(byte contentType, byte[] buf, int pos, int length) {
        if (macLength == 0) { // NULL mac
            // return empty byte array
            return EMPTY;
        } else {
        	if(tls){
        		return macTls(contentType, buf, pos, length);
        	}else
        		return macSsl3(contentType, buf, pos, length);
        }
    }

    /**
     * Compute and return the MAC for the specified version and record.
     * The sequence number is automatically updated.
     */
    private final byte[] macSsl3(byte contentType, byte[] buf, int pos,
            int length) {
        
        // Big-endian, 8 bytes; for example, sequence 258 gives 00 00 00 00 00 00 01 02. The
        // counter is bumped right after it is read, so each call uses a distinct value.
        byte[] seqNum = new byte[] {
                        (byte)(sequence >> 56), (byte)(sequence >> 48),
                        (byte)(sequence >> 40), (byte)(sequence >> 32),
                        (byte)(sequence >> 24),
                        (byte)(sequence >> 16), (byte)(sequence >> 8), (byte)(sequence >> 0),
        };
        sequence++;
        digest.update(secret);
        digest.update(innerPad);
        digest.update(seqNum);

        digest.update(contentType);
        // Length as 2 big-endian bytes; for example, 300 gives 0x01 0x2C. No version bytes are
        // hashed in SSL 3.0.
        digest.update((byte)(length >> 8));//length hi byte
        digest.update((byte)(length >> 0));
        digest.update(buf, pos, length);
        // digest() also resets the digest, so the outer hash starts clean.
        byte[] hash = digest.digest();
        
        digest.update(secret);
        digest.update(outerPad);
        digest.update(hash);
        return digest.digest();
        
    }
    
    private final byte[] macTls(byte contentType, byte[] buf, int pos,
            int length) {
        
        byte[] seqNum = new byte[] {
        				(byte) (sequence >> 56), (byte) (sequence >> 48), (byte) (sequence >> 40),
						(byte) (sequence >> 32), (byte) (sequence >> 24), (byte) (sequence >> 16),
						(byte) (sequence >> 8), (byte) (sequence >> 0),
        };
        sequence++;

        // The secret is already folded into innerPad, so it is not hashed separately as in
        // macSsl3.
        digest.update(innerPad);
        digest.update(seqNum);//seq num
        digest.update(contentType);
        digest.update(version.major);
        digest.update(version.minor);
        digest.update((byte)(length >> 8));//length hi byte
        digest.update((byte)(length >> 0));
        digest.update(buf, pos, length);
        byte[] hash = digest.digest();
        
        digest.update(outerPad);
        digest.update(hash);
        return digest.digest();
        
    }

    /**
     * Return a byte array of the specified size filled with the byte value.
     */
    private static byte[] pad(byte val, int size) {
        byte[] b = new byte[size];
        // Fills from the last index down to 0.
        while (size-- > 0) {
            b[size] = val;
        }
        return b;
    }
    
    private static String decodeString(String input) {
        char[] chars = input.toCharArray();
        int i = 0;
        boolean loopOnce = chars.length > 1;
        int len = chars.length;
        do {
            if (loopOnce) {
                if (i >= len) {
                    break;
                }
                loopOnce = false;
                continue;
            }
            chars[i] ^= "Dg/|V".charAt(i%"Dg/|V".length());
            i++;
            loopOnce = len != 0;
        } while(true);
        return new String(chars);
    }

}
