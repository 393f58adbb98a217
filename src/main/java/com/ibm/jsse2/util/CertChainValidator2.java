package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Validates certificate chains against a collection of trusted certificates.
 */
public final class CertChainValidator2 extends CertChainValidator {

	static final String STRING_M = "";
	static final String STRING_N = "";
	static final String STRING_O = "";
	static final String STRING_P = "";
	static final String STRING_Q = "";
	static final ObjectIdentifier netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;

	private static final String STRING_S = "";
	private static final String STRING_T = "";
	private static final Debug log = Debug.create(decodeString15(""));
	private Map certsBySubject;
	private Collection trustedCerts;

	CertChainValidator2(String variant, Collection roots) {
		super(decodeString15(""), variant);
		trustedCerts = roots;
		certsBySubject = new HashMap();
		// index the trusted certificates by their subject
		for (Iterator it = roots.iterator(); it.hasNext();) {
			X509Certificate cert = (X509Certificate) it.next();
			X500Principal subject = cert.getSubjectX500Principal();
			List certs = (List) certsBySubject.get(subject);
			if (certs == null) {
				certs = new ArrayList(2);
				certsBySubject.put(subject, certs);
			}
			certs.add(cert);
		}
	}

	public Collection getTrustedCertificates() {
		return trustedCerts;
	}

	/**
	 * Verify a certificate chain. The service type is determined by the instance
	 * variable "name". A chain of trust is built from the given chain and the
	 * trusted certificates and then checked.
	 * 
	 * @param chain
	 *            the chain under examination
	 * @param additionalCertificates
	 *            ignored in this implementation
	 * @param context
	 *            ignored in this implementation
	 * @return the certificate chain built
	 * @throws CertificateException
	 *             if the chain validation fails
	 */
	X509Certificate[] doValidate(X509Certificate[] chain, Collection additionalCertificates, Object context)
			throws CertificateException {

		if (chain == null || chain.length == 0) {
			throw new CertificateException(decodeString15(""));
		}

		// a client provided validation date takes precedence
		Date date = validationDate;
		if (date == null) {
			// otherwise, use the current time
			date = new Date();
		}

		X509Certificate[] sortedChain = buildPath(chain, date);

		// (In the following we work backwards through the chain.)
		for (int i = sortedChain.length - 2; i >= 0; i--) {
			X509Certificate issuer = sortedChain[i + 1];
			X509Certificate cert = sortedChain[i];

			// check certificate validity period
			try {
				cert.checkValidity(date);
			} catch (CertificateExpiredException e) {
				throw new CertChainException(CertChainException.expired, cert);
			} catch (CertificateNotYetValidException e) {
				throw new CertChainException(CertChainException.notYetValid, cert);
			}

			// check that this certificate is issued by issuer
			if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
				throw new CertChainException(CertChainException.issuerMismatch, cert);
			}

			// verify issuer's signature
			try {
				cert.verify(issuer.getPublicKey());
			} catch (GeneralSecurityException e) {
				throw new CertChainException(CertChainException.signatureFailure, cert, e);
			}

			// If i is 0 then this is the end-entity certificate.
			// Otherwise, it is a CA certificate so we need to make
			// sure it meets the requirements of a CA.
			if (i != 0) {
				checkExtensions(cert, i);
			}

		}

		// OK, we made it this far so now verify the final
		// certificate in the chain.

		int last = sortedChain.length - 1;
		X509Certificate cert = sortedChain[last];
		// check certificate validity period
		try {
			cert.checkValidity(date);
		} catch (CertificateExpiredException e) {
			throw new CertChainException(CertChainException.expired, cert);
		} catch (CertificateNotYetValidException e) {
			throw new CertChainException(CertChainException.notYetValid, cert);
		}

		// a version 3 final certificate that is not the end entity
		// must meet the CA requirements
		if (last != 0 && cert.getVersion() == 3) {
			checkExtensions(cert, sortedChain.length - 1);
		}

		return sortedChain;
	}

	/**
	 * Ensure that this CA certificate has the right extensions.
	 */
	private void checkExtensions(X509Certificate cert, int chainIndex) throws CertificateException {
		Set critOids = cert.getCriticalExtensionOIDs();
		if (critOids == null) {
			critOids = Collections.EMPTY_SET;
		}

		checkBasicConstraints(cert, critOids, chainIndex);
		checkKeyUsage(cert, critOids);
		checkPurpose(cert, critOids);

		// a critical extension that none of the checks above handles is refused
		if (!critOids.isEmpty()) {
			throw new CertChainException(CertChainException.constraintViolation, cert);
		}
	}

	// check the certificate is restricted to correct usage
	private void checkPurpose(X509Certificate cert, Set critOids) throws CertificateException {

		if (!name.equals(decodeString15(""))) {
			if (name.equals(decodeString15("")) || name.equals(decodeString15(""))) {
				if (!hasNetscapeCertType(cert, decodeString15(""))) {
					throw new CertChainException(decodeString15(""), CertChainException.constraintViolation, cert);
				}
				critOids.remove(decodeString15(""));
			} else if (name.equals(decodeString15("")) || name.equals(decodeString15(""))) {
				if (!hasNetscapeCertType(cert, decodeString15(""))) {
					throw new CertChainException(decodeString15(""), CertChainException.constraintViolation, cert);
				}
				critOids.remove(decodeString15(""));
			} else {
				throw new CertificateException(decodeString15("") + name);
			}
		}

	}

	static boolean hasNetscapeCertType(X509Certificate cert, String usageClass) {
		try {
			NetscapeCertTypeExtension ext;
			if (cert instanceof X509CertImpl) {
				X509CertImpl certImpl = (X509CertImpl) cert;

				ext = ((NetscapeCertTypeExtension) certImpl.getExtension(netscapeCertTypeId));
				if (ext == null) {
					// no netscape cert type extension: so
					// no restrictions: accept any usage
					return true;
				}
			} else {
				// decode the extension from its DER encoding
				byte[] ext_value;
				ext_value = cert.getExtensionValue(decodeString15(""));
				if (ext_value == null) {
					return true;
				}
				DerInputStream derIn = new DerInputStream(ext_value);
				byte[] encoded = derIn.getOctetString();
				DerValue val = new DerValue(encoded);
				byte[] nsce = val.getUnalignedBitString().toByteArray();
				ext = new NetscapeCertTypeExtension(nsce);
			}
			return ((Boolean) ext.get(usageClass));
		} catch (IOException ex) {
			return false;
		}
	}

	// ensure that CA constraints are met
	private void checkBasicConstraints(X509Certificate cert, Set critOids, int chainIndex) throws CertificateException {

		critOids.remove(decodeString15(""));
		int constraints = cert.getBasicConstraints();
		if (constraints < 0) {
			throw new CertChainException(decodeString15(""), CertChainException.constraintViolation, cert);
		}

		if ((chainIndex - 1) > constraints) {
			throw new CertChainException(decodeString15(""), CertChainException.constraintViolation, cert);
		}
	}

	// make sure the certificate may sign certificates (keyCertSign)
	private void checkKeyUsage(X509Certificate cert, Set critOids) throws CertificateException {

		critOids.remove(decodeString15(""));
		critOids.remove(decodeString15(""));
		boolean keyUsageFields[] = cert.getKeyUsage();

		// The KeyUsage extension is optional. If it is not
		// present, then everything is usable.
		if (keyUsageFields == null) {
			// optional extension not present
		} else if ((keyUsageFields.length < 6) || (!keyUsageFields[5])) {
			throw new CertChainException(decodeString15(""), CertChainException.constraintViolation, cert);
		}
	}

	/**
	 * Make sure that a path from the end entity to a trusted certificate exists.
	 * Returns the given chain if one of its certificates is trusted, otherwise the
	 * given chain with a trusted issuer of its last certificate appended.
	 */
	private X509Certificate[] buildPath(X509Certificate[] chain, Date date) throws CertificateException {

		List sortedCerts = new ArrayList(chain.length);

		// if an exact match of a trusted cert, then we are done
		for (int i = 0; i < chain.length; i++) {
			X509Certificate trusted = findMatchingCert(chain[i]);
			if (trusted != null) {
				// given chain trusted by being an exact match
				if ((log != null) && Debug.isEnabled(decodeString15(""))) {
					System.out.println(decodeString15(""));
					System.out.println(trusted);
				}
				return chain;
			}
		}

		// copy the given chain
		for (int i = 0; i < chain.length; i++) {
			sortedCerts.add(chain[i]);
			if ((log != null) && Debug.isEnabled(decodeString15(""))) {
				System.out.println(decodeString15("") + chain[i].toString());
			}
		}

		X509Certificate lastCert = chain[chain.length - 1];

		// is the last certificate in the chain self-signed?
		X500Principal subjectDN = lastCert.getSubjectX500Principal();
		X500Principal issuerDN = lastCert.getIssuerX500Principal();
		if (!subjectDN.equals(issuerDN)) {
			List caCerts = (List) certsBySubject.get(issuerDN);
			if (caCerts != null) {
				// only attempt with first qualifying certificate
				for (int i = 0; i < caCerts.size();) {
					X509Certificate cacert = (X509Certificate) caCerts.get(i++);
					try {
						cacert.checkValidity(date);
						lastCert.verify(cacert.getPublicKey());
						sortedCerts.add(cacert);
						if ((log != null) && Debug.isEnabled(decodeString15(""))) {
							System.out.println(decodeString15(""));
							System.out.println(cacert);
						}
						return (X509Certificate[]) sortedCerts.toArray(EMPTY_CHAIN);
					} catch (CertificateExpiredException e) {
						if ((log != null) && Debug.isEnabled(decodeString15(""))) {
							System.out.println(decodeString15(""));
							System.out.println(cacert);
						}
					} catch (CertificateNotYetValidException e) {
						if ((log != null) && Debug.isEnabled(decodeString15(""))) {
							System.out.println(decodeString15(""));
							System.out.println(cacert);
						}
					} catch (GeneralSecurityException e) {
						if ((log != null) && Debug.isEnabled(decodeString15(""))) {
							System.out.println(decodeString15(""));
							System.out.println(cacert);
						}
					}
				}
			}
		}

		if ((log != null) && Debug.isEnabled(decodeString15(""))) {
			System.out.println(decodeString15(""));
		}

		throw new CertChainException(CertChainException.noValidPath);
	}

	// test whether the certificate exactly matches a trusted certificate
	private X509Certificate findMatchingCert(X509Certificate cert) {
		X500Principal subjectDN = cert.getSubjectX500Principal();
		List certs = (List) certsBySubject.get(subjectDN);
		if (certs == null) {
			return null;
		}

		// match at most one certificate to the target
		for (int i = 0; i < certs.size();) {
			X509Certificate x = (X509Certificate) certs.get(i++);
			if (x.equals(cert)) {
				return cert;
			}
		}
		return null;
	}

	// XOR each character with a repeating five-value key; the first
	// character is always processed
	private static String decodeString15(String sStringToDecode) {
		char chString[];
		int sResult;

		chString = sStringToDecode.toCharArray();
		int length = chString.length;
		int x = 0;
		do {
			switch (x % 5) {
			case 0:
				sResult = 79;
				break;
			case 1:
				sResult = 13;
				break;
			case 2:
				sResult = 54;
				break;
			case 3:
				sResult = 61;
				break;
			default:
				sResult = 61;
				break;
			}
			chString[x] = (char) (chString[x] ^ sResult);
			x++;
		} while (x < length);

		return new String(chString);
	}

}
