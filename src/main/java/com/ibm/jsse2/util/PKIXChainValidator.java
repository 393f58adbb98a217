/*
 * Checks X.509 certificate chains against a fixed set of trust anchors using the JCA PKIX path
 * builder and path validator. The constructors fill trustedCerts and params, then initialize()
 * derives the trusted subject names and the certificate factory from trustedCerts. doValidate
 * takes one of three routes: a chain holding a trusted certificate is cut off before it and
 * validated; a chain whose last certificate was issued by a trusted subject is validated as is;
 * any other chain goes to the path builder. Both validating routes clone params and apply
 * validationDate to the copy, then append the anchor's certificate to the result.
 */
package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * CertChainValidator implementation based on java.security.cert
 * classes (CertPathBuilder and CertPathValidator).
 */
public final class PKIXChainValidator extends CertChainValidator {

    private final static boolean CHECK_ENABLED = true;

    /**
     * Set of all trusted certificates.
     */
    private final Set trustedCerts;

    /**
     * Parameters constructed from the trusted certificates; cloned
     * for each validation.
     */
    private final PKIXBuilderParameters params;

    /**
     * Set of all subjects of the trusted certificates.
     */
    private Set trustedSubjects;

    /**
     * Shared certificate factory used to generate the certificate paths.
     */
    private CertificateFactory certFactory;

    /**
     * A Set argument is kept as it is, so later changes by the caller show up here; any other
     * Collection is copied. Every element is cast to X509Certificate, so any other certificate
     * type throws ClassCastException.
     */
    PKIXChainValidator(String parameterName, Collection certs) {
        super(decode(""), parameterName);
        if (certs instanceof Set) {
            this.trustedCerts = (Set)certs;
        } else {
            this.trustedCerts = new HashSet(certs);
        }
        // generate the set of TrustAnchors for the certificates
        Set trustAnchors = new HashSet();
        for (Iterator t = certs.iterator(); t.hasNext(); ) {
            java.security.cert.Certificate cert = (java.security.cert.Certificate)t.next();
            trustAnchors.add(new TrustAnchor((X509Certificate)cert, null));
        }
        try {
            // PKIXBuilderParameters rejects an empty anchor set with
            // InvalidAlgorithmParameterException, so an empty certificate collection ends in this
            // RuntimeException.
            params = new PKIXBuilderParameters(trustAnchors, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(decode("") + e.toString(), e);
        }
        // Revocation checking is turned off only for validators built from a collection; the
        // parameters constructor keeps the caller's setting.
        disableRevocation(parameterName);
        initialize();
    }

    /**
     * Anchors given only as a name and key have no trusted certificate and are left out of
     * trustedCerts. They still count during PKIX validation, but doValidate's shortcut checks
     * never see them.
     */
    PKIXChainValidator(String parameterName, PKIXBuilderParameters params) {
        super(decode(""), parameterName);
        this.trustedCerts = new HashSet();
        for (Iterator it = params.getTrustAnchors().iterator(); it.hasNext(); ) {
            TrustAnchor ta = (TrustAnchor)it.next();
            X509Certificate cert = ta.getTrustedCert();
            if (cert != null) {
                trustedCerts.add(cert);
            }
        }
        this.params = params;
        initialize();
    }

    /**
     * Must run after trustedCerts is set, because it reads that set to build trustedSubjects,
     * which doValidate uses to choose a route.
     */
    private void initialize() {
        trustedSubjects = new HashSet();
        for (Iterator t = trustedCerts.iterator(); t.hasNext(); ) {
            X509Certificate cert = (X509Certificate)t.next();
            trustedSubjects.add(cert.getSubjectX500Principal());
        }
        try {
            certFactory = CertificateFactory.getInstance(decode(""), decode(""));
        } catch (CertificateException e) {
            throw new RuntimeException(decode(""), e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decode(""), e);
        }
    }

    /**
     * Returns the internal set itself, so changes made through it affect later validations.
     */
    public Collection getTrustedCertificates() {
        return trustedCerts;
    }

    private void disableRevocation(String parameterName) {
        // disable revocation checking
        params.setRevocationEnabled(false);
    }

    /**
     * Returns the shared parameters. Validations clone them, but any change the caller makes here
     * affects every later validation.
     */
    public PKIXBuilderParameters getParameters() {
        return this.params;
    }

    X509Certificate[] doValidate(X509Certificate[] inputChain, Collection additionalCertificates, Object context) throws CertificateException {
        if ((inputChain == null) || (inputChain.length == 0)) {
            throw new CertificateException(decode(""));
        }
        // Scans from the leaf for the first trusted certificate. For [leaf, intermediate, root]
        // with root trusted, i is 2 and [leaf, intermediate] is validated. If the leaf itself is
        // trusted it is returned alone, with no checks, and the base class's extra check is
        // skipped because the result has length 1.
        for (int i = 0; i < inputChain.length; i++) {
            if (trustedCerts.contains(inputChain[i])) {
                // chain contains an anchor, validate until that
                if (i == 0) {
                    // trust the cert itself
                    return new X509Certificate[] {inputChain[0]};
                } else {
                    // chain with anchor at end removed
                    int len = i;
                    X509Certificate[] newChain = new X509Certificate[len];
                    System.arraycopy(inputChain, 0, newChain, 0, len);
                    return validateWithValidator(newChain);
                }
            }
        }
        // no trusted certificate in the chain: if the last certificate was
        // issued by a trusted subject, validate directly, else build a path
        X509Certificate lastCert = inputChain[inputChain.length - 1];
        X500Principal issuer = lastCert.getIssuerX500Principal();
        X500Principal subject = lastCert.getSubjectX500Principal();
        // Validates directly only when the issuer is trusted and the certificate is not
        // self-issued. A self-issued last certificate goes to the builder instead.
        if (trustedSubjects.contains(issuer) && !issuer.equals(subject)) {
            return validateWithValidator(inputChain);
        } else {
            return buildChain(inputChain, additionalCertificates);
        }
    }

    /**
     * The array gets one slot beyond the path, which is filled with the anchor's certificate. A
     * two-certificate path gives three entries, with the anchor at index 2. An anchor without a
     * certificate is rejected.
     */
    private static X509Certificate[] toChain(CertPath certPath, TrustAnchor anchor) throws CertificateException {
        List cl = certPath.getCertificates();
        X509Certificate[] newChain = new X509Certificate[cl.size() + 1];
        cl.toArray(newChain);
        X509Certificate rootCert = anchor.getTrustedCert();
        if (rootCert == null) {
            throw new CertChainException(decode(""));
        }
        newChain[newChain.length - 1] = rootCert;
        return newChain;
    }

    private void applyDate(PKIXBuilderParameters par) {
        // Reads the volatile field once, so a concurrent setDate cannot change the value between
        // the null check and its use.
        Date date = this.validationDate;
        if (date != null) {
            par.setDate(date);
        }
    }

    private X509Certificate[] validateWithValidator(X509Certificate[] chain) throws CertificateException {
        try {
            // Clones params so the date is set on a private copy and the shared parameters stay
            // unchanged for other callers.
            PKIXBuilderParameters par = (PKIXBuilderParameters)params.clone();
            applyDate(par);
            CertPathValidator validator = CertPathValidator.getInstance(decode(""), decode(""));
            CertPath certPath = certFactory.generateCertPath(Arrays.asList(chain));
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult)validator.validate(certPath, par);
            return toChain(certPath, result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new CertChainException(decode("") + e.toString(), e);
        }
    }

    private X509Certificate[] buildChain(X509Certificate[] chain, Collection additionalCertificates) throws CertificateException {
        try {
            PKIXBuilderParameters par = (PKIXBuilderParameters)params.clone();
            applyDate(par);
            X509CertSelector selector = new X509CertSelector();
            // The selector matches chain[0] exactly, so any path that is built ends at the given
            // leaf.
            selector.setCertificate(chain[0]);
            par.setTargetCertConstraints(selector);
            // The store holds the input chain plus any extra certificates. The builder may pick
            // from them in any order or leave some out, so the result need not match the input
            // chain.
            Collection certs = new ArrayList();
            certs.addAll(Arrays.asList(chain));
            if (additionalCertificates != null) {
                certs.addAll(additionalCertificates);
            }
            par.addCertStore(CertStore.getInstance(decode(""), new CollectionCertStoreParameters(certs), decode("")));

	    CertPathBuilder builder = CertPathBuilder.getInstance(decode(""), decode(""));
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)builder.build(par);
            return toChain(result.getCertPath(), result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new CertChainException(decode("") + e.toString(), e);
        }
    }

	/**
	 * XOR-decodes an obfuscated string constant.
	 */
	private static String decode( String source ) {
		// Each character is XORed with one of five key values, picked by its index modulo 5; for
		// example, index 7 uses the third value, 0x26.
		char[] result = source.toCharArray();
		int length = result.length;
		int i = 0;
		do {
			int keyValue;
			switch (i % 5) {
			case 0: keyValue = 0x11; break;
			case 1: keyValue = 0x72; break;
			case 2: keyValue = 0x26; break;
			case 3: keyValue = 0x5E; break;
			default: keyValue = 0x35; break;
			}
			result[i] ^= keyValue;
			i++;
		} while (i < length);
		return new String(result);
	}
}
