package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.HandshakeMessage.Certificate2;
import com.ibm.jsse2.HandshakeMessage.CertificateRequest;
import com.ibm.jsse2.HandshakeMessage.CertificateVerify;
import com.ibm.jsse2.HandshakeMessage.ClientHello;
import com.ibm.jsse2.HandshakeMessage.DhServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.Finished;
import com.ibm.jsse2.HandshakeMessage.HelloRequest;
import com.ibm.jsse2.HandshakeMessage.RsaServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.ServerHello;
import com.ibm.jsse2.HandshakeMessage.ServerHelloDone;

final class ClientHandshaker extends HandshakeEngine {

    /*
     * Fields
     */
    private PublicKey serverPublicKey;
    private BigInteger dhPublicValue;
    private DhKeyExchange dhParams;
    private CertificateRequest certificateRequest;
    private boolean keyExchangeReceived;

    private boolean renegotiating;

    /*
     * Constructor
     */
    ClientHandshaker(Connection connection, ConnectionState state, ProtocolList protocols,
            boolean renegotiating) {

        super(connection, state, protocols, true, true);
        this.renegotiating = renegotiating;
    }

    /*
     * Process a message
     */
    void processMessage(byte msgType, int msgLen) throws IOException {
        // Check if the messages are received in correct sequence
        if (state <= msgType || msgType == HandshakeMessage.HELLO_REQUEST || state == HandshakeMessage.CLIENT_HELLO) {
            switch (msgType) {

                case HandshakeMessage.HELLO_REQUEST: // Hello Request
                    handleHelloRequest(new HelloRequest(recordInput));
                    break;
                case HandshakeMessage.SERVER_HELLO: // Server Hello
                    handleServerHello(new ServerHello(recordInput, msgLen));
                    break;
                case HandshakeMessage.CERTIFICATE: // Certificate
                    if (suiteKind == CipherSuiteConstants.DH_ANON_KX) {
                        // Sender of DH_anon has sent Certificate.
                        // The connection is terminated with an unexpected message alert.
                        connection
                                .fatalError((byte) 10, decodeString(""));
                    }
                    if (delegateTasks) {
                        // Verify the certificate chain in a separate task
                        Certificate2 cert = new Certificate2(recordInput);
                        X509Certificate[] peerCertChain = cert.getCertificates();

                        // Dump cert if debugging certificates 
                        if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                            cert.print(System.out);
                        }

                        // Raise an alert on receiving an empty certificate list
                        if ((peerCertChain.length == 0)) {
                            connection.fatalError((byte) 42, decodeString(""));
                        }

                        // Construct verification task and place on result queue
                        CertificateVerifyTask certVerifyTask = new CertificateVerifyTask(
                                peerCertChain);
                        pendingTasks.put(decodeString(""), certVerifyTask);

                        // Certificates must match in strict mode
                        if (strictMode) {
                            // Compute digest of received certificate
                            MessageDigest digestObj = CipherProvider.getSha1Digest();
                            byte[] digest = null;
                            try {
                                digest = digestObj.digest(peerCertChain[0].getEncoded());
                            } catch (CertificateEncodingException exc) {
                                connection.fatalError((byte) 40,
                                        decodeString(""));
                            }
                            // Compare digests for match
                            if (renegotiating) {
                                if ((connection.getPeerCertDigest() == null)
                                        || !(MessageDigest.isEqual(connection.getPeerCertDigest(),
                                                digest))) {
                                    connection.fatalError((byte) 40,
                                            decodeString(""));
                                }
                            } else {
                                connection.setPeerCertDigest(digest);
                            }
                        }
                        // Set locally-cached values in SSLSession
                        session.setPeerCertificates(peerCertChain);

                        // Remember server's key
                        serverPublicKey = peerCertChain[0].getPublicKey();

                        if (Debug.isEnabled(decodeString(""))) {
                            Debug.printlnTagged(Debug.tag, decodeString(""));
                        }
                    } else {
                        handleCertificate(new Certificate2(recordInput));
                        // Remember the server's public key
                        serverPublicKey = session.getPeerCertificates()[0].getPublicKey();
                    }
                    break;
                case HandshakeMessage.SERVER_KEY_EXCHANGE: // Key Exchange
                    keyExchangeReceived = true;
                    // Check according to suite
                    if (suiteKind == CipherSuiteConstants.RSA_KX
                            || suiteKind == CipherSuiteConstants.RSA_EXPORT_KX) {
                        try {
                            handleRsaServerKeyExchange(new RsaServerKeyExchange(recordInput,
                                    serverPublicKey, msgLen));
                        } catch (GeneralSecurityException exc) {
                            fail(decodeString(""), exc);
                        }
                    } else if (suiteKind == CipherSuiteConstants.DH_ANON_KX) {
                        handleServerKeyExchange(new DhServerKeyExchange(recordInput,
                                cipherSuite.hasExpandedKey));
                    } else if (suiteKind == CipherSuiteConstants.DHE_DSS_KX
                            || suiteKind == CipherSuiteConstants.DHE_RSA_KX) {
                        try {
                            handleServerKeyExchange(new DhServerKeyExchange(recordInput,
                                    serverPublicKey, clientRandom.bytes, serverRandom.bytes, msgLen,
                                    cipherSuite.hasExpandedKey));
                        } catch (GeneralSecurityException exc) {
                            fail(decodeString(""), exc);
                        }
                    } else {
                        // Unsupported key exchange
                        throw new SSLProtocolException(decodeString("") + suiteKind);
                    }
                    break;
                case HandshakeMessage.CERTIFICATE_REQUEST: // Cert request
                    if (suiteKind == CipherSuiteConstants.DH_ANON_KX) {
                        // A certificate request is not allowed for DH_anon,
                        // so the handshake fails.
                        throw new SSLHandshakeException(decodeString(""));
                    }
                    certificateRequest = new CertificateRequest(recordInput);

                    // Dump the certificate request if debugging certificates
                    if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                        certificateRequest.print(System.out);
                    }
                    break;
                case HandshakeMessage.SERVER_HELLO_DONE: // Server Hello done
                    handleServerHelloDone(new ServerHelloDone(recordInput));
                    break;
                case HandshakeMessage.FINISHED: // Finished
                    handleFinished(new Finished(version, recordInput));
                    break;
                default:
                    // Unknown message: error
                    throw new SSLProtocolException(decodeString("") + msgType);
            }
        } else {
            throw new SSLProtocolException(decodeString("") + msgType);
        }

        // Update the state
        if (state < msgType) {
            state = msgType;
        }
    }

    /*
     * Handle a Hello Request
     */
    private void handleHelloRequest(HelloRequest msg) throws IOException {
        // Check if debugging messages
        if (debugLog != null && Debug.isEnabled(decodeString(""))) {
            msg.print(System.out);
        }

        // If not currently handshaking
        if (state < HandshakeMessage.CLIENT_HELLO) {
            // Start handshake by sending out Client Hello
            sendHandshakeMessage();
        }
    }

    /*
     * Handle a Server Hello
     */
    private void handleServerHello(ServerHello serverHello) throws IOException {
        // Reset the flag for building key-exchange message
        keyExchangeReceived = false;

        // Check if server hello is being debugged
        if (debugLog != null && Debug.isEnabled(decodeString(""))) {
            serverHello.print(System.out);
        }

        // Check the rules for anonymous key-exchange
        if (serverHello.cipherSuite.keyExchange == CipherSuiteConstants.DH_ANON_KX) {
            // Check if we can use this CipherSuite for anonymous key-exchange
            X509TrustManager trustMgr = transport.getTrustManager();
            X509TrustManager baseMgr = ((TrustManagerWrapper) trustMgr).trustManager;

            // It is an error to negotiate an anonymous CipherSuite if configured
            // to check server certificates 
            if (baseMgr instanceof TrustManagerImpl) {
                throw new SSLHandshakeException(decodeString("") + serverHello.cipherSuite);
            }

            // Attempt to verify the server cert
            String kxName = serverHello.cipherSuite.keyExchange.name;
            if (!delegateTasks) {
                try {
                    // Pass the key-exchange algorithm name for authType.
                    // An anonymous suite has no certificate, so a null chain is passed.
                    trustMgr.checkServerTrusted(null, kxName);
                } catch (IllegalArgumentException exc) {
                    throw new SSLHandshakeException(decodeString("")
                            + baseMgr.getClass().getName() + decodeString("")
                            + serverHello.cipherSuite);
                } catch (CertificateException exc) {
                    throw new SSLHandshakeException(decodeString("")
                            + baseMgr.getClass().getName() + decodeString("")
                            + serverHello.cipherSuite);
                }

            } else {
                CertificateVerifyTask certVerifyTask = new CertificateVerifyTask(null);
                certVerifyTask.setAuthType(kxName);
                pendingTasks.put(decodeString(""), certVerifyTask);

                if (Debug.isEnabled(decodeString(""))) {
                    Debug.printlnTagged(Debug.tag, decodeString(""));
                }
            }
            // Server authentication is bypassed
            // Certificates must match in strict mode
            if (strictMode) {
                if (renegotiating) {
                    // This is the first certificate processed, so there should be no certificate digest
                    if (connection.getPeerCertDigest() != null) {
                        // We have a certificate digest -- abort handshake
                        connection.fatalError((byte) 40, decodeString(""));
                    }
                } else {
                    // Use certificate field in ConnectionState to store fingerprint in strict mode
                    connection.setPeerCertDigest(null);
                }
            }
        }

        // Check that the protocol version is OK
        ProtocolVersion serverVersion = serverHello.version;
        if (!params.supports(serverVersion)) {
            throw new SSLHandshakeException(decodeString("") + serverVersion);
        }
        setProtocolVersion(serverVersion);

        serverRandom = serverHello.random;

        // Check if the ciphersuite is in the offered list
        if (!isSuiteUsable(serverHello.cipherSuite)) {
            connection.fatalError((byte) 47, decodeString("")
                    + cipherSuite);
        }
        setCipherSuite(serverHello.cipherSuite);

        // Check if the compression algorithm is in the offered list
        if (serverHello.compressionMethod != 0) {
            connection.fatalError((byte) 47, decodeString("")
                    + serverHello.compressionMethod);
        }

        if (!renegotiating) {
            // Perform check for secure_renegotiation, 
            boolean secureRenegotiate = checkSecureRenegotiation(serverHello);

            // Set the flag in the connection to prevent future renegotiation
            connection.setSecureRenegotiation(secureRenegotiate);

            if (!secureRenegotiate) {
                // Secure renegotiation is not permitted
                if ((vendorMode == 1)
                        || (vendorMode == 3)) {
                    connection.fatalError((byte) 40, decodeString(""));
                } else {
                    if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                        System.out.println(decodeString(""));
                    }
                }
            }
        } else {
            // Check if secure renegotiation has been already approved
            if (connection.isSecureRenegotiation()) {
                verifyRenegotiationInfo(serverHello);
            } else {
                // Reject reply to initial handshake, when extension is present
                if (platformType == 1) {
                    if (serverHello.extensions.findByType(ProtocolId.RENEGOTIATION_INFO) != null) {
                        connection.fatalError((byte) 40, decodeString(""));
                    }
                    if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                        System.out.println(decodeString(""));
                    }
                } else {
                    if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                        System.out.println(decodeString(""));
                    }

                    if (version.code >= ProtocolVersion.TLS_V1.code) {
                        // Send no_renegotiation warning alert, followed by handshake failure
                        connection.sendWarning((byte) 100);
                        connection.fatalError((byte) 40, decodeString(""));
                    } else {
                        // Send handshake failure only
                        connection.fatalError((byte) 40, decodeString(""));
                    }
                }
            }
        }

        // Check if we were able to resume
        if (session != null) {
            if (session.getSessionId().equals(serverHello.sessionId)) {
                // Get the ciphersuite from the session
                CipherSuite cipherSuite = session.getCipherSuiteSpec();

                // Check if the new ciphersuite is the same
                if (this.cipherSuite != cipherSuite) {
                    throw new SSLProtocolException(decodeString(""));
                }

                // Check if the new protocol version is the same
                ProtocolVersion pv = session.getProtocolVersion();
                if (version != pv) {
                    throw new SSLProtocolException(decodeString(""));
                }

                // Now wait for the Finished message
                resuming = true;
                state = 19;

                if (delegateTasks) {
                    // Construct key derivation task and place on result queue
                    KeyDerivationTask keyDerivationTask = new KeyDerivationTask(
                            session.getMasterSecret());
                    pendingTasks.put(decodeString(""), keyDerivationTask);
                    // Cipherspecs are active
                    engineState = 19;

                    if (Debug.isEnabled(decodeString(""))) {
                        Debug.printlnTagged(Debug.tag, decodeString(""));
                    }

                } else {
                    // Generate the crypto material
                    deriveKeyBlock(session.getMasterSecret());
                }

                // Dump the master secret if debugging
                if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                    System.out.println(decodeString("") + session);
                }

                return;
            } else {
                // Old session
                session = null;

                // Check if session creation is allowed
                if (!enableSessionCreation) {
                    throw new SSLException(decodeString(""));
                }
            }
        }

        // Check the server hello extensions.
        for (HelloExtension ext : (List<HelloExtension>) serverHello.extensions.getExtensions()) {
            ProtocolId protoId = ext.type;

            // Only the renegotiation extension is accepted.
            if (protoId == ProtocolId.RENEGOTIATION_INFO) {
                // Discard this extension.
            } else {
                // Unknown extension type.  Send unsupported_extension alert.
                connection.fatalError((byte) 110,
                        decodeString("") + protoId);
            }
        }

        // Create a new JSSESession
        session = new JsseSession(version, cipherSuite, serverHello.sessionId,
                connection.getHostName(), connection.getPort());

        // Dump the session if debugging certificates
        if (debugLog != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(decodeString("") + cipherSuite);
        }
    }

    /*
     * Handle a Server Key Exchange msg
     */
    private void handleRsaServerKeyExchange(RsaServerKeyExchange msg) throws IOException,
            GeneralSecurityException {
        // Check if the key is being debugged
        if (debugLog != null && Debug.isEnabled(decodeString(""))) {
            msg.print(System.out);
        }

        // Verify the signature
        if (msg.verifySignature(serverPublicKey, clientRandom, serverRandom) == false) {
            // Handshaking failed -- send the fatal alert
            connection.fatalError((byte) 40, decodeString(""));
        }

        // Use the key from the message
        serverPublicKey = msg.getPublicKey();
    }

    /*
     * Initializes the DH parameters
     */
    private void initDhParams(BigInteger p, BigInteger g, boolean exportable) {

        dhParams = new DhKeyExchange(p, g);

        // Key length is 512 bits when the flag is set, else 1024 bits
        int keyLength = (!exportable) ? 1024 : 512;

        dhParams.initKeyPair(transport.getSecureRandom(), keyLength);
    }

    /*
     * Handle a Server Key Exchange msg
     */
    private void handleServerKeyExchange(DhServerKeyExchange msg) throws IOException {
        // Check if the key is being debugged
        if (debugLog != null && Debug.isEnabled(decodeString(""))) {
            msg.print(System.out);
        }

        // Create a key exchange object
        if (delegateTasks) {
            // Construct DH parameters task and place on result queue
            DhParamsTask dhParamsTask = new DhParamsTask(msg.getPrime(), msg.getGenerator(),
                    msg.isExportable());
            pendingTasks.put(decodeString(""), dhParamsTask);
            if (Debug.isEnabled(decodeString(""))) {
                Debug.printlnTagged(Debug.tag, decodeString(""));
            }
        } else {
            // Initialize DH parameters
            initDhParams(msg.getPrime(), msg.getGenerator(), msg.isExportable());
        }

        // Set the public value for this key exchange
        dhPublicValue = msg.getPublicValue();
    }

    /*
     * Handle a Server Hello Done msg
     */
    private void handleServerHelloDone(ServerHelloDone msg) throws IOException {
        // Check if the key is being debugged
        if (debugLog != null && Debug.isEnabled(decodeString(""))) {
            msg.print(System.out);
        }

        // No more messages in this flight
        recordInput.discardBuffered();

        // Check if the server asked for the certificate
        PrivateKey privKey = null;
        Certificate2 clientCert = null;
        if (certificateRequest != null) {
            String alias = null;
            X509KeyManager keyMgr = transport.getKeyManager();

            // Dump the key manager class if debugging certificates
            if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + keyMgr.getClass().getName());
            }

            String[] keyTypes = null;
            X509Certificate[] certChain = null;

            // Choose the corresponding chain from KeyStores
            ArrayList<String> keyTypeList = new ArrayList<String>(4);

            //If cert types in cert request are recognized, return a list of corresponding names
            for (int kx = 0; kx < certificateRequest.certTypes.length; kx++) {
                String keyType = null;
                switch (certificateRequest.certTypes[kx]) {
                    case CertificateRequest.cct_rsa_sign:
                        keyType = decodeString("");
                        break;
                    case CertificateRequest.cct_dss_sign:
                        keyType = decodeString("");
                        break;
                    case CertificateRequest.cct_rsa_fixed_dh:
                        keyType = decodeString("");
                        break;
                    case CertificateRequest.cct_dss_fixed_dh:
                        keyType = decodeString("");
                        break;
                    default:
                        break;
                }
                // Is the key type recognized (supported) 
                if (keyType != null && !keyTypeList.contains(keyType)) {
                    keyTypeList.add(keyType);
                }
            }

            // Get the list of supported key types in String[] 
            int position = keyTypeList.size();

            // Obtain a list of potential client authentication certificates 
            if (position != 0) {
                keyTypes = keyTypeList.toArray(new String[position]);

                if (delegateTasks) {
                    // Construct client authentication task and place on result queue
                    ClientAuthTask clientAuthTask = null;
                    try {
                        clientAuthTask = new ClientAuthTask(keyTypes, certificateRequest
                                .getPrincipals());
                    } catch (IOException exc) {
                        if (Debug.isEnabled(decodeString(""))) {
                            Debug.printTagged(Debug.tag, exc.toString());
                            exc.printStackTrace();
                        }
                    }
                    if (clientAuthTask != null) {
                        pendingTasks.put(decodeString(""), clientAuthTask);
                        if (Debug.isEnabled(decodeString(""))) {
                            Debug.printlnTagged(Debug.tag, decodeString(""));
                        }
                    }
                } else {
                    alias = keyMgr.chooseClientAlias(keyTypes, certificateRequest.getPrincipals(),
                            null);
                }
            }

            // Send client certificate message
            if (!delegateTasks) {
                if (alias != null) {
                    // Initialize and send the client certificate
                    certChain = keyMgr.getCertificateChain(alias);
                    clientCert = new Certificate2(certChain);

                    // Retrieve the client private key from the key store
                    privKey = keyMgr.getPrivateKey(alias);

                    // Certificate was sent so authentication was requested from client
                    session.setSecure(true);
                } else {
                    // Send the client certificate (which is empty)
                    if (version.code >= ProtocolVersion.TLS_V1.code) {
                        // Supported starting from TLS 1.0 protocol
                        clientCert = new Certificate2(new X509Certificate[] {});
                    } else {
                        // Send warning alert - no certificate (41) in lieu of client cert msg
                        connection.sendWarning((byte) 41);
                    }
                }

                if (clientCert != null) {
                    // Save the certificates in cache
                    session.setLocalCertificates(certChain);

                    if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                        clientCert.print(System.out);
                    }

                    clientCert.writeMessage(outputBuffer);
                }
            }
        }

        // Construct key exchange task and place on result queue
        if (delegateTasks) {
            KeyExchangeTask keyExchangeTask = new KeyExchangeTask();
            pendingTasks.put(decodeString(""), keyExchangeTask);

            // Ready to send the client messages
            engineState = 14;

            if (Debug.isEnabled(decodeString(""))) {
                Debug.printlnTagged(Debug.tag, decodeString(""));
            }

            //Provide no status since task is running asynchronously
            return;
        } else {
            // Construct the Client Key Exchange message and send it
            HandshakeMessage msgKeyExchange;
            if (suiteKind == CipherSuiteConstants.RSA_KX
                    || suiteKind == CipherSuiteConstants.RSA_EXPORT_KX) {
                msgKeyExchange = new RsaClientKeyExchange(version, params.maxVersion, transport
                        .getSecureRandom(), serverPublicKey);
            } else if (suiteKind == CipherSuiteConstants.DH_RSA_KX
                    || suiteKind == CipherSuiteConstants.DH_DSS_KX) {
                msgKeyExchange = new DhClientKeyExchange();
            } else if ((suiteKind == CipherSuiteConstants.DHE_RSA_KX) ||
                    (suiteKind == CipherSuiteConstants.DHE_DSS_KX)
                    || (suiteKind == CipherSuiteConstants.DH_ANON_KX)) {
                msgKeyExchange = new DhClientKeyExchange(dhParams.getPublicValue());
            } else {
                // Unsupported key exchange
                throw new RuntimeException(decodeString("") + suiteKind);
            }

            // Check if key exchange msg is being debugged
            if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                msgKeyExchange.print(System.out);
            }

            msgKeyExchange.writeMessage(outputBuffer);

            // Cannot finish handshake until master key is generated
            outputBuffer.finishMessage();
            outputBuffer.flush();

            // Compute the pre master secret
            byte[] S;

            // Compute the pre master secret
            if (suiteKind == CipherSuiteConstants.RSA_KX
                    || suiteKind == CipherSuiteConstants.RSA_EXPORT_KX) {
                S = ((RsaClientKeyExchange) msgKeyExchange).preMaster;
            } else {
                // suite.kx == DiffieHellman:
                S = dhParams.computeSharedSecret(dhPublicValue);
            }

            setMasterSecret(S);

            // Clear the pre-master secret
            Arrays.fill(S, (byte) 0);

            // Send the Certificate Verify message
            if (privKey != null) {
                CertificateVerify vfyMsg = null;

                try {
                    vfyMsg = new CertificateVerify(version, handshakeHash, privKey, session
                            .getMasterSecret(), transport.getSecureRandom());
                } catch (GeneralSecurityException exc) {
                    connection.fatalError((byte) 40, decodeString(""),
                            exc);
                }

                if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                    vfyMsg.print(System.out);
                }

                vfyMsg.writeMessage(outputBuffer);
                outputBuffer.finishMessage();
            }

            // Now finish the handshake
            sendFinished();
        }
    }

    /*
     * Handle a Finished msg
     */
    private void handleFinished(Finished msg) throws IOException {
        // Check if the key is being debugged   
        if (debugLog != null && Debug.isEnabled(decodeString(""))) {
            msg.print(System.out);
        }

        // Check if the verify data matches
        boolean verified = msg.verify(version, handshakeHash, Finished.SENDER_SERVER, session
                .getMasterSecret());

        // Cache verified data for use in later renegotiation handshakes
        connection.setServerVerifyData(msg.getVerifyData());

        if (!verified) {
            connection.fatalError((byte) 47, decodeString(""));
        }

        // If resumed
        if (resuming) {
            // Clear the queue of input msgs
            recordInput.discardBuffered();

            // Send the Finish msg
            sendFinished();

            // Handshaking has finished
            engineState = 20;
        }

        // Update the session's last access time
        session.setLastAccessedTime(System.currentTimeMillis());
        if (!resuming) {
            if (session.isValid()) {
                // Cache the new session
                if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                    System.out.println(decodeString(""));
                }
                SessionCache cache = (SessionCache) transport.engineGetClientSessionContext();
                cache.putSession(session);
            } else {
                // Dump the session that was not cached
                if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                    System.out.println(decodeString("") + session);
                }
            }
        }
    }

    /*
     * Send a Finished message
     */
    private void sendFinished() throws IOException {
        Finished msg = new Finished(version, handshakeHash, Finished.SENDER_CLIENT, session
                .getMasterSecret());

        // Cache verified data for use in later renegotiation handshakes
        connection.setClientVerifyData(msg.getVerifyData());

        sendFinished(msg);

        state = 19;
    }

    /*
     * Create the ClientHello message used in the initial handshake
     */
    HandshakeMessage createMessage() throws SSLException {
        // Construct the Client Hello message and send it
        ClientHello msg = new ClientHello(transport.getSecureRandom(), version);
        clientRandom = msg.random;

        // Check if we have this session in cache
        SessionCache cache = (SessionCache) transport.engineGetClientSessionContext();
        session = cache.getSessionByHostPort(connection.getHostName(), connection.getPort());

        // Dump the session if debugging certificates
        if (debugLog != null && Debug.isEnabled(decodeString(""))) {
            if (session != null) {
                System.out.println(decodeString("") + session
                        + (session.isValid() ? "" : decodeString("")));
            } else {
                System.out.println(decodeString(""));
            }
        }

        if (session != null) {
            // Check if we can use this ciphersuite
            CipherSuite suite = session.getCipherSuiteSpec();
            ProtocolVersion version = this.version;

            // Avoid trying session reuse using an unusable cipher suite
            if (!isSuiteUsable(suite)) {
                if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                    System.out.println(decodeString(""));
                }
                session = null;
            }
            // Avoid trying session reuse using an unsupported version
            if (session != null && !params.supports(version)) {
                if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                    System.out.println(decodeString(""));
                }
                session = null;
            }
            // Resume the cached session
            if (session != null) {
                if (debugLog != null && (Debug.isEnabled(decodeString(""))
                        || Debug.isEnabled(decodeString("")))) {
                    System.out.println(decodeString("") + session);
                }
                // Send the cached session identifier to the server
                msg.sessionId = session.getSessionId();
                msg.version = version;

                setProtocolVersion(version);
            }
            if (!enableSessionCreation) {
                // A new session may not be created
                if (session == null) {
                    throw new SSLException(decodeString(""));
                }
                msg.cipherSuites = new CipherSuiteList(suite);

                // Initial handshake, check for secure negotiation 
                if (renegotiating) {
                    // Send client_random as part of client hello
                    msg.extensions.add(new GenericExtension(connection.getClientVerifyData()));
                } else {
                    // Send renegotiation indication extension unless the SCSV is offered
                    if (!msg.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
                        msg.extensions.add(GenericExtension.EMPTY); // Empty
                    }
                }
                return msg;
            }
        }

        // Create a new <vanilla> session
        if (session == null) {
            // Should we abort key-exchange?
            if (!enableSessionCreation) {
                throw new SSLException(decodeString(""));
            }

            // Request a new session
            msg.sessionId = JsseSession.NULL_SESSION.getSessionId();
        }

        // Send the cipher suites to the server
        msg.cipherSuites = suiteFilter;

        // Initial handshake, check for secure negotiation 
        if (renegotiating) {
            // Send client_random as part of client hello
            msg.extensions.add(new GenericExtension(connection.getClientVerifyData()));
        } else {
            // Send renegotiation indication extension unless the SCSV is offered
            if (!msg.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
                msg.extensions.add(GenericExtension.EMPTY); //Empty
            }
        }
        return msg;
    }

    /*
     * Process a fatal alert sent by the peer
     */
    void raiseAlert(byte alertDescription) throws SSLProtocolException {
        // Convert alert into string
        String descr = BaseSocket.alertName(alertDescription);

        if (debugLog != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(decodeString("") + descr);
        }

        throw new SSLProtocolException(decodeString("") + descr);
    }

    /*
     * Handle a Certificate message
     * 
     * Validates the certificate chain sent by the server
     */
    private void handleCertificate(Certificate2 msg) throws IOException {
        // Check if the Certificate is being debugged
        if (debugLog != null && Debug.isEnabled(decodeString(""))) {
            msg.print(System.out);
        }

        X509Certificate[] peerCertChain = msg.getCertificates();

        // Raise an alert on receiving an empty certificate list
        if ((peerCertChain.length == 0)) {
            connection.fatalError((byte) 42, decodeString(""));
        }

        // Check if the server certificate is acceptable
        X509TrustManager trustMgr = transport.getTrustManager();
        try {
            String kxName = (suiteKind == CipherSuiteConstants.RSA_EXPORT_KX && !keyExchangeReceived) ? CipherSuiteConstants.RSA_KX.name
                    : suiteKind.name;
            trustMgr.checkServerTrusted(peerCertChain, kxName);
        } catch (CertificateException exc) {
            String excMsg = exc.getMessage();
            if (excMsg != null) {
                if ((excMsg.indexOf(decodeString("")) != -1)
                        || (excMsg.indexOf(decodeString("")) != -1)) {
                    // Send certificate_expired alert
                    connection.fatalError((byte) 45, exc);
                }
                if ((excMsg.indexOf(decodeString("")) != -1)) {
                    // Send certificate_revoked alert
                    connection.fatalError((byte) 44, exc);
                }
            }
            // Send certificate_unknown alert
            connection.fatalError((byte) 46, exc);
        }

        // Certificates must match in strict mode
        if (strictMode) {
            // Compute digest of received certificate
            MessageDigest digestObj = CipherProvider.getSha1Digest();
            byte[] digest = null;
            try {
                digest = digestObj.digest(peerCertChain[0].getEncoded());
            } catch (CertificateEncodingException exc) {
                connection.fatalError((byte) 40, decodeString(""));
            }
            // Compare digests for match
            if (renegotiating) {
                if ((connection.getPeerCertDigest() == null)
                        || !(MessageDigest.isEqual(connection.getPeerCertDigest(), digest))) {
                    connection.fatalError((byte) 40, decodeString(""));
                }
            } else {
                connection.setPeerCertDigest(digest);
            }
        }
        // Set locally-cached values in SSLSession
        session.setPeerCertificates(peerCertChain);
    }

    //******************************************************************************/
    //                           PRIVATE HELPER METHODS
    //******************************************************************************/

    private boolean checkSecureRenegotiation(ServerHello serverHello) throws IOException {
        // Assume secure renegotiation will NOT be permitted 
        boolean secureRenegotiate = false;

        // Look up any received renegotiation_info extension 
        GenericExtension renegoExt = (GenericExtension) serverHello.extensions.findByType(ProtocolId.RENEGOTIATION_INFO);

        // Verify that the server can legally respond
        if (renegoExt == null) {
            // No ext. then secure_renegotiation was NOT approved
            return secureRenegotiate; //Initial handshake 
        }
        // Check for secure_renegotiation data_length match, which must be zero
        if (renegoExt.dataLength == 0) {
            // Secure renegotiation is permitted
            secureRenegotiate = true;
        } else {
            // Send handshake_failure alert - incorrect data_length in secure_renegotiation 
            if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                System.out.println(decodeString(""));
            }
            connection.fatalError((byte) 40,
                    decodeString(""));
        }
        return secureRenegotiate;
    }

    /*****************************************************************************/
    // CLASSES
    /*****************************************************************************/

    // Certificate chain verification task
    class CertificateVerifyTask extends HandshakeStateBase implements Runnable {
        // Variables for managing state of sub-task
        private X509Certificate[] certificates;
        private String authType;

        // Constants for log messages
        static final String logPrefix = "";
        static final String logSuffix = "";

        CertificateVerifyTask(X509Certificate[] certificates) {
            this.certificates = certificates;
        }

        void setAuthType(String authType) {
            this.authType = authType;
        }

        public synchronized void run() {
            if (status == 0) {
                // Check if the server certificate is acceptable
                X509TrustManager trustMgr = transport.getTrustManager();
                if (authType == null) {
                    authType = (suiteKind == CipherSuiteConstants.RSA_EXPORT_KX && !isKeyExchangeReceived(ClientHandshaker.this)) ? CipherSuiteConstants.RSA_KX.name
                            : suiteKind.name;
                }
                try {
                    trustMgr.checkServerTrusted(certificates, authType);
                } catch (CertificateException exc) {
                    if (Debug.isEnabled(decodeString(""))) {
                        Debug.printTagged(Debug.tag, decodeString("")
                                + exc.toString());
                        exc.printStackTrace();
                    }
                    try {
                        String excMsg = exc.getMessage();
                        if (excMsg != null) {
                            if ((excMsg.indexOf(decodeString("")) != -1)
                                    || (excMsg.indexOf(decodeString("")) != -1)) {
                                // Send certificate_expired alert
                                connection.fatalError((byte) 45, exc);
                            }
                            if ((excMsg.indexOf(decodeString("")) != -1)) {
                                // Send certificate_revoked alert
                                connection.fatalError((byte) 44,
                                        exc);
                            }
                        }
                        // Send certificate_unknown alert
                        connection.fatalError((byte) 46, exc);
                    } catch (IOException exc2) {
                        //Error sending the cause
                        if (Debug.isEnabled(decodeString(""))) {
                            Debug.printTagged(Debug.tag, decodeString("")
                                    + exc2.toString());
                            exc2.printStackTrace();
                        }
                    }

                    failure = (IOException) new IOException(exc.getMessage()).initCause(exc);
                    status = 2; //Failed
                    return;
                }

                status = 1; //Success
                if (Debug.isEnabled(decodeString(""))) {
                    Debug.printlnTagged(Debug.tag, decodeString(""));
                }
            }
        }

        private static String decodeString(String src) {
            char[] chars = src.toCharArray();
            int indx = 0;
            int oplen = chars.length;
            // XOR each character with a five-character key
            do {
                char pad;
                switch (indx % 5) {
                    case 0:
                        pad = 0x7F;
                        break;
                    case 1:
                        pad = 0x04;
                        break;
                    case 2:
                        pad = 0x05;
                        break;
                    case 3:
                        pad = 0x27;
                        break;
                    default:
                        pad = 0x4B;
                        break;
                }
                chars[indx] ^= pad;
                indx++;
            } while (oplen > indx);
            return new String(chars);
        }
    }

    // Diffie Hellman parameters validation task
    class DhParamsTask extends HandshakeStateBase implements Runnable {

        // Variables for managing the state of sub-task
        BigInteger dhP, dhG;

        boolean exportable;

        // Constants for log messages
        static final String logPrefix = "";

        DhParamsTask(BigInteger p, BigInteger g, boolean exportable) {
            dhP = p;
            dhG = g;
            this.exportable = exportable;
        }

        public synchronized void run() {
            if (status == 0) {
                dhParams = new DhKeyExchange(dhP, dhG);

                // Key length is 512 bits when the flag is set, else 1024 bits
                int keyLength = (!exportable) ? 1024 : 512;

                dhParams.initKeyPair(transport.getSecureRandom(), keyLength);

                // Task completed - update state variables
                status = 1; // Success

                if (Debug.isEnabled(decodeString(""))) {
                    Debug.printlnTagged(Debug.tag, decodeString(""));
                }
            }
        }

        private static String decodeString(String src) {
            char[] chars = src.toCharArray();
            int indx = 0;
            int oplen = chars.length;
            // XOR each character with a five-character key
            do {
                char pad;
                switch (indx % 5) {
                    case 0:
                        pad = 0x6D;
                        break;
                    case 1:
                        pad = 0x0A;
                        break;
                    case 2:
                        pad = 0x08;
                        break;
                    case 3:
                        pad = 0x02;
                        break;
                    default:
                        pad = 0x61;
                        break;
                }
                chars[indx] ^= pad;
                indx++;
            } while (oplen > indx);
            return new String(chars);
        }
    }

    // Task to handle client key exchange
    class KeyExchangeTask extends HandshakeStateBase implements Runnable {

        // Variables for managing state of sub-task
        HandshakeMessage keyExchange;

        // Constants for log messages
        static final String logPrefix = "";

        KeyExchangeTask() throws IOException {
            // Construct the Client Key Exchange message for RSA suites
            if (suiteKind == CipherSuiteConstants.RSA_KX
                    || suiteKind == CipherSuiteConstants.RSA_EXPORT_KX) {
                    keyExchange = new RsaClientKeyExchange(version, params.maxVersion,
                            transport.getSecureRandom(), serverPublicKey);
            }
        }

        HandshakeMessage getKeyExchange() {
            return keyExchange;
        }

        public synchronized void run() {
            if (status == 0) {
                // Compute the pre master secret
                byte[] S;

                // Compute the pre master secret
                if (keyExchange != null) {
                    S = ((RsaClientKeyExchange) keyExchange).preMaster;
                } else {
                    // suite.kx == DiffieHellman:
                    S = dhParams.computeSharedSecret(dhPublicValue);
                }

                setMasterSecret(S);

                // Clear the pre-master secret
                Arrays.fill(S, (byte) 0);

                // Establish completed state
                status = 1; // Success

                if (Debug.isEnabled(decodeString(""))) {
                    Debug.printlnTagged(Debug.tag, decodeString(""));
                }
            }
        }

        private static String decodeString(String src) {
            char[] chars = src.toCharArray();
            int indx = 0;
            int oplen = chars.length;
            // XOR each character with a five-character key
            do {
                char pad;
                switch (indx % 5) {
                    case 0:
                        pad = 0x77;
                        break;
                    case 1:
                        pad = 0x5F;
                        break;
                    case 2:
                        pad = 0x63;
                        break;
                    case 3:
                        pad = 0x40;
                        break;
                    default:
                        pad = 0x7A;
                        break;
                }
                chars[indx] ^= pad;
                indx++;
            } while (oplen > indx);
            return new String(chars);
        }
    }

    // Client authentication certificate chain selection task
    class ClientAuthTask extends HandshakeStateBase implements Runnable {

        // Variables for managing state of sub-task
        private X509Certificate[] certChain;
        private PrivateKey privateKey;
        private String[] keyTypes;
        private X500Principal[] issuers;

        // Constants for log messages
        static final String logPrefix = "";

        ClientAuthTask(String[] keyTypes, X500Principal[] issuers) {
            this.keyTypes = keyTypes;
            this.issuers = issuers;
        }

        public synchronized void run() {
            if (status == 0) {
                X509KeyManager keyMgr = transport.getKeyManager();
                String alias = null;
                alias = keyMgr.chooseClientAlias(keyTypes, issuers, null);

                // Update all tracking and state variables
                if (alias != null) {
                    certChain = keyMgr.getCertificateChain(alias);
                    privateKey = keyMgr.getPrivateKey(alias);

                    session.setSecure(true);
                    if (Debug.isEnabled(decodeString(""))) {
                        Debug.printlnTagged(Debug.tag, decodeString("") + alias);
                        for (int kx = 0; kx < certChain.length; kx++) {
                            Debug.printlnTagged(Debug.tag, certChain[kx].toString());
                        }
                    }
                }
                // Update the state variable
                status = 1;
            }
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }

        public X509Certificate[] getCertificateChain() {
            return certChain;
        }

        private static String decodeString(String src) {
            char[] chars = src.toCharArray();
            int indx = 0;
            int oplen = chars.length;
            // XOR each character with a five-character key
            do {
                char pad;
                switch (indx % 5) {
                    case 0:
                        pad = 0x06;
                        break;
                    case 1:
                        pad = 0x18;
                        break;
                    case 2:
                        pad = 0x37;
                        break;
                    case 3:
                        pad = 0x2E;
                        break;
                    default:
                        pad = 0x1E;
                        break;
                }
                chars[indx] ^= pad;
                indx++;
            } while (oplen > indx);
            return new String(chars);
        }
    }

    /*
     * Get the server public key.
     */
    static PublicKey getServerPublicKey(ClientHandshaker handshaker) {
        return handshaker.serverPublicKey;
    }

    /*
     * Get the server public DH value.
     */
    static BigInteger getDhPublicValue(ClientHandshaker handshaker) {
        return handshaker.dhPublicValue;
    }

    /*
     * Get the DH parameters.
     */
    static DhKeyExchange getDhParams(ClientHandshaker handshaker) {
        return handshaker.dhParams;
    }

    /*
     * Set the DH parameters.
     */
    static DhKeyExchange setDhParams(ClientHandshaker handshaker, DhKeyExchange dh) {
        handshaker.dhParams = dh;
        return dh;
    }

    /*
     * Was a key exchange message received.
     */
    static boolean isKeyExchangeReceived(ClientHandshaker handshaker) {
        return handshaker.keyExchangeReceived;
    }

    //******************************************************************************/
    //                               EXTERNAL STATE METHODS
    //******************************************************************************/

    /*
     * Unwrap the next pending message.
     */
    ProtoSSLEngineResult.Status unwrap() throws IOException {
        switch (engineState) {
            case 14: {
                // Wait until all pending tasks have completed
                if (checkTask(decodeString("")) && checkTask(decodeString(""))
                        && checkTask(decodeString("")) && checkTask(decodeString(""))) {
                    // Construct client authentication data
                    Certificate2 clientCert = null;
                    if (certificateRequest != null) {
                        X509Certificate[] certChain = null;
                        // no task is queued when no requested certificate type is recognized
                        ClientAuthTask clientAuthTask = (ClientAuthTask) pendingTasks.get(decodeString(""));
                        if (clientAuthTask != null) {
                            certChain = clientAuthTask.getCertificateChain();
                        }
                        if (certChain != null) {
                            clientCert = new Certificate2(certChain);
                            session.setLocalCertificates(certChain);
                        } else if (version.code >= ProtocolVersion.TLS_V1.code) {
                            // Supported starting from TLS 1.0 protocol
                            clientCert = new Certificate2(new X509Certificate[] {});
                        } else {
                            // Send warning alert - no certificate (41) in lieu of client cert msg
                            connection.sendWarning((byte) 41);
                        }
                    }

                    // Create the key exchange message
                    HandshakeMessage msgKeyExchange = null;
                    if (suiteKind == CipherSuiteConstants.RSA_KX
                            || suiteKind == CipherSuiteConstants.RSA_EXPORT_KX) {
                        KeyExchangeTask keyExchangeTask = ((KeyExchangeTask) pendingTasks
                                .get(decodeString("")));
                        msgKeyExchange = keyExchangeTask.getKeyExchange();
                    } else if (suiteKind == CipherSuiteConstants.DH_RSA_KX
                            || suiteKind == CipherSuiteConstants.DH_DSS_KX) {
                        msgKeyExchange = new DhClientKeyExchange();
                    } else if ((suiteKind == CipherSuiteConstants.DHE_RSA_KX) ||
                            (suiteKind == CipherSuiteConstants.DHE_DSS_KX)
                            || (suiteKind == CipherSuiteConstants.DH_ANON_KX)) {
                        DhParamsTask dhParamsTask = (DhParamsTask) pendingTasks
                                .get(decodeString(""));
                        msgKeyExchange = new DhClientKeyExchange(dhParams.getPublicValue());
                    } else {
                        // Unsupported key exchange
                        throw new RuntimeException(decodeString("") + suiteKind);
                    }

                    // Send the messages
                    if (clientCert != null) {
                        if (Debug.isEnabled(decodeString(""))) {
                            Debug.printTagged(Debug.tag, decodeString(""));
                            clientCert.print(System.out);
                        }
                        clientCert.writeMessage(outputBuffer);
                    }
                    if (Debug.isEnabled(decodeString(""))) {
                        Debug.printTagged(Debug.tag, decodeString(""));
                        msgKeyExchange.print(System.out);
                    }
                    msgKeyExchange.writeMessage(outputBuffer);

                    // Cannot finish handshake until master key is generated
                    outputBuffer.finishMessage();
                    outputBuffer.flush();

                    engineState = 16;
                    return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                }
                // Tasks are still pending
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }
            case 16: {
                ClientAuthTask clientAuthTask = (ClientAuthTask) pendingTasks
                        .get(decodeString(""));
                if (clientAuthTask != null) {
                    // Retrieve client private key
                    PrivateKey privateKey = clientAuthTask.getPrivateKey();
                    if (privateKey != null) {
                        // Construct and write the message
                        CertificateVerify vfyMsg;
                        try {
                            vfyMsg = new CertificateVerify(version, handshakeHash, privateKey,
                                    session.getMasterSecret(), transport.getSecureRandom());
                        } catch (GeneralSecurityException exc) {
                            if (Debug.isEnabled(decodeString(""))) {
                                Debug.printTagged(Debug.tag, exc.toString());
                                exc.printStackTrace();
                            }
                            connection.fatalError((byte) 40,
                                    decodeString(""), exc);
                            vfyMsg = null;
                        }
                        if (Debug.isEnabled(decodeString(""))) {
                            Debug.printTagged(Debug.tag, decodeString(""));
                            vfyMsg.print(System.out);
                        }
                        vfyMsg.writeMessage(outputBuffer);
                        outputBuffer.finishMessage();
                        outputBuffer.flush();
                        engineState = 15;
                        return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    }
                }
                // No certificate verify message to send
                engineState = 15;
            }
                // Fall through to check for client key exchange
            case 15:
                // Get key exchange status and decide whether to finish
                switch (((KeyExchangeTask) pendingTasks.get(decodeString(""))).getStatus()) {
                    case 0:
                        // Task has not completed yet
                        return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                    case 1:
                        // Client key exchange computation is complete
                        sendFinished();
                        engineState = 20;
                        return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    case 2:
                        // Exception was generated by the key exchange task
                        throw new SSLException(decodeString(""));
                    default:
                        break;
                }
                break;
            case 19:
                break;
            case 20:
                return ProtoSSLEngineResult.Status.OK;
            default:
                // More messages needed from peer
                return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }

        // Check whether the remaining task has completed
        HandshakeStateBase stateTask = (HandshakeStateBase) pendingTasks.get(decodeString(""));
        if (stateTask != null && stateTask.getStatus() == 0) {
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;
        }
        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }

    /*
     * Wrap the next pending message.
     */
    ProtoSSLEngineResult.Status wrap() {
        ProtoSSLEngineResult.Status status = null;
        if (isIncomplete()) {
            // More messages needed from peer
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        } else if (nextPendingTask() != null) {
            // A delegated task is pending
            status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
        } else {
            switch (engineState) {
                case -1: // Initial state
                case 14:
                case 15:
                case 16: {
                    // need to send client data
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    break;
                }
                case 19: {
                    // Waiting for the next handshake message
                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;

                    break;
                }
                case 20: {
                    status = ProtoSSLEngineResult.Status.HS_FINISHED;
                    break;
                }
                default: {
                    // Unknown or incorrect state   
                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    break;
                }
            }
        }
        if (Debug.isEnabled(decodeString("")))
            Debug.printlnTagged(Debug.tag, decodeString("") + status
                    + decodeString("") + stateName(engineState));
        return status;
    }

    private static String decodeString(String src) {
        char[] chars = src.toCharArray();
        int indx = 0;
        char[] opad = chars;
        int oplen = opad.length;
        // XOR each character with a five-character key
        do {
            char pad = 0;
            switch (indx % 5) {
                case 0:
                    pad = 0x22;
                    break;
                case 1:
                    pad = 0x54;
                    break;
                case 2:
                    pad = 0x52;
                    break;
                case 3:
                    pad = 0x10;
                    break;
                default:
                    pad = 0x19;
                    break;
            }
            opad[indx] ^= pad;
            indx++;
        } while (oplen > indx);
        return new String(opad);
    }

}
