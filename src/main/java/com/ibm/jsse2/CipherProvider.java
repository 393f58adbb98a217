/*
 * Chooses a JCA provider for each cipher, signature, message digest, key pair generator and random
 * source that the TLS code asks for, and hands back ready instances. The by-name lookups first
 * check a per-algorithm cache, then check JsseEnvironment.isPreferredVendor, then the platform
 * flag preferSunProvider together with whether a named provider is installed, and fall back to the
 * provider named by JsseEnvironment.getVendorName when that provider is absent or fails. The
 * key-based lookups pick the provider from the private key's class instead and cache nothing.
 * Shared state is cipherProviders (algorithm to provider name), keyPairGenerators (algorithm to a
 * shared generator instance) and the single secureRandom field.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CipherProvider {
    /**
     * Every logging site checks that log is non-null and that Debug.isEnabled returns true before
     * printing to standard output.
     */
    private static final Debug log = Debug.create(decodeString(""));
    /**
     * Stays null until the first getSecureRandom call; only the two createSecureRandom methods
     * assign it, so after the first success every caller shares that object.
     */
    private static SecureRandom secureRandom = null;
    
    /**
     * Maps an algorithm name to the provider name that last produced a working Cipher. Because a
     * name is stored rather than an instance, each lookup builds a fresh Cipher. The synchronized
     * wrapper makes each single get or put atomic, but a containsKey followed by a get is two
     * separate steps.
     */
    private static Map cipherProviders = Collections.synchronizedMap(new HashMap());
    /**
     * Unlike cipherProviders, this stores the KeyPairGenerator object itself, so every later
     * request for the same algorithm returns that same instance.
     */
    private static Map keyPairGenerators = Collections.synchronizedMap(new HashMap());

    /**
     * Both properties are read once, when the class is initialised, and feed only the
     * preferSunProvider flag.
     */
    static final String javaVendor = System.getProperty(decodeString(""));
    static final String osName = System.getProperty(decodeString(""));
    /**
     * True only when the OS name equals one of three values and the vendor equals one of two
     * values; it is fixed for the life of the class.
     */
    static final boolean preferSunProvider =
            ((osName.equals(decodeString("")) || osName.equals(decodeString("")) || osName.equals(decodeString("")))
            && (javaVendor.equals(decodeString("")) || javaVendor.equals(decodeString(""))));

    static final String NAME_1 = "";
    static final String NAME_2 = "";
    static final String NAME_3 = "";
    static final String NAME_4 = "";
    static final String NAME_5 = "";
    static final String NAME_6 = "";
    static final String NAME_7 = "";
    static final String NAME_8 = "";
    static final String NAME_9 = "";
    static final String NAME_10 = "";
    static final String NAME_11 = "";
    static final String NAME_12 = "";
    
    
    /**
     * Holds only static helpers, so no instances are created.
     */
    private CipherProvider() {
    }

    /**
     * Resolution order is cached provider first, then preferred vendor, then the platform rule.
     * Only successful creation through the two helpers below adds an entry to the cache.
     */
    static Cipher getCipherByName(String algorithm) throws NoSuchAlgorithmException {
        Object unusedProvider = null;
        Object unusedCipher = null;
        
        // Reuse the provider that already served this algorithm
        if (cipherProviders.containsKey(algorithm)){
    		try {
		    	 // If the cached provider can no longer supply the cipher, the call fails with
		    	 // NoSuchAlgorithmException instead of trying the other providers again.
		    	 Cipher c = Cipher.getInstance(algorithm,((String) cipherProviders.get(algorithm)));
		    	 if (log!=null && Debug.isEnabled(decodeString(""))){
		    		 System.out.println(decodeString("") + algorithm + decodeString("") + c.getProvider().getName()); 
		    	 }
		    	 return c;
    		} catch(Exception ex) {                
    			String s = decodeString("") + algorithm + decodeString("");
    			System.out.println(s);
                throw new NoSuchAlgorithmException(s);
                }
        }
        
		// With the preferred vendor active, the named providers are never tried and the vendor
		// provider is used directly.
		if (JsseEnvironment.isPreferredVendor()) {
		    	return getCipherWithDefaultProvider(algorithm);
		// Pick the provider depending on platform and vendor
		} else if (preferSunProvider) {
			// Both platform branches do the same thing with different provider names: if that
			// provider is not installed, the vendor provider is used.
			if (Security.getProvider(decodeString("")) == null)
				return getCipherWithDefaultProvider(algorithm);
			else{
				return createCipher(algorithm, decodeString(""));
			}
		} else {
			if (Security.getProvider(decodeString("")) == null)
				return getCipherWithDefaultProvider(algorithm);
			else{
				return createCipher(algorithm, decodeString(""));
			}
		}
    }
    
    /**
     * On success it records the vendor name in cipherProviders, so later getCipherByName calls
     * skip the preference logic. Every exception, including a missing provider, becomes a
     * NoSuchAlgorithmException.
     */
    private static Cipher getCipherWithDefaultProvider(String algorithm)
    throws NoSuchAlgorithmException {
	    	try {
    			Cipher c = Cipher.getInstance(algorithm, JsseEnvironment.getVendorName());
    			if (log!=null && Debug.isEnabled(decodeString(""))){ 
	    			System.out.println(decodeString("") + algorithm + decodeString("") + JsseEnvironment.getVendorName()); 
	             };
	            cipherProviders.put(algorithm, JsseEnvironment.getVendorName());
	            return c;
	            }catch(Exception e) {
	                String s = decodeString("") + algorithm + decodeString("");
	                throw new NoSuchAlgorithmException(s);
	            }
    }
    
    /**
     * Tries the named provider and, for two specific algorithms, proves it can encrypt before
     * trusting it. Any failure, whether from getInstance or from the trial, hands the request to
     * getCipherWithDefaultProvider, which then caches the vendor name instead.
     */
    private static Cipher createCipher(String algorithm, String providerName) throws NoSuchAlgorithmException {
    	try {
			Cipher c = Cipher.getInstance(algorithm, providerName);
			if (log!=null && Debug.isEnabled(decodeString(""))){
				System.out.println(decodeString("")
						+ algorithm + decodeString("") + providerName);
			}
			// Make sure the provider can actually run the cipher
			if (algorithm.equals(decodeString("")) || algorithm.equals(decodeString(""))) {
				try {
						// The IV and key bytes are fixed patterns used only for this trial
						// encryption; the resulting ciphertext is discarded.
						byte ba0[] = { 0, 1, 2, 3, 4, 5, 6, 7 };
						IvParameterSpec p = null;
						// This goes through getSecureRandom, so a trial run can be the call that
						// creates and fixes the shared secureRandom instance and its provider.
						SecureRandom sr = getSecureRandom(decodeString(""));
						SecretKeySpec sk;
						// The first algorithm gets an 8-byte key; the other gets a 24-byte key
						// made of the same 8-byte pattern repeated three times.
						if (algorithm.equals(decodeString(""))) {
							byte ba1[] = { 0, 1, 2, 3, 4, 5, 6, 7 };
							sk = new SecretKeySpec(ba1, decodeString(""));
						} else {
							byte ba2[] = { 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7};
							sk = new SecretKeySpec(ba2, decodeString(""));
						}
						p = new IvParameterSpec(ba0);
						// init followed by doFinal with no input makes the provider actually run
						// the operation, so an unusable provider fails here rather than on first
						// real use.
						c.init(Cipher.ENCRYPT_MODE, sk, p, sr);
						c.doFinal();
					} catch (Exception ex) {
						if (log!=null && Debug.isEnabled(decodeString(""))){
							System.out.println(decodeString("") + algorithm + decodeString("") + providerName);
						}
						
						// The Cipher obtained from the named provider is dropped; the caller
						// receives a new instance from the vendor provider.
						return getCipherWithDefaultProvider(algorithm);
					}
			}
			// The provider name is cached only after getInstance succeeded and, for the tested
			// algorithms, after the trial encryption passed.
			cipherProviders.put(algorithm, providerName);
			return c;
		} catch(Exception e) {
			return getCipherWithDefaultProvider(algorithm);
		}	
    }
    
    
    /**
     * Chooses the provider from the private key's class: PKCS#11 keys go to one named provider,
     * ordinary RSA and DSA keys to the vendor provider. One RSA key class, matched by exact name,
     * goes to a named provider only under preferSunProvider.
     */
    static Cipher getCipher(String algorithm, PrivateKey privateKey) throws NoSuchAlgorithmException {
        String key = privateKey.getAlgorithm();
        String provider;
		try {
            if (key.equalsIgnoreCase(decodeString(""))) {
				// A PKCS#11 RSA key together with the preferred vendor is refused, and the catch
				// below rewraps that refusal.
				if (privateKey instanceof PKCS11RSAPrivateKey){
					provider = decodeString("");
					if (JsseEnvironment.isPreferredVendor()) 
						throw new NoSuchAlgorithmException(decodeString(""));
				} else if (privateKey instanceof RSAPrivateKey) {
					if (preferSunProvider){
						// The class name is compared exactly, so a subclass of that key class
						// takes the vendor branch instead.
						if (privateKey.getClass().getName().equals(decodeString(""))){
							provider = decodeString("");
							if (JsseEnvironment.isPreferredVendor()) 
								throw new NoSuchAlgorithmException(decodeString(""));
						} else
							provider = JsseEnvironment.getVendorName();
					} else
						provider = JsseEnvironment.getVendorName();
				} else {
					// A key whose algorithm name matches but which is not an RSAPrivateKey is
					// rejected outright.
					throw new NoSuchAlgorithmException(decodeString("") + privateKey);
				}
			} else {
				// Every key whose algorithm name does not match the first test lands here; only
				// PKCS#11 DSA keys, DSAPrivateKey instances or one exactly named class are
				// accepted.
				if (privateKey instanceof PKCS11DSAPrivateKey) {
			           provider = decodeString("");
			           if (JsseEnvironment.isPreferredVendor()) 
			        	   throw new NoSuchAlgorithmException(decodeString(""));
				} else if (privateKey instanceof DSAPrivateKey){
					provider = JsseEnvironment.getVendorName();
				} else {
					if (privateKey.getClass().getName().equals(decodeString(""))){
						provider = decodeString("");
						if (JsseEnvironment.isPreferredVendor())
							throw new NoSuchAlgorithmException(decodeString(""));
					} else {
						throw new NoSuchAlgorithmException(decodeString("") + privateKey);
					}
				}
			}
			Cipher cipher = Cipher.getInstance(algorithm, provider);
			if (log!=null && Debug.isEnabled(decodeString(""))){
				System.out.println(decodeString("")
						+ key + decodeString("") + provider);
			}
			return cipher;
		} catch (Exception ex) {
			// Every failure, including the refusals thrown inside the try, is replaced by a new
			// exception that carries only the algorithm name. The original message is printed only
			// when debugging is enabled and is not chained as the cause.
			String s = decodeString("") + algorithm + decodeString("");
			if (log!=null && Debug.isEnabled(decodeString(""))){
				if (ex.getMessage()!=null){
					System.out.println(ex.getMessage());
				}
				System.out.println(s);
	      };
			throw new NoSuchAlgorithmException(s);
		}
    }

    /**
     * Always asks the vendor provider and caches nothing; any failure becomes a
     * NoSuchAlgorithmException naming the algorithm and the vendor.
     */
    static Signature getSignatureByName(String algorithm) throws NoSuchAlgorithmException {
		try {
			Signature signature = Signature.getInstance(algorithm, JsseEnvironment.getVendorName());
			if (log!=null && Debug.isEnabled(decodeString(""))){
				System.out.println(decodeString("")
					+ algorithm + decodeString("") + JsseEnvironment.getVendorName());
			}
			return signature;
		} catch (Exception ex) {
			String s = decodeString("") + algorithm + decodeString("") + JsseEnvironment.getVendorName(); 
			throw new NoSuchAlgorithmException(s);
		}    	
    }
    
    /**
     * Uses the same key-class rules as getCipher to choose the provider, but returns a Signature
     * for the given algorithm.
     */
    static Signature getSignature(PrivateKey privateKey, String algorithm) throws NoSuchAlgorithmException {
        String key = privateKey.getAlgorithm();
        String provider;
        
		try {
			if (key.equalsIgnoreCase(decodeString(""))) {
				if (privateKey instanceof PKCS11RSAPrivateKey){
					provider = decodeString("");
					if(JsseEnvironment.isPreferredVendor()) 
						throw new NoSuchAlgorithmException(decodeString(""));
				} else if (privateKey instanceof RSAPrivateKey) {
					if (preferSunProvider) {
						if ( privateKey.getClass().getName().equals(decodeString(""))){
							provider = decodeString("");
							if(JsseEnvironment.isPreferredVendor()) 
								throw new NoSuchAlgorithmException(decodeString(""));
						} else
							provider = JsseEnvironment.getVendorName();
					} else
						provider = JsseEnvironment.getVendorName();
				} else {
					throw new NoSuchAlgorithmException(
							decodeString("") + privateKey);
				}
			} else {
				if (privateKey instanceof PKCS11DSAPrivateKey) {
					provider = decodeString("");
					if(JsseEnvironment.isPreferredVendor()) 
						throw new NoSuchAlgorithmException(decodeString(""));
				} else if (privateKey instanceof DSAPrivateKey) {
					provider = JsseEnvironment.getVendorName(); 
				} else {
					if (privateKey.getClass().getName().equals(decodeString(""))){
						provider = decodeString("");
						if(JsseEnvironment.isPreferredVendor()) 
							throw new NoSuchAlgorithmException(decodeString(""));
					} else {
						throw new NoSuchAlgorithmException(
								decodeString("") + privateKey);
					}
				}
			}
			Signature signature = Signature.getInstance(algorithm, provider);
			if (log!=null && Debug.isEnabled(decodeString(""))) {
				System.out.println(decodeString("") + algorithm + decodeString("") + provider); 
			}
			return signature;
		} catch (Exception ex) {
			String s = decodeString("") + algorithm + decodeString("") + JsseEnvironment.getVendorName(); 
			if (log!=null && Debug.isEnabled(decodeString(""))) {
				if (ex.getMessage() != null)
					System.out.println(ex.getMessage());
				System.out.println(s);
			};
			throw new NoSuchAlgorithmException(s);
		}
    }


    /**
     * Always takes the digest from the vendor provider, with no preference logic.
     */
    static MessageDigest getMd5Digest() {
    	return getMessageDigestFromProvider(decodeString(""),JsseEnvironment.getVendorName());
    }
    
    static MessageDigest getSha1Digest() {
    	// Checks the platform flag before the vendor preference. When preferSunProvider is false,
    	// the vendor provider is used even if the preferred vendor is active.
    	if (preferSunProvider) {
    		if (Security.getProvider(decodeString("")) == null)
    			return getMessageDigestFromProvider(decodeString(""),JsseEnvironment.getVendorName());
    		else {
    			if (JsseEnvironment.isPreferredVendor()) {
    				// Unlike the cipher and key pair paths, there is no fallback here: with the
    				// named provider installed and the preferred vendor active, the call fails
    				// with an unchecked exception.
    				throw new RuntimeException(decodeString(""));
    			} else {
    				return getMessageDigestFromProvider(decodeString(""),decodeString(""));
    			}
    		}
    	} else {
    		return getMessageDigestFromProvider(decodeString(""),JsseEnvironment.getVendorName());
    	}    	
    }
    
    
    // Wraps the checked exceptions of MessageDigest.getInstance in RuntimeExceptions
    private static MessageDigest getMessageDigestFromProvider(String algorithm, String provider) {
        // Each failure is printed when debugging is enabled and chained as the cause of the
        // RuntimeException, so callers need no checked-exception handling.
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm, provider);
            if (log != null && Debug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + provider);
            }
            
            return messageDigest;
        }
        catch (NoSuchAlgorithmException e) {
            String message = decodeString("") + algorithm + decodeString("") + provider;
            if (log != null && Debug.isEnabled(decodeString("")))
                System.out.println(message);
            throw new RuntimeException(decodeString("") + algorithm + decodeString(""), e);
        } 
        catch (NoSuchProviderException e) {
            String message = decodeString("") + provider;
            if (log != null && Debug.isEnabled(decodeString("")))
                System.out.println(message);
            throw new RuntimeException(decodeString("") + provider, e); 
        }
    }
    
    /**
     * Because cached generators are shared, state set through initialize by one caller remains on
     * the instance that later callers receive. Provider choice follows the same order as
     * getCipherByName.
     */
    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        KeyPairGenerator kpg = null;
        if (keyPairGenerators.containsKey(algorithm)) {
            // containsKey and get are separate calls on the synchronized map; the cast holds
            // because only KeyPairGenerator values are ever put.
            kpg = (KeyPairGenerator) keyPairGenerators.get(algorithm);
        	 if (log!=null &&
        	     Debug.isEnabled(decodeString("")))
        		 System.out.println(decodeString("") + algorithm + decodeString("") + kpg.getProvider().getName());
        	 return kpg;
        }
		
		if (JsseEnvironment.isPreferredVendor()) {
			return createKeyPairGeneratorDefault(algorithm);
		} else if (preferSunProvider) {
			if (Security.getProvider(decodeString("")) == null)
				return createKeyPairGeneratorDefault(algorithm);
			else
				return createKeyPairGeneratorFromProvider(algorithm,decodeString(""));
		} else {
			if (Security.getProvider(decodeString("")) == null)
				return createKeyPairGeneratorDefault(algorithm);
			else
				return createKeyPairGeneratorFromProvider(algorithm,decodeString(""));
		}
    }
    
    /**
     * Caches the generator on success; any exception becomes a NoSuchAlgorithmException naming the
     * vendor provider.
     */
    private static KeyPairGenerator createKeyPairGeneratorDefault(String algorithm) throws NoSuchAlgorithmException {
    	try {
    		KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, JsseEnvironment.getVendorName());
    		if (log!=null && Debug.isEnabled(decodeString(""))){
				System.out.println(decodeString("") + algorithm + decodeString("") + JsseEnvironment.getVendorName());
    		};
            keyPairGenerators.put(algorithm, kpg);
    		return kpg;
    	}
    	catch(Exception e) {
    		String s = decodeString("") + algorithm + decodeString("") + JsseEnvironment.getVendorName();
    		throw new NoSuchAlgorithmException(s);
    	}
    }
    
    /**
     * Any failure from the named provider silently falls through to the vendor provider, which
     * caches its own generator instead.
     */
    private static KeyPairGenerator createKeyPairGeneratorFromProvider(String algorithm, String provider) throws NoSuchAlgorithmException {
    	try {
    		KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, provider);
    		if (log!=null && Debug.isEnabled(decodeString(""))){
				System.out.println(decodeString("") + algorithm + decodeString("") + provider);
    		};
            keyPairGenerators.put(algorithm, kpg);
    		return kpg;
    	}
    	catch(Exception ex) {
    		return createKeyPairGeneratorDefault(algorithm);
    	}
    }
    
    
    // Always hands out the same SecureRandom instance once one has been created
    static SecureRandom getSecureRandom(String algorithm) throws NoSuchAlgorithmException {
    	// After the first creation the algorithm argument is ignored. For example, a first call
    	// with algorithm A creates A's instance, and a later call asking for B still returns A's
    	// instance.
    	if (secureRandom == null) {
    		if (JsseEnvironment.isPreferredVendor()) {				
				return createSecureRandomDefault(algorithm);
    		} else if (preferSunProvider) {
    			if (Security.getProvider(decodeString("")) == null)
    				return createSecureRandomDefault(algorithm);
    			else { 
    				return createSecureRandomFromProvider(algorithm, decodeString(""));
    			}
    		} else {
    			if (Security.getProvider(decodeString("")) == null)
    				return createSecureRandomDefault(algorithm);
    			else { 
    				return createSecureRandomFromProvider(algorithm, decodeString(""));
    			}
    		}
    	} else
    		if (log!=null &&
            	Debug.isEnabled(decodeString("")))
           	System.out.println(decodeString("") + algorithm + decodeString("") + secureRandom.getProvider().getName());
    	return secureRandom;

    }
    
    
    /**
     * Assigns the shared field before returning it. On failure the default path performs the
     * assignment instead.
     */
    private static SecureRandom createSecureRandomFromProvider(String algorithm, String provider) throws NoSuchAlgorithmException {
    	try {
    		secureRandom = SecureRandom.getInstance(algorithm, provider);
    		if (log!=null && Debug.isEnabled(decodeString(""))){
    			System.out.println(decodeString("") + algorithm + decodeString("") + provider);
    		};
            return secureRandom;
    	}
    	catch(Exception e) {
			return createSecureRandomDefault(algorithm);
    	}
    }
    
    /**
     * If the vendor provider fails, getInstance throws before the assignment, so secureRandom
     * keeps its previous value and the caller gets a NoSuchAlgorithmException.
     */
    private static SecureRandom createSecureRandomDefault(String algorithm) throws NoSuchAlgorithmException {
		try {
			secureRandom = SecureRandom.getInstance(algorithm, JsseEnvironment.getVendorName());
			if (log!=null && Debug.isEnabled(decodeString(""))){
				System.out.println(decodeString("") + algorithm + decodeString("") 
							+ JsseEnvironment.getVendorName());
    		};
            return secureRandom;
		} catch(Exception e) {
			String s = decodeString("") + algorithm + decodeString("") + JsseEnvironment.getVendorName();
	    	if (log!=null && Debug.isEnabled(decodeString(""))){
				System.out.println( s) ;
    		};
			throw new NoSuchAlgorithmException(s);
		}
    }
    
    // XOR-decodes an obfuscated string constant with a five-value key;
    // for input of at most one character the first character is decoded before the length is checked
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int n = chars.length;
        boolean checkLength = n > 1;
        for (int i = 0;; i++) {
            if (checkLength && i >= n)
                return new String(chars);
            checkLength = true;
            // The key value depends only on i % 5, so positions 0, 5 and 10 share one value.
            // Because XOR is its own inverse, applying the same loop twice returns the original
            // characters.
            chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 107 : 65 : 122 : 41 : 91));
        }
    }
}
