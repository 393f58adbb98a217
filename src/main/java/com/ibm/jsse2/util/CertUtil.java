package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class CertUtil {

    private CertUtil() {}


    /**
     * Returns false if the passed certificate has expired at the specified
     * date, true otherwise (also if it is not yet valid).
     */
    private static boolean isValidOn(X509Certificate cert, Date date) {
        try {
            cert.checkValidity(date);
            return true;
        } catch (CertificateExpiredException e) {
            return false;
        } catch (CertificateNotYetValidException e) {
            return true;
        }
    }

    /**
     * Returns the X.509 certificates of all certificate entries in the passed
     * KeyStore, plus the first certificate of the chain of each key entry.
     */
    public static Set getTrustedCertificates(KeyStore ks) {
        Set trustedCerts = new HashSet();
        try {
            for (Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
                String alias = (String)e.nextElement();
                if (ks.isCertificateEntry(alias)) {
                    Certificate cert = ks.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        trustedCerts.add(cert);
                    }
                } else if (ks.isKeyEntry(alias)) {
                    Certificate[] certs = ks.getCertificateChain(alias);
                    if ((certs != null) && (certs.length > 0)) {
                        Certificate first = certs[0];
                        if (first instanceof X509Certificate) {
                            trustedCerts.add(first);
                        }
                    }
                }
            }
        } catch (KeyStoreException e) {
            // ignore
        }
        return trustedCerts;
    }

}
