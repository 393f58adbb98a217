/*
 * Forwards every X509TrustManager call unchanged to the manager given at construction. Results,
 * issuer lists and CertificateExceptions all come from that manager.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/*
 * The trust manager a context hands to the handshakers. A null chain
 * (anonymous suite) goes to the wrapped manager as is: it accepts the
 * suite by returning, or refuses it by throwing.
 */
final class TrustManagerWrapper implements X509TrustManager
{
    /**
     * Package-visible and not final, so code in this package can swap the delegate after
     * construction.
     */
    X509TrustManager trustManager;

    TrustManagerWrapper(X509TrustManager trustManager)
    {
        this.trustManager = trustManager;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        trustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        trustManager.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return trustManager.getAcceptedIssuers();
    }
}
