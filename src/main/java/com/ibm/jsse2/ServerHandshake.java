/*
 * Runs the server side of an SSLv3 or TLS 1.0 handshake. processMessage checks the order of each
 * incoming handshake message and dispatches it by type. processClientHello settles the version,
 * the renegotiation rules and whether to resume; it then picks a suite and writes the server
 * flight, while later messages yield the master secret, check the client certificate and complete
 * Finished. With delegateTasks set, costly steps go into pendingTasks as Runnable tasks and
 * deferred checks into pendingVerifiers, and unwrap and wrap use engineState to pick up the flight
 * once tasks finish. Key fields set during suite selection are read later by the message writers
 * and the ClientKeyExchange readers, so selection must come first.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

final class ServerHandshake extends HandshakeEngine {
    /**
     * Key used to sign ServerKeyExchange and to decrypt an RSA ClientKeyExchange. After a
     * temporary RSA key has been signed and sent, it is replaced by ephemeralPrivateKey.
     * tryKeyExchange clears it at the start of each attempt.
     */
    private PrivateKey serverPrivateKey;
    /**
     * Chain from loadServerCredentials. Its first element's public key feeds the export modulus
     * checks. The flight writers throw unless this is null for anonymous DH and non-null for every
     * other kind.
     */
    private X509Certificate[] serverCertChain;
    /**
     * Checks deferred while a delegated task has not yet produced the master secret. Each is
     * removed after it runs in unwrap or wrap, so it runs only once.
     */
    private HashMap pendingVerifiers;
    /**
     * Holds one of the SSLEngineImpl.CLIENT_AUTH_* values. It decides whether a CertificateRequest
     * is written, whether anonymous DH suites are skipped, and how an empty certificate or a
     * client alert is treated.
     */
    private byte clientAuthMode;
    /**
     * Set true only in the second pass of tryKeyExchange, when a temporary RSA key pair has been
     * generated. It makes RSA and export RSA suites send a signed ServerKeyExchange.
     */
    private boolean ephemeralKeyUsed;
    /**
     * Public half of the temporary RSA pair. generateRsaKeyPair sets it, and the RSA
     * ServerKeyExchange carries it.
     */
    private PublicKey ephemeralPublicKey;
    /**
     * Final and set to true in the constructor.
     */
    final boolean enableResumption;
    /**
     * True between a non-empty client Certificate and its CertificateVerify. If it is still true
     * when Finished arrives, the handshake is aborted.
     */
    private boolean clientCertReceived;
    private PrivateKey ephemeralPrivateKey;
    /**
     * DH state made by initKeyGen during suite selection. It supplies the DhServerKeyExchange
     * parameters and later computes the shared secret from the client's public value.
     */
    private DhKeyExchange ephemeralKeyGen;
    /**
     * Version exactly as offered in ClientHello, before it is capped at TLS 1.0. The RSA premaster
     * decoder receives it beside the capped version.
     */
    private ProtocolVersion negotiatedVersion;
    /**
     * Set by the constructor. It chooses between the first-handshake and renegotiation checks in
     * processClientHello and how the strict-mode certificate digest is compared.
     */
    private boolean renegotiating;
    /**
     * Final and set to false in the constructor.
     */
    final boolean allowRenegotiation;

    void setClientAuthMode(final byte clientAuthMode) {
        // Read when the server flight is written and when client messages arrive, so a change only
        // affects steps that have not yet run.
        this.clientAuthMode = clientAuthMode;
    }

    /**
     * Gets a temporary RSA pair from the transport's ephemeral key manager, with exportable
     * selecting the kind of key. It returns false when the manager has none, leaving the ephemeral
     * fields as tryKeyExchange cleared them. A non-RSA public key would fail the cast.
     */
    private boolean generateRsaKeyPair(final boolean exportable) {
        final KeyPair generateKeyPair = this.transport.getEphemeralKeyManager().getKeyPair(exportable, this.transport.getSecureRandom());
        if (generateKeyPair == null) {
            return false;
        }
        this.ephemeralPublicKey = (RSAPublicKey) generateKeyPair.getPublic();
        this.ephemeralPrivateKey = generateKeyPair.getPrivate();
        return true;
    }

    /**
     * The flag is negated before use. exportable true (hasExpandedKey set on the suite) gives a
     * 512-bit DH key pair, and false gives 768 bits. The same negated value goes to the
     * DhKeyExchange constructor.
     */
    private void initKeyGen(final boolean exportable) {
        final boolean nonExportable = !exportable;
        (this.ephemeralKeyGen = new DhKeyExchange(nonExportable)).initKeyPair(this.transport.getSecureRandom(), nonExportable ? 768 : 512);
    }

    void processMessage(final byte msgType, final int msgLen) throws IOException {
        // Message types may not go backwards: a type below the current state is refused. There are
        // two exceptions: CertificateVerify is always admitted, and while state is
        // CLIENT_KEY_EXCHANGE any type is admitted. Anything else raises SSLProtocolException
        // naming the state and the type.
        if (this.state <= msgType || this.state == HandshakeMessage.CLIENT_KEY_EXCHANGE || msgType == HandshakeMessage.CERTIFICATE_VERIFY) {
            switch (msgType) {
                case HandshakeMessage.CLIENT_HELLO: {
                    // The mark, parse, reset and skip sequence leaves the stream exactly msgLen
                    // bytes further on, however much the ClientHello parser read.
                    this.recordInput.mark(msgLen);
                    final HandshakeMessage.ClientHello clientHello = new HandshakeMessage.ClientHello(this.recordInput, msgLen);
                    this.recordInput.reset();
                    this.recordInput.skip(msgLen);
                    this.processClientHello(clientHello);
                    break;
                }
                case HandshakeMessage.CLIENT_KEY_EXCHANGE: {
                    byte[] preMaster;
                    // For RSA and export RSA suites, the premaster is decrypted with
                    // serverPrivateKey. That is the temporary key if one was sent in
                    // ServerKeyExchange. All other kinds take the DH path through ephemeralKeyGen.
                    if (this.suiteKind == CipherSuiteConstants.RSA_KX || this.suiteKind == CipherSuiteConstants.RSA_EXPORT_KX) {
                        preMaster = this.extractPreMaster(new RsaClientKeyExchange(this.version, this.negotiatedVersion, this.transport.getSecureRandom(), this.recordInput, msgLen, this.serverPrivateKey));
                    }
                    else {
                        preMaster = this.computePreMaster(new DhClientKeyExchange(this.recordInput));
                    }
                    // When delegated, master secret derivation is queued as a PreMasterSecretTask,
                    // which zeroes the premaster after use. Inline, the secret is derived at once
                    // and the premaster bytes are zeroed straight after.
                    if (this.delegateTasks) {
                        final PreMasterSecretTask preMasterSecretTask = new PreMasterSecretTask(preMaster);
                        this.pendingTasks.put(unmask(""), preMasterSecretTask);
                        if (Debug.isEnabled(unmask(""))) {
                            Debug.printlnTagged(Debug.tag, unmask(""));
                            break;
                        }
                        break;
                    }
                    else {
                        this.setMasterSecret(preMaster);
                        Arrays.fill(preMaster, (byte)0);
                        break;
                    }
                }
                case HandshakeMessage.FINISHED: {
                    this.processClientFinished(new HandshakeMessage.Finished(this.version, this.recordInput));
                    break;
                }
                case HandshakeMessage.CERTIFICATE_VERIFY: {
                    this.processCertificateVerify(new HandshakeMessage.CertificateVerify(this.recordInput));
                    break;
                }
                case HandshakeMessage.CERTIFICATE: {
                    // Fatal alert 10 is raised first when no client certificate was requested.
                    if (this.clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NONE) {
                        this.connection.fatalError((byte)10, unmask(""));
                    }
                    this.processClientCertificate(new HandshakeMessage.Certificate2(this.recordInput));
                    break;
                }
                default: {
                    // Unknown handshake types get an SSLProtocolException with the type number
                    // appended.
                    throw new SSLProtocolException(unmask("") + msgType);
                }
            }
        }
        else {
            throw new SSLProtocolException(unmask("") + this.state + unmask("") + msgType);
        }
        // State only moves forward and never on CertificateVerify. After ClientKeyExchange then
        // CertificateVerify, state stays CLIENT_KEY_EXCHANGE, so the later Finished still passes
        // the order check.
        if (this.state < msgType && msgType != HandshakeMessage.CERTIFICATE_VERIFY) {
            this.state = msgType;
        }
        return;
    }

    /**
     * Builds and writes the server's answer to ClientHello. It sets the version and randoms,
     * applies the renegotiation policy, and either resumes a cached session or starts a new one.
     * Then it writes either Finished (when resuming) or the full Certificate, ServerKeyExchange,
     * CertificateRequest and ServerHelloDone flight. When delegated, it may return early after
     * queuing a task, and unwrap carries on from the recorded engineState.
     */
    private void processClientHello(final HandshakeMessage.ClientHello clientHello) throws IOException {
        if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
            clientHello.print(System.out);
        }
        this.recordInput.discardBuffered();
        final HandshakeMessage.ServerHello serverHello = new HandshakeMessage.ServerHello();
        this.negotiatedVersion = clientHello.version;
        // Versions below SSLv3 are refused with an SSLHandshakeException.
        if (this.negotiatedVersion.code < ProtocolVersion.SSL_V3.code) {
            throw new SSLHandshakeException(unmask("") + this.negotiatedVersion + unmask(""));
        }
        ProtocolVersion setProtocolVersion;
        // Caps the version at TLS 1.0. A hello offering a higher TLS version is answered with TLS
        // 1.0, and one offering SSLv3 gets SSLv3. The capped value is also what suite selection
        // checks against.
        if (this.negotiatedVersion.code <= ProtocolVersion.TLS_V1.code) {
            setProtocolVersion = this.negotiatedVersion;
        }
        else {
            setProtocolVersion = ProtocolVersion.TLS_V1;
        }
        this.setProtocolVersion(setProtocolVersion);
        serverHello.version = this.version;
        this.clientRandom = clientHello.random;
        // A fresh server random comes from the transport's SecureRandom. Both randoms are kept for
        // signing key exchange parameters and for key derivation.
        this.serverRandom = new RandomValue(this.transport.getSecureRandom());
        serverHello.random = this.serverRandom;
        boolean secureRenegotiation;
        // On a first handshake, support for secure renegotiation is taken from processExtensions
        // and recorded on the connection. When supported, an empty renegotiation extension is
        // echoed. When not supported, vendorMode 0 or 1 carries on with only a debug note, and any
        // other vendorMode aborts with alert 40.
        if (!this.renegotiating) {
            secureRenegotiation = this.processExtensions(clientHello);
            this.connection.setSecureRenegotiation(secureRenegotiation);
            if (secureRenegotiation) {
                serverHello.extensions.add(GenericExtension.EMPTY);
            }
            else if (this.vendorMode != 0 && this.vendorMode != 1) {
                if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                    System.out.println(unmask(""));
                }
                this.connection.fatalError((byte)40, unmask(""));
            }
            else if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                System.out.println(unmask(""));
            }
        }
        else {
            // platformType 3 refuses every renegotiation. At TLS 1.0, the only TLS version
            // reachable here, warning 100 goes out before fatal alert 40; SSLv3 gets the fatal
            // alert only.
            if (this.platformType == 3) {
                if (this.version.code >= ProtocolVersion.TLS_V1.code) {
                    this.connection.sendWarning((byte)100);
                    this.connection.fatalError((byte)40, unmask(""));
                }
                else {
                    this.connection.fatalError((byte)40, unmask(""));
                }
            }
            // Once secure renegotiation is in force, a renegotiating hello must not carry the
            // SCSV. Its renegotiation extension is checked by verifyRenegotiationInfo, and the
            // reply carries both stored verify_data values.
            secureRenegotiation = this.connection.isSecureRenegotiation();
            if (secureRenegotiation) {
                if (clientHello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
                    if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                        System.out.println(unmask(""));
                    }
                    this.connection.fatalError((byte)40, unmask(""));
                }
                this.verifyRenegotiationInfo(clientHello);
                final GenericExtension genericExtension = new GenericExtension(this.connection.getClientVerifyData(), this.connection.getServerVerifyData());
                serverHello.extensions.add(genericExtension);
            }
            else if (this.platformType != 0) {
                if (clientHello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV) || clientHello.extensions.findByType(ProtocolId.RENEGOTIATION_INFO) != null) {
                    this.connection.fatalError((byte)40, unmask(""));
                }
                if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                    System.out.println(unmask(""));
                }
            }
            else {
                if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                    System.out.println(unmask(""));
                }
                if (this.version.code >= ProtocolVersion.TLS_V1.code) {
                    this.connection.sendWarning((byte)100);
                    this.connection.fatalError((byte)40, unmask(""));
                }
                else {
                    this.connection.fatalError((byte)40, unmask(""));
                }
            }
        }
        // Cleared here so that after the lookup below it is either the resumed session or null,
        // and null leads to a new session.
        this.session = null;
        // A non-empty session id is looked up in the server session cache.
        if (clientHello.sessionId.size() != 0) {
            JsseSession jsseSession = ((SessionCache)this.transport.engineGetServerSessionContext()).getSessionById(clientHello.sessionId.copyBytes());
            // An unknown id means a full handshake. During insecure renegotiation that path goes
            // through refuseInsecureRenegotiation, which for some platformType values only logs.
            if (jsseSession == null) {
                this.resuming = false;
                if (this.renegotiating && !secureRenegotiation) {
                    if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                        System.out.println(unmask(""));
                    }
                    this.refuseInsecureRenegotiation();
                }
            }
            // During insecure renegotiation, the offered id must equal the connection's last
            // session id. Otherwise the cached session is dropped and renegotiation is refused.
            final ByteArrayValue sessionIdValue = this.connection.getLastSessionId();
            if (!clientHello.sessionId.equals(sessionIdValue) && this.renegotiating && !secureRenegotiation) {
                jsseSession = null;
                this.resuming = false;
                if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                    System.out.println(unmask(""));
                }
                this.refuseInsecureRenegotiation();
            }
            // Resumption needs all of the following: a valid session, the same protocol version,
            // peer certificates when client auth is on, and a suite that is still usable and is
            // offered again by the client. Each failed test clears resuming, leading to a full
            // handshake.
            if (jsseSession != null) {
                this.resuming = jsseSession.isValid();
                if (this.resuming && jsseSession.getProtocolVersion() != this.version) {
                    if (this.renegotiating && !secureRenegotiation && this.debugLog != null && Debug.isEnabled(unmask(""))) {
                        System.out.println(unmask(""));
                    }
                    this.resuming = false;
                }
                if (this.resuming && this.clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE) {
                    try {
                        // The call is made only for its exception. SSLPeerUnverifiedException
                        // means the cached session had no client certificate, so it cannot be
                        // resumed while client auth is wanted or needed.
                        jsseSession.getPeerCertificates();
                    }
                    catch (SSLPeerUnverifiedException ex) {
                        if (this.renegotiating && !secureRenegotiation && this.debugLog != null && Debug.isEnabled(unmask(""))) {
                            System.out.println(unmask(""));
                        }
                        this.resuming = false;
                    }
                }
                if (this.resuming) {
                    final CipherSuite cipherSuiteSpec = jsseSession.getCipherSuiteSpec();
                    if (!this.isSuiteUsable(cipherSuiteSpec) || !clientHello.cipherSuites.contains(cipherSuiteSpec)) {
                        if (this.renegotiating && !secureRenegotiation && this.debugLog != null && Debug.isEnabled(unmask(""))) {
                            System.out.println(unmask(""));
                        }
                        this.resuming = false;
                    }
                    else {
                        // A resumption inside an insecure renegotiation goes through
                        // refuseInsecureResumingRenegotiation, which tolerates it for platformType
                        // 1 or 2.
                        if (this.renegotiating && !secureRenegotiation) {
                            if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                                System.out.println(unmask(""));
                            }
                            this.refuseInsecureResumingRenegotiation();
                        }
                        this.setCipherSuite(cipherSuiteSpec);
                    }
                }
                if (this.resuming) {
                    this.session = jsseSession;
                    if (this.debugLog != null && (Debug.isEnabled(unmask("")) || Debug.isEnabled(unmask("")))) {
                        System.out.println(unmask("") + this.session);
                    }
                }
                else if (this.renegotiating && !secureRenegotiation) {
                    if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                        System.out.println(unmask(""));
                    }
                    this.refuseInsecureRenegotiation();
                }
            }
        }
        else if (this.renegotiating && !secureRenegotiation) {
            if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                System.out.println(unmask(""));
            }
            this.refuseInsecureRenegotiation();
        }
        // A new session is needed. If session creation is disabled, an SSLException is thrown.
        // When delegated, suite choice and session creation are queued as a ClientHelloTask and
        // engineState becomes 2; unwrap then fills in and writes this ServerHello.
        if (this.session == null) {
            if (!this.enableSessionCreation) {
                throw new SSLException(unmask(""));
            }
            if (this.delegateTasks) {
                final ClientHelloTask clientHelloTask = new ClientHelloTask(clientHello, serverHello, setProtocolVersion);
                this.pendingTasks.put(unmask(""), clientHelloTask);
                this.engineState = 2;
                if (Debug.isEnabled(unmask(""))) {
                    Debug.printlnTagged(Debug.tag, unmask(""));
                }
                return;
            }
            // Inline path: choose the suite, then create a session bound to the peer address and
            // port.
            this.chooseCipherSuite(clientHello, setProtocolVersion);
            this.session = new JsseSession(this.version, this.cipherSuite, this.transport.getSecureRandom(), this.connection.getPeerAddress(), this.connection.getPort());
        }
        serverHello.cipherSuite = this.cipherSuite;
        serverHello.sessionId = this.session.getSessionId();
        serverHello.compressionMethod = this.session.getState();
        if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
            serverHello.print(System.out);
            System.out.println(unmask("") + this.session.getCipherSuiteSpec());
        }
        // Messages collect in outputBuffer and are not flushed until the end of the flight or
        // inside sendFinished.
        serverHello.writeMessage(this.outputBuffer);
        // On resumption, the server's Finished follows ServerHello at once, using the cached
        // master secret. When delegated, key block derivation is queued as a KeyDerivationTask
        // with engineState 3, and unwrap and wrap finish the job.
        if (this.resuming) {
            if (this.delegateTasks) {
                final HandshakeEngine.KeyDerivationTask keyDerivationTask = new HandshakeEngine.KeyDerivationTask(this.session.getMasterSecret());
                this.pendingTasks.put(unmask(""), keyDerivationTask);
                this.engineState = 3;
                if (Debug.isEnabled(unmask(""))) {
                    Debug.printlnTagged(Debug.tag, unmask(""));
                }
                return;
            }
            this.deriveKeyBlock(this.session.getMasterSecret());
            this.sendFinished(true);
            return;
        }
        else {
            // Full handshake: anonymous DH sends no Certificate. A missing chain for any other
            // kind, or a chain present for anonymous DH, is treated as an internal error.
            if (this.suiteKind != CipherSuiteConstants.DH_ANON_KX) {
                if (this.serverCertChain == null) {
                    throw new RuntimeException(unmask(""));
                }
                final HandshakeMessage.Certificate2 certificate2 = new HandshakeMessage.Certificate2(this.serverCertChain);
                this.session.setLocalCertificates(this.serverCertChain);
                if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                    certificate2.print(System.out);
                }
                certificate2.writeMessage(this.outputBuffer);
            }
            else if (this.serverCertChain != null) {
                throw new RuntimeException(unmask(""));
            }
            HandshakeMessage.ServerKeyExchange serverKeyExchange;
            // Plain RSA sends ServerKeyExchange only when a temporary key was generated. The
            // message is signed with the certificate key, and only then is serverPrivateKey
            // switched to the temporary key, so the later ClientKeyExchange is decrypted with the
            // key the client received.
            if (this.suiteKind == CipherSuiteConstants.RSA_KX) {
                if (!this.ephemeralKeyUsed) {
                    serverKeyExchange = null;
                }
                else {
                    try {
                        serverKeyExchange = new HandshakeMessage.RsaServerKeyExchange(this.ephemeralPublicKey, this.serverPrivateKey, this.clientRandom, this.serverRandom, this.transport.getSecureRandom());
                        this.serverPrivateKey = this.ephemeralPrivateKey;
                    }
                    catch (GeneralSecurityException ex2) {
                        fail(unmask(""), ex2);
                        serverKeyExchange = null;
                    }
                }
            }
            else if (this.suiteKind == CipherSuiteConstants.RSA_EXPORT_KX) {
                final PublicKey publicKey = this.serverCertChain[0].getPublicKey();
                if (!this.ephemeralKeyUsed && ((RSAPublicKey)publicKey).getModulus().bitLength() <= 512) {
                    serverKeyExchange = null;
                }
                else {
                    try {
                        serverKeyExchange = new HandshakeMessage.RsaServerKeyExchange(this.ephemeralPublicKey, this.serverPrivateKey, this.clientRandom, this.serverRandom, this.transport.getSecureRandom());
                        this.serverPrivateKey = this.ephemeralPrivateKey;
                    }
                    catch (GeneralSecurityException ex3) {
                        fail(unmask(""), ex3);
                        serverKeyExchange = null;
                    }
                }
            }
            else if (this.suiteKind == CipherSuiteConstants.DHE_DSS_KX || this.suiteKind == CipherSuiteConstants.DHE_RSA_KX) {
                try {
                    serverKeyExchange = new HandshakeMessage.DhServerKeyExchange(this.ephemeralKeyGen, this.serverPrivateKey, this.clientRandom.bytes, this.serverRandom.bytes, this.transport.getSecureRandom());
                }
                catch (GeneralSecurityException ex4) {
                    fail(unmask(""), ex4);
                    serverKeyExchange = null;
                }
            }
            else {
                if (this.suiteKind != CipherSuiteConstants.DH_ANON_KX) {
                    throw new RuntimeException(unmask("") + this.suiteKind);
                }
                serverKeyExchange = new HandshakeMessage.DhServerKeyExchange(this.ephemeralKeyGen);
            }
            if (serverKeyExchange != null) {
                if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                    serverKeyExchange.print(System.out);
                }
                serverKeyExchange.writeMessage(this.outputBuffer);
            }
            // The CertificateRequest lists the trust manager's accepted issuers. It is skipped for
            // anonymous DH even when client auth is on.
            if (this.clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE && this.suiteKind != CipherSuiteConstants.DH_ANON_KX) {
                final HandshakeMessage.CertificateRequest certificateRequest = new HandshakeMessage.CertificateRequest(this.transport.getTrustManager().getAcceptedIssuers(), this.suiteKind);
                if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                    certificateRequest.print(System.out);
                }
                certificateRequest.writeMessage(this.outputBuffer);
            }
            final HandshakeMessage.ServerHelloDone serverHelloDone = new HandshakeMessage.ServerHelloDone();
            if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                serverHelloDone.print(System.out);
            }
            serverHelloDone.writeMessage(this.outputBuffer);
            this.outputBuffer.flush();
            return;
        }
    }

    /**
     * Walks the client's suites in the client's order, in two passes. The first pass accepts any
     * key exchange backed by a matching certificate. The second accepts only RSA-type suites with
     * a temporary RSA key, or anonymous DH. Suites unusable with the version are skipped, and so
     * is anonymous DH under CLIENT_AUTH_NEED. If no suite succeeds, alert 40 is raised; for
     * example, a client offering only DHE_DSS to a server holding only an RSA key fails both
     * passes.
     */
    private void chooseCipherSuite(final HandshakeMessage.ClientHello clientHello, final ProtocolVersion protocolVersion) throws IOException {
        boolean firstPass = true;
        for (int n = 0; n <= 1; ++n) {
            final Iterator iterator = clientHello.cipherSuites.iterator();
            while (iterator.hasNext()) {
                final CipherSuite cipherSuite = (CipherSuite) iterator.next();
                if (!this.isSuiteUsableWith(cipherSuite, protocolVersion)) {
                    continue;
                }
                if (this.clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NEED && cipherSuite.keyExchange == CipherSuiteConstants.DH_ANON_KX) {
                    continue;
                }
                if (this.tryKeyExchange(cipherSuite, firstPass)) {
                    return;
                }
            }
            firstPass = false;
        }
        this.connection.fatalError((byte)40, unmask(""));
    }

    /**
     * Tries to make a suite workable and, on success, records it through setCipherSuite. While
     * resuming it returns true with no changes. It returns false when credentials or temporary
     * keys are missing, and throws for a key exchange kind it does not know.
     */
    boolean tryKeyExchange(final CipherSuite cipherSuite, final boolean firstPass) {
        if (this.resuming) {
            return true;
        }
        final CipherSuite.KeyExchange keyExchange = cipherSuite.keyExchange;
        // All key fields are cleared so that a failed attempt leaves nothing behind for the next
        // suite.
        this.serverPrivateKey = null;
        this.serverCertChain = null;
        this.ephemeralKeyGen = null;
        this.ephemeralPrivateKey = null;
        this.ephemeralPublicKey = null;
        if (firstPass) {
            // The RSA-based kinds load credentials for the key algorithm named by the first unmask
            // call.
            if (keyExchange == CipherSuiteConstants.RSA_KX || keyExchange == CipherSuiteConstants.RSA_EXPORT_KX || keyExchange == CipherSuiteConstants.DHE_RSA_KX) {
                if (!this.loadServerCredentials(unmask(""))) {
                    return false;
                }
                if (keyExchange == CipherSuiteConstants.RSA_EXPORT_KX) {
                    final PublicKey publicKey = this.serverCertChain[0].getPublicKey();
                    if (!(publicKey instanceof RSAPublicKey)) {
                        return false;
                    }
                    // An export suite with a certificate modulus above 512 bits needs a temporary
                    // RSA pair; one at or below 512 bits is used as is. A non-RSA certificate key
                    // rejects the suite.
                    if (((RSAPublicKey)publicKey).getModulus().bitLength() > 512 && !this.generateRsaKeyPair(cipherSuite.hasExpandedKey)) {
                        return false;
                    }
                }
                else if (keyExchange == CipherSuiteConstants.DHE_RSA_KX) {
                    this.initKeyGen(cipherSuite.hasExpandedKey);
                }
            }
            else if (keyExchange == CipherSuiteConstants.DHE_DSS_KX) {
                if (!this.loadServerCredentials(unmask(""))) {
                    return false;
                }
                this.initKeyGen(cipherSuite.hasExpandedKey);
            }
            else {
                if (keyExchange != CipherSuiteConstants.DH_ANON_KX) {
                    throw new RuntimeException(unmask("") + cipherSuite);
                }
                this.initKeyGen(cipherSuite.hasExpandedKey);
            }
        }
        else {
            // In the second pass, DHE suites are rejected. The RSA kinds still need credentials to
            // sign the temporary key, and they set ephemeralKeyUsed so that ServerKeyExchange gets
            // sent.
            if (keyExchange != CipherSuiteConstants.RSA_KX && keyExchange != CipherSuiteConstants.RSA_EXPORT_KX && keyExchange != CipherSuiteConstants.DH_ANON_KX) {
                return false;
            }
            if (keyExchange == CipherSuiteConstants.DH_ANON_KX) {
                this.initKeyGen(cipherSuite.hasExpandedKey);
            }
            else {
                if (!this.loadServerCredentials(unmask(""))) {
                    return false;
                }
                if (!this.generateRsaKeyPair(cipherSuite.hasExpandedKey)) {
                    return false;
                }
                this.ephemeralKeyUsed = true;
            }
        }
        this.setCipherSuite(cipherSuite);
        return true;
    }

    /**
     * Asks the key manager for an alias for keyAlgorithm, with no issuers and no socket. It needs
     * a private key and a non-empty chain, and the getAlgorithm of both the private key and the
     * leaf public key must equal keyAlgorithm exactly. The fields are assigned only when every
     * test passes, so a false result leaves them null as tryKeyExchange left them.
     */
    private boolean loadServerCredentials(final String keyAlgorithm) {
        final X509KeyManager keyManager = this.transport.getKeyManager();
        final String chooseServerAlias = keyManager.chooseServerAlias(keyAlgorithm, null, null);
        if (chooseServerAlias == null) {
            return false;
        }
        final PrivateKey privateKey = keyManager.getPrivateKey(chooseServerAlias);
        if (privateKey == null) {
            return false;
        }
        final X509Certificate[] certificateChain = keyManager.getCertificateChain(chooseServerAlias);
        if (certificateChain == null || certificateChain.length == 0) {
            return false;
        }
        final PublicKey publicKey = certificateChain[0].getPublicKey();
        if (!privateKey.getAlgorithm().equals(keyAlgorithm) || !publicKey.getAlgorithm().equals(keyAlgorithm)) {
            return false;
        }
        this.serverPrivateKey = privateKey;
        this.serverCertChain = certificateChain;
        return true;
    }

    /**
     * Only reached for DH kinds. ephemeralKeyGen was made during suite selection, and the returned
     * bytes serve as the premaster.
     */
    private byte[] computePreMaster(final DhClientKeyExchange dhClientKeyExchange) throws IOException {
        if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
            dhClientKeyExchange.print(System.out);
        }
        return this.ephemeralKeyGen.computeSharedSecret(dhClientKeyExchange.getClientPublicValue());
    }

    /**
     * Checks the client's signature over the handshake hash with the leaf public key of the client
     * certificate stored on the session. A bad signature or a GeneralSecurityException raises
     * alert 42. Finally clientCertReceived is cleared, marking the certificate as proven.
     */
    private void processCertificateVerify(final HandshakeMessage.CertificateVerify certificateVerify) throws IOException {
        if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
            certificateVerify.print(System.out);
        }
        try {
            // Without a client certificate this throws SSLPeerUnverifiedException, an IOException
            // that is not caught here.
            final PublicKey publicKey = this.session.getPeerCertificates()[0].getPublicKey();
            if (!this.delegateTasks) {
                if (!certificateVerify.verify(this.version, this.handshakeHash, publicKey, this.session.getMasterSecret())) {
                    this.connection.fatalError((byte)42, unmask(""));
                }
            }
            else if (((PreMasterSecretTask)this.pendingTasks.get(unmask(""))).getStatus() == 0) {
                final CertificateVerifier certificateVerifier = new CertificateVerifier(certificateVerify, this.handshakeHash, publicKey);
                this.pendingVerifiers.put(unmask(""), certificateVerifier);
                if (Debug.isEnabled(unmask(""))) {
                    Debug.printlnTagged(Debug.tag, unmask(""));
                }
            }
            else if (!certificateVerify.verify(this.version, this.handshakeHash, publicKey, this.session.getMasterSecret())) {
                this.connection.fatalError((byte)42, unmask(""));
            }
        }
        catch (GeneralSecurityException ex) {
            this.connection.fatalError((byte)42, unmask(""), ex);
        }
        this.clientCertReceived = false;
    }

    /**
     * Checks the client's Finished, sends the server's Finished when this is a full handshake, and
     * caches a new valid session. When delegated, it may instead set engineState and leave the
     * rest to unwrap.
     */
    private void processClientFinished(final HandshakeMessage.Finished finished) throws IOException {
        if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
            finished.print(System.out);
        }
        // Under CLIENT_AUTH_NEED this throws SSLPeerUnverifiedException when no certificate was
        // ever set on the session.
        if (this.clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NEED) {
            this.session.getPeerCertificates();
        }
        // A certificate that was not followed by CertificateVerify aborts the handshake.
        if (this.clientCertReceived) {
            this.connection.fatalError((byte)40, unmask(""));
        }
        // The client's verify_data is stored even before the mismatch test, for later
        // renegotiation checks. When delegated, engineState 20 marks a resumed handshake (server
        // Finished already sent), and 19 marks a full one whose server Finished unwrap still has
        // to send.
        if (this.session.getMasterSecret() != null) {
            final boolean verify = finished.verify(this.version, this.handshakeHash, HandshakeMessage.Finished.SENDER_CLIENT, this.session.getMasterSecret());
            this.connection.setClientVerifyData(finished.getVerifyData());
            if (!verify) {
                this.connection.fatalError((byte)40, unmask(""));
            }
            if (this.delegateTasks) {
                if (this.resuming) {
                    this.engineState = 20;
                    this.session.setLastAccessedTime(System.currentTimeMillis());
                }
                else {
                    this.engineState = 19;
                }
                return;
            }
        }
        else {
            // With no master secret yet, the delegated path defers the check to a
            // FinishedVerifier. The inline path treats this as fatal.
            if (this.delegateTasks) {
                final FinishedVerifier finishedVerifier = new FinishedVerifier(finished);
                this.pendingVerifiers.put(unmask(""), finishedVerifier);
                this.engineState = 19;
                if (Debug.isEnabled(unmask(""))) {
                    Debug.printlnTagged(Debug.tag, unmask(""));
                }
                return;
            }
            this.connection.fatalError((byte)40, unmask(""));
        }
        // On resumption the server's Finished already went out after ServerHello, so only a full
        // handshake sends it here. Only new, valid sessions enter the cache.
        if (!this.resuming) {
            this.recordInput.discardBuffered();
            this.sendFinished(false);
        }
        this.session.setLastAccessedTime(System.currentTimeMillis());
        if (!this.resuming && this.session.isValid()) {
            ((SessionCache)this.transport.engineGetServerSessionContext()).putSession(this.session);
            if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                System.out.println(unmask("") + this.session);
            }
        }
        else if (!this.resuming && this.debugLog != null && Debug.isEnabled(unmask(""))) {
            System.out.println(unmask("") + this.session);
        }
    }

    /**
     * Flushes queued messages first so that Finished follows them, then stores the server
     * verify_data for renegotiation checks. When resuming with beforeClientFinished true, state is
     * left alone so the client's Finished still passes the order check in processMessage. In every
     * other case state becomes FINISHED.
     */
    private void sendFinished(final boolean beforeClientFinished) throws IOException {
        this.outputBuffer.flush();
        final HandshakeMessage.Finished finished = new HandshakeMessage.Finished(this.version, this.handshakeHash, HandshakeMessage.Finished.SENDER_SERVER, this.session.getMasterSecret());
        this.connection.setServerVerifyData(finished.getVerifyData());
        this.sendFinished(finished);
        if (!beforeClientFinished || !this.resuming) {
            this.state = HandshakeMessage.FINISHED;
        }
    }

    HandshakeMessage createMessage() {
        // Each call returns a new HelloRequest, the message this side can start on its own.
        final HandshakeMessage.HelloRequest helloRequest = new HandshakeMessage.HelloRequest();
        return helloRequest;
    }

    /**
     * Handles an alert from the client. Alert 41 is ignored under CLIENT_AUTH_WANT and raises
     * fatal 40 under CLIENT_AUTH_NEED. Every other alert, and 41 under CLIENT_AUTH_NONE, ends in
     * an SSLProtocolException naming the alert.
     */
    void raiseAlert(final byte alertDescription) throws SSLProtocolException, IOException {
        final String alertName = BaseSocket.alertName(alertDescription);
        if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
            System.out.println(unmask("") + alertName);
        }
        if (alertDescription == 41) {
            if (this.clientAuthMode == SSLEngineImpl.CLIENT_AUTH_WANT) {
                return;
            }
            if (this.clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NEED) {
                this.connection.fatalError((byte)40, unmask(""));
            }
        }
        throw new SSLProtocolException(unmask("") + alertName);
    }

    /**
     * The RsaClientKeyExchange constructor already decrypted the premaster; this only logs it and
     * returns the bytes.
     */
    private byte[] extractPreMaster(final RsaClientKeyExchange rsaClientKeyExchange) throws IOException {
        if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
            rsaClientKeyExchange.print(System.out);
        }
        return rsaClientKeyExchange.preMaster;
    }

    /**
     * Takes the client's chain. An empty chain is allowed only under CLIENT_AUTH_WANT. In strict
     * mode a SHA-1 digest of the leaf pins the client identity across renegotiations. The chain is
     * then checked by the trust manager, inline or as a queued ClientCertValidator, and finally
     * stored on the session.
     */
    private void processClientCertificate(final HandshakeMessage.Certificate2 certificate2) throws IOException {
        if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
            certificate2.print(System.out);
        }
        final X509Certificate[] certificates = certificate2.getCertificates();
        if (certificates.length == 0) {
            if (this.clientAuthMode == SSLEngineImpl.CLIENT_AUTH_WANT) {
                // In strict mode, a first handshake with no certificate clears the pinned digest.
                // A renegotiation with no certificate is refused if a digest was pinned before, so
                // a client cannot drop its certificate.
                if (this.strictMode) {
                    if (this.renegotiating) {
                        if (this.connection.getPeerCertDigest() != null) {
                            this.connection.fatalError((byte)40, unmask(""));
                        }
                    }
                    else {
                        this.connection.setPeerCertDigest(null);
                    }
                }
                return;
            }
            // An empty chain under CLIENT_AUTH_NEED is fatal.
            this.connection.fatalError((byte)40, unmask(""));
        }
        if (this.strictMode) {
            final MessageDigest messageDigestSpecific = CipherProvider.getSha1Digest();
            byte[] digest = null;
            try {
                digest = messageDigestSpecific.digest(certificates[0].getEncoded());
            }
            catch (CertificateEncodingException ex) {
                this.connection.fatalError((byte)40, unmask(""));
            }
            // On renegotiation the leaf digest must equal the pinned one, compared with
            // MessageDigest.isEqual. A missing pin also fails. A first handshake records the
            // digest.
            if (this.renegotiating) {
                if (this.connection.getPeerCertDigest() == null || !MessageDigest.isEqual(this.connection.getPeerCertDigest(), digest)) {
                    this.connection.fatalError((byte)40, unmask(""));
                }
            }
            else {
                this.connection.setPeerCertDigest(digest);
            }
        }
        // When delegated, validation is queued, and the chain is still stored on the session and
        // clientCertReceived set below before the task runs.
        if (this.delegateTasks) {
            final ClientCertValidator clientCertValidator = new ClientCertValidator(certificates);
            this.pendingTasks.put(unmask(""), clientCertValidator);
            if (Debug.isEnabled(unmask(""))) {
                Debug.printlnTagged(Debug.tag, unmask(""));
            }
        }
        else {
            final X509TrustManager trustManager = this.transport.getTrustManager();
            if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                System.out.println(unmask("") + trustManager.getClass().getName());
            }
            try {
                final PublicKey publicKey = certificates[0].getPublicKey();
                String s;
                // The auth type passed to checkClientTrusted depends on the leaf key class: one
                // value for RSA, one for DSA, one for anything else.
                if (publicKey instanceof RSAPublicKey) {
                    s = unmask("");
                }
                else if (publicKey instanceof DSAPublicKey) {
                    s = unmask("");
                }
                else {
                    s = unmask("");
                }
                trustManager.checkClientTrusted(certificates, s);
            }
            catch (CertificateException ex2) {
                // The exception message is searched for marker texts that pick alert 45 or 44; any
                // other message, or none, leads to alert 46.
                final String message = ex2.getMessage();
                if (message != null) {
                    if (message.indexOf(unmask("")) != -1 || message.indexOf(unmask("")) != -1) {
                        this.connection.fatalError((byte)45, ex2);
                    }
                    if (message.indexOf(unmask("")) != -1) {
                        this.connection.fatalError((byte)44, ex2);
                    }
                }
                this.connection.fatalError((byte)46, ex2);
            }
        }
        this.clientCertReceived = true;
        this.session.setPeerCertificates(certificates);
    }

    /**
     * platformType 1 only logs and lets the insecure renegotiation continue. Every other value
     * refuses: at TLS 1.0 warning 100 comes before fatal 40, and SSLv3 gets only the fatal alert.
     */
    private void refuseInsecureRenegotiation() throws IOException {
        if (this.platformType == 1) {
            if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                System.out.println(unmask(""));
            }
        }
        else {
            if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                System.out.println(unmask(""));
            }
            if (this.version.code >= ProtocolVersion.TLS_V1.code) {
                this.connection.sendWarning((byte)100);
                this.connection.fatalError((byte)40, unmask(""));
            }
            else {
                this.connection.fatalError((byte)40, unmask(""));
            }
        }
    }

    /**
     * Same as refuseInsecureRenegotiation, but platformType 1 or 2 both tolerate an insecure
     * renegotiation that resumes a session.
     */
    private void refuseInsecureResumingRenegotiation() throws IOException {
        if (this.platformType == 1 || this.platformType == 2) {
            if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                System.out.println(unmask(""));
            }
        }
        else {
            if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                System.out.println(unmask(""));
            }
            if (this.version.code >= ProtocolVersion.TLS_V1.code) {
                this.connection.sendWarning((byte)100);
                this.connection.fatalError((byte)40, unmask(""));
            }
            else {
                this.connection.fatalError((byte)40, unmask(""));
            }
        }
    }

    /**
     * On a first handshake, secure renegotiation is signalled either by the SCSV in the suite list
     * or by an empty renegotiation extension. A hello with only the SCSV returns true, and one
     * with neither returns false. An extension with any data, say 12 bytes, is fatal, since there
     * are no earlier verify_data values to match.
     */
    private boolean processExtensions(final HandshakeMessage.ClientHello clientHello) throws IOException {
        boolean secureRenegotiation = false;
        if (clientHello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
            secureRenegotiation = true;
        }
        final GenericExtension genericExtension = (GenericExtension)clientHello.extensions.findByType(ProtocolId.RENEGOTIATION_INFO);
        if (genericExtension == null) {
            return secureRenegotiation;
        }
        if (genericExtension.dataLength == 0) {
            secureRenegotiation = true;
        }
        else {
            if (this.debugLog != null && Debug.isEnabled(unmask(""))) {
                System.out.println(unmask(""));
            }
            this.connection.fatalError((byte)40, unmask(""));
        }
        return secureRenegotiation;
    }

    /**
     * Carries the delegated server flight forward by engineState, using labeled blocks. Leaving
     * sendCertificates writes Certificate and ServerKeyExchange. Leaving sendHelloDone skips to
     * CertificateRequest and ServerHelloDone. A plain break from the switch reaches the code after
     * it, which sends the resumed Finished. It returns the status the caller should act on next.
     */
    ProtoSSLEngineResult.Status unwrap() throws IOException {
        ProtoSSLEngineResult.Status status = null;
        sendHelloDone: {
            sendCertificates: {
                switch (this.engineState) {
                    case 2: {
                        // State 2: once ClientHelloTask has succeeded, the saved ServerHello gets
                        // the chosen suite and the new session, and is written. State 11 then
                        // leads on to the certificate messages.
                        if (this.checkTask(unmask(""))) {
                            final HandshakeMessage.ServerHello serverHello = ((ClientHelloTask)this.pendingTasks.get(unmask(""))).getServerHello();
                            serverHello.cipherSuite = this.cipherSuite;
                            serverHello.sessionId = this.session.getSessionId();
                            serverHello.compressionMethod = this.session.getState();
                            if (Debug.isEnabled(unmask(""))) {
                                Debug.printTagged(Debug.tag, unmask(""));
                                serverHello.print(System.out);
                            }
                            serverHello.writeMessage(this.outputBuffer);
                            this.engineState = 11;
                            break sendCertificates;
                        }
                        return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                    }
                    case 3: {
                        // State 3 (resumed): ServerHello is flushed and state 18 waits for the
                        // KeyDerivationTask.
                        this.outputBuffer.flush();
                        this.engineState = 18;
                        if (this.checkTask(unmask(""))) {
                            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        }
                        return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                    }
                    case 11: {
                        break sendCertificates;
                    }
                    case 12: {
                        break sendHelloDone;
                    }
                    case 14: {
                        // State 14 with a task still waiting goes to the same task-status check as
                        // state 18; with no task waiting, more client input is needed.
                        if (this.nextPendingTask() != null) {
                            break;
                        }
                        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    }
                    case 18: {
                        break;
                    }
                    case 19: {
                        // State 19: a resumed handshake only needs the client's Finished. In a
                        // full handshake, tasks must be done first; then the deferred
                        // CertificateVerify and Finished checks run, the server Finished is sent,
                        // and a new valid session is cached.
                        if (this.resuming) {
                            return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                        }
                        if (this.nextPendingTask() != null) {
                            return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                        }
                        final Object value = this.pendingVerifiers.get(unmask(""));
                        if (value != null) {
                            final boolean verifyCertificateVerify = ((CertificateVerifier)value).verifyCertificateVerify();
                            this.pendingVerifiers.remove(unmask(""));
                            if (!verifyCertificateVerify) {
                                this.connection.fatalError((byte)42, unmask(""));
                            }
                        }
                        final Object value2 = this.pendingVerifiers.get(unmask(""));
                        if (value2 != null) {
                            final boolean verifyFinished = ((FinishedVerifier)value2).verifyFinished();
                            this.pendingVerifiers.remove(unmask(""));
                            if (!verifyFinished) {
                                this.connection.fatalError((byte)40, unmask(""));
                            }
                        }
                        this.recordInput.discardBuffered();
                        this.sendFinished(false);
                        this.session.setLastAccessedTime(System.currentTimeMillis());
                        if (!this.resuming && this.session.isValid()) {
                            ((SessionCache)this.transport.engineGetServerSessionContext()).putSession(this.session);
                            if (Debug.isEnabled(unmask(""))) {
                                Debug.printlnTagged(Debug.tag, unmask("") + this.session);
                            }
                        }
                        else if (!this.resuming && Debug.isEnabled(unmask(""))) {
                            Debug.printlnTagged(Debug.tag, unmask("") + this.session);
                        }
                        status = ProtoSSLEngineResult.Status.HS_FINISHED;
                        this.engineState = 20;
                        return status;
                    }
                    default: {
                        return status;
                    }
                }
                // Status 0 means the queued task has not run. Otherwise the resumed server
                // Finished is sent and state 19 waits for the client's Finished.
                if (((HandshakeStateBase)this.pendingTasks.get(unmask(""))).getStatus() == 0) {
                    return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                }
                this.sendFinished(true);
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                this.engineState = 19;
                return status;
            }
            if (this.suiteKind != CipherSuiteConstants.DH_ANON_KX) {
                if (this.serverCertChain == null) {
                    throw new RuntimeException(unmask(""));
                }
                final HandshakeMessage.Certificate2 certificate2 = new HandshakeMessage.Certificate2(this.serverCertChain);
                this.session.setLocalCertificates(this.serverCertChain);
                if (Debug.isEnabled(unmask(""))) {
                    Debug.printTagged(Debug.tag, unmask(""));
                    certificate2.print(System.out);
                }
                certificate2.writeMessage(this.outputBuffer);
            }
            else if (this.serverCertChain != null) {
                throw new RuntimeException(unmask(""));
            }
            HandshakeMessage.ServerKeyExchange serverKeyExchange;
            if (this.suiteKind == CipherSuiteConstants.RSA_KX) {
                if (!this.ephemeralKeyUsed) {
                    serverKeyExchange = null;
                }
                else {
                    try {
                        serverKeyExchange = new HandshakeMessage.RsaServerKeyExchange(this.ephemeralPublicKey, this.serverPrivateKey, this.clientRandom, this.serverRandom, this.transport.getSecureRandom());
                        this.serverPrivateKey = this.ephemeralPrivateKey;
                    }
                    catch (GeneralSecurityException ex) {
                        fail(unmask(""), ex);
                        serverKeyExchange = null;
                    }
                }
            }
            else if (this.suiteKind == CipherSuiteConstants.RSA_EXPORT_KX) {
                final PublicKey publicKey = this.serverCertChain[0].getPublicKey();
                if (!this.ephemeralKeyUsed && ((RSAPublicKey)publicKey).getModulus().bitLength() <= 512) {
                    serverKeyExchange = null;
                }
                else {
                    try {
                        serverKeyExchange = new HandshakeMessage.RsaServerKeyExchange(this.ephemeralPublicKey, this.serverPrivateKey, this.clientRandom, this.serverRandom, this.transport.getSecureRandom());
                        this.serverPrivateKey = this.ephemeralPrivateKey;
                    }
                    catch (GeneralSecurityException ex2) {
                        fail(unmask(""), ex2);
                        serverKeyExchange = null;
                    }
                }
            }
            else if (this.suiteKind == CipherSuiteConstants.DHE_DSS_KX || this.suiteKind == CipherSuiteConstants.DHE_RSA_KX) {
                try {
                    serverKeyExchange = new HandshakeMessage.DhServerKeyExchange(this.ephemeralKeyGen, this.serverPrivateKey, this.clientRandom.bytes, this.serverRandom.bytes, this.transport.getSecureRandom());
                }
                catch (GeneralSecurityException ex3) {
                    fail(unmask(""), ex3);
                    serverKeyExchange = null;
                }
            }
            else {
                if (this.suiteKind != CipherSuiteConstants.DH_ANON_KX) {
                    throw new RuntimeException(unmask("") + this.suiteKind);
                }
                serverKeyExchange = new HandshakeMessage.DhServerKeyExchange(this.ephemeralKeyGen);
            }
            if (serverKeyExchange != null) {
                if (Debug.isEnabled(unmask(""))) {
                    Debug.printTagged(Debug.tag, unmask(""));
                    serverKeyExchange.print(System.out);
                }
                serverKeyExchange.writeMessage(this.outputBuffer);
            }
            // Recording state 12 here means that a NEED_TASK return at the issuer check below
            // resumes at that check, without rewriting the certificate messages.
            this.engineState = 12;
        }
        if (this.clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE && this.suiteKind != CipherSuiteConstants.DH_ANON_KX) {
            final HandshakeStateBase handshakeStateBase = (HandshakeStateBase)this.pendingTasks.get(unmask(""));
            // The IssuerLoader was queued by ClientHelloTask. Until it reports status 1, the
            // engine asks for a task and stays in state 12.
            if (handshakeStateBase.getStatus() != 1) {
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }
            final HandshakeMessage.CertificateRequest certificateRequest = new HandshakeMessage.CertificateRequest(((IssuerLoader)handshakeStateBase).getIssuers(), this.suiteKind);
            if (Debug.isEnabled(unmask(""))) {
                Debug.printTagged(Debug.tag, unmask(""));
                certificateRequest.print(System.out);
            }
            certificateRequest.writeMessage(this.outputBuffer);
        }
        final HandshakeMessage.ServerHelloDone serverHelloDone = new HandshakeMessage.ServerHelloDone();
        if (Debug.isEnabled(unmask(""))) {
            Debug.printTagged(Debug.tag, unmask(""));
            serverHelloDone.print(System.out);
        }
        serverHelloDone.writeMessage(this.outputBuffer);
        this.outputBuffer.flush();
        // The flight is flushed and state 14 waits for the client's messages.
        this.engineState = 14;
        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        return status;
    }

    /**
     * Works out the next handshake status without writing handshake messages; it only runs
     * deferred checks. Incomplete input always means more input is needed. Otherwise the answer
     * depends on engineState and, in state 14, on the type of the last client message.
     */
    ProtoSSLEngineResult.Status wrap() throws IOException {
        ProtoSSLEngineResult.Status status = null;
        if (this.isIncomplete()) {
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }
        else {
            switch (this.engineState) {
                case 20: {
                    status = ProtoSSLEngineResult.Status.HS_FINISHED;
                    break;
                }
                case 14: {
                    if (this.nextPendingTask() != null) {
                        status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                        break;
                    }
                    // In state 14, after ClientHello, Certificate or ClientKeyExchange more client
                    // messages are expected. After CertificateVerify, the deferred signature check
                    // runs and then Finished is awaited.
                    switch (this.state) {
                        case HandshakeMessage.CLIENT_KEY_EXCHANGE:
                        case HandshakeMessage.CLIENT_HELLO:
                        case HandshakeMessage.CERTIFICATE: {
                            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                            break;
                        }
                        case HandshakeMessage.CERTIFICATE_VERIFY: {
                            final Object value = this.pendingVerifiers.get(unmask(""));
                            if (value != null) {
                                final boolean verifyCertificateVerify = ((CertificateVerifier)value).verifyCertificateVerify();
                                this.pendingVerifiers.remove(unmask(""));
                                if (!verifyCertificateVerify) {
                                    this.connection.fatalError((byte)42, unmask(""));
                                }
                            }
                            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                            break;
                        }
                        default: {
                            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                            break;
                        }
                    }
                    break;
                }
                // These states have server output pending once tasks are done.
                case 11:
                case 12:
                case 18:
                case 2: {
                    if (this.nextPendingTask() != null) {
                        status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                        break;
                    }
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    break;
                }
                case 19: {
                    if (this.nextPendingTask() != null) {
                        status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                        break;
                    }
                    // In state 19 a resumed handshake awaits the client's Finished. A full one
                    // runs the deferred Finished check here and removes it, so unwrap's state 19
                    // skips it and sends the server Finished.
                    if (this.resuming) {
                        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                        break;
                    }
                    final Object value2 = this.pendingVerifiers.get(unmask(""));
                    if (value2 != null) {
                        final boolean verifyFinished = ((FinishedVerifier)value2).verifyFinished();
                        this.pendingVerifiers.remove(unmask(""));
                        if (!verifyFinished) {
                            this.connection.fatalError((byte)40, unmask(""));
                        }
                    }
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    break;
                }
                case -1:
                case 3: {
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    break;
                }
                default: {
                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    break;
                }
            }
        }
        if (Debug.isEnabled(unmask(""))) {
            Debug.printlnTagged(Debug.tag, unmask("") + status + unmask("") + this.stateName(this.engineState));
        }
        return status;
    }

    /**
     * Static bridge used by ClientHelloTask to run the private suite selection on the enclosing
     * handshake.
     */
    static void chooseCipherSuiteFor(final ServerHandshake serverHandshake, final HandshakeMessage.ClientHello clientHello, final ProtocolVersion protocolVersion) throws IOException {
        serverHandshake.chooseCipherSuite(clientHello, protocolVersion);
    }

    /**
     * Static bridge used by ClientHelloTask to read the private client auth mode.
     */
    static byte getClientAuthMode(final ServerHandshake serverHandshake) {
        return serverHandshake.clientAuthMode;
    }

    // Decodes a string masked with a repeating five-value XOR key.
    private static String unmask(final String s) {
        final char[] chars = s.toCharArray();
        final int length = chars.length;
        int index = 0;
        do {
            int key;
            // The key cycles every five characters; for example, index 7 uses the value for 7 % 5
            // = 2.
            switch (index % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 104;
                    break;
            }
            // XOR is its own inverse, so running the routine twice returns the input.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }

    /**
     * The base class gets whether client auth is on at all, meaning any mode other than
     * CLIENT_AUTH_NONE. pendingVerifiers is created here, so it is never null in later calls.
     */
    ServerHandshake(final Connection connection, final ConnectionState connectionState, final ProtocolList list, final byte clientAuthMode, final boolean renegotiating) {
        super(connection, connectionState, list, clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE, false);
        this.ephemeralKeyUsed = false;
        this.clientCertReceived = false;
        this.pendingVerifiers = new HashMap();
        this.enableResumption = true;
        this.allowRenegotiation = false;
        this.clientAuthMode = clientAuthMode;
        this.renegotiating = renegotiating;
    }

    /**
     * Holds the client's Finished until the master secret exists. verifyFinished reads the
     * enclosing version, handshakeHash and master secret when called, not when the verifier is
     * built.
     */
    class FinishedVerifier
    {
        private HandshakeMessage.Finished finished;
        static final String marker = "";
        
        FinishedVerifier(final HandshakeMessage.Finished finished) {
            this.finished = finished;
        }
        
        boolean verifyFinished() {
            return this.finished.verify(ServerHandshake.this.version, ServerHandshake.this.handshakeHash, HandshakeMessage.Finished.SENDER_CLIENT, ServerHandshake.this.session.getMasterSecret());
        }
    }
    
    /**
     * Trust check of the client chain, run as a delegated task. synchronized run with the status-0
     * guard makes it run at most once. Status 1 means the chain was trusted. Status 2 comes with a
     * failure IOException that wraps the CertificateException.
     */
    class ClientCertValidator extends HandshakeStateBase implements Runnable
    {
        private X509Certificate[] chain;
        static final String marker = "";
        
        public ClientCertValidator(final X509Certificate[] chain) {
            this.chain = chain;
        }
        
        @Override
        public synchronized void run() {
            if (this.status != 0) {
                return;
            }
            final X509TrustManager trustManager = ServerHandshake.this.transport.getTrustManager();
            try {
                final PublicKey publicKey = this.chain[0].getPublicKey();
                String s;
                if (publicKey instanceof RSAPublicKey) {
                    s = unmask("");
                }
                else if (publicKey instanceof DSAPublicKey) {
                    s = unmask("");
                }
                else {
                    s = unmask("");
                }
                trustManager.checkClientTrusted(this.chain, s);
                this.status = 1;
                if (Debug.isEnabled(unmask(""))) {
                    Debug.printlnTagged(Debug.tag, unmask(""));
                }
            }
            catch (CertificateException ex) {
                if (Debug.isEnabled(unmask(""))) {
                    Debug.printlnTagged(Debug.tag, unmask(""));
                    Debug.printlnTagged(Debug.tag, ex.toString());
                }
                // The alert chosen from the exception message follows the inline path; any
                // IOException from sending it is dropped, so the outcome is reported only through
                // status and failure.
                try {
                    final String message = ex.getMessage();
                    if (message != null) {
                        if (message.indexOf(unmask("")) != -1 || message.indexOf(unmask("")) != -1) {
                            ServerHandshake.this.connection.fatalError((byte)45, ex);
                        }
                        if (message.indexOf(unmask("")) != -1) {
                            ServerHandshake.this.connection.fatalError((byte)44, ex);
                        }
                    }
                    ServerHandshake.this.connection.fatalError((byte)46, ex);
                }
                catch (IOException ex2) {}
                this.status = 2;
                this.failure = (IOException)new IOException(ex.getMessage()).initCause(ex);
            }
        }
        
        /**
         * Same scheme as the outer unmask, with this class's own five-value key.
         */
        private static String unmask(final String s) {
            final char[] chars = s.toCharArray();
            final int length = chars.length;
            int index = 0;
            do {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 11;
                        break;
                    case 1:
                        key = 102;
                        break;
                    case 2:
                        key = 110;
                        break;
                    case 3:
                        key = 5;
                        break;
                    default:
                        key = 44;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < length);
            return new String(chars);
        }
    }
    
    /**
     * Deferred CertificateVerify check. The constructor copies both running digests, so handshake
     * messages hashed later do not change the hash the client's signature covers. Any
     * GeneralSecurityException becomes false, and the caller turns false into alert 42.
     */
    class CertificateVerifier
    {
        private HandshakeMessage.CertificateVerify certVerify;
        private PublicKey peerKey;
        private MessageDigest md5;
        private MessageDigest sha1;
        static final String marker = "";
        
        CertificateVerifier(final HandshakeMessage.CertificateVerify certVerify, final DigestPair digestPair, final PublicKey peerKey) {
            this.certVerify = certVerify;
            this.peerKey = peerKey;
            this.md5 = digestPair.copyPrimary();
            this.sha1 = digestPair.copySecondary();
        }
        
        boolean verifyCertificateVerify() {
            try {
                return this.certVerify.verifyWithDigests(ServerHandshake.this.version, this.md5, this.sha1, this.peerKey, ServerHandshake.this.session.getMasterSecret());
            }
            catch (GeneralSecurityException ex) {
                return false;
            }
        }
    }
    
    /**
     * Derives the master secret from the premaster as a delegated task. The status-0 guard makes
     * it run once, and the array passed in is zeroed afterwards, so the caller's copy is also
     * cleared. processCertificateVerify reads this task's status to know whether the master secret
     * exists.
     */
    class PreMasterSecretTask extends HandshakeStateBase implements Runnable
    {
        byte[] premaster;
        static final String marker = "";
        
        public PreMasterSecretTask(final byte[] premaster) {
            this.premaster = premaster;
        }
        
        @Override
        public synchronized void run() {
            if (this.status != 0) {
                return;
            }
            ServerHandshake.this.setMasterSecret(this.premaster);
            Arrays.fill(this.premaster, (byte)0);
            this.status = 1;
            if (Debug.isEnabled(unmask(""))) {
                Debug.printlnTagged(Debug.tag, unmask(""));
            }
        }
        
        private static String unmask(final String s) {
            final char[] chars = s.toCharArray();
            final int length = chars.length;
            int index = 0;
            do {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 51;
                        break;
                    case 1:
                        key = 7;
                        break;
                    case 2:
                        key = 81;
                        break;
                    case 3:
                        key = 35;
                        break;
                    default:
                        key = 86;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < length);
            return new String(chars);
        }
    }
    
    /**
     * Runs suite selection and session creation as a delegated task and keeps the partly built
     * ServerHello for unwrap state 2. After success, when a CertificateRequest will be needed, it
     * queues an IssuerLoader for unwrap to wait on. An IOException, including one from a fatal
     * alert during selection, is stored with status 2.
     */
    class ClientHelloTask extends HandshakeStateBase implements Runnable
    {
        private HandshakeMessage.ClientHello clientHello;
        private HandshakeMessage.ServerHello serverHello;
        private ProtocolVersion protocolVersion;
        static final String marker = "";
        
        ClientHelloTask(final HandshakeMessage.ClientHello clientHello, final HandshakeMessage.ServerHello serverHello, final ProtocolVersion protocolVersion) {
            this.clientHello = clientHello;
            this.serverHello = serverHello;
            this.protocolVersion = protocolVersion;
        }
        
        @Override
        public synchronized void run() {
            if (this.status != 0) {
                return;
            }
            try {
                chooseCipherSuiteFor(ServerHandshake.this, this.clientHello, this.protocolVersion);
                ServerHandshake.this.session = new JsseSession(ServerHandshake.this.version, ServerHandshake.this.cipherSuite, ServerHandshake.this.transport.getSecureRandom(), ServerHandshake.this.connection.getPeerAddress(), ServerHandshake.this.connection.getPort());
                this.status = 1;
                if (getClientAuthMode(ServerHandshake.this) != SSLEngineImpl.CLIENT_AUTH_NONE && ServerHandshake.this.suiteKind != CipherSuiteConstants.DH_ANON_KX) {
                    final IssuerLoader issuerLoader = new IssuerLoader();
                    ServerHandshake.this.pendingTasks.put(unmask(""), issuerLoader);
                    if (Debug.isEnabled(unmask(""))) {
                        Debug.printlnTagged(Debug.tag, unmask(""));
                    }
                }
                if (Debug.isEnabled(unmask(""))) {
                    Debug.printlnTagged(Debug.tag, unmask("") + ServerHandshake.this.cipherSuite.toString());
                }
            }
            catch (IOException failure) {
                this.failure = failure;
                this.status = 2;
                if (Debug.isEnabled(unmask(""))) {
                    Debug.printTagged(Debug.tag, unmask(""));
                    failure.printStackTrace();
                }
            }
        }
        
        public HandshakeMessage.ServerHello getServerHello() {
            return this.serverHello;
        }
        
        private static String unmask(final String s) {
            final char[] chars = s.toCharArray();
            final int length = chars.length;
            int index = 0;
            do {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 36;
                        break;
                    case 1:
                        key = 85;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 108;
                        break;
                    default:
                        key = 37;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < length);
            return new String(chars);
        }
    }
    
    /**
     * Fetches the trust manager's accepted issuers as a delegated task, once, and logs each
     * issuer, serial number and subject when debugging is on. unwrap reads the result through
     * getIssuers after status becomes 1.
     */
    class IssuerLoader extends HandshakeStateBase implements Runnable
    {
        private X509Certificate[] issuers;
        static final String marker = "";
        
        @Override
        public synchronized void run() {
            if (this.status != 0) {
                return;
            }
            this.issuers = ServerHandshake.this.transport.getTrustManager().getAcceptedIssuers();
            this.status = 1;
            if (Debug.isEnabled(unmask(""))) {
                Debug.printlnTagged(Debug.tag, unmask(""));
                if (this.issuers != null) {
                    for (int i = 0; i < this.issuers.length; ++i) {
                        Debug.printlnTagged(Debug.tag, unmask("") + this.issuers[i].getIssuerDN().toString() + unmask("") + this.issuers[i].getSerialNumber() + unmask("") + this.issuers[i].getSubjectDN().toString());
                    }
                }
            }
        }
        
        public X509Certificate[] getIssuers() {
            return this.issuers;
        }
        
        private static String unmask(final String s) {
            final char[] chars = s.toCharArray();
            final int length = chars.length;
            int index = 0;
            do {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 110;
                        break;
                    case 1:
                        key = 4;
                        break;
                    case 2:
                        key = 66;
                        break;
                    case 3:
                        key = 63;
                        break;
                    default:
                        key = 44;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < length);
            return new String(chars);
        }
    }
}
