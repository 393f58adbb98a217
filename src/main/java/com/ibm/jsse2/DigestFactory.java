/*
 * Builds the message digests a DigestPair uses, always from the provider that JsseEnvironment
 * names.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Creates the message digests of a DigestPair.
 */
final class DigestFactory
{
    private DigestFactory() {
    }

    /**
     * Returns the digest from the provider JsseEnvironment names.
     * The native slot is not used here.
     */
    static MessageDigest createDigest(String algorithm, int nativeSlot)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // If no installed provider has that name, getInstance throws NoSuchProviderException
        // instead of falling back to another provider.
        return MessageDigest.getInstance(algorithm, JsseEnvironment.getVendorName());
    }
}
