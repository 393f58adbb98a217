/*
 * Trusts the certificates taken from a KeyStore through CertUtil, or none when the store is null,
 * and checks peer chains against them. Checking is handed to CertChainValidator objects, one for
 * client chains and one for server chains, created on first use from the factory algorithm and the
 * trusted set. A boolean property, read once and defaulting to false, turns on revocation checking
 * when the validator is a PKIXChainValidator. Client checks validate the chain alone; server
 * checks also pass the authType.
 */
package com.ibm.jsse2;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.CertUtil;
import com.ibm.jsse2.util.PKIXChainValidator;
import com.ibm.jsse2.util.CertChainValidator;

final class TrustManagerImpl implements X509TrustManager {

	/**
	 * Read once when the class loads, so changing the property later has no effect.
	 */
	private static final boolean revocationCheck = Debug
			.getBooleanProperty(decodeTrustString(""),
					false);

	TrustManagerImpl(String trustManagerFactoryAlgorithm, KeyStore keyStore)
			throws KeyStoreException {
		this.algorithm = trustManagerFactoryAlgorithm;
		if (keyStore == null) {
			this.trustedCertificates = Collections.EMPTY_SET;
		} else {
			this.trustedCertificates = CertUtil
					.getTrustedCertificates(keyStore);
		}
		if (debugLog != null
				&& Debug
						.isEnabled(decodeTrustString(""))) {
			for (Iterator itr = this.trustedCertificates.iterator(); itr
					.hasNext();) {
				System.out.println(decodeTrustString(""));
				X509Certificate cert = (X509Certificate) itr.next();
				System.out.println(new StringBuffer()
						.append(decodeTrustString(""))
						.append(cert.getSubjectX500Principal()).toString());
				System.out
						.println(new StringBuffer()
								.append(decodeTrustString(""))
								.append(cert.getIssuerX500Principal())
								.toString());
				System.out
						.println(new StringBuffer()
								.append(decodeTrustString(""))
								.append(cert.getPublicKey().getAlgorithm())
								.append(decodeTrustString(""))
								.append(cert.getSerialNumber().toString(16))
								.toString());
				System.out.println(new StringBuffer()
						.append(decodeTrustString("")).append(cert.getNotBefore())
						.append(decodeTrustString("")).append(cert.getNotAfter())
						.toString());
				System.out.println();
			}
		}
	}

	/**
	 * Only PKIX validators expose parameters; other validator types keep their own revocation
	 * behaviour.
	 */
	private void enableRevocation(CertChainValidator v) {
		if (v instanceof PKIXChainValidator) {
			PKIXChainValidator xv = (PKIXChainValidator) v;
			xv.getParameters().setRevocationEnabled(revocationCheck);
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		CertChainValidator v = this.clientVerifier;
		// With no stored validator, one is built under the instance lock, given the revocation
		// setting, and stored in the volatile field for later calls.
		if (v == null) {
			synchronized (this) {
				if (v == null) {
					v = CertChainValidator
							.createForCollection(
									this.algorithm,
									decodeTrustString(""),
									this.trustedCertificates);
					enableRevocation(v);
					this.clientVerifier = v;
				}
			}
		}
		// The authType argument is not passed on; only the chain is validated.
		v.validate(chain);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		CertChainValidator v = this.serverVerifier;
		if (v == null) {
			synchronized (this) {
				if (v == null) {
					v = CertChainValidator
							.createForCollection(
									this.algorithm,
									decodeTrustString(""),
									this.trustedCertificates);
					enableRevocation(v);
					this.serverVerifier = v;
				}
			}
		}
		// Unlike the client path, the server path passes authType through to the validator.
		v.validate(chain, null, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		// Builds a new array on each call, in the set's iteration order, so callers cannot change
		// the trusted set.
		X509Certificate[] certificates = new X509Certificate[this.trustedCertificates
				.size()];
		this.trustedCertificates.toArray(certificates);
		return certificates;
	}

	private final String algorithm;

	private final Set trustedCertificates;

	private volatile CertChainValidator clientVerifier;

	private volatile CertChainValidator serverVerifier;

	private static final Debug debugLog = Debug
			.create(decodeTrustString(""));

	// Decodes a string by XOR with a repeating five-value key
	private static String decodeTrustString(String string) {
		char[] charArray = string.toCharArray();
		int length = charArray.length;
		int index0 = 0;
		do {
			char encyptedCharacter = charArray[index0];
			int cipher;
			switch (index0 % 5) {
			case 0:
				cipher = 124;
				break;
			case 1:
				cipher = 32;
				break;
			case 2:
				cipher = 74;
				break;
			case 3:
				cipher = 85;
				break;
			default:
				cipher = 96;
			}
			charArray[index0] = (char) (encyptedCharacter ^ cipher);
			index0++;
		} while (index0 < length);
		return new String(charArray);
	}
}
