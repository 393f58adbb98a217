package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Base class of the handshake implementations. Keeps the state, the
 * pending tasks and the key material of a handshake.
 */
abstract class HandshakeEngine
    implements CipherSuiteConstants
{
    // Version number
    ProtocolVersion version;

    // Version preference
    ProtocolList params;

    // client or server identifier
    final boolean client;

    // Connection the handshake runs on
    Connection connection;

    DigestPair handshakeHash;

    // InputStream to decode fragmented handshake messages 
    HandshakeInputStream recordInput;

    // OutputStream handshake messages are written to
    HandshakeOutputStream outputBuffer;

    // Type of the last handshake message sent
    int state;

    // Step of the handshake as the SSL engine drives it (wrap, unwrap, tasks)
    int engineState = -1;

    ConnectionState transport;

    // Random value used to generate MACs and keys
    RandomValue clientRandom;

    // Random value used to generate MACs and keys
    RandomValue serverRandom;

    // Session that receives the master secret
    JsseSession session;

    // Whether the steps run as delegated tasks (SSLEngine)
    boolean delegateTasks;
    
    LinkedHashMap pendingTasks = new LinkedHashMap();

    // Implementation class to generate MACs and hashes
    private MessageDigest md5Digest;
    private MessageDigest sha1Digest;

    // Preferred CipherSuites for handshake
    CipherSuiteList suiteFilter;

    // CipherSuite for connection
    CipherSuite cipherSuite;

    // Specifies the key exchange algorthim for the CipherSuite being used
    CipherSuite.KeyExchange suiteKind;

    boolean resuming;

    // Whether a new session may be created
    boolean enableSessionCreation;

    // Set when the input ended in a partial handshake message
    boolean incomplete;

    // Stored keys from key block to be used in calculating encryption 
    private byte clientWriteKey[], serverWriteKey[];
    private byte clientIv[], serverIv[];
    private byte clientMac[], serverMac[];

    // Logging
    static final Debug debugLog = Debug.create(decodeLiteral(""));

    // Modes read from system properties.
    static int platformType;

    static final int TYPE_NONE = 0;
    static final int TYPE_ONE = 1;
    static final int TYPE_TWO = 2;
    static final int TYPE_THREE = 3;

    static int vendorMode;

    static final int VENDOR_NONE = 0;
    static final int VENDOR_ONE = 1;
    static final int VENDOR_TWO = 2;
    static final int VENDOR_THREE = 3;
    
    static boolean strictMode;

    // Static initializer initializes static fields.
    static {
        // Get Platform and vendor mode properties in one call.
        String[] p = (String[]) AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    String[] ret = new String[3];

                    ret[0] = System.getProperty(decodeString(""), decodeString(""));
                    ret[1] = System.getProperty(decodeString(""), decodeString(""));
                    ret[2] = System.getProperty(decodeString(""), decodeString(""));

                    return ret;
                }

                // XOR-decodes an obfuscated string literal
                private String decodeString(String param1) {
                    char obfCharArray[] = param1.toCharArray();
                    final int oCALength = obfCharArray.length;
                    int counter = 0;
                    do {
                        switch (counter%5) {
                             case 0: obfCharArray[counter] = (char) (obfCharArray[counter]^44); break;
                             case 1: obfCharArray[counter] = (char) (obfCharArray[counter]^105); break;
                             case 2: obfCharArray[counter] = (char) (obfCharArray[counter]^19); break;
                             case 3: obfCharArray[counter] = (char) (obfCharArray[counter]^105); break;
                             default: obfCharArray[counter] = (char) (obfCharArray[counter]^68);
                        }
                        counter++;
                    } while (counter < oCALength);
                    return new String(obfCharArray);
                }

                });

        if (p[0].equalsIgnoreCase(decodeLiteral(""))) {
            platformType = TYPE_ONE;

            if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                System.out.println(decodeLiteral(""));
        }
        else if (p[0].equalsIgnoreCase(decodeLiteral(""))) {
            platformType = TYPE_TWO;

            if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                System.out.println(decodeLiteral(""));
        }
        else if (p[0].equalsIgnoreCase(decodeLiteral(""))) {
            platformType = TYPE_NONE;

            if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                System.out.println(decodeLiteral(""));
        }
        else if (p[0].equalsIgnoreCase(decodeLiteral(""))) {
            platformType = TYPE_THREE;

            if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                System.out.println(decodeLiteral(""));
        }
        else {
            platformType = TYPE_NONE;
        
            if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                System.out.println(decodeLiteral("") + p[0]);
        }

        // Vendor mode
        if (p[1].equalsIgnoreCase(decodeLiteral(""))) {
            vendorMode = VENDOR_NONE;
        
            if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                System.out.println(decodeLiteral(""));
        }
        else if (p[1].equalsIgnoreCase(decodeLiteral(""))) {
            vendorMode = VENDOR_ONE;

            if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                System.out.println(decodeLiteral(""));
        }
        else if (p[1].equalsIgnoreCase(decodeLiteral(""))) {
            vendorMode = VENDOR_TWO;

            if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                System.out.println(decodeLiteral(""));
        }
        else if (p[1].equalsIgnoreCase(decodeLiteral(""))) {
            vendorMode = VENDOR_THREE;

            if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                System.out.println(decodeLiteral(""));
        }
        else {
            vendorMode = VENDOR_NONE;

            if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                System.out.println(decodeLiteral("") + p[1]);
        }

        if (p[2].equalsIgnoreCase(decodeLiteral(""))) {
            strictMode = true;
            
            if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                System.out.println(decodeLiteral(""));
        }
        else {
            strictMode = false;
            
            if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                System.out.println(decodeLiteral(""));
        }
    }

    /**
     * Creates a handshake for a connection.
     *
     * @param connection - connection the handshake runs on
     * @param state - connection state
     * @param list - protocol versions
     * @param sessionEnabled - passed to the digest pair
     * @param client - cause a client or server message to be generated
     */
    HandshakeEngine (Connection connection, ConnectionState state, 
		     ProtocolList list, boolean sessionEnabled, boolean client)
    {
        transport = state;
        this.connection = connection;
        this.client = client;
        enableSessionCreation = true;

        // Use NULL cipher suite until one is specificed
        setCipherSuite(CipherSuite.NULL_SUITE);

        // Specify digest implementations
        md5Digest = CipherProvider.getMd5Digest();
        sha1Digest = CipherProvider.getSha1Digest();

        handshakeHash = new DigestPair(sessionEnabled);

        setParams(list);
        connection.getReader().record.setDigests(handshakeHash);
        this.state = -1;
    }
    
    /*package */ void setProtocolVersion(ProtocolVersion version)
    {
        // initialize the instance variable version
        this.version = version;
        connection.setProtocolVersion(version);
        outputBuffer.record.setProtocolVersion(version);
    }

    /*package */ void setParams (ProtocolList list)
    {
        params              = list;
        version             = list.maxVersion;
        ProtocolVersion def = list.defaultVersion;

        outputBuffer = new HandshakeOutputStream
                               (version, def, handshakeHash, connection);
        recordInput  = new HandshakeInputStream (handshakeHash);
        connection.getReader().record.setProtocolVersion(def);
    }

    /*package */ void setCipherSuite (CipherSuite suite)
    {
        cipherSuite = suite;
        suiteKind   = suite.keyExchange;
    }

    /**
     * Determines if a cipher suite is in the suite filter and usable.
     *
     * @param suite suite to check
     */
    boolean isSuiteUsable (CipherSuite suite)
    {
        return (suiteFilter.contains(suite) && suite.isUsable());
    }

    /**
     * Determines if a cipher suite is usable and supports a protocol
     * version.
     *
     * @param version for checking supported protocols
     * @param suite for checking supported protocols
     *
     * @return true if CipherSuite is usable
     */
    /*package */ boolean isSuiteUsableWith (CipherSuite suite, 
                                            ProtocolVersion version)
    {
        return (isSuiteUsable(suite) && suite.supportsProtocol(version));
    }

    /**
     * Allows or forbids the creation of a new session.
     *
     * @param enabled whether a new session may be created
     */
    void setEnableSessionCreation (boolean enabled)
    {
        enableSessionCreation = enabled;
    }

    /**
     * Create a object used to Decrypt records from client or server.
     *
     * @return cipher used to decrypt records
     */
    BaseCipher createReadCipher () throws NoSuchAlgorithmException
    {
        CipherSuite.BulkCipher cipher = cipherSuite.bulkCipher;
        if (client) {
            BaseCipher c = cipher.createCipher (version, serverWriteKey,
					       serverIv, false);
            serverWriteKey = null;
            serverIv  = null;
	    return c;
        }
        BaseCipher c = cipher.createCipher (version, clientWriteKey, 
					   clientIv, false);
        clientWriteKey = null;
        clientIv  = null;
	return c;
    }

    /**
     * Create a object used to Encrypt records to client or server.
     *
     * @return cipher used to encrypt records
     */
    BaseCipher createWriteCipher () throws NoSuchAlgorithmException
    {
        CipherSuite.BulkCipher cipher = cipherSuite.bulkCipher;
        if (client) {
            BaseCipher c = cipher.createCipher (version, clientWriteKey, 
               clientIv, true);
            clientWriteKey = null;
            clientIv = null;
	    return c;
        }
        BaseCipher c = cipher.createCipher (version, serverWriteKey, 
					   serverIv, true);
        serverWriteKey = null;
        serverIv = null;
        return c;
    }

    /**
     * Create an object to  MAC records from client or server.
     *
     * @return Mac used to validate records
     */
    SSLMac createReadMac () throws NoSuchAlgorithmException
    {
        CipherSuite.MacAlgorithm mac = cipherSuite.macAlgorithm;
        if (client){
            SSLMac m = mac.createMac (version, serverMac);
            serverMac = null;
	    return m;
        }
        SSLMac m = mac.createMac (version, clientMac);
        clientMac = null;
	return m;
    }

    /**
     * Create an object to MAC records from client or server.
     *
     * @return Mac used to validate records
     */
    SSLMac createWriteMac () throws NoSuchAlgorithmException
    {
        CipherSuite.MacAlgorithm mac = cipherSuite.macAlgorithm;
        if (client) {
            SSLMac m = mac.createMac (version, clientMac);
            clientMac = null;
	    return m;
        }
        SSLMac m = mac.createMac (version, serverMac);
        serverMac = null;
	return m;
    }

    /**
     * Has the handshake been completed successfully
     */
    boolean isHandshakeComplete ()
    {
        if (!delegateTasks)
            return (this.state == HandshakeMessage.FINISHED);
        else
            return ((this.state       == HandshakeMessage.FINISHED) && 
                    (this.engineState   == 20));
    }

    /**
     * The session that holds the master secret.
     */
    JsseSession getSession ()
    {
        return session;
    }

    /**
     *  Feeds a record to the handshake input buffer and processes every
     *  complete handshake message in it.
     *
     *  @param record - data structure holding record
     *  @throws IOException when processing a message fails
     */
    void processRecord (InputRecord record)
        throws IOException
    {
        incomplete = false;
        recordInput.addRecord(record);

        while (recordInput.available() > 0) {

	    // 4 byte header: 1 byte type, 3 byte length
	    recordInput.mark(4);

	    byte type = (byte) recordInput.readUint8();
	    int length = recordInput.readUint24();

	    if (recordInput.available() < length) {
		// no full message to process; push the data back
		// we've read so far, and return.
		recordInput.reset();
		incomplete = true;
		return;
	    }

	    if (type == 0) {
		recordInput.reset();
		this.processMessage(type, length);
		recordInput.discard(4 + length);
	    } else {
		recordInput.mark(length);
		this.processMessage(type, length);
		recordInput.finishMessage();
	    }
	}
    }

    /**
     * Whether a handshake message has been sent.
     */
    boolean hasState ()
    {
        return (state >= 0);
    }

    /**
     * Creates and sends the next handshake message unless one has
     * already been sent.
     */
    void sendHandshakeMessage()
        throws IOException 
    {
        if (state >= 0)
            return;

        HandshakeMessage message = createMessage();

        if (debugLog != null && Debug.isEnabled (decodeLiteral("")))
            message.print(System.out);

        message.writeMessage(outputBuffer);
        outputBuffer.flush();
        state = message.getType();
    }

    /**
     * Creates the next handshake message to send.
     */
    abstract HandshakeMessage createMessage() throws SSLException;


    /**
     * Messages each handshake protocol has to handle
     */
    abstract void processMessage(byte msgType, int msgLen) throws IOException;

    /**
     * Sends an alert
     */
    abstract void raiseAlert (byte alert) throws SSLProtocolException, IOException;


    void sendFinished (HandshakeMessage.Finished message)
        throws IOException
    {
        outputBuffer.flush();

        // Record of content type 20, then the Finished message
        synchronized (connection.getLock()) {
            OutgoingRecord record = new OutgoingRecord((byte) 20);
            record.setProtocolVersion(version);
            record.write(1);
            connection.writeRecord(record);
            connection.activateWriteState();
        
            if (debugLog != null && Debug.isEnabled (decodeLiteral("")))
                message.print(System.out);

            message.writeMessage(outputBuffer);
            outputBuffer.flush();
        }
    }

    /**
     * This method sets the master secret and generates the key block that
     * is used to encrypt and digest data.
     */
    void setMasterSecret (byte[] preMaster) 
    {
        byte[] tempSecret = computeMasterSecret (preMaster);
        session.setMasterSecret(tempSecret);
        deriveKeyBlock (tempSecret);
    }

    /* 
     * Step 1) Stretch the preMaster secret and include enough random
     * data to generate a unique value.
     */
    private byte[] computeMasterSecret (byte[] preMaster)
    {
        byte secret[] = new byte[48];

        if (debugLog != null && Debug.isEnabled(decodeLiteral(""))) {
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(decodeLiteral(""));
                System.out.println(decodeLiteral(""));
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                encoder.encodeBuffer(preMaster, buffer);
                System.out.println(buffer.toString(decodeLiteral("")));
            } 
            catch (IOException e) {}
        }

        // SSLv3 derivation, except for the two suites named below
        if ((version.code < ProtocolVersion.TLS_V1.code) &&
             !cipherSuite.toString().equals(decodeLiteral(""))
            && !cipherSuite.toString().equals(decodeLiteral(""))) {
            for (int i = 0; i < 3; i++) {
                byte temp = (byte) ('A' + i);

                for (int j = 0; j <= i; j++)
                    sha1Digest.update(temp);

                sha1Digest.update(preMaster);
                sha1Digest.update(clientRandom.bytes);
                sha1Digest.update(serverRandom.bytes);

                md5Digest.update(preMaster);
                md5Digest.update(sha1Digest.digest());

                System.arraycopy(md5Digest.digest(), 0, secret, 16 * i, 16);
            }
        }
        // TLS PRF
        else
            prfFirst(preMaster, TLSPrf.MASTER_SECRET_LABEL, secret);

        return secret;
    }

    /* 
     * TLS PRF seeded with the client random before the server random.
     *
     * @param master - secret being stretched
     * @param seed - seed used to generate random data
     */
    private void prfFirst (byte[] master, byte[] seed, byte[] secret)
    {
        TLSPrf.tlsPrf(md5Digest, sha1Digest, master, seed, 
		      clientRandom.bytes, serverRandom.bytes, secret);
    }

    /*
     * TLS PRF seeded with the server random before the client random.
     */
    private void prfSecond (byte[] master, byte[] seed, byte[] secret)
    {
        TLSPrf.tlsPrf(md5Digest, sha1Digest, master, seed, 
		      serverRandom.bytes, clientRandom.bytes, secret);
    }

    /* 
     * Step 2) Partition the generated master secret into CipherSuite
     * specific key material 
     *
     * @param master - input used to generate key
     */
    void deriveKeyBlock (byte[] master)
    {
        int macSize = cipherSuite.macAlgorithm.macLength;
        boolean expanded = cipherSuite.hasExpandedKey;
        CipherSuite.BulkCipher cipher = cipherSuite.bulkCipher;
        int keyLength = cipher.keyLength;
        int ivSize = cipher.ivLength;

        int keySize = ((macSize + keyLength + (expanded ? 0 : ivSize)) * 2);
        byte keyBlock[] = new byte[keySize];

        // SSLv3 derivation, except for the two suites named below
        if ((version.code < ProtocolVersion.TLS_V1.code) &&
             !cipherSuite.toString().equals(decodeLiteral(""))
            && !cipherSuite.toString().equals(decodeLiteral("")))
        {
            int x = 0;
            for (int i = keySize; i > 0; i -= 16, x++) {
                byte tempByte = (byte) ('A' + x);

                for (int j = 0; j <= x; j++)
                    sha1Digest.update(tempByte);

                // Stretch master secret and randomly generated data
                sha1Digest.update(master);
                sha1Digest.update(serverRandom.bytes);
                sha1Digest.update(clientRandom.bytes);

                md5Digest.update(master);
                md5Digest.update(sha1Digest.digest());
                System.arraycopy(md5Digest.digest(), 0, keyBlock, 16 * x,
                        Math.min(i, 16));
            }
        }
        // TLS PRF
        else
            prfSecond(master, TLSPrf.KEY_EXPANSION_LABEL, keyBlock);

        clientMac = new byte[macSize];
        serverMac = new byte[macSize];

        // Extract MAC keys from secret
        System.arraycopy(keyBlock, 0, clientMac, 0, macSize);
        System.arraycopy(keyBlock, macSize, serverMac, 0, macSize);

        clientWriteKey = new byte[keyLength];
        serverWriteKey = new byte[keyLength];

        // Extract Encryption keys from secret
        System.arraycopy(keyBlock, (2 * macSize), clientWriteKey, 0,
                keyLength);
        System.arraycopy(keyBlock, (2 * macSize) + keyLength, serverWriteKey,
                0, keyLength);

        if (ivSize != 0) {
            clientIv = new byte[ivSize];
            serverIv = new byte[ivSize];
            
            if (!expanded) {
                int offset1 = 2 * (macSize + keyLength);
                int offset2 = offset1 + ivSize;
                System.arraycopy(keyBlock, offset1, clientIv, 0, ivSize);
                System.arraycopy(keyBlock, offset2, serverIv, 0, ivSize);
            }
        }
        else
            clientIv = serverIv = null;

        if (expanded) {
            int expandedKeyLength = cipher.expandedKeyLength;
            
            // SSLv3 derivation, except for the two suites named below
            if ((version.code < ProtocolVersion.TLS_V1.code) &&
                 !cipherSuite.toString().equals(decodeLiteral(""))
                && !cipherSuite.toString().equals(decodeLiteral("")))
            {
                md5Digest.update(clientWriteKey);
                md5Digest.update(clientRandom.bytes);
                md5Digest.update(serverRandom.bytes);

                clientWriteKey = new byte[expandedKeyLength];
                System.arraycopy(md5Digest.digest(), 0, clientWriteKey, 0, expandedKeyLength);

                md5Digest.update(serverWriteKey);
                md5Digest.update(serverRandom.bytes);
                md5Digest.update(clientRandom.bytes);

                serverWriteKey = new byte[expandedKeyLength];
                System.arraycopy(md5Digest.digest(), 0, serverWriteKey, 0, expandedKeyLength);

                if (ivSize != 0) {
                    md5Digest.update(clientRandom.bytes);
                    md5Digest.update(serverRandom.bytes);
                    System.arraycopy(md5Digest.digest(), 0, clientIv, 0, ivSize);

                    md5Digest.update(serverRandom.bytes);
                    md5Digest.update(clientRandom.bytes);
                    System.arraycopy(md5Digest.digest(), 0, serverIv, 0, ivSize);
                }
            }
            // TLS PRF
            else {
                byte[] temp2 = new byte[expandedKeyLength];
                prfFirst(clientWriteKey, TLSPrf.CLIENT_WRITE_KEY_LABEL, temp2);
                clientWriteKey = temp2;
                temp2 = new byte[expandedKeyLength];
                prfFirst(serverWriteKey, TLSPrf.SERVER_WRITE_KEY_LABEL, temp2);
                serverWriteKey = temp2;

                if (ivSize != 0) {
                    temp2 = new byte[2 * ivSize];
                    prfFirst(null, TLSPrf.IV_BLOCK_LABEL, temp2);
                    System.arraycopy(temp2, 0, clientIv, 0, ivSize);
                    System.arraycopy(temp2, ivSize, serverIv, 0, ivSize);
                }
            }
        }

        if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
            synchronized (System.out) 
            {
                try {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    System.out.println(decodeLiteral(""));
                    System.out.println(decodeLiteral(""));

                    encoder.encodeBuffer(clientRandom.bytes, buffer);
                    System.out.println(buffer.toString(decodeLiteral("")));
                    buffer.reset();

                    System.out.println(decodeLiteral(""));
                    encoder.encodeBuffer(serverRandom.bytes, buffer);
                    System.out.println(buffer.toString(decodeLiteral("")));
                    buffer.reset();

                    System.out.println(decodeLiteral(""));
                    encoder.encodeBuffer(master, buffer);
                    System.out.println(buffer.toString(decodeLiteral("")));
                    buffer.reset();

                    System.out.println(decodeLiteral(""));
                    encoder.encodeBuffer(clientMac, buffer);
                    System.out.println(buffer.toString(decodeLiteral("")));
                    buffer.reset();

                    System.out.println(decodeLiteral(""));
                    encoder.encodeBuffer(serverMac, buffer);
                    System.out.println(buffer.toString(decodeLiteral("")));
                    buffer.reset();

                    System.out.println(decodeLiteral(""));
                    encoder.encodeBuffer(clientWriteKey, buffer);
                    System.out.println(buffer.toString(decodeLiteral("")));
                    buffer.reset();

                    System.out.println(decodeLiteral(""));
                    encoder.encodeBuffer(serverWriteKey, buffer);
                    System.out.println(buffer.toString(decodeLiteral("")));
                    buffer.reset();

                    if (clientIv != null) {
                        System.out.println(decodeLiteral(""));
                        encoder.encodeBuffer(clientIv, buffer);
                        System.out.println(buffer.toString(decodeLiteral("")));
                        buffer.reset();

                        System.out.println(decodeLiteral(""));
                        encoder.encodeBuffer(serverIv, buffer);
                        System.out.println(buffer.toString(decodeLiteral("")));
                        buffer.reset();
                    }
                    else
                        System.out.println(decodeLiteral(""));
                }
                catch (IOException e) {}
            }
    }

    /**
     * Convenience method for constructing an SSLException.
     */
    static void fail (String message, Throwable cause)
        throws SSLException
    {
        SSLException e = new SSLException(message);
        e.initCause(cause);
        throw e;
    }

    // Returns the first pending task that has not run yet, or null
    Runnable nextPendingTask() {
        if (!pendingTasks.isEmpty()) {
            Iterator i = pendingTasks.values ().iterator();
            while (i.hasNext ()) {
                HandshakeStateBase p = (HandshakeStateBase) i.next ();
                if (p.getStatus() == 0)
                    return (Runnable) p;
            }
        }
        return null;
    }

    /**
     * Handshake step run on unwrap.
     */
    abstract ProtoSSLEngineResult.Status unwrap() throws IOException;

    /**
     * Handshake step run on wrap.
     */
    abstract ProtoSSLEngineResult.Status wrap() throws IOException;

    /**
     * Whether the last record ended in a partial handshake message
     */
    boolean isIncomplete ()
    {
        return incomplete;
    }

    /**
     * Checks the status of a pending task.
     * @throws IOException (or subclass) if task completed abnormally
     */
    boolean checkTask(String name) throws IOException
    {
        HandshakeStateBase p = (HandshakeStateBase) pendingTasks.get(name);
        if (p != null) {
            switch (p.getStatus()) {
                case 0: // not run yet
                    return false;
                case 1: // finished
                    return true;
                case 2: // failed
                    IOException ex = p.getError();
                    if (ex == null)
                        ex = new IOException(name+decodeLiteral(""));
                    throw ex;
            }
        }
        return true;
    }

    /**
     * Method to get printable version of state.
     */
    String stateName(int state) {
        String  name = "";

        switch (state) {
            case -1:
                name = decodeLiteral("");
                break;

            case 2:
                name = decodeLiteral("");
                break;

            case 3:
                name = decodeLiteral("");
                break;

            case 11:
                name = decodeLiteral("");
                break;

            case 12:
                name = decodeLiteral("");
                break;

            case 14:
                name = decodeLiteral("");
                break;

            case 15:
                name = decodeLiteral("");
                break;

            case 16:
                name = decodeLiteral("");
                break;

            case 18:
                name = decodeLiteral("");
                break;

            case 19:
                name = decodeLiteral("");
                break;

            case 20:
                name = decodeLiteral("");
                break;
        }

        return name;
    }

    void verifyRenegotiationInfo(HandshakeMessage message) throws IOException {
        // A message that is not a ClientHello is taken to be a
        // ServerHello.

        GenericExtension verifyData;
        if (message instanceof HandshakeMessage.ClientHello)
            verifyData = (GenericExtension)
                ((HandshakeMessage.ClientHello) message).extensions.findByType(ProtocolId.RENEGOTIATION_INFO);
        else
            verifyData = (GenericExtension)
                ((HandshakeMessage.ServerHello) message).extensions.findByType(ProtocolId.RENEGOTIATION_INFO);

        if (verifyData == null) {
            if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                System.out.println(decodeLiteral(""));

            connection.fatalError((byte) 40, decodeLiteral(""));
        }

        boolean verifyDataLenOk;
        int verifyDataLen = verifyData.dataLength;

        if (message instanceof HandshakeMessage.ClientHello) {
            // Client hello: only the client's verify data

            if (version.code == ProtocolVersion.SSL_V3.code)
                verifyDataLenOk = (verifyDataLen == 36);
            else
                verifyDataLenOk = (verifyDataLen == 12);
        }
        else {
            // Server hello: client and server verify data

            if (version.code == ProtocolVersion.SSL_V3.code)
                verifyDataLenOk = (verifyDataLen == 72);
            else
                verifyDataLenOk = (verifyDataLen == 24);
        }

        if (verifyDataLenOk == false) {
            if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                System.out.println(decodeLiteral("") +
                        verifyDataLen + decodeLiteral("") + version.name);

            connection.fatalError((byte) 40,
                    decodeLiteral("") +
                    verifyDataLen + decodeLiteral("") + version.name);
        }

        byte[] wholeVerifyData;
        byte[] clientVerifyData;
        byte[] serverVerifyData;
        byte[] unusedClientVerifyData;
        byte[] unusedServerVerifyData;

        if (message instanceof HandshakeMessage.ClientHello) {

            // Get the data sent in the hello message

            wholeVerifyData = new byte[verifyDataLen];
            System.arraycopy(verifyData.data, 0,
                    wholeVerifyData, 0, verifyDataLen);

            unusedClientVerifyData = new byte[verifyDataLen];

            // Compare
            if (! Arrays.equals(connection.getClientVerifyData(), wholeVerifyData)) 
            {
                if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                    System.out.println(decodeLiteral(""));

                connection.fatalError((byte) 40,
                        decodeLiteral(""));
            }
        }
        else {

            // Split the verify data into its client and server halves.

            // Put the client's data in one array
            clientVerifyData = new byte[verifyDataLen/2];
            System.arraycopy(verifyData.data, 0,
                    clientVerifyData, 0, verifyDataLen/2);

            // Put the server's data in another
            serverVerifyData = new byte[verifyDataLen/2];
            System.arraycopy(verifyData.data, verifyDataLen/2,
                    serverVerifyData, 0, verifyDataLen/2);

            unusedClientVerifyData = new byte[verifyDataLen/2];
            unusedServerVerifyData = new byte[verifyDataLen/2];

            byte[] lastClientVerifyData = connection.getClientVerifyData();
            byte[] lastServerVerifyData = connection.getServerVerifyData();

            // Check if the client part matches what we made
            if (! Arrays.equals(lastClientVerifyData, clientVerifyData))
            {
                if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                    System.out.println(decodeLiteral(""));

                connection.fatalError((byte) 40,
                        decodeLiteral(""));
            }

            // Check if the server part matches what we made
            if (! Arrays.equals(lastServerVerifyData, serverVerifyData))
            {
                if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
                    System.out.println(decodeLiteral(""));

                connection.fatalError((byte) 40,
                        decodeLiteral(""));
            }
        }

        if (debugLog != null && Debug.isEnabled(decodeLiteral("")))
            System.out.println(decodeLiteral(""));
    }

    // XOR-decodes an obfuscated string literal
    static private String decodeLiteral(String param1) {
        char obfCharArray[] = param1.toCharArray();
        final int oCALength = obfCharArray.length;
        int counter = 0;
        do {
            switch (counter%5) {
                 case 0: obfCharArray[counter] = (char) (obfCharArray[counter]^107); break;
                 case 1: obfCharArray[counter] = (char) (obfCharArray[counter]^102); break;
                 case 2: obfCharArray[counter] = (char) (obfCharArray[counter]^62); break;
                 case 3: obfCharArray[counter] = (char) (obfCharArray[counter]^23); break;
                 default: obfCharArray[counter] = (char) (obfCharArray[counter]^43);
            }
            counter++;
        } while (counter < oCALength);
        return new String(obfCharArray);
    }

    /**
     * Task that derives the key block from the given master secret.
     */
    class KeyDerivationTask
      extends HandshakeStateBase
      implements Runnable
    {
      static final String tag = "";
      
      private byte[] keyBlock;

      KeyDerivationTask(byte[] keyBlock) {
	this.keyBlock = keyBlock;
      }

      public void run() 
      {
	if (status == 0) {
	  HandshakeEngine.this.deriveKeyBlock(keyBlock);
	  status = 1;
	  if (Debug.isEnabled(decodeLiteral("")))
	    Debug.printlnTagged(Debug.tag, decodeLiteral(""));
	}
      }
    
      // XOR-decodes an obfuscated string literal
      private String decodeLiteral(String param1){
          char obfCharArray[] = param1.toCharArray();
          final int oCALength = obfCharArray.length;
          int counter = 0;
          do {
              switch (counter%5) {
                   case 0: obfCharArray[counter] = (char) (obfCharArray[counter]^91); break;
                   case 1: obfCharArray[counter] = (char) (obfCharArray[counter]^18); break;
                   case 2: obfCharArray[counter] = (char) (obfCharArray[counter]^80); break;
                   case 3: obfCharArray[counter] = (char) (obfCharArray[counter]^11); break;
                   default: obfCharArray[counter] = (char) (obfCharArray[counter]^34);
              }
              counter++;
          } while (counter < oCALength);
          return new String(obfCharArray);
    }
    }
}
