package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Abstract class that models a certificate path / chain validator.
 * Instances are created from a KeyStore, a Collection of trusted
 * certificates or PKIXBuilderParameters as the source of trust anchors.
 *
 * If the chain cannot be validated, a
 * java.security.cert.CertificateException is thrown.
 *
 * An optional validation date can be set with setDate().
 *
 * @see CertificateException
 */
public abstract class CertChainValidator {

    static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

	public static final String PROVIDER = "";

	public static final String ALGORITHM = "";

	public static final String TYPE = "";

	public static final String DEFAULT_ALGORITHM = "";

	public static final String ERROR_MESSAGE = "";

	public static final String CHAIN_TYPE = "";

    public static final String FACTORY_NAME = "";

    final ChainChecker checker;

    final String name;

    volatile Date validationDate;

    /**
     * Debug object for tracing if activated
     */
    private final static Debug LOG = Debug.create(decodeString(""));

    CertChainValidator(String algorithm, String parameterName) {
        this.name = parameterName;
        checker = ChainChecker.create(algorithm, parameterName);
    }

    /**
     * Creates the appropriate CertChainValidator for a JCA KeyStore as the
     * trusted certificate store.
     *
     * @param algorithm The algorithm of the validator
     * @param parameterName The parameter for the algorithm
     * @param ks The JCA KeyStore. It MUST already be loaded.
     * @return The CertChainValidator instance that can be used for chain
     */
    public static CertChainValidator createForKeyStore(String algorithm, String parameterName, KeyStore ks) {
        return createForCollection(algorithm, parameterName, CertUtil.getTrustedCertificates(ks));
    }

    /**
     * Creates the appropriate CertChainValidator for a Collection containing
     * java.security.cert.Certificate objects as the trusted certificates.
     * The Collection may be used directly by the returned instance and
     * should not be modified afterwards.
     *
     * @param algorithm The algorithm of the validator
     * @param parameterName The parameter for the algorithm
     * @param certs The Collection containing java.security.cert.Certificate
     *              objects. It must not be modified.
     * @return The CertChainValidator instance that can be used for chain
     */
    public static CertChainValidator createForCollection(String algorithm, String parameterName, Collection certs) {
        if (algorithm.equals(decodeString(""))) {
            return new CertChainValidator2(parameterName, certs);
        } else if (algorithm.equals(decodeString(""))) {
            return new PKIXChainValidator(parameterName, certs);
        } else {
            throw new IllegalArgumentException (decodeString("") + algorithm);
        }
    }

    /**
     * Creates a CertChainValidator instance for a PKIXBuilderParameters
     * object containing the trust anchors. Only the PKIX implementation
     * supports this.
     *
     * @param algorithm The algorithm of the validator
     * @param parameterName The parameter for the algorithm
     * @param params The PKIXBuilderParameters that the instance will be based on.
     *               It MUST NOT be modifed.
     * @return The CertChainValidator instance that can be used for chain
     */
    public static CertChainValidator createForParameters(String algorithm, String parameterName, PKIXBuilderParameters params) {
        if (algorithm.equals(decodeString(""))) {
            return new PKIXChainValidator(parameterName, params);
        } else {
            throw new IllegalArgumentException(decodeString(""));
        }
    }

    /**
     * Validates the chain of certificates. Returns the validated chain,
     * or throws CertificateException if it cannot be validated.
     * @param chain
     * @exception CertificateException
     */
    public final X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
        return validate(chain, null, null);
    }

    /**
     * Validates the chain of certificates using the given additional certificates.
     * Returns the validated chain, or throws CertificateException if it
     * cannot be validated.
     */
    public final X509Certificate[] validate(X509Certificate[] chain, Collection certificates) throws CertificateException {
        return validate(chain, certificates, null);
    }

    /**
     * Validates the chain of certificates using the given additional certificates
     * and context. Returns the validated chain, or throws
     * CertificateException if it cannot be validated.
     */
    public final X509Certificate[] validate(X509Certificate[] chain, Collection certificates, Object context) throws CertificateException {
        X509Certificate[] result = doValidate(chain, certificates, context);
        if (result.length > 1) {
            checker.check(result[0], context);
        }
        return result;
    }

    abstract X509Certificate[] doValidate(X509Certificate[] chain, Collection additionalCertificates, Object context) throws CertificateException;

    /**
     * @return a collection of trusted ceritificates
     */
    public abstract Collection getTrustedCertificates();

    /**
     * Sets an optional date for chain validation.
     */
    public void setDate(Date date) {
        this.validationDate = date;
    }

    /**
     * XOR-decodes an obfuscated string constant.
     */
    private static String decodeString( String source ) {
		char[] result = source.toCharArray();
		int length = result.length;
		int i = 0;
		do {
			int keyValue;
			switch (i % 5) {
			case 0: keyValue = 0x0A; break;
			case 1: keyValue = 0x1D; break;
			case 2: keyValue = 0x65; break;
			case 3: keyValue = 0x78; break;
			default: keyValue = 0x0D; break;
			}
			result[i] ^= keyValue;
			i++;
		} while (i < length);
		return new String(result);
	}

}
