/*
 * Holds the shared algorithm instances that CipherSuite inherits by implementing this interface.
 * Suites compare them by reference, as supportsProtocol does with AES_128 and AES_256. Their
 * allowed flags gate suite enablement: NULL_KX, DH_RSA_KX, DH_DSS_KX and IDEA_CBC are not allowed.
 */
package com.ibm.jsse2;

interface CipherSuiteConstants {
	CipherSuite.KeyExchange NULL_KX = new CipherSuite.KeyExchange("NULL", false);
	CipherSuite.KeyExchange RSA_KX = new CipherSuite.KeyExchange("RSA", true);
	CipherSuite.KeyExchange RSA_EXPORT_KX = new CipherSuite.KeyExchange("RSA_EXPORT", true);
	CipherSuite.KeyExchange DH_RSA_KX = new CipherSuite.KeyExchange("DH_RSA", false);
	CipherSuite.KeyExchange DH_DSS_KX = new CipherSuite.KeyExchange("", false);
	CipherSuite.KeyExchange DHE_DSS_KX = new CipherSuite.KeyExchange("", true);
	CipherSuite.KeyExchange DHE_RSA_KX = new CipherSuite.KeyExchange("", true);
	CipherSuite.KeyExchange DH_ANON_KX = new CipherSuite.KeyExchange("DH_anon", true);
	/**
	 * The five-argument form takes key length, expanded key length, IV length and allowed, and
	 * sets hasExpandedKey; for example, RC4_40 has a 5-byte key expanded to 16.
	 */
	CipherSuite.BulkCipher NULL_BULK = new CipherSuite.BulkCipher("NULL", 0, 0, 0, true);
	CipherSuite.BulkCipher RC4_40 = new CipherSuite.BulkCipher("", 5, 16, 0, true);
	CipherSuite.BulkCipher RC2_40 = new CipherSuite.BulkCipher("", 5, 16, 8, true);
	CipherSuite.BulkCipher DES_40 = new CipherSuite.BulkCipher("DES/40", 5, 8, 8, true);
	/**
	 * The four-argument form takes key length, IV length and allowed, with the expanded length
	 * equal to the key length; for example, AES_256 uses 32 and 16.
	 */
	CipherSuite.BulkCipher RC4_128 = new CipherSuite.BulkCipher("", 16, 0, true);
	CipherSuite.BulkCipher DES_CBC = new CipherSuite.BulkCipher("DES", 8, 8, true);
	CipherSuite.BulkCipher TRIPLE_DES = new CipherSuite.BulkCipher("", 24, 8, true);
	CipherSuite.BulkCipher IDEA_CBC = new CipherSuite.BulkCipher("IDEA", 16, 8, false);
	CipherSuite.BulkCipher AES_128 = new CipherSuite.BulkCipher("AES/128", 16, 16, true);
	CipherSuite.BulkCipher AES_256 = new CipherSuite.BulkCipher("AES/256", 32, 16, true);
	/**
	 * MAC lengths of 0, 16 and 20 are fixed per algorithm, and the suite constructor picks one of
	 * these three instances by name suffix.
	 */
	CipherSuite.MacAlgorithm NULL_MAC = new CipherSuite.MacAlgorithm("NULL", 0);
	CipherSuite.MacAlgorithm MD5 = new CipherSuite.MacAlgorithm("", 16);
	CipherSuite.MacAlgorithm SHA1 = new CipherSuite.MacAlgorithm("SHA", 20);
}
