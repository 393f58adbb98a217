/*
 * Turns a negotiated bulk-cipher suite into an object that encrypts or decrypts record data in
 * place inside a caller's byte array. create checks the suite, then returns either the shared
 * NullCipher, which leaves bytes untouched, or a ProviderCipher that wraps a JCE Cipher started
 * once by init. After that, encrypt and decrypt are called repeatedly on one instance, and
 * Cipher.update carries chaining or keystream state from one call to the next. For block ciphers,
 * ProviderCipher adds padding before encryption and checks and removes it after decryption, and
 * outputSize predicts the padded length.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

abstract class BaseCipher  implements CipherSuiteConstants {
    BaseCipher(ProtocolVersion version) {
	this.version = version;
    }
    /**
     * Returns the length that encrypt produces for in_len plaintext bytes, so callers can make the
     * buffer large enough before encrypting.
     */
    abstract int outputSize(int in_len);
    /**
     * Works in place over buf[off..off+len) and returns the new length of the data, which may be
     * larger than len once padding is added.
     */
    abstract int encrypt(byte[] buf, int off, int len);
    /**
     * Works in place and returns the length that is left after padding is removed, or throws
     * BadPaddingException when the padding fails its checks.
     */
    abstract int decrypt(byte[] buf, int off, int len)
	throws BadPaddingException;
    static BaseCipher create(ProtocolVersion version,
			      CipherSuite.BulkCipher cipher_spec, byte[] enc_key, byte[] iv,
			      boolean mode_encrypt)
	throws NoSuchAlgorithmException {
	// The allowed check runs before every other branch, so a suite that is not allowed is rejected
	// even when it is NULL_BULK.
	if (!cipher_spec.allowed)
	    throw new NoSuchAlgorithmException(decodeString("") + cipher_spec);
	if (cipher_spec == NULL_BULK) {
	    return NullCipher.getInstance();
	}
	// Each supported spec builds its ProviderCipher with its own transformation string, and the
	// key and IV go straight to init.
	if (cipher_spec == RC4_40)
	    return ProviderCipher.newInstance(version,
					      cipher_spec.name,
					      decodeString(""),
					      enc_key, iv, mode_encrypt);
	else if (cipher_spec == RC2_40)
	    return ProviderCipher.newInstance(version,
					      cipher_spec.name,
					      decodeString(""),
					      enc_key, iv, mode_encrypt);
	else if (cipher_spec == DES_40)
	    return ProviderCipher.newInstance(version,
					      cipher_spec.name,
					      decodeString(""),
					      enc_key, iv, mode_encrypt);
	else if (cipher_spec == DES_CBC)
	    return ProviderCipher.newInstance(version,
					      cipher_spec.name,
					      decodeString(""),
					      enc_key, iv, mode_encrypt);
	else if (cipher_spec == TRIPLE_DES)
	    return ProviderCipher.newInstance(version,
					      cipher_spec.name,
					      decodeString(""),
					      enc_key, iv, mode_encrypt);
	else if (cipher_spec == RC4_128)
	    return ProviderCipher.newInstance(version,
					      cipher_spec.name,
					      decodeString(""),
					      enc_key, iv, mode_encrypt);
	else if (cipher_spec == AES_128 || cipher_spec == AES_256)
	    return ProviderCipher.newInstance(version,
					      cipher_spec.name,
					      decodeString(""),
					      enc_key, iv, mode_encrypt);
	else {
	    // A spec that none of the branches above matches is reported the same way as one that is
	    // not allowed.
	    throw new NoSuchAlgorithmException(decodeString("") + cipher_spec);
	}
    }
    /**
     * Tells callers whether this cipher's transformation needs an IV.
     */
    abstract boolean usesIv();
    /**
     * This is the same singleton that NullCipher.getInstance returns.
     */
    static final BaseCipher NULL_CIPHER =
	NullCipher.getInstance();
    /**
     * A stateless pass-through used as one shared instance: encrypt, decrypt and outputSize all
     * return the input length unchanged, and the buffer is never touched.
     */
    static final class NullCipher extends BaseCipher {
	private static NullCipher INSTANCE = new NullCipher();
	private NullCipher() {
	    // No version-dependent logic runs for this cipher, so the default version is enough.
	    super(ProtocolVersion.defaultVersion);  
	}
	public String toString() {
	    return decodeString2("");
	}
	int encrypt(byte[] buf, int off, int len) {
	    return len;
	}
	int decrypt(byte[] buf, int off, int len) {
	    return len;
	}
	int outputSize(int in_len) {
	    return in_len;
	}
	static BaseCipher getInstance() {
	    return INSTANCE;
	}
	boolean usesIv() {
	    return false;
	}
	// Decodes an XOR-masked string literal.
			private static  String decodeString2(final String s) {
		// Each character is XORed with one of five masks, picked by its position modulo 5, and the
		// array is rewritten in place. The flag b switches between moving to the next index and
		// returning once i reaches n.
		char[] c = s.toCharArray();
		final int n = c.length;
		int b;
			b = (n>1?1:0);
			int i=0;

		while(true) {
			if (b==1)
			{
				if (i<n)
				{
					b = 0;
					continue;
				}
				return new String(c);
			 }
			char[] value = c;
			int index = i;
			while(true) {
				char charAt = value[index];
				int mask;
				switch(i%5) {
					case 0:
						mask = 66;
						break;
					case 1:
						mask = 91;
						break;
					case 2:
						mask = 74;
						break;
					case 3:
						mask = 49;
						break;
					default:
						mask = 73;
				}
				value[index] = (char) (charAt ^ mask);
				i++;
				if (n != 0) {
					b = 1;
					break;
				}
				value = c;
				index = n;
			}
		}
	}
    }
    /**
     * Adapts a JCE Cipher to the in-place record interface and adds the padding scheme the record
     * layer uses around block ciphers.
     */
    static class ProviderCipher extends BaseCipher {
	/**
	 * A value of 0 means no padding is applied; see the constructor.
	 */
	private int blockSize;
	private Cipher cipher;
	private boolean hasIv;
	private String algorithmName;
	/**
	 * Keeps the full transformation so that init can take the key algorithm from the text before
	 * the first '/'.
	 */
	private String transformation;
	ProviderCipher (ProtocolVersion version,
			String algorithmName, String transformation)
	    throws NoSuchAlgorithmException {
	    super(version);
	    cipher = CipherProvider.getCipherByName(transformation);
	    blockSize = cipher.getBlockSize();
	    // The padding code in encrypt, decrypt and outputSize runs only when blockSize != 0, so a
	    // cipher that reports a block size of 1 is treated like a stream cipher and gets no
	    // padding.
	    if (blockSize == 1) blockSize = 0;
	    this.transformation = transformation;
	    String[] parsed = transformation.split("");
	    // hasIv is true only when the split gives a second element and that element matches the
	    // decoded string, ignoring case.
	    hasIv = (parsed.length > 1) ?
		             (false|decodeString3("").equalsIgnoreCase(parsed[1]))
		             : false ;
	    this.algorithmName = algorithmName;
	}
	static BaseCipher newInstance(ProtocolVersion version,
				       String algorithmName, String transformation,
				       byte[] enc_key, byte[] iv, boolean mode_encrypt)
	    throws NoSuchAlgorithmException {
	    // Construction and init are both wrapped here, so a failed cipher lookup, a bad key or an
	    // error while a provider class loads all reach the caller as NoSuchAlgorithmException,
	    // with the original throwable kept as its cause.
	    try {
		ProviderCipher reply = new ProviderCipher(version,
							  algorithmName, transformation);
		reply.init(enc_key, iv, mode_encrypt);
		return reply;
	    } catch (Exception e) {
		    throw (NoSuchAlgorithmException)
			    new NoSuchAlgorithmException(
					 decodeString3("")
					 + algorithmName).initCause(e);
	    } catch (ExceptionInInitializerError e) {
		    throw (NoSuchAlgorithmException)
			    new NoSuchAlgorithmException(
				decodeString3("")
					 + algorithmName).initCause(e);
	    }
	}
	public String toString() {
	    return (
		    decodeString3(	    "")
		    + algorithmName);
	}
	void init(byte[] enc_key, byte[] iv, boolean mode_encrypt)
	    throws InvalidKeyException, InvalidAlgorithmParameterException {
	    SecureRandom sr;
	    try {
		// A failure to get the SecureRandom becomes an unchecked exception rather than a key or
		// parameter error.
		sr = CipherProvider.getSecureRandom(decodeString3(""));
	    } catch (Exception e) {
		throw new RuntimeException(decodeString3("")+e);
	    }
	    int algLen = transformation.indexOf('/');
	    if (algLen == -1) algLen = transformation.length();
	    String keyAlgorithm = transformation.substring(0, algLen);
	    SecretKeySpec keySpec = new SecretKeySpec(enc_key, keyAlgorithm);
	    AlgorithmParameterSpec spec = null;
	    // If iv is null, spec stays null and the cipher is initialised without algorithm
	    // parameters.
	    if (iv!=null) {
		if (keyAlgorithm.equalsIgnoreCase(decodeString3(""))) {
		    // For the key algorithm this comparison selects, the effective key size in bits is the
		    // key length times 8, so a 5-byte key gives 40.
		    spec = new RC2ParameterSpec(enc_key.length*8, iv);
		} else {
		    spec = new IvParameterSpec(iv);
		}
	    }
	    cipher.init((mode_encrypt?Cipher.ENCRYPT_MODE:
						Cipher.DECRYPT_MODE), keySpec, spec, sr);
	}
	int encrypt(byte[] buf, int off, int len) {
	    try {
		// Padding is written into buf past off+len before encryption, so buf must have room for
		// the padded length; padBlock checks this.
		if (blockSize != 0)
		    len = padBlock(buf, off, len, blockSize);
		// When enabled, the hex dump shows the padded plaintext before it is encrypted.
		if (debug != null && Debug.isEnabled(
					       decodeString3(""))) {
		    try {
			HexDumpEncoder hd = new HexDumpEncoder();
			System.out.println(
					   decodeString3("")
					   + len);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			hd.encodeBuffer(new ByteArrayInputStream(buf,off,len), b);
			System.out.println(b.toString(decodeString3("")));
		    } catch (IOException e) {}
		}
		// update is used rather than doFinal so that cipher state continues into the next record.
		// Since the input is already a whole number of blocks, the provider is expected to return
		// exactly len bytes, and any other count is treated as a provider error.
		int l2 = cipher.update(buf, off, len, buf, off);
		if (l2 != len)
		    throw new  RuntimeException(decodeString3("") + cipher.getProvider().getName());
		return l2;
	    } catch (ShortBufferException e) {
		// A ShortBufferException becomes an unchecked exception, so callers see it as an
		// out-of-range buffer.
		throw new ArrayIndexOutOfBoundsException(e.toString());
	    }
	}
	int decrypt(byte[] buf, int off, int len)
	    throws BadPaddingException {
	    try {
		// Decrypts in place first. Padding can only be checked on the plaintext, so unpadBlock
		// runs after this step.
		int l2 = cipher.update(buf, off, len, buf, off);
		if (l2 != len)
		    throw new RuntimeException(decodeString3("") + cipher.getProvider().getName());
		if (debug != null && Debug.isEnabled(
					       decodeString3(""))) {
		    try {
			HexDumpEncoder hd = new HexDumpEncoder();
			System.out.println(
					   decodeString3("")
					   + l2);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			hd.encodeBuffer(new ByteArrayInputStream(buf,off,l2), b);
			System.out.println(b.toString(decodeString3("")));
		    } catch (IOException e) {}
		}
		if (blockSize != 0)
		    l2 = unpadBlock(buf, off, l2, blockSize, version);
		return l2;
	    } catch (ShortBufferException e) {
		throw new ArrayIndexOutOfBoundsException(e.toString());
	    }
	}
	boolean usesIv() {
	    return hasIv;
	}
	static int padBlock(byte[] buf, int off, int len,
			     int blockSize) {
	    // Adds at least one byte, the length byte, and rounds up to a multiple of blockSize. For
	    // len=13 and blockSize=8: 14, then 21, then 16, so pad_len=3. For len=15: 16 is already a
	    // multiple, so pad_len=1.
	    int padded_len = len + 1;
	    if (padded_len % blockSize != 0) {
		padded_len += blockSize - 1;
		padded_len -= padded_len % blockSize;
	    }
	    byte pad_len = (byte) (padded_len - len);
	    if (buf.length < (padded_len + off)) {
		throw new IllegalArgumentException(
			decodeString3("")
                             );
	    }
	    int offset = off + len;
	    for (int i = 0; i < pad_len; i++) {
		// Every pad byte, including the last one, holds pad_len-1. In the len=13 example, the
		// three bytes added are all 2.
		byte pad_value = (byte) (pad_len - 1);
		buf[offset++] = pad_value;
	    }
	    return padded_len;
	}
	/**
	 * Uses the same rounding as padBlock, so for in_len=13 and blockSize=8 it returns 16.
	 */
	int outputSize(int in_len) {
	    if (blockSize != 0) {
		in_len++;   
		if (in_len % blockSize == 0) return in_len;
		in_len += blockSize - 1;
		return in_len - (in_len % blockSize);
	    }
	    return in_len;
	}
	static int unpadBlock(byte[] buf, int off, int len,
			       int blockSize, ProtocolVersion version)
	    throws BadPaddingException {
	    int offset = off + len - 1;
	    // The last byte gives the pad value p, read as unsigned, and p+1 bytes are removed. For 16
	    // bytes ending in 2,2,2 this returns 13.
	    int pad_len = buf[offset];
	    pad_len &= 0xFF;
	    len -= (pad_len + 1);
	    // A pad value larger than the data means the record is too short to hold its own padding.
	    if (len < 0) {
		throw new BadPaddingException(
					      decodeString3("")
					      + pad_len);
	    }
	    // From TLS 1.0 on, all p bytes before the last one must equal p. For older versions only
	    // the limit p <= blockSize is checked, and the pad bytes themselves are never looked at.
	    if (version.code >= ProtocolVersion.TLS_V1.code) {
		for (int i = 1; i <= pad_len; i++) {
		    int next_byte = buf[offset - i];
		    next_byte &= 0xFF;
		    if (next_byte != pad_len) {
			throw new BadPaddingException(
						      decodeString3("")
						      + next_byte);
		    }
		}
	    } else {
		if (pad_len > blockSize)
		    throw new BadPaddingException(
						  decodeString3("")
						  + pad_len);
	    }
	    return len;
	}
    	// Decodes an XOR-masked string literal.
			private static  String decodeString3(final String s) {
		// Uses the same walk as the other decoders but with its own five masks.
		char[] c = s.toCharArray();
		final int n = c.length;
		int b;
			b = (n>1?1:0);
			int i=0;

		while(true) {
			if (b==1)
			{
				if (i<n)
				{
					b = 0;
					continue;
				}
				return new String(c);
			 }
			char[] value = c;
			int index = i;
			while(true) {
				char charAt = value[index];
				int mask;
				switch(i%5) {
					case 0:
						mask = 98;
						break;
					case 1:
						mask = 4;
						break;
					case 2:
						mask = 67;
						break;
					case 3:
						mask = 106;
						break;
					default:
						mask = 105;
				}
				value[index] = (char) (charAt ^ mask);
				i++;
				if (n != 0) {
					b = 1;
					break;
				}
				value = c;
				index = n;
			}
		}
	}
    }
    /**
     * Checked against null in encrypt and decrypt before Debug.isEnabled is called.
     */
    static final Debug debug =  Debug.create(decodeString(""));
    /**
     * Passed to unpadBlock, where it decides which padding checks run.
     */
    final ProtocolVersion version;
	// Decodes an XOR-masked string literal.
			private static  String decodeString(final String s) {
		// Uses the same walk as the other decoders but with its own five masks. create, the debug
		// field and the outer class's messages rely on it.
		char[] c = s.toCharArray();
		final int n = c.length;
		int b;
			b = (n>1?1:0);
			int i=0;

		while(true) {
			if (b==1)
			{
				if (i<n)
				{
					b = 0;
					continue;
				}
				return new String(c);
			 }
			char[] value = c;
			int index = i;
			while(true) {
				char charAt = value[index];
				int mask;
				switch(i%5) {
					case 0:
						mask = 23;
						break;
					case 1:
						mask = 59;
						break;
					case 2:
						mask = 63;
						break;
					case 3:
						mask = 73;
						break;
					default:
						mask = 33;
				}
				value[index] = (char) (charAt ^ mask);
				i++;
				if (n != 0) {
					b = 1;
					break;
				}
				value = c;
				index = n;
			}
		}
	}
}
