/*
 * Implements a TLS engine over caller-supplied byte buffers, driven by a state machine held in the
 * state field. Outgoing handshake, alert and application records are built and queued in a
 * PacketBuffer (recordLayer), and the wrap methods copy them into the caller's network buffer.
 * Incoming records go through unwrapRecords, which decrypts, checks the MAC and then routes each
 * record by type to the handshaker, the alert reader or the caller's application buffers. A
 * HandshakeEngine is created per handshake and dropped once the session is established; a later
 * handshake record or beginHandshake builds a new one for renegotiation. Errors funnel through
 * handleException and fatalError, which record the first failure in handshakeError, queue an alert
 * and move the engine toward STATE_CLOSED.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.compat.ByteBufferInputStream;
import com.ibm.compat.MultiBufferInputStream;

final class SSLEngineImpl extends ProtoSSLEngine implements Connection
{       
    /**
     * The numeric order matters: sendAlert treats any value at or above STATE_CLOSED as closed,
     * and the EOF branch of unwrapRecords counts values at or below STATE_INITIAL as still in the
     * first handshake, which is only STATE_INITIAL itself.
     */
    private static final int STATE_INITIAL = 1;
    private static final int STATE_ESTABLISHED = 2;
    private static final int STATE_HANDSHAKING = 3;
    private static final int STATE_FINISHING = 4;
    private static final int STATE_INBOUND_CLOSED = 5;
    private static final int STATE_OUTBOUND_CLOSED = 6;
    private static final int STATE_CLOSING = 7;
    private static final int STATE_CLOSED = 8;
    
    /**
     * Upper bound on plaintext bytes that wrapAppData takes from the caller in one call; it is
     * also what getApplicationBufferSize reports.
     */
    private static final int MAX_APP_DATA_SIZE = 16384;
    /**
     * Capacity of the PacketBuffer built in initialize and the value getPacketBufferSize reports;
     * it is 2048 bytes larger than MAX_APP_DATA_SIZE.
     */
    private static final int MAX_PACKET_SIZE = 18432;

    /**
     * Set only by the three-argument constructor, so an engine built without peer details reports
     * a null host and port 0.
     */
    private String peerHost;
    private int peerPort;

    /**
     * Values kept in clientAuthMode; setNeedClientAuth and setWantClientAuth both overwrite that
     * one field, so the last call wins and NEED and WANT are never set together.
     */
    static final byte CLIENT_AUTH_NONE = 0;
    static final byte CLIENT_AUTH_WANT = 1;
    static final byte CLIENT_AUTH_NEED = 2;

    /**
     * Class setup decides sendRenegotiationScsv once for every engine, from a system property read
     * inside a privileged block, and logs the split-data and SCSV settings when the relevant debug
     * option is on.
     */
    static
    {
	if (Debug.isEnabled(decodeString("")))
	{
	    if (DebugFlags.splitAppData)
	    {
		Debug.printlnTagged(Debug.tag, decodeString(""));
	    }
	    else
	    {
		Debug.printlnTagged(Debug.tag, decodeString(""));
	    }
	}
	// The property is read under doPrivileged so the lookup works even when the calling code lacks
	// permission to read system properties.
	String value = (String)AccessController.doPrivileged(new PrivilegedAction()
	{
	    public final Object run()
	    {
		return System.getProperty(decodeString(""));
	    }

            // XORs each char with one of five fixed keys chosen by its index modulo 5; the keys
            // differ from those of the outer class's decodeString. Because XOR is its own inverse,
            // running the routine twice returns the input.
            private final static String decodeString(String encoded)
            {
                char[] chars = encoded.toCharArray();
                int index = 0;
                do
                {
                    switch(index % 5)
                    {
                        case 0:
                            chars[index] = (char)(chars[index] ^ 21);
                            break;
                        case 1:
                            chars[index] = (char)(chars[index] ^ 110);
                            break;
                        case 2:
                            chars[index] = (char)(chars[index] ^ 40);
                            break;
                        case 3:
                            chars[index] = (char)(chars[index] ^ 85);
                            break;
                        default:
                            chars[index] = (char)(chars[index] ^ 112);
                    }
                }
                while (++index < chars.length);
                return new String(chars);
            }
	});
	// If the property is absent, SCSV sending stays on; if it is present, it is turned off only
	// when the value matches one fixed string, ignoring case.
	if (value != null)
	{
	    sendRenegotiationScsv = !value.equalsIgnoreCase(decodeString(""));
	}
	else
	{
	    sendRenegotiationScsv = true;
	}
	if (Debug.isEnabled(decodeString("")))
	{
	    if (SSLEngineImpl.sendRenegotiationScsv)
	    {
		Debug.printlnTagged(Debug.tag, decodeString(""));
	    }
	    else
	    {
		Debug.printlnTagged(Debug.tag, decodeString(""));
	    }
	}
    }
   
    /**
     * Builds an engine with no peer host or port; initialize sets every other field.
     */
    SSLEngineImpl(ConnectionState cs)
    {
	initialize(cs);
    }
    
    SSLEngineImpl(ConnectionState cs, String s, int i)
    {
	peerHost = s;
	peerPort = i;
	initialize(cs);
    }
    
    /**
     * The role can change only before the first handshake and before the handshaker has built up
     * any state; every other case throws IllegalArgumentException.
     */
    public synchronized void setUseClientMode(boolean b)
    {
	switch (state)
	{
	case STATE_INITIAL:
	    if (handshaker.hasState())
	    {
		throw new IllegalArgumentException(decodeString(""));
	    }
	    // serverMode is the inverse of the client-mode flag. The handshaker is rebuilt only when
	    // the role really changes, so repeating the same call keeps the existing handshaker.
	    boolean v = !b;
	    if (serverMode != v)
	    {
		serverMode = v;
		createHandshaker();
	    }
	    break;
	default:
	    if (Debug.isEnabled(decodeString("")))
	    {
		Debug.printlnTagged(Debug.tag, decodeString("")+state);
	    }
	    throw new IllegalArgumentException(decodeString(""));
	}
    } 
    
    /**
     * A fresh engine in STATE_INITIAL counts as handshaking even though no message has been
     * exchanged yet.
     */
    public boolean isHandshaking()
    {
        if (state == STATE_INITIAL || state == STATE_HANDSHAKING)
            return true;
        else
            return false;
    }

    
    /**
     * The order matters: createHandshaker comes last because it reads context, cipherSuites,
     * protocols, state and serverMode. serverMode is still false here, so a new engine starts as a
     * client until setUseClientMode(false) is called.
     */
    private void initialize(ConnectionState cs)
    {
	context = cs;
	cipherSuites = CipherSuiteList.getAlternate();
	protocols = new ProtocolList(cs.protocols);
	// With the null session and the null cipher and MAC, records pass unprotected until
	// activateReadState and activateWriteState install the negotiated keys.
	session = JsseSession.NULL_SESSION;
	state = STATE_INITIAL;   
	readCipher = BaseCipher.NULL_CIPHER;
	readState = SSLMac.NULL;
	writeCipher = BaseCipher.NULL_CIPHER;
	writeState = SSLMac.NULL;
	// This lock guards record writing and the write cipher state. It is separate from the engine's
	// own monitor, which guards state changes.
	lock = new Object();
	recordLayer = new PacketBuffer(getPacketBufferSize());
	reader = new SslInputStream(this);
	writer = new AppOutputStream(this);
	createHandshaker();
    }

    private synchronized int getState()
    {
	return state;
    }

    /**
     * checkError returns true only in a closed or closing state with no recorded error; if an
     * error was recorded it throws that error wrapped instead, so either way a closed engine
     * raises an IOException here.
     */
    public void ensureOpen() throws IOException
    {
	if (checkError() || getState() == STATE_CLOSED)
	{
	    throw new IOException(decodeString(""));
	}
    }

    public void processRecord(InputRecord ir) throws IOException
    {
    }

    public boolean isClosed()
    {
	return getState() == STATE_CLOSED;
    }

    public Object getLock()
    {
	return lock;
    }

    private synchronized void setState(int i)
    {
	state = i;
    }

    /**
     * The MAC and cipher are set on each record just before it is serialized, so a record always
     * uses whichever write state is active at that moment. The first application_data record
     * written clears initialWrite, which allows shouldSplitAppData to return true afterwards.
     */
    public void writeRecord(OutgoingRecord out) throws IOException
    {
	synchronized (lock)
	{
	    if (!out.isEmpty())
	    {
		out.setMac(writeState);
		out.setCipher(writeCipher);
		out.writeTo(recordLayer);
		recordLayer.flush();
		// 23 = application_data
		if (initialWrite && out.getType() == 23)
		{
		    initialWrite = false;
		}
	    }
	}
    }

    /**
     * Splitting applies only to TLS 1.0 and earlier, only when the write cipher uses an IV, only
     * after the first application record since the last activateWriteState, and only when the
     * debug flag is set.
     */
    public boolean shouldSplitAppData()
    {
	synchronized (lock)
	{
	    if (protocolVersion.code <= ProtocolVersion.TLS_V1.code)
	    {
	        return writeCipher.usesIv() && !initialWrite && DebugFlags.splitAppData;
	    }
	    else
	    {
	        return false;
	    }
	}
    }

    /**
     * In the four active states there is nothing to report. After that, a closed engine with no
     * stored error returns true, and one with an error throws a new SSLException that carries the
     * stored error as its cause.
     */
    public boolean checkError() throws IOException
    {
	switch (getState())
	{
	case STATE_INITIAL:
	case STATE_HANDSHAKING:
	case STATE_FINISHING:
	case STATE_ESTABLISHED:
	    return false;
	}
	
	if (handshakeError == null)
	{
	    return true;
	}

	SSLException se = new SSLException(decodeString("")+handshakeError);
	se.initCause(handshakeError);
	throw se;
    }

    /**
     * Reads one record from src, decrypts it, verifies its MAC and acts on its type. Application
     * data is copied into dst. The result counts the src bytes consumed and the plaintext bytes
     * delivered. Underflow and overflow rewind every src buffer to its saved position, so the
     * caller can retry with more input or more room.
     */
    private ProtoSSLEngineResult unwrapRecords(InputRecord reader, ByteBuffer[] src, ByteBuffer[] dst)
    throws IOException
    {
	ProtoSSLEngineResult.Status stat = null;
	int inbytes = 0;
	int outbytes = 0;
	Object in = null;
	InputStream boundedin;

	// Total room in all dst buffers; used below to decide whether a decrypted record can fit.
	int appLength = 0;
	for (int j = 0; j < dst.length; j++)
	{
	    appLength += dst[j].remaining();
	}
	
	//Save original positions in case of a BUFFER_OVERFLOW
	int[] prevpos = null;
	// A single source buffer gets a plain stream; several are read as one continuous stream, and
	// every start position is saved for rewinding.
	if (src.length == 1)
	{
	    boundedin = new ByteBufferInputStream(src[0]);
	    prevpos = new int[1];
	    prevpos[0] = src[0].position();
	}
	else
	{
	    boundedin = new MultiBufferInputStream(src);
	    prevpos = new int[src.length];
	    for (int p = 0; p < src.length; p++)
	    {
		prevpos[p] = src[p].position();
	    }
	}

	// A closed engine consumes nothing and returns a null status with zero counts.
	if (getState() == STATE_CLOSED)
	{
	    return new ProtoSSLEngineResult(stat, inbytes, outbytes);
	}

	try
	{
	    reader.setAppDataMode(false);
	    // readFrom pulls one whole record from the input into the reader's record. Anything it
	    // writes back, such as an alert, is queued in recordLayer.
	    reader.readFrom(boundedin, recordLayer);
	}
	catch(SSLHandshakeException e)
	{
	    // If output is already queued, the inbound side is closed without close_notify and the
	    // handshake error is passed up so that output can still be wrapped. Otherwise the error
	    // becomes fatal alert 10.
	    if (!recordLayer.isEmpty())
	    {
		closeInboundInternal(false);
		throw(e);
	    }
	    fatalError((byte) 10, e);
	}
	catch(SSLException e)
	{
	    // A BufferUnderflowException cause means the record is not yet complete: the src positions
	    // are restored and BUFFER_UNDERFLOW is returned, so nothing counts as consumed.
	    Throwable nested = e.getCause();
	    if (nested != null && nested instanceof BufferUnderflowException)
	    {
		for (int j = 0; j < src.length; j++)
		{
		    src[j].position(prevpos[j]);
		}
		return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
	    }
	    fatalError((byte) 10, e);
	}
	catch(EOFException e)
	{
	    // Early end of input is reported as a handshake failure in STATE_INITIAL and as a protocol
	    // error in any later state.
	    SSLException ssle;
	    boolean doing_handshake = getState() <= STATE_INITIAL;
	    if (doing_handshake)
	    {
		ssle = new SSLHandshakeException(decodeString(""));
	    }
	    else
	    {
		ssle = new SSLProtocolException(decodeString(""));
	    }
	    throw(ssle);
	}
	
	//Check if dst buffers are large enough to hold decrypted data
	if (reader.wouldOverflow(appLength, readState))
	{
	    // The decrypted record would not fit in dst, so the input is rewound. The IOException
	    // carries a BufferOverflowException cause, which the unwrap methods turn into
	    // BUFFER_OVERFLOW.
	    for (int j = 0; j < src.length; j++)
	    {
		src[j].position(prevpos[j]);
	    }
	    throw (IOException) new IOException().initCause(new BufferOverflowException());
	}

	try
	{
	    // Decryption comes before the MAC check. A padding failure is raised as fatal alert 20,
	    // the same alert as a MAC mismatch on a non-handshake record.
	    reader.decrypt(readCipher);
	}
	catch(BadPaddingException e)
	{
	    fatalError((byte) 20, decodeString(""), e);
	}
		
	// A failed MAC on a handshake record sends alert 40, and on any other record alert 20.
	// fatalError always throws, so the switch below is never reached with an unverified record.
	if (!reader.verifyMac(readState))
	{
	    // 22 = handshake
	    if (reader.getType() == 22)
	    {
		fatalError((byte) 40, decodeString(""));
	    }
	    else
	    {
		fatalError((byte) 20, decodeString(""));
	    }
	}

	// State changes below happen under the engine monitor, the same one used by the synchronized
	// setters and getState/setState.
	synchronized (this)
	{
	    switch (reader.getType())
	    {
	    case 20: // change_cipher_spec
		// A change_cipher_spec record is accepted only during a handshake, and only when its body
		// is exactly one byte equal to 0x01.
		if (!(state == STATE_INITIAL || state == STATE_HANDSHAKING) || reader.available() != 1 || reader.read() != 0x01)
		{
		    fatalError((byte) 10, decodeString("")+state);
		}			    
		activateReadState();
		// ccsReceived stays set until the next handshake record; application data arriving between
		// them is rejected below.
		ccsReceived = true;
		stat = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		break;

	    case 21: // alert
		if (Debug.isEnabled(decodeString("")))
		{
		    Debug.printlnTagged(Debug.tag, decodeString(""));
		}
		stat = readAlert(reader);
		break;
	    
	    case 22: // handshake
		// A handshake record after establishment starts a renegotiation. Because state is set to
		// STATE_HANDSHAKING first, createHandshaker builds the new handshaker with reneg set to
		// true.
		if (state == STATE_FINISHING || state == STATE_ESTABLISHED)
		{
		    state = STATE_HANDSHAKING;
		    createHandshaker();
		}
		ccsReceived = false;

		try
		{
		    handshaker.processRecord(reader);
		}
		catch(IOException ioe)
		{
		    throw(ioe);
		}
		// After the record is processed, handshaker.wrap reports what the handshake needs next.
		stat = handshaker.wrap();
		
		// The handshake is complete but its last records are still queued, so the caller is told
		// to wrap first. handshakeFinished lets a later wrap finish the switch to
		// STATE_ESTABLISHED.
		if (stat == ProtoSSLEngineResult.Status.HS_FINISHED && !recordLayer.isEmpty())
		{
		    handshakeFinished = true;
		    stat = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		}
		
		// On completion the session is taken from the handshaker, and the handshaker is released.
		// From then on getDelegatedTask returns null and getHandshakeStatus reports
		// NOT_HANDSHAKING.
		if (stat == ProtoSSLEngineResult.Status.HS_FINISHED)
		{
		    session = handshaker.getSession();
		    lastSessionId = session.getSessionId();
		    handshaker = null;
		    state = STATE_ESTABLISHED;
		}
		break;

	    case 23: // application_data
		// The first application record after establishment moves the engine to STATE_FINISHING.
		// Data is also accepted mid-renegotiation and after the outbound side has closed; in
		// STATE_INITIAL it is a protocol error.
		if (state == STATE_ESTABLISHED)
		{
		    state = STATE_FINISHING;
		}
		else if (state == STATE_FINISHING || state == STATE_HANDSHAKING
			|| state == STATE_OUTBOUND_CLOSED || state == STATE_CLOSING)
		{
		    // nothing
		}
		else
		{
		    throw new SSLProtocolException(decodeString("")+state);
		}

		if (ccsReceived)
		{
		    throw new SSLProtocolException(decodeString(""));
		}

		// Application mode is switched on before available() is read, so avail counts plaintext
		// payload bytes.
		reader.setAppDataMode(true);
		int avail = reader.available();

		if (dst.length == 1) //single buffer unwrap
		{
		    // The earlier wouldOverflow check covers the whole dst; this check covers the single
		    // buffer against the actual payload length.
		    if (dst[0].remaining() < avail)
		    {
			src[0].position(prevpos[0]);
			throw (IOException) new IOException().initCause(new BufferOverflowException());
		    }

		    int pos = dst[0].position();
		    byte[] tempbuff;
		    
		    // A heap buffer is filled straight through its backing array without moving its
		    // position; a direct buffer goes through a temporary array, and put does move its
		    // position.
		    if (!dst[0].isDirect())
		    {
		        reader.read(dst[0].array(), pos + dst[0].arrayOffset(), avail);
		    }
		    else
		    {
		        tempbuff = new byte[reader.available()];
			reader.read(tempbuff,0,tempbuff.length);
			dst[0].put(tempbuff,0,tempbuff.length);
		    }
		    
		    
		    // Either way dst ends up framing exactly the new plaintext. For example, pos 100 and
		    // avail 30 leave position 100 and limit 130, ready for the caller to read.
		    dst[0].limit(pos + avail);
		    dst[0].position(pos);
		    stat = ProtoSSLEngineResult.Status.OK;
		    outbytes = avail;
		}
		else
		{
		    // With several dst buffers, the total free space is checked against the payload before
		    // any copy, so a failure leaves every dst untouched.
		    int freeBuffersLength = 0;
		    boolean direct = false;
		    
		    for (int j = 0; j < dst.length; j++)
		    {
			freeBuffersLength += dst[j].remaining();
		    }
		    
		    if (freeBuffersLength < avail)
		    {
			for (int j = 0; j < src.length; j++)
			{
			    src[j].position(prevpos[j]);
			}
			throw (IOException) new IOException().initCause(new BufferOverflowException());
		    }
		    
		    // If any one buffer is direct, the whole copy takes the temporary-array path below.
		    for (int i = 0; i < dst.length; i++)
		    {
			direct = dst[i].isDirect();
			if (direct)
			{
			    break;
			}
		    }

		    int[] p = new int[dst.length];

		    for (int i = 0; i < dst.length; i++)
		    {
			p[i] = dst[i].position();
		    }
		    
		    int outavail = avail;

		    // Buffers are filled in order, and each is trimmed to the bytes it received. For
		    // example, a payload of 50 over two buffers with 40 free each gives windows of 40 and
		    // 10 bytes.
		    if (!direct)
		    {
			for (int i = 0; i < dst.length; i++)
			{
			    p[i] = dst[i].position();
			    int remaining = dst[i].remaining();
			    if (remaining > outavail)
			    {
				remaining = outavail;
			    }
			    if (outavail > 0)
			    {
				reader.read(dst[i].array(), p[i] + dst[i].arrayOffset(), remaining);
				dst[i].limit(p[i] + remaining);
				dst[i].position(p[i]);
				outavail -= remaining;
			    }
			    else
			    {
				// Buffers after the payload runs out get limit equal to position, so they show no
				// data.
				dst[i].limit(dst[i].position());
			    }
			}
		    }
		    else
		    {
			// The direct path copies the whole payload into one array and then spreads it across
			// the buffers in order, framing each buffer's share the same way as the heap path.
			byte [] tempbuff = new byte[reader.available()];
                	reader.read(tempbuff,0,tempbuff.length);
			
			int pos = 0;
			
			for (int i = 0; i < dst.length; i++)
			{
			    int len = dst[i].remaining();
			    
                	    p[i] = dst[i].position();
			    
			    if (tempbuff.length - pos < len)
			    {
				len = tempbuff.length - pos;
			    }
			    
			    dst[i].put(tempbuff,pos,len);
			    pos += len;
			    dst[i].limit(dst[i].position());
			    dst[i].position(p[i]);
			}
		    }

		    stat = ProtoSSLEngineResult.Status.OK;
		    outbytes = avail;
		}
	    }
	}
	
	// Bytes consumed are measured as how far each src position moved during the read, summed over
	// all buffers.
	for (int j = 0; j < src.length; j++)
	{
	    inbytes += src[j].position() - prevpos[j];
	}
	ProtoSSLEngineResult result = new ProtoSSLEngineResult(stat, inbytes, outbytes);
	return result;
    }
  
    public SslInputStream getReader()
    {
	return reader;
    }
    
    /**
     * Builds a handshaker for the current role. It counts as a renegotiation only when state is
     * already STATE_HANDSHAKING, which is the case when beginHandshake or a handshake record
     * started it.
     */
    private void createHandshaker()
    {
	boolean reneg = false;
	if (state == STATE_HANDSHAKING)
	{   
	    reneg = true;
	    if (Debug.isEnabled(decodeString("")))
	    {
		Debug.printlnTagged(Debug.tag, currentThreadName()+decodeString(""));
	    }
	}

	if (serverMode)
	{
	    handshaker = new ServerHandshake(this, context, protocols, clientAuthMode, reneg);
	}
	else
	{
	    handshaker = new ClientHandshaker(this, context, protocols, reneg);
	}
	
	// With delegateTasks set, slow handshake work is handed to the caller through getDelegatedTask
	// instead of being run inside wrap or unwrap.
	handshaker.delegateTasks = true;
	// An initial client handshake adds the renegotiation info entry when SCSV sending is on. A
	// renegotiation removes it from a list that already contains the SCSV. In every other case the
	// configured suites are used as they are.
	if (!serverMode && sendRenegotiationScsv && !reneg)
	{
	    handshaker.suiteFilter = cipherSuites.addRenegotiationInfo();
	}
	else if (reneg && cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV))
	{
	    handshaker.suiteFilter = cipherSuites.removeRenegotiationInfo();
	}
	else
	{
	    handshaker.suiteFilter = cipherSuites;
	}
	
	handshaker.setEnableSessionCreation(enableSessionCreation);
	// A renegotiation keeps the protocol version already in use for its outgoing records.
	if (state == STATE_HANDSHAKING)
	{
	    handshaker.outputBuffer.record.setProtocolVersion(protocolVersion);
	}
	handshakeFinished = false;
    }

    /**
     * Readies a handshake without replacing an active one. STATE_HANDSHAKING returns at once,
     * STATE_FINISHING gets a fresh handshaker, and any closed state throws SocketException.
     */
    private synchronized void prepareHandshake() throws IOException
    {
	switch (state)
	{
	case STATE_INITIAL:
	    break;
	case STATE_FINISHING:
	    createHandshaker();
	    break;
	case STATE_HANDSHAKING:
	    return;
	default:
	    throw new SocketException(decodeString(""));
	}

	// A client always speaks first. A server sends a message only outside STATE_INITIAL and then
	// resets its handshake hash, so that message is left out of the hash.
	if (!handshaker.hasState())
	{
	    if (handshaker instanceof ClientHandshaker)
	    {
		handshaker.sendHandshakeMessage();
	    }
	    else
	    {
		if (state != STATE_INITIAL)
		{
		    handshaker.sendHandshakeMessage();
		    handshaker.handshakeHash.reset();
		}
	    }
	}
    }

    /**
     * Sends the alert at level 1, the warning level used in readAlert.
     */
    public void sendWarning(byte alert) throws IOException
    {
	sendAlert((byte) 1, alert);
    }

    public synchronized void fatalError(byte alert, String msg) throws SSLException
    {
	fatalError(alert, msg, null);
    }

    public synchronized void fatalError(byte alert, Throwable cause) throws SSLException
    {
	fatalError(alert, null, cause);
    }

    /**
     * Every call ends by throwing handshakeError. The first call closes inbound without
     * close_notify, tries to queue a fatal alert (level 2) and records the error; any later call
     * only closes the engine abruptly. The session is invalidated in either case.
     */
    public synchronized void fatalError(byte alert, String msg, Throwable cause) throws SSLException
    {
	session.invalidate();

	if (handshakeError == null)
	{
	    closeInboundInternal(false);

	    try
	    {
		sendAlert((byte) 2, alert);
	    }
	    catch(IOException e)
	    {
		// If the alert cannot be written and nothing is queued, there is nothing left for wrap to
		// send, so the engine closes at once.
		if (recordLayer.isEmpty())
		{
		    closeAbruptly();
		}
	    }
	    // An SSLException cause is kept as it is; anything else is turned into an exception that
	    // matches the alert code.
	    if (cause instanceof SSLException)
	    {
		handshakeError = (SSLException)cause;
	    }
	    else
	    {
		handshakeError = BaseSocket.createException(alert, cause, msg);
	    }
	}
	else
	{
	    closeAbruptly();
	}
	throw(handshakeError);
    }

    /**
     * Closes both directions with no close_notify and sets STATE_CLOSED, which every wrap and
     * unwrap then answers with CLOSED.
     */
    void closeAbruptly()
    {
	if (Debug.isEnabled(decodeString("")))
	{
	    Debug.printlnTagged(Debug.tag, decodeString(""));
	}
	closeInboundInternal(false);
	closeOutboundInternal(false);
	state = STATE_CLOSED;
    }

    /**
     * Queues a two-byte alert record (level, then description) in recordLayer; wrap later copies
     * it to the caller. Nothing is queued once the engine is closed.
     */
    private void sendAlert(byte level, byte desc) throws IOException
    {
        if (state >= STATE_CLOSED)
	{
	    return;
	}

	// 21 = alert
	OutgoingRecord out = new OutgoingRecord((byte) 21);
	out.setProtocolVersion(protocolVersion);
	boolean dbg = Debug.isEnabled(decodeString(""));

	if (dbg)
	{
	    Debug.printlnTagged(Debug.tag, currentThreadName()+decodeString("")+protocolVersion+decodeString(""));
	    if (level == 2)
	    {
		Debug.printTagged(Debug.tag, decodeString(""));
	    }
	    else if (level == 1)
	    {
		Debug.printTagged(Debug.tag, decodeString(""));
	    }
	    else
	    {
		Debug.printTagged(Debug.tag, decodeString("")+(0xFF & level)+decodeString(""));
	    }
	    Debug.printlnTagged(Debug.tag, decodeString("")+BaseSocket.alertName(desc));
	}

	out.write(level);
	out.write(desc);

	try
	{
	    // Alert records are protected with the current write cipher and MAC, as writeRecord sets
	    // them.
	    writeRecord(out);
	}
	catch(IOException e)
	{
	    if (dbg)
	    {
		Debug.printlnTagged(Debug.tag, decodeString("")+e);
	    }
	    throw(e);
	}
	// Set only after a successful write; the close methods check it so that no close_notify
	// follows an alert already sent.
	alertSent = true;
    }

    /**
     * Installs the handshaker's negotiated read cipher and MAC. This is allowed only during a
     * handshake; a missing algorithm is wrapped in an SSLException.
     */
    private void activateReadState() throws SSLException
    {
	if (state == STATE_INITIAL || state == STATE_HANDSHAKING)
	{
	    try
	    {
		readCipher = handshaker.createReadCipher();
		readState = handshaker.createReadMac();
	    }
	    catch (NoSuchAlgorithmException e)
	    {
		throw((SSLException)new SSLException(decodeString("")).initCause(e));
	    }
	}
	else
	{
	    throw new SSLProtocolException(decodeString(""));
	}
    }
    
    public void activateWriteState() throws SSLException
    {
	if (state == STATE_INITIAL || state == STATE_HANDSHAKING)
	{
	    try
	    {
		writeCipher = handshaker.createWriteCipher();
		writeState = handshaker.createWriteMac();
	    }
	    catch (NoSuchAlgorithmException e)
	    {
		throw((SSLException)new SSLException(decodeString("")).initCause(e));
	    }
	    // A new write state means the next application record counts as the first again, so
	    // shouldSplitAppData returns false until one has been written.
	    initialWrite = true;
	}
	else
	{
	    throw new SSLProtocolException(decodeString(""));
	}
    }
    
    /**
     * The version is also pushed to the writer's record, so application records built in
     * wrapAppData carry it; alert records take protocolVersion directly.
     */
    public synchronized void setProtocolVersion(ProtocolVersion v)
    {
	protocolVersion = v;
	writer.output.setProtocolVersion(v);
    }

    public SSLSession getSession()
    {
	synchronized (this)
	{
	    return session;
	}
    }

    /**
     * setNeedClientAuth(false) also clears WANT, since both settings share one field. A
     * ServerHandshake that has not started yet picks up the new mode at once.
     */
    public synchronized void setNeedClientAuth(boolean b)
    {
	clientAuthMode = (b) ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE;
	if (handshaker != null && handshaker instanceof ServerHandshake && !handshaker.hasState())
	{
	    ((ServerHandshake)handshaker).setClientAuthMode(clientAuthMode);
	}
    }

    public synchronized boolean getNeedClientAuth()
    {
	return clientAuthMode == CLIENT_AUTH_NEED;
    }

    public synchronized void setWantClientAuth(boolean b)
    {
	clientAuthMode = (b) ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE;
	if (handshaker != null && handshaker instanceof ServerHandshake && !handshaker.hasState())
	{
	    ((ServerHandshake)handshaker).setClientAuthMode(clientAuthMode);
	}
    }

    public synchronized boolean getWantClientAuth()
    {
	return clientAuthMode == CLIENT_AUTH_WANT;
    }

    public synchronized boolean getUseClientMode()
    {
	return !serverMode;
    }

    public String[] getSupportedCipherSuites()
    {
	CipherSuiteList.ensureLoaded();
	return CipherSuiteList.getDefault().getNames();
    }
    
    /**
     * The handshaker's filter follows the same rules as createHandshaker, but only when the
     * handshaker has not started; otherwise the new list takes effect with the next handshaker.
     */
    public synchronized void setEnabledCipherSuites(String[] a)
    {
	cipherSuites = new CipherSuiteList(a);
	if (handshaker != null && !handshaker.hasState())
	{
	    if (serverMode || !sendRenegotiationScsv || state == STATE_HANDSHAKING)
	    {
		handshaker.suiteFilter = cipherSuites;
	    }
	    else
	    {
		handshaker.suiteFilter = cipherSuites.addRenegotiationInfo();
	    }
	}
    }

    /**
     * The renegotiation info entry is stripped, so any entry the engine added itself never shows
     * up in the enabled list.
     */
    public synchronized String[] getEnabledCipherSuites()
    {
	CipherSuiteList suites = cipherSuites;
	suites = suites.removeRenegotiationInfo();
	return suites.getNames();
    }

    public String[] getSupportedProtocols()
    {
	return ProtocolList.getDefaultInstance().toNameArray();
    }
    
    /**
     * Like the cipher suites, the new protocols reach a handshaker only before it has started.
     */
    public synchronized void setEnabledProtocols(String[] protocols)
    {
	this.protocols = new ProtocolList(protocols);
	if (handshaker != null && !handshaker.hasState())
	{
	    handshaker.setParams(this.protocols);
	}
    }

    public synchronized String[] getEnabledProtocols()
    {
	return protocols.toNameArray();
    }

    private static String currentThreadName()
    {
	return Thread.currentThread().getName();
    }    

    /**
     * From STATE_ESTABLISHED or STATE_FINISHING this starts a renegotiation, building the
     * handshaker after the state change so it is marked as one. During a handshake or in
     * STATE_INBOUND_CLOSED nothing changes, and the outbound-closed, closing and closed states
     * throw.
     */
    public void beginHandshake()
    {
	switch (state)
	{
	case STATE_ESTABLISHED:
	case STATE_FINISHING:
	    state = STATE_HANDSHAKING;
	    createHandshaker();
	    break;
	case STATE_OUTBOUND_CLOSED:
	case STATE_CLOSING:
	case STATE_CLOSED:  
	    throw new IllegalStateException(decodeString(""));
	}
    }
    
    /**
     * Wraps one application buffer, or continues the handshake, into buffer. The state picks the
     * path: during a handshake, queued records are drained first; in STATE_FINISHING, data is
     * encrypted; in the closing states, remaining records such as close_notify are flushed until
     * the engine reaches STATE_CLOSED.
     */
    public ProtoSSLEngineResult wrapBuffer(ByteBuffer appData, ByteBuffer buffer) throws SSLException, ReadOnlyBufferException
    {
	ProtoSSLEngineResult result = null;
	
	// during a handshake an appData with nothing remaining counts as none
	if (appData != null && !appData.hasRemaining() && (state == STATE_INITIAL || state == STATE_HANDSHAKING))
	{
	    appData = null;
	}

	// Data in STATE_INITIAL is refused before any handshake has run, so the appData branch in the
	// handshake case below is reached only in STATE_HANDSHAKING.
	if (appData != null && state == STATE_ESTABLISHED)
	{
	    state = STATE_FINISHING;
	}
	else if (appData != null && state == STATE_INITIAL)
	{
	    throw(new SSLProtocolException(decodeString("")));
	}
	
	// The null and read-only checks on the output come after the state change above, so a bad
	// output buffer can still leave the engine in STATE_FINISHING.
	if (buffer == null)
	{
	    throw new NullPointerException();
	}
	
	if (buffer.isReadOnly())
	{
	    throw(new ReadOnlyBufferException());
	}
	
	int byteswritten = 0;
	ProtoSSLEngineResult.Status status = null;

	switch (state)
	{
	case STATE_HANDSHAKING:
	case STATE_INITIAL:
	    // During a renegotiation, application data is still encrypted with the current write
	    // state.
	    if (appData != null)
	    {
		try
		{
		    result = wrapAppData(new ByteBuffer[] { appData }, new ByteBuffer[] { buffer });
		}
		catch (BufferOverflowException e)
		{		
		    if (Debug.isEnabled(decodeString("")))
		    {
			Debug.printTagged(Debug.tag, decodeString("") + e.toString());
			e.printStackTrace();
		    }
		    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
		}
		break;
	    }
	    
	    // A handshaker with state means the handshake is under way. Queued records are delivered
	    // first; only when none are left does the handshake advance.
	    if (handshaker != null && handshaker.hasState())
	    {
		if (!recordLayer.isEmpty())
		{
		    try
		    {
			byteswritten = recordLayer.fill(buffer);
		    }
		    catch (IOException e)
		    {
			if (Debug.isEnabled(decodeString("")))
			{
			    Debug.printTagged(Debug.tag, decodeString("") + e.toString());
			    e.printStackTrace();
			}
			// A BufferOverflowException cause means the caller's buffer is too small for the next
			// record. It is reported as BUFFER_OVERFLOW so the caller can retry with more room.
			if (e.getCause() instanceof BufferOverflowException)
			{
			    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
			}
			else
			{			
			    handleException(e);
			}
		    }
		    // While records remain, the caller must wrap again; the handshake state is not checked
		    // until the queue is empty.
		    if (!recordLayer.isEmpty())
		    {
			status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		    }
		    else
		    {
			// handshakeFinished was set when completion was found with output still queued; now
			// that the queue is empty the session is taken and the engine becomes established.
			if (handshakeFinished)
			{
			    status = ProtoSSLEngineResult.Status.HS_FINISHED;
			    session = handshaker.getSession();
			    lastSessionId = session.getSessionId();
			    handshaker = null;
			    state = STATE_ESTABLISHED;
			}
			else
			{
			    try
			    {
				status = handshaker.wrap();
				// The handshaker finished its own side, so the caller is told to unwrap for the
				// peer's final messages; handshakeFinished lets the next drain complete the
				// switch.
				if (status == ProtoSSLEngineResult.Status.HS_FINISHED)
				{
				    handshakeFinished = true;
				    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				}
			    }
			    catch (IOException e)
			    {
				if (Debug.isEnabled(decodeString("")))
				{
				    Debug.printTagged(Debug.tag, decodeString("") + e.toString());
				    e.printStackTrace();
				}
				handleException(e);
			    }
			}
		    }
		    result = new ProtoSSLEngineResult(status, 0, byteswritten);
		}
		else
		{
		    // With nothing queued, the handshaker's unwrap step is asked for its status before any
		    // newly queued output is copied out. HS_FINISHED with output still left becomes
		    // HS_NEED_WRAP, as in unwrapRecords.
		    try
		    {
			status = handshaker.unwrap();
			byteswritten = recordLayer.fill(buffer);
			if (status == ProtoSSLEngineResult.Status.HS_FINISHED && !recordLayer.isEmpty())
			{
			    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			    handshakeFinished = true;
			}
		    }
		    catch (IOException e)
		    {
			if (Debug.isEnabled(decodeString("")))
			{
			    Debug.printTagged(Debug.tag, decodeString("")+e.toString());
			    e.printStackTrace();
			}
			if (e.getCause() instanceof BufferOverflowException)
			{
			    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
			}
			else
			{
			    handleException(e);
			}
		    }
		    result = new ProtoSSLEngineResult(status, 0, byteswritten);
		}
		break;
	    }
	    
	    //Handshake has not been started
	    try
	    {
		// No handshake has started: a fresh handshaker is built, its first message (if any) is
		// copied out, and the caller is told to unwrap the reply.
		resetHandshake();
		byteswritten = recordLayer.fill(buffer);
		result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, byteswritten);
	    }
	    catch (IOException e)
	    {
		if (Debug.isEnabled(decodeString("")))
		{
		    Debug.printTagged(Debug.tag, decodeString("")+e.toString());
		    e.printStackTrace();
		}
		if (e.getCause() instanceof BufferOverflowException)
		{
		    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
		}
		else
		{
		    handleException(e);
		}
	    }
	    break;

	case STATE_FINISHING:
	    try
	    {
		// With no data, an empty array is passed and wrapAppData reports OK with zero bytes.
		result = wrapAppData(appData == null ? new ByteBuffer[0] : new ByteBuffer[] { appData }, new ByteBuffer[] { buffer });
	    }
	    catch (BufferOverflowException e)
	    {
		result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	    }
	    break;

	// Data is still encrypted after closeOutbound only while outboundDone is false; otherwise, or
	// with no data, control falls through to drain the queued close records.
	case STATE_OUTBOUND_CLOSED:
		if (outboundDone || appData == null || appData.remaining() == 0)
		{
		    //Fall through
		}
		else
		{
		    try
		    {
			result = wrapAppData(new ByteBuffer[] { appData }, new ByteBuffer[] { buffer });
		    }
		    catch (BufferOverflowException e)
		    {		
		        if (Debug.isEnabled(decodeString("")))
			{
			    Debug.printTagged(Debug.tag, decodeString("") + e.toString());
			    e.printStackTrace();
			}
			result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
		    }
		    break;
		}
	case STATE_CLOSING:
	    // The queued records, normally the close_notify alert, are copied out. Once the queue is
	    // empty the engine closes fully and reports CLOSED.
	    if (!recordLayer.isEmpty())
	    {
		try
		{
		    byteswritten = recordLayer.fill(buffer);
		}
		catch (IOException e)
		{
		    if (Debug.isEnabled(decodeString("")))
		    {
			Debug.printTagged(Debug.tag, decodeString("") + e.toString());
			e.printStackTrace();
		    }
		    // A failure while flushing during close ends the engine at once; the error is rethrown
		    // as an SSLException.
		    closeAbruptly();
		    throw((SSLException)new SSLException(e.toString()).initCause(e));
		}
		if (!recordLayer.isEmpty())
		{
		    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		}
		else
		{
		    closeAbruptly();
		    status = ProtoSSLEngineResult.Status.CLOSED;
		}
		result = new ProtoSSLEngineResult(status, 0, byteswritten);
	    }
	    else
	    {
		closeAbruptly();
		result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
	    }
	    break;
	    
	case STATE_CLOSED:
	    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
	    break;
	}
	
	// The result is logged with consumed bytes, produced bytes and status when debugging is on.
	if (Debug.isEnabled(decodeString("")))
	{
	     Debug.printlnTagged(Debug.tag, decodeString("")+result.inBytesConsumed()+decodeString("")+result.outBytesProduced()+decodeString("")+result.getStatus());
	}
	return result;
    } 

    /**
     * The array form of wrapBuffer. Null entries in appData are skipped, and without any remaining
     * input, STATE_FINISHING answers OK with zero counts instead of calling wrapAppData.
     */
    public ProtoSSLEngineResult wrap(ByteBuffer[] appData, ByteBuffer[] buffer)
	throws SSLException, ReadOnlyBufferException
    {
	ProtoSSLEngineResult result = null;
	
	ByteBuffer[] unpacked = appData;
	
	// One non-null buffer with remaining bytes is enough to treat the call as carrying data.
	boolean hasRemaining = false;
	if (appData != null && appData.length > 0)
	{
	    for (int j = 0; j < appData.length; j++)
	    {
		if (appData[j] != null && appData[j].hasRemaining())
		{
		    hasRemaining = true;
		    break;
		}
	    }
	}
	if (hasRemaining)
	{
	    int count = 0;
	    for (int j = 0; j < appData.length; j++)
	    {
		if (appData[j] != null)
		{
		    count++;
		}
	    }
	    // Null entries are dropped while keeping order: l moves on only after a non-null entry.
	    // For example, [a, null, b] gives count 2 and unpacked [a, b].
	    if (count < appData.length)
	    {
		unpacked = new ByteBuffer[count];
		int l = 0;
		for (int i = 0; i < appData.length; i++)
		{
		    if (appData[i] != null)
		    {
			unpacked[l] = appData[i];
		    }
		    else
		    {
			l--;
		    }
		    l++;
		}
	    }
	    if (state == STATE_ESTABLISHED)
	    {
		state = STATE_FINISHING;
	    }
	    else if (state == STATE_INITIAL)
	    {
		throw(new SSLProtocolException(decodeString("")));
	    }
	}
	if (buffer == null || buffer.length == 0)
	{
	    throw new NullPointerException();
	}
   
	// Every output buffer must be non-null and writable before any state-specific work starts.
	for (int j = 0; j < buffer.length; j++)
	{

	    if (buffer[j] == null)
	    {
		throw new NullPointerException();
	    }
	    if (buffer[j].isReadOnly())
	    {
		throw(new ReadOnlyBufferException());
	    }
	}
	
    
	int byteswritten = 0;
	ProtoSSLEngineResult.Status status = null;

	// These cases mirror wrapBuffer and pass the whole output array to recordLayer.fill and
	// wrapAppData.
	switch (state)
	{
	case STATE_HANDSHAKING:
	case STATE_INITIAL:
	    if (hasRemaining)
	    {
		try
		{
		    result = wrapAppData(unpacked, buffer);
		}
		catch (BufferOverflowException e)
		{		        
		    if (Debug.isEnabled(decodeString("")))
		    {
			Debug.printTagged(Debug.tag, decodeString("") + e.toString());
			e.printStackTrace();
		    }
		    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
		}
		break;
	    }
	    
	    if (handshaker != null && handshaker.hasState())
	    {
		if (!recordLayer.isEmpty())
		{
		    try
		    {
			byteswritten = recordLayer.fill(buffer);
		    }
		    catch (IOException e)
		    {
			if (Debug.isEnabled(decodeString("")))
			{
			    Debug.printTagged(Debug.tag, decodeString("") + e.toString());
			    e.printStackTrace();
			}
			if (e.getCause() instanceof BufferOverflowException)
			{
			    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
			}
			else
			{			
			    handleException(e);
			}
		    }
		    if (!recordLayer.isEmpty())
		    {
			status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		    }
		    else
		    {
			if (handshakeFinished)
			{
			    status = ProtoSSLEngineResult.Status.HS_FINISHED;
			    session = handshaker.getSession();
			    lastSessionId = session.getSessionId();
			    handshaker = null;
			    state = STATE_ESTABLISHED;
			}
			else
			{
			    try
			    {
				status = handshaker.wrap();
				if (status == ProtoSSLEngineResult.Status.HS_FINISHED)
				{
				    handshakeFinished = true;
				    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				}
			    }
			    catch (IOException e)
			    {
				if (Debug.isEnabled(decodeString("")))
				{
				    Debug.printTagged(Debug.tag, decodeString("") + e.toString());
				    e.printStackTrace();
				}
				handleException(e);
			    }
			}
		    }
		    result = new ProtoSSLEngineResult(status, 0, byteswritten);
		}
		else
		{
		    try
		    {
			status = handshaker.unwrap();
			byteswritten = recordLayer.fill(buffer);
			if (status == ProtoSSLEngineResult.Status.HS_FINISHED && !recordLayer.isEmpty())
			{
			    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			    handshakeFinished = true;
			}
		    }
		    catch (IOException e)
		    {
			if (Debug.isEnabled(decodeString("")))
			{
			    Debug.printTagged(Debug.tag, decodeString("")+e.toString());
			    e.printStackTrace();
			}
			if (e.getCause() instanceof BufferOverflowException)
			{
			    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
			}
			else
			{
			    handleException(e);
			}
		    }
		    result = new ProtoSSLEngineResult(status, 0, byteswritten);
		}
		break;
	    }
	    
	    //Handshake has not been started
	    try
	    {
		resetHandshake();
		byteswritten = recordLayer.fill(buffer);
		result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, byteswritten);
	    }
	    catch (IOException e)
	    {
		if (Debug.isEnabled(decodeString("")))
		{
		    Debug.printTagged(Debug.tag, decodeString("")+e.toString());
		    e.printStackTrace();
		}
		if (e.getCause() instanceof BufferOverflowException)
		{
		    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
		}
		else
		{
		    handleException(e);
		}
	    }
	    break;

	case STATE_FINISHING:
	    if (hasRemaining)
	    {
		try
		{
		    result = wrapAppData(unpacked, buffer);
		}
		catch (BufferOverflowException e)
		{
		    if (Debug.isEnabled(decodeString("")))
		    {
			Debug.printTagged(Debug.tag, decodeString("") + e.toString());
			e.printStackTrace();
		    }
		    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
		}
		break;
	    }
	    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
	    break;
	    
	// As in wrapBuffer, only data that is still allowed is encrypted; otherwise control falls
	// through to the close flush.
	case STATE_OUTBOUND_CLOSED:
	    if (outboundDone || !hasRemaining)
	    {
		//Fall through
	    }
	    else
	    {
		try
		{
		    result = wrapAppData(unpacked, buffer);
		}
		catch (BufferOverflowException e)
		{
		    if (Debug.isEnabled(decodeString("")))
		    {
			Debug.printTagged(Debug.tag, decodeString("") + e.toString());
			e.printStackTrace();
		    }
		    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
		}
		break;
	    }
	case STATE_CLOSING:
	    if (!recordLayer.isEmpty())
	    {
		try
		{
		    byteswritten = recordLayer.fill(buffer);
		}
		catch (IOException e)
		{
		    if (Debug.isEnabled(decodeString("")))
		    {
			Debug.printTagged(Debug.tag, decodeString("") + e.toString());
			e.printStackTrace();
		    }
		    if (e.getCause() instanceof BufferOverflowException)
		    {
			new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
		    }
		    closeAbruptly();
		    throw((SSLException)new SSLException(e.toString()).initCause(e));
		}
		if (!recordLayer.isEmpty())
		{
		    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		}
		else
		{
		    closeAbruptly();
		    status = ProtoSSLEngineResult.Status.CLOSED;
		}
		result = new ProtoSSLEngineResult(status, 0, byteswritten);
	    }
	    else
	    {
		closeAbruptly();
		result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
	    }
	    break;
	    
	case STATE_CLOSED:
	    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
	    break;
	}
	
	if (Debug.isEnabled(decodeString("")))
	{
	    Debug.printlnTagged(Debug.tag, decodeString("")+result.inBytesConsumed()+decodeString("")+result.outBytesProduced()+decodeString("")+result.getStatus());
	}
	return result;
    } 

    /**
     * Unwraps from one network buffer into one optional application buffer. Closing states and
     * empty input are answered before any record is read; the rest goes to unwrapRecords.
     */
    public ProtoSSLEngineResult unwrapBuffer(ByteBuffer buffer, ByteBuffer appData)
	throws SSLException, ReadOnlyBufferException
    {
	ProtoSSLEngineResult result = null;
	
	// A null or empty input is treated the same way as no input.
	boolean nullOrZeroLength = false;
	if (buffer == null || buffer.remaining() == 0)
	{
	    nullOrZeroLength = true;
	}

	switch(state)
	{
	case STATE_OUTBOUND_CLOSED:
	case STATE_CLOSING:
	    // Once inbound is done or no input is left, queued output is requested with HS_NEED_WRAP;
	    // if nothing is queued, the engine closes and reports CLOSED.
	    if (inboundDone || nullOrZeroLength)
	    {
		if (!recordLayer.isEmpty())
		{
		    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
		}
		else
		{
		    closeAbruptly();
		    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
		}
	    }
	    break;
	case STATE_CLOSED:
	    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
	}
	
	if (nullOrZeroLength)
	{
	    // Outside STATE_INITIAL, empty input just means more bytes are needed.
	    if (state != STATE_INITIAL)
	    {
		return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
	    }
	   
	    if (!recordLayer.isEmpty())
	    {
		return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
	    }
	    
	    try
	    {
		// In STATE_INITIAL with no input, the handshaker's next step is reported, so a client
		// learns it must wrap its first message.
		return new ProtoSSLEngineResult(handshaker.wrap(), 0, 0);
	    }
	    catch(IOException e)
	    {
		if (Debug.isEnabled(decodeString("")))
		{
		    Debug.printTagged(Debug.tag, decodeString("")+e.toString());
		    e.printStackTrace();
		}
		handleException(e);
	    }
	}
	if (appData != null)
	{
	    if (appData.isReadOnly())
	    {
		throw(new ReadOnlyBufferException());
	    }
	}
	
	try
	{
		if (Debug.isEnabled(decodeString("")))
		{
		    Debug.printlnTagged(Debug.tag, decodeString(""));
		}
	    // A null appData becomes an empty array, so appLength is 0 and any application record
	    // overflows.
	    result = unwrapRecords(reader.record, new ByteBuffer[] { buffer }, appData == null ? new ByteBuffer[0] : new ByteBuffer[] { appData });
	}
	catch (IOException e)
	{
	    if (Debug.isEnabled(decodeString("")))
	    {
		Debug.printTagged(Debug.tag, decodeString("")+e.toString());
		e.printStackTrace();
	    }
	    // Only an overflow is turned into a status. Every other failure goes through
	    // handleException, which always throws, so result is set whenever the method reaches its
	    // end.
	    Throwable nested = e.getCause();
	    if (nested != null)
	    {
		if (nested instanceof BufferOverflowException)
		{
		    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
		}
		else
		{
		    handleException(e);
		}
	    }
	    else
	    {
		handleException(e);
	    }
		
	}
	if (Debug.isEnabled(decodeString("")))
	{
	    Debug.printlnTagged(Debug.tag, decodeString("")+result.inBytesConsumed()+decodeString("")+result.outBytesProduced()+decodeString("")+result.getStatus());
	}
	return result;
    }
    
    /**
     * The array form of unwrapBuffer. Empty and null source entries are treated as no input, null
     * entries are removed before reading, and the same early answers apply.
     */
    public ProtoSSLEngineResult unwrap(ByteBuffer[] buffers, ByteBuffer[] appData) throws SSLException, ReadOnlyBufferException
    {
	ProtoSSLEngineResult result = null;

	boolean nullOrZeroLength = false; 
	ByteBuffer[] unpacked = buffers;
	
	if (buffers == null || buffers.length == 0)
	{
	    nullOrZeroLength = true;
	}
	else
	{
	    // no buffer with remaining data counts as empty input
	    for (int j = 0; j < buffers.length; j++)
	    {
		// The flag is set on every null or empty entry and cleared at the first entry with data.
		// For example, [null, empty] gives true and [empty, x] gives false.
		if (buffers[j] != null && buffers[j].remaining() != 0)
		{
		    nullOrZeroLength = false;
		    break;
		}
		nullOrZeroLength = true;
	    }
	    // Nulls are removed so that unwrapRecords can read every entry and save its position; the
	    // loop keeps order the same way as in wrap.
	    if (!nullOrZeroLength)
	    {
		int count = 0;
		int l = 0;
		for (int j = 0; j < buffers.length; j++)
	        {
		    if (buffers[j] != null)
		    {
			count++;
		    }
                }
		if (count < buffers.length)
		{
		    unpacked = new ByteBuffer[count];
		    for(int i = 0; i < buffers.length; i++)
		    {
			if (buffers[i] != null)
		        {
			    unpacked[l] = buffers[i];
			}
			else
			{
			    l--;
			}
			l++;
		    }
		}
		
	    }
	}
	
	switch(state)
	{
	case STATE_OUTBOUND_CLOSED:
	case STATE_CLOSING:
	    if (inboundDone || nullOrZeroLength)
	    {
		if (!recordLayer.isEmpty())
		{
		    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
		}
		else
		{
		    closeAbruptly();
		    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
		}
	    }
	    break;
	case STATE_CLOSED:
	    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
	}
	
	if (nullOrZeroLength)
	{
	    if (state != STATE_INITIAL)
	    {
		return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
	    }
	   
	    if (!recordLayer.isEmpty())
	    {
		return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
	    }
	    
	    try
	    {
		return new ProtoSSLEngineResult(handshaker.wrap(), 0, 0);
	    }
	    catch(IOException e)
	    {
		if (Debug.isEnabled(decodeString("")))
		{
		    Debug.printTagged(Debug.tag, decodeString("")+e.toString());
		    e.printStackTrace();
		}
		handleException(e);
	    }
	}
	// Each application buffer must be writable; a read-only one throws before any input is
	// consumed.
	if (appData != null)
	{
	    for (int j = 0; j < appData.length; j++)
	    {
		if (appData[j].isReadOnly())
		{
		    throw(new ReadOnlyBufferException());
		}
	    }
	}
	try
	{
	    if (Debug.isEnabled(decodeString("")))
	    {
		Debug.printlnTagged(Debug.tag, decodeString(""));
	    }
	    // Unlike unwrapBuffer, a null appData is passed on as null.
	    result = unwrapRecords(reader.record, unpacked, appData);
	}
	catch(IOException e)
	{
	    if (Debug.isEnabled(decodeString("")))
	    {
		Debug.printTagged(Debug.tag, decodeString("")+e.toString());
		e.printStackTrace();
	    }
	    if (e.getCause() instanceof BufferOverflowException)
	    {
		return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	    }
	    else
	    {
		handleException(e);
	    }
	}
	if (Debug.isEnabled(decodeString("")))
	{
	    Debug.printlnTagged(Debug.tag, decodeString("")+result.inBytesConsumed()+decodeString("")+result.outBytesProduced()+decodeString("")+result.getStatus());
	}
	return result;
    }

    /*
     * The answer of an unwrap with no input during a handshake: records
     * waiting to be wrapped, else the handshaker's next step.
     */
    public SSLEngineResult.HandshakeStatus getHandshakeStatus()
    {
	// With no handshaker, or outside the two handshake states, there is nothing to report.
	if (handshaker == null || (state != STATE_INITIAL && state != STATE_HANDSHAKING))
	{
	    return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
	}
	// Queued records always come first, the same order wrap uses.
	if (!recordLayer.isEmpty())
	{
	    return SSLEngineResult.HandshakeStatus.NEED_WRAP;
	}
	try
	{
	    ProtoSSLEngineResult.Status status = handshaker.wrap();
	    // as in wrap: own Finished sent, the peer's still to come
	    if (status == ProtoSSLEngineResult.Status.HS_FINISHED)
	    {
		return SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
	    }
	    // Any other status maps to its handshake status through a throwaway result with zero
	    // counts.
	    return new ProtoSSLEngineResult(status, 0, 0).getHandshakeStatus();
	}
	catch (IOException e)
	{
	    // the failure has closed the engine and queued its alert
	    return SSLEngineResult.HandshakeStatus.NEED_WRAP;
	}
    }

    /**
     * Returns the handshaker's next pending task, made available because createHandshaker sets
     * delegateTasks. Once the handshake completes and the handshaker is dropped, this returns
     * null.
     */
    public Runnable getDelegatedTask()
    {
	if (handshaker != null)
	{
	    return handshaker.nextPendingTask();
	}
	else
	{
	    return null;
	}
    }

    /**
     * Always replaces the handshaker, unlike prepareHandshake. The client's first message, or a
     * server's message outside STATE_INITIAL, goes into recordLayer for wrap to copy out.
     */
    private void resetHandshake() throws IOException
    {
	createHandshaker();
	if (handshaker instanceof ClientHandshaker)
	{
	    handshaker.sendHandshakeMessage();
	}
	else
	{
	    if (state != STATE_INITIAL)
	    {
		handshaker.sendHandshakeMessage();
		handshaker.handshakeHash.reset();
	    }
	}
    }

    public String getPeerHost()
    {
	return peerHost;
    }

    public int getPeerPort()
    {
	return peerPort;
    }

    public boolean isInboundDone()
    {
	return inboundDone;
    }

    /**
     * Reports true only in STATE_CLOSED, even after closeOutbound has set outboundDone; the flag
     * is set here as well when the engine is closed.
     */
    public boolean isOutboundDone()
    {
	if (state == STATE_CLOSED)
	{
	    outboundDone = true;
	    return true;
	}
	else return false;
    }

    public void closeOutbound()
    {
	closeOutboundInternal(true);
    }

    /**
     * Runs once: later calls find outboundDone set and do nothing. It clears the session ID and
     * the renegotiation data (verify data and peer certificate digest) and, when asked, queues
     * close_notify unless an alert was already sent.
     */
    private void closeOutboundInternal(boolean tell)
    {
	if (!outboundDone)
	{
	     // Before any handshake the engine goes to STATE_CLOSING, where wrap only flushes;
	     // otherwise to STATE_OUTBOUND_CLOSED.
	     if (state == STATE_INITIAL)
	     {
		state = STATE_CLOSING;
	     }
	     else
	     {
		state = STATE_OUTBOUND_CLOSED;
	     }
	     lastSessionId = null;
	     secureRenegotiation = false;
	     peerCertDigest = null;
	     clientVerifyData = null;
	     serverVerifyData = null;    	    
	     outboundDone = true;
	     if (tell & !alertSent)
	     {
		try
		{
		    // A failure to queue close_notify is ignored, so closing never throws.
		    sendAlert((byte) 1, (byte) 0); // warning close_notify
		}
		catch(IOException e)
		{
		}
	     }
	}
    }

    public void closeInbound()
    {
	closeInboundInternal(true);
    }

    /**
     * Runs once, guarded by inboundDone. It makes the same state change and clears the same data
     * as closeOutboundInternal; fatalError calls it with tell false, so no close_notify goes ahead
     * of the fatal alert.
     */
    private void closeInboundInternal(boolean tell)
    {
	if (!inboundDone)
	{
	     if (state == STATE_INITIAL)
	     {
		state = STATE_CLOSING;
	     }
	     else
	     {
		state = STATE_OUTBOUND_CLOSED;
	     }
	     lastSessionId = null;
	     secureRenegotiation = false;
	     peerCertDigest = null;
	     clientVerifyData = null;
	     serverVerifyData = null;    	    
	     inboundDone = true;
	     if (tell & !alertSent)
	     {
		try
		{
		    sendAlert((byte) 1, (byte) 0); // warning close_notify
		}
		catch(IOException e)
		{
		}
	     }
	}
    }

    /**
     * The flag is saved for later handshakers and reaches the current one only if it has not
     * started.
     */
    public synchronized void setEnableSessionCreation(boolean flag)
    {
	enableSessionCreation = flag;
	if (handshaker != null && !handshaker.hasState())
	{
	    handshaker.setEnableSessionCreation(enableSessionCreation);
	}
    }
    
    public synchronized boolean getEnableSessionCreation()
    {
	return enableSessionCreation;
    }
    
    public int getPacketBufferSize()
    {
	return MAX_PACKET_SIZE;
    }
    
    public int getApplicationBufferSize()
    {
	return MAX_APP_DATA_SIZE;
    }

    /**
     * Reads a two-byte alert. A warning close_notify closes the engine, other warnings go to the
     * handshaker, and every fatal or unknown level ends in fatalError.
     */
    private ProtoSSLEngineResult.Status readAlert(InputRecord inStrm) throws IOException
    {
	byte level, description;
	ProtoSSLEngineResult.Status stat = null;
	level = (byte) inStrm.read();
	description = (byte) inStrm.read();
	// read returns -1 at the end of the record, which the cast keeps as -1, so an alert with one
	// byte or none gets fatal alert 47.
	if (description == -1)	// truncated alert message
	{
	    fatalError((byte) 47, decodeString(""));
	}
	boolean dbg = Debug.isEnabled(decodeString(""));

	if (dbg)
	{
	    Debug.printTagged(Debug.tag, currentThreadName());
	    Debug.printTagged(Debug.tag, decodeString("")+protocolVersion+decodeString(""));
	    if (level == 2)
	    {
		Debug.printTagged(Debug.tag, decodeString(""));
	    }
	    else if (level == 1)
	    {
		Debug.printTagged(Debug.tag, decodeString(""));
	    }
	    else
	    {
		Debug.printTagged(Debug.tag, decodeString("")+(0xFF & level)+decodeString(""));
	    }
	    Debug.printlnTagged(Debug.tag, BaseSocket.alertName(description));
	}

	if (level == 1)
	{
	    if (description == 0)
	    {
		// A close_notify before any handshake counts as unexpected and triggers fatal alert 10;
		// after that it closes the engine without sending a reply.
		if (state == STATE_INITIAL)
		{
		    fatalError((byte) 10, decodeString(""));
		}
		else
		{
		    closeAbruptly();
		    stat = ProtoSSLEngineResult.Status.CLOSED;
		}
	    }
	    else
	    {
		//Pass the alert to the handshake to handle
		if (handshaker != null)
		{
		    // Warnings other than close_notify go to the handshaker to judge; the caller is told
		    // to unwrap again.
		    handshaker.raiseAlert(description);
		} 
		stat = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
	    }
	}
	else
	{    // all fatal alerts and unrecognized levels
	    String msg = decodeString("")+BaseSocket.alertName(description);
	    // The peer's alert is stored first, so fatalError finds handshakeError already set: it
	    // closes abruptly without sending an alert and throws the peer's error.
	    if (handshakeError == null)
	    {
		handshakeError = BaseSocket.createAlertException(description, msg);
	    }
	    fatalError((byte) 10, msg);
	}	
	return stat;
    }

    public void onCipherChange(boolean receive) throws IOException
    {
    }

    public String getHostName()
    {
	return getPeerHost();
    }

    public int getPort()
    {
	return getPeerPort();
    }

    public int getLocalPort()
    {
	// An engine has no local socket, so there is no local port to report.
	return -1;
    }

    public void close()
    {
	closeAbruptly();
    }

    /**
     * Resolves the peer host each time it is called; an unknown host gives null.
     */
    public String getPeerAddress()
    {
	try
	{
	    return InetAddress.getByName(getHostName()).getHostAddress();
	}
	catch (UnknownHostException exc)
	{
	}
	return null;
    }

    /**
     * Turns any failure into a thrown SSLException. In the closing states it only wraps the
     * failure; otherwise it goes through fatalError, with alert 10 for IO and SSL errors and 80
     * for anything else. Every path throws.
     */
    public void handleException(Exception e) throws SSLException
    {
	if (state == STATE_OUTBOUND_CLOSED || state == STATE_CLOSING || state == STATE_CLOSED)
	{
	    throw((SSLException)new SSLException(e.toString()).initCause(e));
	}
	boolean IsSsl = e instanceof SSLException;
	// fatalError throws SSLException, which is itself an IOException, so it is caught here and
	// rethrown with the fatalError exception as its cause.
	if (!IsSsl &&  e instanceof IOException)
	{
	    try
	    {
		fatalError((byte) 10, e);
	    }
	    catch(IOException eio)
	    {
		throw((SSLException)new SSLException(e.toString()).initCause(eio));
	    }
	}
	fatalError(IsSsl ? (byte) 10 : (byte) 80, e);	
    }

  /**
   * Encrypts up to MAX_APP_DATA_SIZE bytes from appData into buffer through writer.output. On a
   * BufferOverflowException, every source position is restored and BUFFER_OVERFLOW is returned;
   * success returns OK with the bytes consumed and produced.
   */
  private ProtoSSLEngineResult wrapAppData(ByteBuffer[] appData, ByteBuffer[] buffer) throws SSLException
  {       
      int inbytes = 0;
      int outbytes = 0;

      //Save original positions in case of a BUFFER_OVERFLOW
      int[] prevpos = new int[appData.length];
      // The saved positions let a failed attempt be undone so the caller can retry the same data.
      for (int p = 0; p < appData.length; p++)
      {
	    prevpos[p] = appData[p].position();
      }
	    
      // Total free space across all output buffers; each wouldOverflow test compares the pending
      // record against it.
      int appLength = 0;
      for (int j = 0; j < buffer.length; j++)
      {
	  appLength += buffer[j].remaining();
      }
      try
      {	      
	  synchronized (lock)
	  {
	      // The lock keeps this sequence of write, MAC setup and drain from interleaving with
	      // writeRecord, which shares the write cipher and state.
	      if (shouldSplitAppData())
	      {
		  int temp = 0;
		  //Split the data into a one-byte record followed by the rest.
		  
		  for (int k = 0; k < appData.length; k++)
		  {
		      // temp sums whole buffers until the next one would pass the cap. For example,
		      // remaining sizes of 10000 and 8000 give temp 10000.
		      temp += appData[k].remaining();
		      if (temp > MAX_APP_DATA_SIZE)
		      {
			  temp -= appData[k].remaining();
			  break;
		      }
		  }
		  //Check first fragment 
		  if (temp > 1)
		  {
		      //Need room for first fragment of length 1,
		      //followed by fragment of length temp - 1
		      if (appLength < writeCipher.outputSize(1 + writeState.getMacLength()) + 5 +
			     (writeCipher.outputSize(temp - 1 + writeState.getMacLength()) + 5))
		      {
			      // The output must hold two records, one byte and then temp - 1 bytes, each
			      // counted as cipher output for data plus MAC, plus 5 header bytes. If it cannot,
			      // the staged output is discarded before the overflow is raised.
			      writer.output.reset();
			      throw(new BufferOverflowException());
		      }
		      //Write single byte to output from buffers and update positions
		      for (int k = 0; k < appData.length; k++)
		      {
			  // The single byte comes from the first non-empty buffer and is counted in inbytes;
			  // its position moves past it.
			  if (appData[k].remaining() > 0)
			  {
			      inbytes++;
			      writer.output.write(appData[k].get(appData[k].position()));
			      appData[k].position(appData[k].position() + 1);
			      break;
	                  }
		      }
		      if (writer.output.wouldOverflow(appLength, writeState, writeCipher))
		      {
			      writer.output.reset();
			      throw new BufferOverflowException();
		      }
		      writer.output.setMac(writeState);
		      writer.output.setCipher(writeCipher);
		      // The one-byte record is drained first, and its size starts outbytes.
		      outbytes += writer.output.drain(buffer, false);
		  }
		  //Write rest of app data to buffers if possible
		  for (int k = 0; k < appData.length; k++)
		  {
		      // Whole buffers are added until the next one would pass the cap; that buffer and any
		      // after it are left for the next call. For example, sizes of 10000 and 8000 send
		      // only the first 10000 bytes.
		      inbytes += appData[k].remaining();
		      if (inbytes > MAX_APP_DATA_SIZE)
		      {
			  inbytes -= appData[k].remaining();
			  break;
		      }
		      else
		      {
			  // Heap buffers are written from their backing array and then advanced; other buffers
			  // are read through get, which advances them itself.
			  if (appData[k].hasArray())
			  {
			      writer.output.write(appData[k].array(), appData[k].position() + appData[k].arrayOffset(), appData[k].remaining());
			      appData[k].position(appData[k].position() + appData[k].remaining());
			  }
			  else
			  {
			      byte[] appbytes = new byte[appData[k].remaining()];
			      appData[k].get(appbytes, 0, appbytes.length);
			      writer.output.write(appbytes);
			  }
		      }
		  }
	       
		  // The overflow check comes after staging but before draining, so reset throws the staged
		  // bytes away and nothing reaches buffer.
		  if (writer.output.wouldOverflow(appLength, writeState, writeCipher))
		  {
			  writer.output.reset();
			  throw new BufferOverflowException();
		  }
		  writer.output.setMac(writeState);
		  writer.output.setCipher(writeCipher);
		  outbytes += writer.output.drain(buffer, true);
	      }
	      else
	      {
		  //Write rest of app data to buffers if possible
		  for (int k = 0; k < appData.length; k++)
		  {
		      // Same cap rule as the split path, without the leading one-byte record.
		      inbytes += appData[k].remaining();
		      if (inbytes > MAX_APP_DATA_SIZE)
		      {
			  inbytes -= appData[k].remaining();
			  break;
		      }
		      else
		      {
			  if (appData[k].hasArray())
			  {
			      writer.output.write(appData[k].array(), appData[k].position() + appData[k].arrayOffset(), appData[k].remaining());
			      appData[k].position(appData[k].position() + appData[k].remaining());
			  }
			  else
			  {
			      byte[] appbytes = new byte[appData[k].remaining()];
			      appData[k].get(appbytes, 0, appbytes.length);
			      writer.output.write(appbytes);
			  }	    
		      }
		  }
	       
		  if (writer.output.wouldOverflow(appLength, writeState, writeCipher))
		  {
			  writer.output.reset();
			  throw new BufferOverflowException();
		  }
		  writer.output.setMac(writeState);
		  writer.output.setCipher(writeCipher);
		  outbytes = writer.output.drain(buffer, true);
	      }

	      // After application data has been written, later calls may split records, per
	      // shouldSplitAppData.
	      if (initialWrite)
	      {
		  initialWrite = false;
	      }
	  }
      }
      catch (IOException e)
      {
	  // handleException always throws, so an IOException ends the call here.
	  handleException(e);
	  for (int k = 0; k < appData.length; k++)
	  {
	      appData[k].position(prevpos[k]);
	  }
      }
      catch (RuntimeException e)
      {
	  // Runtime failures restore the source positions first, so only an overflow is reported as a
	  // status with nothing consumed.
	  for (int k = 0; k < appData.length; k++)
	  {
	      appData[k].position(prevpos[k]);
	  }
	  
	  if (e instanceof BufferOverflowException)
	  {
	      return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	  }
	  else
	  {
	      handleException(e);
	  }
      }
      // inbytes counts only the bytes taken from appData, and outbytes the record bytes drained
      // into buffer.
      ProtoSSLEngineResult result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, inbytes, outbytes);
      return result;
  }
  
  /**
   * Cleared to null whenever either direction closes; set when a handshake completes.
   */
  public ByteArrayValue getLastSessionId() 
  {
    return lastSessionId;
  }
  
  public boolean isSecureRenegotiation() 
  {
    return secureRenegotiation;
  }

  public void setSecureRenegotiation(boolean b) 
  {
    secureRenegotiation = b;
  }

  public byte[] getPeerCertDigest()
  {
      return peerCertDigest;
  }

  public byte[] getClientVerifyData()
  {
      return clientVerifyData;
  }

  /**
   * The digest is stored as a copy, so later changes to the caller's array do not affect it.
   */
  public void setPeerCertDigest(byte[] digest)
  {
      peerCertDigest = (digest == null) ? null : digest.clone();
  }

  /**
   * The verify data is copied into a new array; the getters return the stored arrays themselves.
   */
  public void setClientVerifyData(byte[] data)
  {
      clientVerifyData = new byte[data.length];
      System.arraycopy(data, 0, clientVerifyData, 0, data.length);
  }
  
  public byte[] getServerVerifyData()
  {
      return serverVerifyData;
  }

  public void setServerVerifyData(byte[] data)
  {
      serverVerifyData = new byte[data.length];
      System.arraycopy(data, 0, serverVerifyData, 0, data.length);
  }

    /**
     * XORs each char with one of five fixed keys chosen by its index modulo 5; applying it twice
     * returns the input.
     */
    private final static String decodeString(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do
        {
            switch(index % 5)
            {
                case 0:
                    chars[index] = (char)(chars[index] ^ 106);
                    break;
                case 1:
                    chars[index] = (char)(chars[index] ^ 57);
                    break;
                case 2:
                    chars[index] = (char)(chars[index] ^ 47);
                    break;
                case 3:
                    chars[index] = (char)(chars[index] ^ 7);
                    break;
                default:
                    chars[index] = (char)(chars[index] ^ 2);
            }
        }
        while (++index < chars.length);
        return new String(chars);
    }

	/**
	 * One of the CLIENT_AUTH values; passed to ServerHandshake when it is created and to one that
	 * has not started yet.
	 */
	private byte clientAuthMode;
	/**
	 * The caller's enabled suites; the handshaker's suiteFilter is derived from this list and may
	 * add or remove the renegotiation info entry.
	 */
	private CipherSuiteList cipherSuites;
	private boolean enableSessionCreation = true;
	/**
	 * True for the server role; false by default, so a new engine acts as a client.
	 */
	private boolean serverMode;
	private ProtocolList protocols;
	private Object lock;	
	/**
	 * True until the first application record after each activateWriteState; while true,
	 * shouldSplitAppData returns false.
	 */
	private boolean initialWrite = true;
    	/**
    	 * The read and write cipher and MAC start as null objects and are swapped in by
    	 * activateReadState and activateWriteState.
    	 */
    	private BaseCipher readCipher;
	private BaseCipher writeCipher;
	private SSLMac readState;
        private SSLMac writeState;
	/**
	 * Marks a handshake whose completion was seen while output was still queued; the next wrap
	 * that empties the queue establishes the session.
	 */
	private boolean handshakeFinished;
	private ConnectionState context;
	/**
	 * Null between handshakes; methods that use it outside a handshake check for null first.
	 */
	private HandshakeEngine handshaker;
	/**
	 * One of the STATE constants; read and written under the engine monitor in the synchronized
	 * paths.
	 */
	private int state;
	private JsseSession session;
	private ProtocolVersion protocolVersion = ProtocolVersion.defaultVersion;

	/**
	 * Queue of outgoing records (handshake messages, alerts and flushes from writeRecord) waiting
	 * for a wrap call to copy them into the caller's buffer.
	 */
	private PacketBuffer recordLayer;
	private SslInputStream reader;
	private AppOutputStream writer;
	private ByteArrayValue lastSessionId;
	private boolean secureRenegotiation;
	private byte[] peerCertDigest;
	private byte[] clientVerifyData;
	private byte[] serverVerifyData;
	/**
	 * Keeps the close methods from sending close_notify after any alert has already been sent.
	 */
	private boolean alertSent;
	/**
	 * Set by change_cipher_spec and cleared by the next handshake record; while set, application
	 * data is a protocol error.
	 */
	private boolean ccsReceived;
	private boolean inboundDone;
	private boolean outboundDone;
	/**
	 * The first fatal error, kept so that later calls to checkError and fatalError report the same
	 * failure.
	 */
	private SSLException handshakeError;
	/**
	 * Decided once in the class setup; it controls whether an initial client handshake adds the
	 * renegotiation info entry.
	 */
	static boolean sendRenegotiationScsv;
}
