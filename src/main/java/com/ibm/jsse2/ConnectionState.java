/*
 * Holds what every connection from one SSL context shares: key and trust managers, randomness,
 * client and server session caches, an ephemeral key pair cache and the default protocol names.
 * engineInit must run first; until then the getters return null. The socket factories and engines
 * it creates are handed this object. getDefaultState builds one shared instance from all defaults
 * for the no-argument factories.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/*
 * The SSLContext of this provider: key and trust managers, randomness,
 * session caches, ephemeral keys and protocol names of its connections.
 */
public class ConnectionState extends SSLContextSpi
{
    private static ConnectionState defaultState;

    String[] protocols;

    private X509KeyManager keyManager;
    private X509TrustManager trustManager;
    private SecureRandom secureRandom;
    private SessionCache clientCache;
    private SessionCache serverCache;
    private KeyPairCache ephemeralKeyManager;

    public ConnectionState()
    {
    }

    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException
    {
        try
        {
            // If none of km gives the wrapper a delegate (km null or empty included), the key
            // managers fall back to a keystore-based factory initialized with no store and no
            // password.
            DelegatingKeyManager keys = new DelegatingKeyManager(km);
            if (keys.delegate == null)
            {
                KeyStoreKeyManagerFactory factory = new KeyStoreKeyManagerFactory();
                factory.engineInit(null, null);
                keys = new DelegatingKeyManager(factory.engineGetKeyManagers());
            }
            keyManager = keys;

            X509TrustManager trust = null;
            // The first X509TrustManager in tm wins and later ones are ignored; with none, the
            // default factory's first trust manager is used.
            for (int i = 0; tm != null && i < tm.length; i++)
            {
                if (tm[i] instanceof X509TrustManager)
                {
                    trust = (X509TrustManager) tm[i];
                    break;
                }
            }
            if (trust == null)
            {
                TrustManagerFactoryImpl factory = new TrustManagerFactoryImpl();
                factory.engineInit((KeyStore) null);
                trust = (X509TrustManager) factory.engineGetTrustManagers()[0];
            }
            trustManager = new TrustManagerWrapper(trust);
        }
        catch (GeneralSecurityException e)
        {
            // engineInit may only throw KeyManagementException, so any security failure is
            // rewrapped, keeping the original as the cause.
            throw (KeyManagementException) new KeyManagementException(e.toString()).initCause(e);
        }

        secureRandom = (sr != null) ? sr : new SecureRandom();
        // Each engineInit call builds new caches, so re-initializing starts from empty session
        // contexts.
        clientCache = new SessionCache();
        serverCache = new SessionCache();
        ephemeralKeyManager = new KeyPairCache();
        // Every context starts from the same default protocol list, as names.
        protocols = ProtocolList.getDefaultInstance().toNameArray();
    }

    protected SSLSocketFactory engineGetSocketFactory()
    {
        // Sockets from these factories share this context's managers, randomness and caches.
        return new SSLSocketFactoryImpl(this);
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory()
    {
        return new SSLServerSocketFactoryImpl(this);
    }

    protected SSLEngine engineCreateSSLEngine()
    {
        return new SSLEngineImpl(this);
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port)
    {
        return new SSLEngineImpl(this, host, port);
    }

    protected SSLSessionContext engineGetClientSessionContext()
    {
        return clientCache;
    }

    protected SSLSessionContext engineGetServerSessionContext()
    {
        return serverCache;
    }

    SecureRandom getSecureRandom()
    {
        return secureRandom;
    }

    X509KeyManager getKeyManager()
    {
        return keyManager;
    }

    X509TrustManager getTrustManager()
    {
        return trustManager;
    }

    KeyPairCache getEphemeralKeyManager()
    {
        return ephemeralKeyManager;
    }

    /*
     * The context of the default factories, set up once.
     */
    static synchronized ConnectionState getDefaultState()
    {
        // If engineInit fails, the exception goes out and defaultState stays null, so the next
        // call tries again.
        if (defaultState == null)
        {
            ConnectionState state = new ConnectionState();
            try
            {
                state.engineInit(null, null, null);
            }
            catch (KeyManagementException e)
            {
                // Wrapped unchecked because callers of this method declare no checked exception.
                throw new RuntimeException(e);
            }
            defaultState = state;
        }
        return defaultState;
    }
}
