/*
 * Implements the TLS 1.0 pseudo-random function. The secret is split into two halves; one half is
 * expanded with HMAC-MD5 and the other with HMAC-SHA-1 over the concatenated seed parts, and the
 * two streams are XORed into the output array. pHash does each expansion with the 64-byte pads
 * from SSLMac and leaves the supplied digests reset afterwards.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.MessageDigest;

class TLSPrf {

    static final byte[] MASTER_SECRET_LABEL = {};
    static final byte[] KEY_EXPANSION_LABEL = {};
    static final byte[] CLIENT_WRITE_KEY_LABEL = {};
    
    static final byte[] SERVER_WRITE_KEY_LABEL = {};
    static final byte[] IV_BLOCK_LABEL = {};
    static final byte[] CLIENT_FINISHED_LABEL = {};
    static final byte[] SERVER_FINISHED_LABEL = {};

    /**
     * TLS 1.0 PRF algorithm
     */
    static final void tlsPrf(MessageDigest md5, MessageDigest sha, byte[] secret, byte[] seedA, byte[] seedB, byte[] seedC, byte[] out) {
        
        int halfLength = 0;
        int midPoint = 0;
        int midPoint2 = 0;
        // A null secret leaves both halves at length 0, so the HMAC key is empty and the pads are
        // used unchanged.
        if(secret != null ){
        	halfLength = secret.length / 2;
        	midPoint = halfLength;
        	if (secret.length % 2 != 0){
        		// Odd lengths round up, so the halves share the middle byte: a 5-byte secret gives
        		// length 3 at offsets 0 and 2, i.e. bytes 0-2 and 2-4.
        		halfLength++;
        	}
        	midPoint2 = midPoint;
        }

        // both halves are rounded up; the second one starts at the rounded-down middle
        byte[] md5Result = pHash(md5, 16, out.length, secret, 0, halfLength, seedA, seedB, seedC);
        byte[] shaResult = pHash(sha, 20, out.length, secret, midPoint2, halfLength, seedA, seedB, seedC);

        // Both results are rounded up to whole hash blocks, so each holds at least out.length
        // bytes.
        for (int i = 0; i < out.length; i++){
            md5Result[i] ^= shaResult[i];
        }

        System.arraycopy(md5Result, 0, out, 0, out.length);
    }

    /**
     * generic P_hash algorithm
     */
    private static final byte[] pHash(MessageDigest md, int hashsize, int dataSize,
            byte[] secret, int secOffset, int secSize, byte[] seedA, byte[] seedB, byte[] seedC) {

        try {
            byte[] innerPad = SSLMac.IPAD_64.clone();
            byte[] outerPad = SSLMac.OPAD_64.clone();
            // Each half is XORed into the copied pads as the HMAC key, so secSize must not exceed
            // 64.
            for (int i = 0; i < secSize; i++) {
                innerPad[i] ^= secret[i + secOffset];
                outerPad[i] ^= secret[i + secOffset];
            }
            // Ceiling division: 48 output bytes need 3 MD5 blocks (48 bytes) or 3 SHA-1 blocks (60
            // bytes). The extra 12 SHA-1 bytes are never copied out.
            int total = dataSize / hashsize;
            if (dataSize % hashsize != 0) {
                total++;
            }
            byte[] previous = null;
            byte[] result = new byte[total * hashsize];
            int write = 0;
            byte[] A;
            byte[] hash;
            for (int i = 0; i < total; i++) {
                md.update(innerPad);
                if (previous == null) {
                    md.update(seedA);
                    md.update(seedB);
                    // In the first round the inner hash covers the seed, and the outer hash below
                    // yields A(1). Later rounds hash the previous A value instead.
                    A = md.digest(seedC);
                } else {
                    A = md.digest(previous);
                }
                md.update(outerPad);
                previous = md.digest(A);

                md.update(innerPad);
                md.update(previous);
                md.update(seedA);
                md.update(seedB);
                // Each output block is the HMAC of A(i) followed by the seed.
                hash = md.digest(seedC);
                md.update(outerPad);
                md.update(hash);
                try {
                    md.digest(result, write, result.length - write);
                    write += hashsize;
                } catch (DigestException exception) {
                    throw new IllegalArgumentException(decodeString(""));
                }
            }
            return result;
        } catch (Throwable t) {
        	// Rethrows the original throwable unchanged, checked or not. rethrow never returns;
        	// the throw keyword only satisfies the compiler.
        	throw rethrow(t);
        }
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
            chars[i] ^= "\u001a_--X".charAt(i%"\u001a_--X".length());
            i++;
            loopOnce = len != 0;
        } while(true);
        return new String(chars);
    }

    /**
     * The unchecked cast to the type parameter lets a checked exception escape without a throws
     * declaration.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{
		throw (T)t;
	}
}
