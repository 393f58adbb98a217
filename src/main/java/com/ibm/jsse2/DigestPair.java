package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Holds a pair of message digests.
 *
 */
final class DigestPair
{
    /**
     * The first digest -- initialized to correct algorithm
     */
    private final MessageDigest primaryDigest;

    /**
     * The second digest -- initialized to correct algorithm
     */
    private final MessageDigest secondaryDigest;

    DigestPair(boolean sha2) {

        int nativeSlot = sha2 ? 3 : 2;

        try {
            primaryDigest =
                DigestFactory.createDigest(
                        decrypt(""),
                        nativeSlot);

            secondaryDigest =
                DigestFactory.createDigest(
                        decrypt(""),
                        nativeSlot);

        } catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(decrypt(""), e);
        } catch(NoSuchProviderException e) {
            throw new RuntimeException(decrypt("") +
                    JsseEnvironment.getVendorName() +
                    decrypt(""), e);
        }
    }

    /**
     * Update both digests with the specified byte.
     *
     * @param b byte to add to both digests.
     */
    void update(byte b) {
        primaryDigest.update(b);
        secondaryDigest.update(b);
    }

    /**
     * Update both digests with the supplied bytes.
     *
     * @param b bytes to add to both digests.
     * @param offset offset into array to add bytes from.
     * @param len number of bytes from array to add.
     */
    void update(byte[] b, int offset, int len) {
        primaryDigest.update(b, offset, len);
        secondaryDigest.update(b, offset, len);
    }

    /**
     * Resets both digests.
     */
    void reset() {
        primaryDigest.reset();
        secondaryDigest.reset();
    }

    /**
     * Returns a copy (clone) of the first digest.
     *
     * @return the copy (clone) of the first digest.
     */
    MessageDigest copyPrimary() {
        return cloneDigest(primaryDigest);
    }

    /**
     * Returns a copy (clone) of the second digest.
     *
     * @return the copy (clone) of the second digest.
     */
    MessageDigest copySecondary() {
        return cloneDigest(secondaryDigest);
    }

    /**
     * Clones the supplied <code>MessageDigest</code> and
     * returns its copy.
     */
    private static MessageDigest cloneDigest(MessageDigest target) {

        MessageDigest copyDigest = null;
        try {
            copyDigest = (MessageDigest)
                    target.clone();
        } catch(CloneNotSupportedException e) {
            throw new RuntimeException(decrypt(""), e);
        }
        return copyDigest;
    }

    /*
     * Decodes an obfuscated string literal by XOR with a
     * repeating five-value key.
     */
    private static String decrypt(String scrambledText) {
        char[] ch = scrambledText.toCharArray();
        for (int c=0, k=0, len=ch.length; (c<len) || ((c==0) && (len<1)); k++ ) {
            switch (k%5) {
                case 0: ch[c] = (char)(ch[c]^26); break;
                case 1: ch[c] = (char)(ch[c]^8);  break;
                case 2: ch[c] = (char)(ch[c]^77); break;
                case 3: ch[c] = (char)(ch[c]^20); break;
                default: ch[c] = (char)(ch[c]^119); break;
            }
            if (len == 0) return new String(ch); else c++;
        }
        return new String(ch);
    }
}
