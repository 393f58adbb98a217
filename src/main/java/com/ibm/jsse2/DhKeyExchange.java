package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

final class DhKeyExchange
{
    /*
     * Debug flag
     */

    private static final Debug DEBUG = Debug.create(decrypt(""));

    /**
     * Diffie-Hellman prime.
     */
    private BigInteger prime;

    /**
     * Generator.
     */
    private BigInteger generator;

    /**
     * Private key.
     */
    private PrivateKey privateKey;

    /**
     * Public value.
     */
    private BigInteger publicValue;

    /**
     * Diffie-Hellman parameter specification.
     */
    private DHParameterSpec paramSpec;

    /**
     * Secure random to use.
     */
    private SecureRandom random;

    static final BigInteger PRIME_A = new BigInteger(decrypt(""),
            16);
    static final BigInteger GENERATOR_A = new BigInteger(decrypt(""),
            16);

    static final BigInteger PRIME_B = new BigInteger(decrypt(""),
            16);
    static final BigInteger GENERATOR_B = new BigInteger(decrypt(""),
            16);

    static final BigInteger PRIME_C = new BigInteger(decrypt(""),
            16);
    static final BigInteger GENERATOR_C = new BigInteger(decrypt(""),
            16);

    static final BigInteger PRIME_D = new BigInteger(decrypt(""),
            16);
    static final BigInteger GENERATOR_D = new BigInteger(decrypt(""),
            16);

    static final BigInteger PRIME_E = new BigInteger(decrypt(""),
            16);

    /**
     * Constructor choosing one of two built-in parameter sets.
     */
    DhKeyExchange(boolean nonExportable)
    {
        /*
         * We can optionally choose between two prime moduli 'p'
         */
        if (nonExportable) {
            prime = PRIME_D;
            generator = GENERATOR_D;
        } else {
            prime = PRIME_A;
            generator = GENERATOR_A;
        }
    }

    /**
     * Constructor taking explicit parameters.
     * @param p the prime modulus
     * @param generator the generator
     */
    DhKeyExchange(BigInteger p, BigInteger generator)
    {
        prime = p;
        this.generator = generator;
    }

    BigInteger getPrime() {
        return prime;
    }
    BigInteger getGenerator() {
        return generator;
    }

    void initKeyPair(SecureRandom rand, int keysize)
    {
        random = rand;

        // Generate own key pair
        // create parameter set for this exchange
        int primeLen = ((keysize == 512) ? keysize : prime.bitLength());
        paramSpec = new DHParameterSpec(prime, generator, primeLen);

        KeyPairGenerator keyGen = null;
        KeyPair keyPair;
        try {
            keyGen = CipherProvider.getKeyPairGenerator(decrypt(""));
            // the generator is cached and shared: initialise and use it under its lock
            synchronized (keyGen) {
                keyGen.initialize(paramSpec, rand);
                // Retrieve key pair
                keyPair = keyGen.generateKeyPair();
            }
        } catch (Exception e) {
            throw new RuntimeException(decrypt("") + e);
        }

        DHPublicKey publicKey = (DHPublicKey)keyPair.getPublic();
        publicValue = publicKey.getY();
        privateKey = (DHPrivateKey)keyPair.getPrivate();
    }

    /**
     * Returns our public value.
     */
    BigInteger getPublicValue() {
        return publicValue;
    }

    /**
     * Returns the shared secret computed from the peer's public value.
     *
     * @param y their y value.
     * @return the agreed secret
     */
    byte[] computeSharedSecret(BigInteger y)
    {
        // Check validity of y < p and y > 1
        if (y.compareTo(BigInteger.ONE) <= 0 ||
            y.compareTo(prime) >= 0) {

            /*
             * Don't print diagnostics unless debug flag is set
             */
            if (DEBUG != null && Debug.isEnabled(decrypt(""))) {
                System.out.println(decrypt(""));
            }

            throw new RuntimeException(decrypt(""));
        }

        /*
         * Convert raw value to anonymous public key
         */
        DHPublicKey publicKey    = null;
        KeyAgreement keyAgree    = null;

        DHPublicKeySpec keySpec  =
            new DHPublicKeySpec(y, prime, generator);

        try {
            KeyFactory keyFactory =
                KeyFactory.getInstance(decrypt(""), JsseEnvironment.getVendorName());
            publicKey = (DHPublicKey)keyFactory.generatePublic(keySpec);

            keyAgree = KeyAgreement.getInstance(decrypt(""),
                    JsseEnvironment.getVendorName());
            keyAgree.init(privateKey, paramSpec, random);
            keyAgree.doPhase(publicKey, true);

            return keyAgree.generateSecret();
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(decrypt("") + e);
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException(decrypt("") +
                    JsseEnvironment.getVendorName() + " " + e);
        }
        catch (InvalidKeyException e) {
            throw new RuntimeException(decrypt("") + e);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(decrypt("") + paramSpec + " " + e);
        }
        catch (InvalidKeySpecException e) {
            throw new RuntimeException(decrypt("") + e);
        }
        catch (IllegalStateException e) {
            throw new RuntimeException(decrypt("") + e);
        }
    }

    /*
     * Decodes an obfuscated string literal by XOR with a
     * repeating five-value key.
     */
    private static String decrypt(String scrambledText) {
        char[] ch = scrambledText.toCharArray();
        for (int c=0, k=0, len=ch.length; (c<len) || ((c==0) && (len<1)); k++ ) {
            switch (k%5) {
                case 0: ch[c] = (char)(ch[c]^46);  break;
                case 1: ch[c] = (char)(ch[c]^26);  break;
                case 2: ch[c] = (char)(ch[c]^18);  break;
                case 3: ch[c] = (char)(ch[c]^121); break;
                default: ch[c] = (char)(ch[c]^92); break;
            }
            if (len == 0) return new String(ch); else c++;
        }
        return new String(ch);
    }

}
