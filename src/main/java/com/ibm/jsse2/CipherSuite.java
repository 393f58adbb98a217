/*
 * Builds a registry of cipher suites once, in the static initializer. Each register call creates a
 * suite from its key exchange and bulk cipher, picks its MAC from the name suffix and computes an
 * enabled flag. Every suite goes into a code-keyed map, and enabled suites also go into a
 * name-keyed map. forName looks suites up by name and forCodes by a two-byte code. isUsable adds a
 * cached provider probe, which runs only for AES_256. The maps must be filled before NULL_SUITE
 * and RENEGOTIATION_SCSV are looked up, so the order inside the static block matters.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class CipherSuite implements Comparable, CipherSuiteConstants {
	/**
	 * Read once at class load; when true, the constructor also requires tlsSuite before a suite
	 * can be enabled.
	 */
	private static final boolean preferredVendor;
	static final int MAJOR_VERSION = 1;
	static final int MAX_PRIORITY = 300;
	static final boolean EXPORT_FLAG = false;
	/**
	 * Holds every registered suite keyed by Integer code, including the disabled placeholders from
	 * registerNull.
	 */
	private static final Map suitesByCode;
	/**
	 * Holds only enabled suites, so forName and values never hand out a disabled one.
	 */
	private static final Map suitesByName;
	final String name;
	final int code;
	final int priority;
	final KeyExchange keyExchange;
	final BulkCipher bulkCipher;
	final MacAlgorithm macAlgorithm;
	/**
	 * Copied from the bulk cipher, so it is true only for ciphers built with the five-argument
	 * BulkCipher constructor.
	 */
	final boolean hasExpandedKey;
	/**
	 * True only when strong, the key exchange and the bulk cipher are all allowed, and also
	 * tlsSuite when preferredVendor is set.
	 */
	final boolean enabled;
	static final CipherSuite NULL_SUITE;
	static final CipherSuite RENEGOTIATION_SCSV;

	/**
	 * Constructor used by register. The MAC is chosen by matching the name's suffix against
	 * decoded strings, and a name that matches none throws IllegalArgumentException.
	 */
	private CipherSuite(String name, int code, int priority, KeyExchange keyExchange, BulkCipher bulkCipher, boolean strong, boolean tlsSuite) {
		this.name = name;
		this.code = code;
		this.priority = priority;
		this.keyExchange = keyExchange;
		this.bulkCipher = bulkCipher;
		this.hasExpandedKey = bulkCipher.hasExpandedKey;
		// The suffix checks run in this order and the first match wins, so reordering them can
		// change which MAC a suite gets.
		if(name.endsWith(decodeString(""))) {
			this.macAlgorithm = MD5;
		} else if(name.endsWith(decodeString(""))) {
			this.macAlgorithm = SHA1;
		} else if(name.endsWith(decodeString(""))) {
			this.macAlgorithm = NULL_MAC;
		} else {
			if(!name.endsWith(decodeString(""))) {
				throw new IllegalArgumentException(decodeString("") + name);
			}

			this.macAlgorithm = NULL_MAC;
		}

		// Example: strong true with RSA_KX and RC4_128 (both allowed) but tlsSuite false gives
		// enabled true only while preferredVendor is false.
		boolean enab = strong && keyExchange.allowed;
		enab &= bulkCipher.allowed;
		if(preferredVendor) {
			enab &= tlsSuite;
		}

		this.enabled = enab;
	}

	/**
	 * Placeholder constructor with no algorithms and priority 0. Because it is always disabled,
	 * the short-circuit && in isUsable never reaches its null bulkCipher.
	 */
	private CipherSuite(String name, int code) {
		this.name = name;
		this.code = code;
		this.enabled = false;
		this.priority = 0;
		this.keyExchange = null;
		this.bulkCipher = null;
		this.macAlgorithm = null;
		this.hasExpandedKey = false;
	}

	/**
	 * Both checks must pass; for AES_256 the second one may create a cipher instance the first
	 * time it runs.
	 */
	boolean isUsable() {
		return this.enabled && this.bulkCipher.isUsable();
	}

	// AES suites are only allowed from TLS 1.0 on
	boolean supportsProtocol(ProtocolVersion version) {
		if(version.code < ProtocolVersion.TLS_V1.code && (this.bulkCipher == AES_128 || this.bulkCipher == AES_256)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sorts by descending priority: comparing a suite of priority 950 with one of 940 returns 940
	 * - 950 = -10, so the 950 suite comes first.
	 */
	public int compareTo(Object other) {
		return ((CipherSuite)other).priority - this.priority;
	}

	public String toString() {
		return this.name;
	}

	/**
	 * Null throws. A name starting with one decoded prefix has its first three characters swapped
	 * for another decoded prefix before lookup. Unknown or disabled names throw, with an extra
	 * message suffix for the preferred vendor.
	 */
	static CipherSuite forName(String suiteName) {
		if(suiteName == null) {
			throw new IllegalArgumentException(decodeString(""));
		} else {
			if(suiteName.startsWith(decodeString(""))) {
				suiteName = decodeString("") + suiteName.substring(3);
			}

			CipherSuite suite = (CipherSuite)suitesByName.get(suiteName);
			if(suite != null && suite.enabled) {
				return suite;
			} else {
				String suffix = "";
				if(JsseEnvironment.isPreferredVendor()) {
					suffix = decodeString("");
				}

				throw new IllegalArgumentException(decodeString("") + suiteName + suffix);
			}
		}
	}

	/**
	 * Each argument is masked to its low byte, so forCodes(0x100, 5) and forCodes(0, 5) both give
	 * code 5. Example: high 0 and low 255 give code 255. An unknown code yields a fresh disabled
	 * suite named from both bytes in hex, stored in neither map.
	 */
	static CipherSuite forCodes(int high, int low) {
		int highByte = high & 255;
		int lowByte = low & 255;
		int suiteCode = highByte << 8 | lowByte;
		CipherSuite suite = (CipherSuite)suitesByCode.get(new Integer(suiteCode));
		if(suite == null) {
			String highHex = Integer.toString(highByte, 16);
			String lowHex = Integer.toString(lowByte, 16);
			suite = new CipherSuite(decodeString("") + highHex + decodeString("") + lowHex, suiteCode);
		}

		return suite;
	}

	/**
	 * Contains only enabled suites, because suitesByName never receives disabled ones; the result
	 * is the map's live values view.
	 */
	static Collection values() {
		return suitesByName.values();
	}

	/**
	 * A repeated code throws even when the suite is disabled, while a repeated name throws only
	 * when the new suite is enabled, since disabled suites never enter suitesByName.
	 */
	private static void register(String suiteName, int suiteCode, int suitePriority, KeyExchange kx, BulkCipher cipher, boolean strong, boolean tlsSuite) {
		CipherSuite suite = new CipherSuite(suiteName, suiteCode, suitePriority, kx, cipher, strong, tlsSuite);
		if(suitesByCode.put(new Integer(suiteCode), suite) != null) {
			throw new RuntimeException(decodeString("") + suiteCode + decodeString("") + suiteName);
		} else {
			if(suite.enabled && suitesByName.put(suiteName, suite) != null) {
				throw new RuntimeException(decodeString("") + suiteCode + decodeString("") + suiteName);
			}
		}
	}

	/**
	 * Reserves a code with a disabled placeholder, so forCodes returns this shared instance
	 * instead of building a new one; the name is not indexed.
	 */
	private static void registerNull(String suiteName, int suiteCode) {
		CipherSuite suite = new CipherSuite(suiteName, suiteCode);
		if(suitesByCode.put(new Integer(suiteCode), suite) != null) {
			throw new RuntimeException(decodeString("") + suiteCode + decodeString("") + suiteName);
		}
	}

	// XORs each char with a repeating five-value key
	private static String decodeString(String encoded) {
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		boolean pending = length > 1;
		char[] result = chars;
		int index = 0;

		while(true) {
			while(!pending) {
				while(true) {
					chars[index] = (char)(chars[index] ^ (index % 5 == 1?111:(index % 5 == 2?71:(index % 5 == 3?88:(index % 5 == 0?120:46)))));
					++index;
					if(length == 0) {
						if(!pending) {
							return new String(result);
						}
						break;
					}

					pending = true;
					break;
				}
			}

			if(index >= length) {
				return new String(chars);
			}

			pending = false;
		}
	}

	static {
		// Must be assigned before the first register call, because the constructor reads it.
		preferredVendor = JsseEnvironment.isPreferredVendor();
		suitesByCode = new HashMap();
		suitesByName = new HashMap();
		// Codes 0 and 255 get the lowest priorities, 1 and 2. NULL_KX is not allowed, so both stay
		// disabled and can only be reached through forCodes.
		register(decodeString(""), 0, 1, NULL_KX, NULL_BULK, false, false);
		register(decodeString(""), 255, 2, NULL_KX, NULL_BULK, false, false);
		register(decodeString(""), 4, 950, RSA_KX, RC4_128, true, false);
		register(decodeString(""), 5, 940, RSA_KX, RC4_128, true, false);
		register(decodeString(""), 47, 930, RSA_KX, AES_128, true, true);
		register(decodeString(""), 53, 920, RSA_KX, AES_256, true, true);
		register(decodeString(""), 9, 850, RSA_KX, DES_CBC, true, false);
		register(decodeString(""), '\ufefe', 840, RSA_KX, DES_CBC, true, false);
		register(decodeString(""), 10, 830, RSA_KX, TRIPLE_DES, true, true);
		register(decodeString(""), '\ufeff', 820, RSA_KX, TRIPLE_DES, true, true);
		register(decodeString(""), 51, 790, DHE_RSA_KX, AES_128, true, true);
		register(decodeString(""), 57, 780, DHE_RSA_KX, AES_256, true, true);
		register(decodeString(""), 21, 760, DHE_RSA_KX, DES_CBC, true, false);
		register(decodeString(""), 22, 750, DHE_RSA_KX, TRIPLE_DES, true, true);
		register(decodeString(""), 50, 740, DHE_DSS_KX, AES_128, true, true);
		register(decodeString(""), 56, 730, DHE_DSS_KX, AES_256, true, true);
		register(decodeString(""), 102, 720, DHE_DSS_KX, RC4_128, true, false);
		register(decodeString(""), 18, 710, DHE_DSS_KX, DES_CBC, true, false);
		register(decodeString(""), 19, 700, DHE_DSS_KX, TRIPLE_DES, true, true);
		register(decodeString(""), 3, 690, RSA_EXPORT_KX, RC4_40, true, false);
		register(decodeString(""), 8, 680, RSA_EXPORT_KX, DES_40, true, false);
		register(decodeString(""), 6, 670, RSA_EXPORT_KX, RC2_40, true, false);
		register(decodeString(""), 20, 660, DHE_RSA_KX, DES_40, true, false);
		register(decodeString(""), 17, 650, DHE_DSS_KX, DES_40, true, false);
		register(decodeString(""), 1, 640, RSA_KX, NULL_BULK, true, false);
		register(decodeString(""), 2, 630, RSA_KX, NULL_BULK, true, false);
		register(decodeString(""), 52, 620, DH_ANON_KX, AES_128, true, true);
		register(decodeString(""), 58, 610, DH_ANON_KX, AES_256, true, true);
		register(decodeString(""), 24, 600, DH_ANON_KX, RC4_128, true, false);
		register(decodeString(""), 27, 590, DH_ANON_KX, TRIPLE_DES, true, true);
		register(decodeString(""), 26, 580, DH_ANON_KX, DES_CBC, true, false);
		register(decodeString(""), 23, 570, DH_ANON_KX, RC4_40, true, false);
		register(decodeString(""), 25, 560, DH_ANON_KX, DES_40, true, false);
		// Codes reserved without algorithms; a duplicate of any code already registered above
		// would throw here.
		registerNull(decodeString(""), 7);
		registerNull(decodeString(""), 11);
		registerNull(decodeString(""), 12);
		registerNull(decodeString(""), 13);
		registerNull(decodeString(""), 14);
		registerNull(decodeString(""), 15);
		registerNull(decodeString(""), 16);
		registerNull(decodeString(""), 28);
		registerNull(decodeString(""), 29);
		registerNull(decodeString(""), 98);
		registerNull(decodeString(""), 99);
		registerNull(decodeString(""), 100);
		registerNull(decodeString(""), 101);
		registerNull(decodeString(""), 30);
		registerNull(decodeString(""), 31);
		registerNull(decodeString(""), 32);
		registerNull(decodeString(""), 33);
		registerNull(decodeString(""), 34);
		registerNull(decodeString(""), 35);
		registerNull(decodeString(""), 36);
		registerNull(decodeString(""), 37);
		registerNull(decodeString(""), 38);
		registerNull(decodeString(""), 39);
		registerNull(decodeString(""), 40);
		registerNull(decodeString(""), 41);
		registerNull(decodeString(""), 42);
		registerNull(decodeString(""), 43);
		registerNull(decodeString(""), 65504);
		registerNull(decodeString(""), 65505);
		// Runs after every registration, so these constants are the stored instances rather than
		// unstored placeholders.
		NULL_SUITE = forCodes(0, 0);
		RENEGOTIATION_SCSV = forCodes(0, 255);
	}

	/**
	 * Pairs a MAC name with its length and passes itself, the protocol version and the secret to a
	 * new SSLMac.
	 */
	static final class MacAlgorithm {
		final String name;
		final int macLength;

		MacAlgorithm(String name, int macLength) {
			this.name = name;
			this.macLength = macLength;
		}

		SSLMac createMac(ProtocolVersion version, byte[] secret) throws NoSuchAlgorithmException {
			return new SSLMac(this, version, secret);
		}

		public String toString() {
			return this.name;
		}
	}

	static final class BulkCipher {
		/**
		 * Keyed by BulkCipher instance; it is read and written only inside the synchronized static
		 * methods, which serialise access.
		 */
		private static final Map availabilityCache = new HashMap(8);
		final String name;
		final boolean allowed;
		final int keyLength;
		/**
		 * Equals keyLength for four-argument ciphers; the availability probe sizes its all-zero
		 * key from this field.
		 */
		final int expandedKeyLength;
		final int ivLength;
		final boolean hasExpandedKey;

		BulkCipher(String name, int keyLength, int expandedKeyLength, int ivLength, boolean allowed) {
			this.name = name;
			this.keyLength = keyLength;
			this.ivLength = ivLength;
			this.allowed = allowed;
			this.expandedKeyLength = expandedKeyLength;
			this.hasExpandedKey = true;
		}

		BulkCipher(String name, int keyLength, int ivLength, boolean allowed) {
			this.name = name;
			this.keyLength = keyLength;
			this.ivLength = ivLength;
			this.allowed = allowed;
			this.expandedKeyLength = keyLength;
			this.hasExpandedKey = false;
		}

		BaseCipher createCipher(ProtocolVersion version, byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
			return BaseCipher.create(version, this, key, iv, encrypt);
		}

		boolean isUsable() {
			if(!this.allowed) {
				return false;
			} else if(this == AES_256) {
				return isAvailable(this);
			} else {
				return true;
			}
		}

		static synchronized void clearCache() {
		}

		// Probes once whether a cipher instance can be created and caches the result
		private static synchronized boolean isAvailable(BulkCipher cipher) {
			Boolean available = (Boolean)availabilityCache.get(cipher);
			if(available == null) {
				try {
					// Only NoSuchAlgorithmException is caught and cached as unavailable; any other
					// exception propagates and leaves the cache without an entry, so the next call
					// probes again.
					byte[] key = new byte[cipher.expandedKeyLength];
					byte[] iv = new byte[cipher.ivLength];
					cipher.createCipher(ProtocolVersion.defaultVersion, key, iv, true);
					available = Boolean.TRUE;
				} catch (NoSuchAlgorithmException e) {
					available = Boolean.FALSE;
				}

				availabilityCache.put(cipher, available);
			}

			return available.booleanValue();
		}

		public String toString() {
			return this.name;
		}
	}

	/**
	 * Pairs a name with an allowed flag, which feeds into each suite's enabled computation.
	 */
	static final class KeyExchange {
		final String name;
		final boolean allowed;

		KeyExchange(String name, boolean allowed) {
			this.name = name;
			this.allowed = allowed;
		}

		public String toString() {
			return this.name;
		}
	}
}
