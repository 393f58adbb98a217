package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * This exception adds extra details to the underlying certificate chain failure.
 * 
 * Typical usage is:
 * 
 * <pre>
 * try {
 * 	certificate.checkValidity();
 * } catch (CertificateExpiredException e) {
 * 	throw new CertChainException(CertChainException.expired, certificate);
 * }
 * </pre>
 * 
 */
public class CertChainException extends CertificateException {

	public static final Object noValidPath = decodeString("");
	public static final Object unspecified = decodeString("");

	public static final Object constraintViolation = decodeString("");

	public static final Object expired = decodeString("");
	public static final Object notYetValid = decodeString("");

	public static final Object signatureFailure = decodeString("");
	public static final Object issuerMismatch = decodeString("");

	private Object type;
	private X509Certificate cert;

	public CertChainException(String message) {
		super(message);
	}

	public CertChainException(String message, Throwable cause) {
		this(message);
		this.initCause(cause);
	}

	public CertChainException(Object type) {
		this(type, null);
	}

	/** Use this for all exceptions where the cause is solely attributable to the certificate. */
	public CertChainException(Object type, X509Certificate cert) {
		super((String) type);
		this.type = type;
		this.cert = cert;
	}

	public CertChainException(Object type, X509Certificate cert, Throwable cause) {
		this(type, cert);
		this.initCause(cause);
	}

	/** Use this for all exceptions where the cause is not attributable solely to the certificate. */
	public CertChainException(String message, Object type, X509Certificate cert) {
		super(message);
		this.type = type;
		this.cert = cert;
	}

	public CertChainException(String message, Object type, X509Certificate cert, Throwable cause) {
		this(message, type, cert);
		this.initCause(cause);
	}

	public Object getType() {
		return type;
	}

	public X509Certificate getCertificate() {
		return cert;
	}
	
	// XOR each character with a repeating five-value key; the first
	// character is always processed
	private static String decodeString(String sStringToDecode) {
		char chString[]; 
		int nResult; 
	
		chString = sStringToDecode.toCharArray(); 
		int length = chString.length; 
		int x = 0; 
		do 
		{ 
			switch(x % 5) 
			{ 
				case 0: 
					nResult = 44; 
					break; 
				case 1: 
					nResult = 80; 
					break; 
				case 2: 
					nResult = 107; 
					break; 
				case 3: 
					nResult = 89; 
					break; 
				default: 
					nResult = 1; 
					break; 
			} 
			chString[x] = (char)(chString[x] ^ nResult); 
			x++; 
		} while (x < length); 
	
		return new String(chString);		 
	} 
	
}
