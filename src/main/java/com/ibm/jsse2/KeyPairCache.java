package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAKeyPairParameterSpec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * Key pair cache
 */
final class KeyPairCache
{
    private static class CachedKeyPair
    {
        /**
         * Number of times we allow a KeyPair instance to
         * be used, before forcing a regen.
         */
        private static final int MAX_USES = 200;

        /**
         * Time we allow before regen is forced, in ms (1 hr).
         */
        private static final long LIFETIME_MS = (60*60*1000);

        /**
         * Number of uses for this instance so far.
         */
        private int uses;

        /*
         * Expiry time for this instance; after which we
         * must do a regen.
         */
        private long expiresAt;

        /*
         * Key pair for caching.
         */
        private KeyPair keyPair;

        private CachedKeyPair(KeyPair keyPair) {
            this.keyPair = keyPair;
            this.expiresAt = System.currentTimeMillis() + LIFETIME_MS;
        }

        /*
         * Indicates if this instance is still valid for
         * use.  (Checks both use count and time expiry).
         */
        private boolean isUsable() {
            return (keyPair != null && uses < MAX_USES &&
                    System.currentTimeMillis() < expiresAt);
        }

        /*
         * Returns the cached key pair, only if it is still deemed
         * usable (both by time and uses); otherwise the
         * key pair is dropped (so that a GC will occur) by
         * setting it to null, and null is returned so that the
         * caller may generate a new one.
         *
         * Increments the number of uses on each successful call.
         */
        private KeyPair takeKeyPair() {
            KeyPair kp;
            if (!isUsable()) {
                kp = null;
                keyPair = null;
            } else {
                uses++;
                kp = keyPair;
            }
            return kp;
        }

        /*
         * Attempts to take a keypair from the supplied
         * instance; if the instance keypair cannot be used
         * because it is invalid, null will be returned.
         */
        static KeyPair takeFrom(CachedKeyPair cap) {
            return cap.takeKeyPair();
        }
    }


    /**
     * Cache slot for 512-bit key pair
     */
    private static final int SLOT_512 = 0;

    /**
     * Cache slot for 1024-bit key pair
     */
    private static final int SLOT_1024 = 1;

    /**
     * Key pair cache.
     * Index 0 is used for 512-bit key pairs.
     * Index 1 is used for 1024-bit key pairs.
     */
    private final CachedKeyPair[] cache =
        new CachedKeyPair[] { new CachedKeyPair(null), new CachedKeyPair(null) };


    /**
     * Retrieve a cached KeyPair, generating a new one when needed.
     *
     * @param use512 <code>true</code> if a 512-bit key pair should be
     *        used, <code>false</code> if a 1024-bit key pair should be
     *        used instead
     * @param random the SecureRandom instance to use.
     *
     * @return the cached KeyPair, a newly generated one, or null if
     *         generation failed for a non-PKCS#11 provider
     */
    KeyPair getKeyPair(boolean use512, SecureRandom random) {

        int slot;
        int modulusBits;

        if (!use512) {
            modulusBits = 1024;
            slot = SLOT_1024;
        } else {
            modulusBits = 512;
            slot = SLOT_512;
        }

        KeyPair keyPair;

        CachedKeyPair cap = cache[slot];
        // one lock for all slots and caches: they share CipherProvider's cached generator
        synchronized(KeyPairCache.class) {

            keyPair = CachedKeyPair.takeFrom(cap);

            if(keyPair == null) {

                // No keys available -- generate a fresh keypair,
                // overwriting existing keypair (if any).
                try {
                    KeyPairGenerator keyGen = CipherProvider.getKeyPairGenerator(decrypt(""));
                    if (keyGen.getProvider().getName().equals(decrypt(""))) {
                        PKCS11RSAKeyPairParameterSpec paramSpec;
                        paramSpec = new PKCS11RSAKeyPairParameterSpec(
                                modulusBits,
                                null,
                                null,
                                null,
                                Boolean.FALSE,
                                Boolean.FALSE,
                                Boolean.TRUE,
                                Boolean.TRUE,
                                Boolean.TRUE,
                                null);

                        try {
                            keyGen.initialize(paramSpec, random);
                            cap = new CachedKeyPair(keyGen.genKeyPair());
                        } catch (Exception ccae) {
                            // retry with explicitly named settings
                            keyGen.initialize(new PKCS11RSAKeyPairParameterSpec(
                                    modulusBits,
                                    decrypt(""),
                                    decrypt(""),
                                    decrypt(""),
                                    Boolean.FALSE,
                                    Boolean.TRUE,
                                    Boolean.TRUE,
                                    Boolean.TRUE,
                                    Boolean.TRUE,
                                    null), random);
                            cap = new CachedKeyPair(keyGen.genKeyPair());
                        }
                    } else {
                        try {
                            // initialize code for other (non PKCS#11) providers
                            keyGen.initialize(modulusBits, random);
                            cap = new CachedKeyPair(keyGen.genKeyPair());
                        } catch(Exception e) {
                            // on failure the exhausted entry yields null below
                        }
                    }
                    keyPair = CachedKeyPair.takeFrom(cap);

                    cache[slot] = cap;
                } catch(Exception e) {
                    throw new RuntimeException(decrypt("") + e);
                }
            }
        }
        return keyPair;
    }

    /*
     * Decodes an obfuscated string literal by XOR with a
     * repeating five-value key.
     */
    private static String decrypt(String scrambledText) {
        char[] ch = scrambledText.toCharArray();
        for (int c=0, k=0, len=ch.length; (c<len) || ((c==0) && (len<1)); k++ ) {
            switch (k%5) {
                case 0: ch[c] = (char)(ch[c]^112); break;
                case 1: ch[c] = (char)(ch[c]^63);  break;
                case 2: ch[c] = (char)(ch[c]^85);  break;
                case 3: ch[c] = (char)(ch[c]^42);  break;
                default: ch[c] = (char)(ch[c]^120); break;
            }
            if (len == 0) return new String(ch); else c++;
        }
        return new String(ch);
    }
}
