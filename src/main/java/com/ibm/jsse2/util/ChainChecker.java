/*
 * Applies the extended-key-usage rule to the leaf certificate after chain validation. A leaf
 * without the extension, or with the any-usage value, always passes. Otherwise a non-null context
 * demands server authentication and a null one demands client authentication. Failing that, it
 * throws a CertChainException flagged as a constraint violation.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * End-entity check of a validated chain. When the leaf has an extended
 * key usage, it must allow TLS server authentication if a context (the
 * key exchange of a server's chain) is given, TLS client authentication
 * otherwise.
 */
final class ChainChecker {

	private static final String ANY_USAGE = "2.5.29.37.0";
	private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
	private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

	private ChainChecker() {
	}

	// the context tells a server's chain from a client's, so the names are not needed
	static ChainChecker create(String algorithm, String variant) {
		// Both arguments are ignored, and each call returns a new instance that holds no state.
		return new ChainChecker();
	}

	void check(X509Certificate leaf, Object context) throws CertificateException {
		List usages = leaf.getExtendedKeyUsage();
		// getExtendedKeyUsage returns null when the extension is absent, so such a leaf is
		// accepted.
		if (usages == null || usages.contains(ANY_USAGE)) {
			return;
		}
		// For example, a leaf listing only server authentication passes with a context and fails
		// with null.
		String required = (context != null) ? SERVER_AUTH : CLIENT_AUTH;
		if (!usages.contains(required)) {
			throw new CertChainException("extended key usage does not allow " + required,
					CertChainException.constraintViolation, leaf);
		}
	}
}
