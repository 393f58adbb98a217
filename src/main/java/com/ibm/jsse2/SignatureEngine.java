/*
 * Wraps a Signature for signing and verifying, with a dual mode in which data is not fed to the
 * signature directly. In dual mode each update goes into two running digests, and sign or verify
 * first passes their 36-byte concatenation (16 bytes from the first digest, 20 from the second) to
 * the signature. The constructors turn dual mode on for one particular algorithm name or key
 * algorithm; otherwise calls go straight to the underlying Signature. The digestsReset flag
 * records whether the digests hold data, so init calls reset them only when needed.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

final class SignatureEngine
{

    /**
     * When true, data reaches the signature only through finishDigests.
     */
    boolean dual = false;
    private Signature signature;
    private MessageDigest firstDigest;
    private MessageDigest secondDigest;
    private boolean digestsReset;

    SignatureEngine(String algorithm)
        throws NoSuchAlgorithmException
    {
        signature = CipherProvider.getSignatureByName(algorithm);
        if(algorithm.equals(decode("")))
        {
            dual = true;
            firstDigest = CipherProvider.getMd5Digest();
            secondDigest = CipherProvider.getSha1Digest();
            digestsReset = true;
        }
    }

    SignatureEngine(PrivateKey keyV, String algorithmV)
        throws NoSuchAlgorithmException
    {
        signature = CipherProvider.getSignature(keyV, algorithmV);
        if(keyV.getAlgorithm().equalsIgnoreCase(decode("")))
        {
            dual = true;
            firstDigest = CipherProvider.getMd5Digest();
            secondDigest = CipherProvider.getSha1Digest();
            digestsReset = true;
        }
    }

    /**
     * Replaces both digests as given and leaves dual and digestsReset unchanged, so a later init
     * resets the new digests only if digestsReset is false.
     */
    void setDigests(MessageDigest firstDigestV, MessageDigest secondDigestV)
    {
        firstDigest = firstDigestV;
        secondDigest = secondDigestV;
    }

    private void resetDigests()
    {
        if(!digestsReset)
        {
            firstDigest.reset();
            secondDigest.reset();
            digestsReset = true;
        }
    }

    void initVerify(PublicKey key)
        throws InvalidKeyException
    {
        signature.initVerify(key);
    }

    /**
     * In dual mode the digests are cleared first, so data from an earlier unfinished operation
     * does not enter this signature.
     */
    void initSign(PrivateKey key)
        throws InvalidKeyException
    {
        if(dual)
            resetDigests();
        signature.initSign(key);
    }

    void initSignRandom(PrivateKey key, SecureRandom random)
        throws InvalidKeyException
    {
        if(dual)
            resetDigests();
        signature.initSign(key, random);
    }

    void updateByte(byte b)
        throws SignatureException
    {
        if(dual)
        {
            // Marking the digests as holding data tells the next init that a reset is due.
            digestsReset = false;
            firstDigest.update(b);
            secondDigest.update(b);
        } else
        {
            signature.update(b);
        }
    }

    void updateBytes(byte b[])
        throws SignatureException
    {
        updateRange(b, 0, b.length);
    }

    void updateRange(byte b[], int off, int len)
        throws SignatureException
    {
        if(dual)
        {
            digestsReset = false;
            firstDigest.update(b, off, len);
            secondDigest.update(b, off, len);
        } else
        {
            signature.update(b, off, len);
        }
    }

    private byte[] finishDigests()
        throws DigestException
    {
        if(dual)
        {
            // MessageDigest.digest(buf, off, len) completes and resets each digest, which is why
            // the flag is set afterwards. It throws DigestException if a digest's output exceeds
            // its 16- or 20-byte slot.
            byte result[] = new byte[36];
            firstDigest.digest(result, 0, 16);
            secondDigest.digest(result, 16, 20);
            digestsReset = true;
            return result;
        } else
        {
            return null;
        }
    }

    byte[] sign()
        throws SignatureException
    {
        if(dual)
            try
            {
                byte digests[] = finishDigests();
                signature.update(digests);
            }
            catch(GeneralSecurityException e)
            {
                // Digest failures are rethrown as SignatureException with the original as cause,
                // matching the declared exception.
                throw (SignatureException)(new SignatureException()).initCause(e);
            }
        return signature.sign();
    }

    boolean verify(byte b[])
        throws SignatureException
    {
        if(dual)
            try
            {
                byte digests[] = finishDigests();
                signature.update(digests);
            }
            catch(GeneralSecurityException e)
            {
                throw (SignatureException)(new SignatureException()).initCause(e);
            }
        // Treats the whole array as the signature to check; verifyRange checks only the bytes from
        // off to off+len.
        return signature.verify(b, 0, b.length);
    }

    boolean verifyRange(byte b[], int off, int len)
        throws SignatureException
    {
        if(dual)
            try
            {
                byte digests[] = finishDigests();
                signature.update(digests);
            }
            catch(GeneralSecurityException e)
            {
                throw (SignatureException)(new SignatureException()).initCause(e);
            }
        return signature.verify(b, off, len);
    }

    private static String decode(String text) {
          char[] chars = text.toCharArray();
          for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
              case 0: chars[i] ^= 67; break;
              case 1: chars[i] ^= 85; break;
              case 2: chars[i] ^= 52; break;
              case 3: chars[i] ^= 39; break;
              default: chars[i] ^= 8;
            }
          }
          return new String(chars);
    }
}
