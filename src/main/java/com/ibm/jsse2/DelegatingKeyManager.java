/*
 * Forwards each X509KeyManager call to the first X509KeyManager found in the array given at
 * construction, so callers can pass a mixed KeyManager array. When the array is null or holds no
 * X509KeyManager, the delegate stays null and every method returns null instead of throwing.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

class DelegatingKeyManager implements X509KeyManager {
    /**
     * Set once by the constructor; null means no usable manager was supplied.
     */
    X509KeyManager delegate;

    DelegatingKeyManager(KeyManager[] keyManagers) {
        // The null check in the loop condition leaves the delegate null for a null array. The
        // break keeps the earliest match, so any later X509KeyManager is ignored.
        for (int i = 0; keyManagers != null && i < keyManagers.length; i++) {
            if (keyManagers[i] instanceof X509KeyManager) {
                delegate = (X509KeyManager)keyManagers[i];
                break;
            }
        }
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        if (delegate != null) {
            return delegate.getClientAliases(keyType, issuers);
        }
        return null;
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        if (delegate != null) {
            return delegate.chooseClientAlias(keyType, issuers, socket);
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        if (delegate != null) {
            return delegate.getServerAliases(keyType, issuers);
        }
        return null;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        if (delegate != null) {
            return delegate.chooseServerAlias(keyType, issuers, socket);
        }
        return null;
    }

    public X509Certificate[] getCertificateChain(String alias) {
        if (delegate != null) {
            return delegate.getCertificateChain(alias);
        }
        return null;
    }

    public PrivateKey getPrivateKey(String alias) {
        if (delegate != null) {
            return delegate.getPrivateKey(alias);
        }
        return null;
    }
}
