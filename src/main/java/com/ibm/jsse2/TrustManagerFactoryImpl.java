/*
 * Builds the one X509 trust manager this factory hands out. engineInit(KeyStore) wraps the given
 * store, or a default store loaded through KeyStoreKeyManagerFactory when it is null, in a
 * TrustManagerImpl. engineGetTrustManagers then returns that manager in a one-element array, so it
 * must be called after an init.
 */
package com.ibm.jsse2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.CertChainValidator;

/*
 * The trust side of KeyStoreKeyManagerFactory: a TrustManagerImpl on the
 * given key store, or on the default store when none is given.
 */
public final class TrustManagerFactoryImpl extends TrustManagerFactorySpi {

	/**
	 * Stays null until engineInit(KeyStore) succeeds; engineGetTrustManagers relies on that null
	 * to detect a missing init.
	 */
	private X509TrustManager trustManager = null;

	public TrustManagerFactoryImpl() {
	}

	protected void engineInit(KeyStore ks) throws KeyStoreException {
		if (ks == null) {
			try {
				ks = KeyStoreKeyManagerFactory.loadKeyStore(CertChainValidator.DEFAULT_ALGORITHM);
			} catch (RuntimeException e) {
				// Unchecked failures from loading the default store pass through unchanged.
				throw e;
			} catch (Exception e) {
				// Checked load failures become KeyStoreException, the type this method may throw,
				// with the original kept as the cause.
				throw (KeyStoreException) new KeyStoreException(e.toString()).initCause(e);
			}
		}
		trustManager = new TrustManagerImpl(CertChainValidator.DEFAULT_ALGORITHM, ks);
	}

	protected void engineInit(ManagerFactoryParameters params)
		throws InvalidAlgorithmParameterException {
		// Parameter-based init is never supported, whatever the parameters.
		throw new InvalidAlgorithmParameterException();
	}

	protected TrustManager[] engineGetTrustManagers() {
		if (trustManager == null)
			throw new IllegalStateException();
		return new TrustManager[] { trustManager };
	}
}
