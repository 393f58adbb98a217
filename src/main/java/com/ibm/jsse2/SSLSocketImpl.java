/*
 * Implements an SSL/TLS socket, either on its own connection or layered over an existing socket
 * (self), running handshakes and moving records between the application streams and the network. A
 * state machine drives everything: initStreams creates the handshaker and enters
 * INITIAL_HANDSHAKE, a completed handshake moves to ESTABLISHED and a new handshake to
 * RENEGOTIATING. Closing or errors end in CLOSE_SENT, CONNECTION_CLOSED, ERROR or APP_CLOSED.
 * Outgoing records pass through writeRecord under writeLock, incoming ones through readRecord
 * under readLock, the initial handshake runs under handshakeLock, and state is guarded by the
 * object's monitor. fatalError is the common exit for errors: it sends an alert, keeps the
 * exception, closes the socket and throws.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

final class SSLSocketImpl
  extends BaseSocket
  implements Connection
{
  /**
   * The order of these values matters: sendAlert stops at STATE_CONNECTION_CLOSED or above,
   * closeInternal waits while the state is below it, and readRecord treats anything up to
   * STATE_INITIAL_HANDSHAKE as still handshaking.
   */
  private static final int STATE_UNCONNECTED = 0;
  private static final int STATE_INITIAL_HANDSHAKE = 1;
  private static final int STATE_ESTABLISHED = 2;
  private static final int STATE_RENEGOTIATING = 3;
  private static final int STATE_ERROR = 4;
  private static final int STATE_CLOSE_SENT = 5;
  private static final int STATE_CONNECTION_CLOSED = 6;
  private static final int STATE_APP_CLOSED = 7;

  /**
   * Client authentication modes kept in clientAuthMode and handed to ServerHandshake.
   */
  static final byte CLIENT_AUTH_NONE = 0;
  static final byte CLIENT_AUTH_WANT = 1;
  static final byte CLIENT_AUTH_NEED = 2;

  /**
   * Guarded by this object's monitor; code outside synchronized blocks uses getState and setState.
   */
  private int state;

  /**
   * True between a ChangeCipherSpec and the next handshake record; application data arriving in
   * that gap is refused.
   */
  private boolean ccsReceived;
  /**
   * First fatal error. Once it is set, fatalError sends no further alert and rethrows it, and
   * checkError wraps it.
   */
  private SSLException fatalException;
  private byte clientAuthMode;
  private boolean serverMode;

  private CipherSuiteList cipherSuites;

  private boolean enableSessionCreation = true;

  private String hostName;
  private boolean autoClose = true;

  /**
   * handshakeLock lets one thread run the initial handshake, writeLock orders outgoing records and
   * is what getLock returns, and readLock orders incoming records.
   */
  private Object handshakeLock;
  Object writeLock;
  private Object readLock;

  /**
   * Start as the null cipher and MAC and are replaced by activateReadState and activateWriteState
   * during a handshake.
   */
  private SSLMac readMac;
  private SSLMac writeMac;
  private BaseCipher readCipher;
  private BaseCipher writeCipher;

  private ConnectionState context;
  private JsseSession session;

  /**
   * Non-null from createHandshaker until readRecord sees the handshake complete.
   */
  private HandshakeEngine handshaker;

  /**
   * Session id of the last completed handshake; cleared on close and on a fatal error, together
   * with the renegotiation fields below.
   */
  private ByteArrayValue lastSessionId;

  private boolean secureRenegotiation;

  private byte[] peerCertDigest;
  private byte[] clientVerifyData;
  private byte[] serverVerifyData;

  /**
   * Maps each listener to the AccessControlContext captured when it was added; null when there are
   * none.
   */
  private HashMap handshakeListeners;

  private InputStream sockInput;
  private OutputStream sockOutput;
  private SslInputStream appInput;
  private AppOutputStream appOutput;

  private ProtocolList protocols;

  private ProtocolVersion protocolVersion = ProtocolVersion.defaultVersion;

  private static final Debug debugLog = Debug.create(b(""));

  /**
   * True until the first application record is written, and set again by activateWriteState, so
   * shouldSplitAppData is false for the first application record under each new write cipher.
   */
  private boolean initialWrite = true;

  /**
   * Read once when the class loads; decides whether initial client handshakes add the
   * renegotiation SCSV to the offered suites.
   */
  static boolean sendRenegotiationScsv;

  static
  {
    if (debugLog != null && Debug.isEnabled(b("")))
    {
      if (DebugFlags.splitAppData)
        System.out.println(b(""));
      else {
        System.out.println(b(""));
      }
    }
    // Reading the property under doPrivileged uses this class's permissions rather than the
    // caller's.
    String property = (String)AccessController.doPrivileged(new PrivilegedAction()
    {
      public Object run()
      {
        return System.getProperty(decode(""));
      }

      // XOR-decodes an obfuscated string literal
      private static String decode(String encoded)
      {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int i = 0;
        do {
          int key;
          switch (i % 5) {
          case 0:
            key = 95;
            break;
          case 1:
            key = 38;
            break;
          case 2:
            key = 103;
            break;
          case 3:
            key = 98;
            break;
          default:
            key = 103;
            break;
          }
          chars[i] = (char)(chars[i] ^ key);
          i++;
        } while (i < length);
        return new String(chars);
      }
    });
    // Unset means true; a set value turns the flag off only when it equals the fixed string,
    // ignoring case, and any other value leaves it on.
    if (property != null) {
      sendRenegotiationScsv = !property.equalsIgnoreCase(b(""));
    } else {
      sendRenegotiationScsv = true;
    }

    if (debugLog != null && Debug.isEnabled(b("")))
    {
      if (sendRenegotiationScsv)
        System.out.println(b(""));
      else {
        System.out.println(b(""));
      }
    }
  }

  /**
   * Keeping the given host name saves getHostName a reverse lookup.
   */
  SSLSocketImpl(ConnectionState context, String host, int port)
    throws IOException, UnknownHostException
  {
    hostName = host;

    initialize(context, false);
    // A timeout of 0 waits without limit; connect also sets up the streams and the handshaker.
    connect(new InetSocketAddress(host, port), 0);
  }

  SSLSocketImpl(ConnectionState context, InetAddress address, int port)
    throws IOException, UnknownHostException
  {
    initialize(context, false);
    connect(new InetSocketAddress(address, port), 0);
  }

  SSLSocketImpl(ConnectionState context, String host, int port, InetAddress localAddress, int localPort)
    throws IOException, UnknownHostException
  {
    hostName = host;

    initialize(context, false);
    bind(new InetSocketAddress(localAddress, localPort));
    connect(new InetSocketAddress(host, port), 0);
  }

  SSLSocketImpl(ConnectionState context, InetAddress address, int port, InetAddress localAddress, int localPort)
    throws IOException, UnknownHostException
  {
    initialize(context, false);
    bind(new InetSocketAddress(localAddress, localPort));
    connect(new InetSocketAddress(address, port), 0);
  }

  /**
   * Socket for the server side, not connected here. Suites and protocols are set after initialize,
   * which would otherwise overwrite them with defaults.
   */
  SSLSocketImpl(ConnectionState context, boolean serverMode, CipherSuiteList suites, byte clientAuth, boolean sessionCreation, ProtocolList protocols)
    throws IOException
  {
    clientAuthMode = clientAuth;

    enableSessionCreation = sessionCreation;

    initialize(context, serverMode);
    cipherSuites = suites;
    this.protocols = protocols;
  }

  SSLSocketImpl(ConnectionState context) {
    initialize(context, false);
  }

  /**
   * Layers over an already connected socket; with autoClose false, closing this socket leaves the
   * underlying one open.
   */
  SSLSocketImpl(ConnectionState context, Socket socket, String host, int port, boolean autoClose)
    throws IOException
  {
    super(socket);
    if (!socket.isConnected()) {
      throw new SocketException(b(""));
    }
    hostName = host;

    initialize(context, false);
    this.autoClose = autoClose;
    initStreams();
  }

  /**
   * Resets to a fresh, unconnected state with the null cipher and MAC on both sides, the alternate
   * suite list and a copy of the context's protocols.
   */
  private void initialize(ConnectionState context, boolean serverMode)
  {
    this.context = context;
    session = JsseSession.NULL_SESSION;

    this.serverMode = serverMode;
    state = STATE_UNCONNECTED;
    readCipher = BaseCipher.NULL_CIPHER;
    readMac = SSLMac.NULL;
    writeCipher = BaseCipher.NULL_CIPHER;
    writeMac = SSLMac.NULL;
    cipherSuites = CipherSuiteList.getAlternate();
    protocols = new ProtocolList(context.protocols);

    handshakeLock = new Object();
    writeLock = new Object();
    readLock = new Object();
    appInput = new SslInputStream(this);
    appOutput = new AppOutputStream(this);
  }

  public void connect(SocketAddress endpoint, int timeout)
    throws IOException
  {
    // A socket layered over another cannot connect itself.
    if (self != this) {
      throw new SocketException(b(""));
    }
    if (!(endpoint instanceof InetSocketAddress)) {
      throw new SocketException(b(""));
    }
    super.connect(endpoint, timeout);
    initStreams();
  }

  void initStreams()
    throws IOException
  {
    if (self == this)
    {
      sockInput = super.getInputStream();
      sockOutput = super.getOutputStream();
    } else {
      sockInput = self.getInputStream();
      sockOutput = self.getOutputStream();
    }
    // Moves the state from UNCONNECTED to INITIAL_HANDSHAKE, so getInputStream and getOutputStream
    // work from here on.
    createHandshaker();
  }

  private synchronized int getState()
  {
    return state;
  }

  private synchronized void setState(int state)
  {
    this.state = state;
  }

  public void writeRecord(OutgoingRecord record)
    throws IOException
  {
    // application data may only be written once the handshake allows it
    while (record.getType() == 23) {
      // Type 23 is application data; handshake and alert records skip this loop. The initial
      // handshake runs first and the state is then checked again. In STATE_ERROR, fatalError
      // always throws, so its continue is never reached.
      switch (getState()) {
      case STATE_INITIAL_HANDSHAKE:
        performInitialHandshake();
        continue;
      case STATE_ESTABLISHED:
      case STATE_RENEGOTIATING:
        break;
      case STATE_ERROR:
        fatalError((byte)0, b(""));
        continue;
      case STATE_CLOSE_SENT:
      case STATE_CONNECTION_CLOSED:
      case STATE_APP_CLOSED:
        // After a close, a stored fatal error is thrown in preference to a plain SocketException.
        if (fatalException != null) {
          throw fatalException;
        }
        throw new SocketException(b(""));
      default:
        throw new SSLProtocolException(b(""));
      }
      break;
    }
    synchronized (writeLock) {
      // Cipher and MAC are attached under writeLock, so records go out in order under the keys
      // current at write time.
      if (!record.isEmpty()) {
        record.setMac(writeMac);
        record.setCipher(writeCipher);
        record.writeTo(sockOutput);
        if (initialWrite && record.getType() == 23) {
          initialWrite = false;
        }
      }
    }
  }

  public boolean shouldSplitAppData()
  {
    boolean result;
    synchronized (writeLock)
    {
      // For example, TLS 1.0 with a cipher that uses an IV gives true after the first record when
      // the flag is set; any version above TLS 1.0 gives false.
      result = (protocolVersion.code <= ProtocolVersion.TLS_V1.code) &&
        (writeCipher.usesIv()) &&
        (!initialWrite) &&
        (DebugFlags.splitAppData);
    }
    return result;
  }

  public void processRecord(InputRecord record)
    throws IOException
  {
    // An application read during the initial handshake first completes it.
    if (getState() == STATE_INITIAL_HANDSHAKE)
      performInitialHandshake();
    readRecord(record, true);
  }

  private void readRecord(InputRecord record, boolean applicationRead)
    throws IOException
  {
    synchronized (readLock) {
      int current;
      // Loops until a record for the caller is ready or the connection is closed or failed;
      // handshake, ChangeCipherSpec and alert records are handled here and reading continues.
      while ((current = getState()) != STATE_CONNECTION_CLOSED && current != STATE_ERROR && current != STATE_APP_CLOSED)
      {
        try
        {
          record.setAppDataMode(false);

          record.readFrom(sockInput, sockOutput);
        }
        catch (SSLProtocolException e)
        {
          try
          {
            // fatalError always throws; that exception is dropped so the original
            // SSLProtocolException reaches the caller.
            fatalError((byte)10, e);
          }
          catch (IOException ignored) {}

          throw e;
        } catch (EOFException e) {
          boolean duringHandshake = getState() <= STATE_INITIAL_HANDSHAKE;
          // End of stream fails if close_notify is required or the handshake has not finished.
          // Otherwise the connection is closed, and the loop then ends at the state check.
          boolean fail = requireCloseNotify || duringHandshake;
          if ((debugLog != null) && (Debug.isEnabled(b(""))))
          {
            System.out.println(threadName() + b("") + (fail ? b("") : b("")));
          }
          if (fail) {
            SSLException error;
            if (duringHandshake)
              error = new SSLHandshakeException(b(""));
            else {
              error = new SSLProtocolException(b(""));
            }
            error.initCause(e);
            throw error;
          }
          closeInternal(false);

          continue;
        }
        try {
          record.decrypt(readCipher);
        }
        catch (BadPaddingException e) {
          // The MAC is still computed, with its result ignored, before the fatal alert: 40 for
          // handshake records, 20 otherwise.
          record.verifyMac(readMac);
          fatalError(record.getType() == 22 ? (byte)40 : (byte)20, b(""), e);
        }

        if (!record.verifyMac(readMac)) {
          if (record.getType() == 22)
            fatalError((byte)40, b(""));
          else {
            fatalError((byte)20, b(""));
          }
        }

        synchronized (this) {
          switch (record.getType()) {
          case 20:
            // A ChangeCipherSpec must be a single byte of value 1 arriving during a handshake;
            // anything else draws unexpected_message (10).
            if ((state != STATE_INITIAL_HANDSHAKE && state != STATE_RENEGOTIATING) || record.available() != 1 || record.read() != 1) {
              fatalError((byte)10, b("") + state);
            }
            activateReadState();
            ccsReceived = true;
            continue;

          case 21:
            readAlert(record);
            continue;

          case 22:
            // A handshake record while ESTABLISHED starts a renegotiation here; during a handshake
            // the existing handshaker is kept.
            createHandshaker();
            ccsReceived = false;

            handshaker.processRecord(record);

            if (handshaker.isHandshakeComplete()) {
              session = handshaker.getSession();
              lastSessionId = session.getSessionId();

              handshaker = null;
              state = STATE_ESTABLISHED;

              if (handshakeListeners != null)
              {
                HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
                // The listener map is copied, so listeners added or removed later do not affect
                // this notification. They run on their own thread, not the reading one.
                new HandshakeNotifier(new HashMap(handshakeListeners).entrySet(), event).start();
              }
            }

            // performInitialHandshake passes applicationRead false and returns here once the
            // handshake is complete.
            if (!applicationRead && state == STATE_ESTABLISHED) {
              return;
            }
            continue;

          case 23:
            // Application data is taken in ESTABLISHED, RENEGOTIATING and CLOSE_SENT, but not
            // between a ChangeCipherSpec and the handshake record that follows it.
            if (state != STATE_ESTABLISHED && state != STATE_RENEGOTIATING && state != STATE_CLOSE_SENT) {
              throw new SSLProtocolException(b("") + state);
            }
            if (ccsReceived) {
              throw new SSLProtocolException(b(""));
            }
            if (!applicationRead) {
              throw new SSLException(b(""));
            }

            // Leaving with app data mode on lets the caller read the record body.
            record.setAppDataMode(true);
            break;

          default:
            // Records of unknown type are dropped, and logged when debugging.
            if (debugLog != null && Debug.isEnabled(b("")))
            {
              System.out.println(threadName() + b("") + record.getType());
            }
            continue;
          }
          return;
        }
      }
      // Reached only once the state is closed or failed.
      record.close();
      return;
    }
  }

  public SslInputStream getReader()
  {
    return appInput;
  }

  ServerHandshake getServerHandshake()
    throws SSLException
  {
    createHandshaker();
    // The cast holds only in server mode.
    return (ServerHandshake)handshaker;
  }

  private void createHandshaker()
  {
    // UNCONNECTED becomes INITIAL_HANDSHAKE and ESTABLISHED becomes RENEGOTIATING, each with a new
    // handshaker. A handshake in progress keeps its handshaker, and closed or failed states throw
    // IllegalStateException.
    switch (state)
    {
    case STATE_UNCONNECTED:
    case STATE_ESTABLISHED:
    {
      if (state == STATE_UNCONNECTED) {
        state = STATE_INITIAL_HANDSHAKE;
      } else {
        state = STATE_RENEGOTIATING;
      }
      boolean renegotiating = false;
      if (state == STATE_RENEGOTIATING) {
        renegotiating = true;
        if ((debugLog != null) && (Debug.isEnabled(b(""))))
        {
          System.out.println(threadName() + b(""));
        }
      }

      if (serverMode) {
        handshaker = new ServerHandshake(this, context, protocols, clientAuthMode, renegotiating);
      }
      else
      {
        handshaker = new ClientHandshaker(this, context, protocols, renegotiating);
      }

      // The initial client handshake adds the renegotiation SCSV when enabled, and a renegotiation
      // removes it if present; otherwise the suites are used as they are.
      if (!serverMode && sendRenegotiationScsv && !renegotiating) {
        handshaker.suiteFilter = cipherSuites.addRenegotiationInfo();
      } else if (renegotiating && cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
        handshaker.suiteFilter = cipherSuites.removeRenegotiationInfo();
      } else {
        handshaker.suiteFilter = cipherSuites;
      }
      handshaker.setEnableSessionCreation(enableSessionCreation);

      if (state == STATE_RENEGOTIATING)
      {
        // Renegotiation records go out with the version already negotiated.
        handshaker.outputBuffer.record.setProtocolVersion(protocolVersion);
      }

      return;
    }
    case STATE_INITIAL_HANDSHAKE:
    case STATE_RENEGOTIATING:
      return;
    default:
      throw new IllegalStateException(b(""));
    }
  }

  private void performInitialHandshake()
    throws IOException
  {
    synchronized (handshakeLock) {
      // Checked again under handshakeLock, so a thread that waited finds the handshake done and
      // returns.
      if (getState() == STATE_INITIAL_HANDSHAKE) {
        // A separate record, seeded with the application record's digests and version, carries the
        // handshake; readRecord with applicationRead false returns once the state is ESTABLISHED.
        InputRecord record = new InputRecord();
        record.setDigests(appInput.record.getDigests());
        record.setProtocolVersion(appInput.record.getProtocolVersion());
        record.reset();
        prepareHandshake();
        readRecord(record, false);
      }
    }
  }

  public void startHandshake()
    throws IOException
  {
    ensureOpen();
    try {
      if (getState() == STATE_INITIAL_HANDSHAKE) {
        performInitialHandshake();
      }
      else {
        // Outside the initial handshake this starts a renegotiation, or does nothing if one is
        // already running.
        prepareHandshake();
      }
    } catch (Exception e) {
      handleException(e);
    }
  }

  private synchronized void prepareHandshake()
    throws IOException
  {
    switch (state)
    {
    case STATE_UNCONNECTED:
      throw new SocketException(b(""));
    case STATE_INITIAL_HANDSHAKE:
      break;
    case STATE_ESTABLISHED:
      createHandshaker();
      break;
    case STATE_RENEGOTIATING:
      return;
    default:
      throw new SocketException(b(""));
    }

    // Only a handshaker that has sent or received nothing starts here. A client sends its first
    // message; a server sends one only when renegotiating, then resets the handshake hash so that
    // message is left out of it.
    if (!handshaker.hasState()) {
      if (handshaker instanceof ClientHandshaker)
        handshaker.sendHandshakeMessage();
      else if (state != STATE_INITIAL_HANDSHAKE) {
        handshaker.sendHandshakeMessage();
        handshaker.handshakeHash.reset();
      }
    }
  }

  public boolean isClosed()
  {
    return getState() == STATE_APP_CLOSED;
  }

  public boolean checkError()
    throws IOException
  {
    // Returns false while usable and true when closed or failed without a stored error. Throws
    // when unconnected or application-closed, and for a stored fatal error, wrapped with that
    // error as the cause.
    switch (getState())
    {
    case STATE_UNCONNECTED:
      throw new SocketException(b(""));

    case STATE_INITIAL_HANDSHAKE:
    case STATE_ESTABLISHED:
    case STATE_RENEGOTIATING:
    case STATE_CLOSE_SENT:
      return false;

    case STATE_APP_CLOSED:
      throw new SocketException(b(""));

    default:
    {
      if (fatalException == null) {
        return true;
      }

      IOException error = new SSLException(b("") + fatalException);

      error.initCause(fatalException);
      throw error;
    }
    }
  }

  public void ensureOpen()
    throws IOException
  {
    // CLOSE_SENT also counts as not open here, though checkError accepts it.
    if (!checkError() && getState() != STATE_CLOSE_SENT) {
      return;
    }
    throw new SocketException(b(""));
  }

  private void closeSocket()
    throws IOException
  {
    if ((debugLog != null) && (Debug.isEnabled(b(""))))
    {
      System.out.println(threadName() + b(""));
    }
    if (self == this) {
      super.close();
    } else {
      self.close();
    }
  }

  public void close()
    throws IOException
  {
    if ((debugLog != null) && (Debug.isEnabled(b(""))))
    {
      System.out.println(threadName() + b(""));
    }

    // APP_CLOSED is set after closeInternal, so isClosed turns true only once the close has
    // finished.
    closeInternal(true);
    setState(STATE_APP_CLOSED);
  }

  private void closeInternal(boolean closingApplication)
    throws IOException
  {
    if ((debugLog != null) && (Debug.isEnabled(b("")))) {
      System.out.println(threadName() + b("") + closingApplication + "");
    }

    // This local shadows the field, so later writes use this.state. The switch acts on this
    // snapshot, and the state is read again under the monitor because another thread may be
    // closing too.
    int state = getState();
    try
    {
      switch (state) {
      case STATE_UNCONNECTED:
      case STATE_CONNECTION_CLOSED:
      case STATE_APP_CLOSED:
        return;

      case STATE_ERROR:
        closeSocket();
        return;

      default:
      {
        int current;
        synchronized (this) {
          if ((current = getState()) == STATE_CONNECTION_CLOSED || current == STATE_ERROR || current == STATE_APP_CLOSED)
          {
            break;
          }
          if ((current != STATE_CLOSE_SENT) && (isConnected()))
          {
            // close_notify is sent at most once, because the state becomes CLOSE_SENT in the same
            // synchronized block.
            sendWarning((byte)0);
            this.state = STATE_CLOSE_SENT;
          }
        }

        // another thread is already closing; wait for it to finish
        if (current == STATE_CLOSE_SENT) {
          if ((debugLog != null) && (Debug.isEnabled(b(""))))
          {
            System.out.println(threadName() + b("") + getState());
          }

          if (!closingApplication) {
            return;
          }
          synchronized (this) {
            // Waits for the closing thread's finally block to move the state on and call
            // notifyAll; interrupts are ignored.
            while (this.state < STATE_CONNECTION_CLOSED) {
              try
              {
                wait();
              }
              catch (InterruptedException ignored) {}
            }
          }
          if ((debugLog != null) && (Debug.isEnabled(b(""))))
          {
            System.out.println(threadName() + b("") + getState());
          }
          return;
        }
        // The underlying socket is closed if this socket owns it or autoClose is set; otherwise an
        // application close reads until the peer's close_notify.
        if (self == this) {
          super.close();
        } else if (autoClose) {
          self.close();
        } else if (closingApplication)
        {
          waitForClose(false);
        }
        lastSessionId = null;
        secureRenegotiation = false;
        peerCertDigest = null;
        clientVerifyData = null;
        serverVerifyData = null;
        return;
      }
      }
    }
    finally
    {
      synchronized (this) {
        // Runs on every path, including the early returns: APP_CLOSED is kept, anything else
        // becomes CONNECTION_CLOSED, and waiting closers are woken.
        this.state = (this.state == STATE_APP_CLOSED ? STATE_APP_CLOSED : STATE_CONNECTION_CLOSED);
        notifyAll();
      }
    }
  }

  public void waitForClose(boolean rethrow)
    throws IOException
  {
    if ((debugLog != null) && (Debug.isEnabled(b(""))))
    {
      System.out.println(threadName() + b("") + getState());
    }

    try
    {
      InputRecord record = new InputRecord();
      int current;
      // Any application data that arrives meanwhile is read into this local record and dropped.
      while ((current = getState()) != STATE_CONNECTION_CLOSED && current != STATE_ERROR && current != STATE_APP_CLOSED) {
        readRecord(record, true);
      }
    } catch (IOException e) {
      if ((debugLog != null) && (Debug.isEnabled(b(""))))
      {
        System.out.println(threadName() + b("") + e);
      }

      // Errors are swallowed unless rethrow is set.
      if (rethrow) {
        throw e;
      }
    }
  }

  public synchronized void handleException(Exception exception)
    throws IOException
  {
    if ((debugLog != null) && (Debug.isEnabled(b(""))))
    {
      System.out.println(threadName() + b("") + exception.toString());
    }

    // Passed through unchanged, with no alert and no change of state.
    if ((exception instanceof InterruptedIOException))
    {
      throw ((IOException)exception);
    }

    // After a fatal error no second alert goes out: IOExceptions are rethrown, and others are
    // wrapped as internal_error (80).
    if (fatalException != null) {
      if ((exception instanceof IOException)) {
        throw ((IOException)exception);
      }

      throw createException((byte)80, exception, b(""));
    }

    boolean isSsl = exception instanceof SSLException;

    // A plain IOException sends unexpected_message; the exception fatalError throws is dropped so
    // the original reaches the caller.
    if ((!isSsl) && ((exception instanceof IOException))) {
      try
      {
        fatalError((byte)10, exception);
      }
      catch (IOException ignored) {}
      throw ((IOException)exception);
    }

    int alert;
    // SSLHandshakeException maps to handshake_failure (40), other SSLExceptions to
    // unexpected_message (10) and anything else to internal_error (80); fatalError then throws.
    if (isSsl) {
      if ((exception instanceof SSLHandshakeException)) {
        alert = 40;
      } else {
        alert = 10;
      }
    } else {
      alert = 80;
    }
    fatalError((byte)alert, exception);
  }

  public void sendWarning(byte description)
  {
    sendAlert((byte)1, description);
  }

  public synchronized void fatalError(byte description, String message)
    throws IOException
  {
    fatalError(description, message, null);
  }

  public synchronized void fatalError(byte description, Throwable cause) throws IOException
  {
    fatalError(description, null, cause);
  }

  public synchronized void fatalError(byte description, String message, Throwable cause)
    throws IOException
  {
    // The application's record is closed and the session invalidated before anything is sent.
    if ((appInput != null) && (appInput.record != null)) {
      appInput.record.close();
    }
    session.invalidate();

    int previous = state;
    state = STATE_ERROR;

    // Only the first error sends an alert and records its exception; a later one just closes the
    // socket and rethrows the stored one.
    if (fatalException == null) {
      if (previous == STATE_INITIAL_HANDSHAKE) {
        // Unread input is skipped only during the initial handshake.
        sockInput.skip(sockInput.available());
      }
      sendAlert((byte)2, description);

      if ((cause instanceof SSLException)) {
        fatalException = ((SSLException)cause);
      } else {
        fatalException = createException(description, cause, message);
      }
    }

    closeSocket();
    lastSessionId = null;
    secureRenegotiation = false;
    peerCertDigest = null;
    clientVerifyData = null;
    serverVerifyData = null;

    // Never returns normally: the state ends as CONNECTION_CLOSED, or stays APP_CLOSED, and the
    // stored error is thrown.
    state = (previous == STATE_APP_CLOSED ? STATE_APP_CLOSED : STATE_CONNECTION_CLOSED);
    throw fatalException;
  }

  private void readAlert(InputRecord record)
    throws IOException
  {
    byte level = (byte)record.read();
    byte description = (byte)record.read();

    if (description == -1) {
      fatalError((byte)47, b(""));
    }

    if ((debugLog != null) && ((Debug.isEnabled(b(""))) || (Debug.isEnabled(b("")))))
    {
      synchronized (System.out)
      {
        System.out.print(threadName());
        System.out.print(b("") + protocolVersion + b(""));

        if (level == 2) {
          System.out.print(b(""));
        } else if (level == 1) {
          System.out.print(b(""));
        } else {
          System.out.print(b("") + (0xFF & level) + b(""));
        }
        System.out.println(alertName(description));
      }
    }

    // A warning close_notify (0) ends the connection, fatally during the initial handshake and
    // otherwise through closeInternal. Other warnings go to a running handshaker and are dropped
    // if none is running.
    if (level == 1)
    {
      if (description == 0)
      {
        if (state == STATE_INITIAL_HANDSHAKE)
        {
          fatalError((byte)10, b(""));
        }
        else {
          closeInternal(false);
        }
      }
      else if (handshaker != null) {
        handshaker.raiseAlert(description);
      }
    }
    else {
      String message = b("") + alertName(description);
      // Storing the peer's alert first means fatalError sends nothing back and throws this
      // exception.
      if (fatalException == null) {
        fatalException = createAlertException(description, message);
      }

      fatalError((byte)10, message);
    }
  }

  private void sendAlert(byte level, byte description)
  {
    // No alerts are sent once CONNECTION_CLOSED or APP_CLOSED; in STATE_ERROR, set by fatalError
    // just before, the alert still goes out.
    if (state >= STATE_CONNECTION_CLOSED) {
      return;
    }
    OutgoingRecord record = new OutgoingRecord((byte)21);
    record.setProtocolVersion(protocolVersion);
    boolean debug = (debugLog != null) && (Debug.isEnabled(b("")));

    if (debug)
    {
      synchronized (System.out)
      {
        System.out.print(threadName());
        System.out.print(b("") + protocolVersion + b(""));

        if (level == 2) {
          System.out.print(b(""));
        } else if (level == 1) {
          System.out.print(b(""));
        } else {
          System.out.print(b("") + (0xFF & level) + b(""));
        }
        System.out.println(b("") + alertName(description));
      }
    }
    record.write(level);
    record.write(description);
    try {
      // Write failures are swallowed, and logged when debugging, so sending an alert never throws.
      writeRecord(record);
    }
    catch (IOException e)
    {
      if (debug) {
        System.out.println(threadName() + b("") + e);
      }
    }
  }

  private void activateReadState()
    throws SSLException
  {
    // Allowed only during a handshake; from then on every record read uses the handshaker's new
    // cipher and MAC.
    if ((state != STATE_INITIAL_HANDSHAKE) && (state != STATE_RENEGOTIATING))
    {
      throw new SSLProtocolException(b(""));
    }

    try
    {
      readCipher = handshaker.createReadCipher();
      readMac = handshaker.createReadMac();
    } catch (NoSuchAlgorithmException e) {
      throw ((SSLException)new SSLException(b("")).initCause(e));
    }
  }

  public void activateWriteState() throws SSLException
  {
    if ((state != STATE_INITIAL_HANDSHAKE) && (state != STATE_RENEGOTIATING))
    {
      throw new SSLProtocolException(b(""));
    }

    try
    {
      writeCipher = handshaker.createWriteCipher();
      writeMac = handshaker.createWriteMac();
    } catch (NoSuchAlgorithmException e) {
      throw ((SSLException)new SSLException(b("")).initCause(e));
    }

    // shouldSplitAppData stays false until the next application record goes out under the new
    // keys.
    initialWrite = true;
  }

  public synchronized void setProtocolVersion(ProtocolVersion version)
  {
    protocolVersion = version;
    // Keeps the application output record in step with the negotiated version.
    appOutput.output.setProtocolVersion(version);
  }

  public synchronized String getHostName()
  {
    if (hostName == null) {
      // Looked up once from the peer address, then cached.
      hostName = getInetAddress().getHostName();
    }

    return hostName;
  }

  protected synchronized int availableInput()
    throws IOException
  {
    return sockInput.available();
  }

  public synchronized InputStream getInputStream()
    throws IOException
  {
    if (isClosed())
      throw new SocketException(b(""));
    if (state == STATE_UNCONNECTED)
      throw new SocketException(b(""));
    return appInput;
  }

  public synchronized OutputStream getOutputStream()
    throws IOException
  {
    if (isClosed())
      throw new SocketException(b(""));
    if (state == STATE_UNCONNECTED)
      throw new SocketException(b(""));
    return appOutput;
  }

  public SSLSession getSession()
  {
    // Asking for the session starts the initial handshake. A failure is swallowed and the current
    // session is returned, which may be NULL_SESSION.
    if (getState() == STATE_INITIAL_HANDSHAKE) {
      try {
        startHandshake();
      } catch (IOException e) {
        if ((debugLog != null) && (Debug.isEnabled(b(""))))
        {
          System.out.println(threadName() + b("") + e);
        }
      }
    }

    synchronized (this) {
      return session;
    }
  }

  public synchronized void setEnableSessionCreation(boolean enabled)
  {
    enableSessionCreation = enabled;
    // The setting reaches the handshaker only if it has not yet sent or received anything;
    // otherwise it applies from the next handshake.
    if ((handshaker != null) && (!handshaker.hasState())) {
      handshaker.setEnableSessionCreation(enableSessionCreation);
    }
  }

  public synchronized boolean getEnableSessionCreation()
  {
    return enableSessionCreation;
  }

  public synchronized void setNeedClientAuth(boolean need)
  {
    // Need and want share clientAuthMode, so setting one clears the other; false for either gives
    // CLIENT_AUTH_NONE.
    clientAuthMode = (need ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE);
    if ((handshaker != null) && ((handshaker instanceof ServerHandshake)) &&
      (!handshaker.hasState())) {
      ((ServerHandshake)handshaker).setClientAuthMode(clientAuthMode);
    }
  }

  public synchronized boolean getNeedClientAuth()
  {
    return clientAuthMode == CLIENT_AUTH_NEED;
  }

  public synchronized void setWantClientAuth(boolean want)
  {
    clientAuthMode = (want ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE);
    if ((handshaker != null) && ((handshaker instanceof ServerHandshake)) &&
      (!handshaker.hasState())) {
      ((ServerHandshake)handshaker).setClientAuthMode(clientAuthMode);
    }
  }

  public synchronized boolean getWantClientAuth()
  {
    return clientAuthMode == CLIENT_AUTH_WANT;
  }

  public synchronized void setUseClientMode(boolean clientMode)
  {
    switch (state)
    {
    case STATE_UNCONNECTED:
      serverMode = (!clientMode);
      break;
    case STATE_INITIAL_HANDSHAKE:
      // The mode can change during the initial handshake only while the handshaker is untouched;
      // the state goes back to UNCONNECTED so createHandshaker builds one for the new mode.
      if ((handshaker == null) || (handshaker.hasState())) throw new IllegalArgumentException();
      serverMode = (!clientMode);
      state = STATE_UNCONNECTED;
      createHandshaker();
      break;
    default:
      if ((debugLog != null) && (Debug.isEnabled(b(""))))
      {
        System.out.println(threadName() + b("") + state);
      }

      throw new IllegalArgumentException(b("")); }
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

  public synchronized void setEnabledCipherSuites(String[] suites)
  {
    // The SCSV is added to the handshaker's filter just as in createHandshaker, and
    // getEnabledCipherSuites strips it again.
    cipherSuites = new CipherSuiteList(suites);
    if ((handshaker != null) && (!handshaker.hasState())) {
      if (!serverMode && sendRenegotiationScsv && state != STATE_RENEGOTIATING) {
        handshaker.suiteFilter = cipherSuites.addRenegotiationInfo();
      } else {
        handshaker.suiteFilter = cipherSuites;
      }
    }
  }

  public synchronized String[] getEnabledCipherSuites()
  {
    CipherSuiteList suites = cipherSuites;

    // The renegotiation SCSV is left out of the names returned.
    suites = suites.removeRenegotiationInfo();
    return suites.getNames();
  }

  public String[] getSupportedProtocols()
  {
    return ProtocolList.getDefaultInstance().toNameArray();
  }

  public synchronized void setEnabledProtocols(String[] protocols)
  {
    this.protocols = new ProtocolList(protocols);
    if ((handshaker != null) && (!handshaker.hasState())) {
      handshaker.setParams(this.protocols);
    }
  }

  public synchronized String[] getEnabledProtocols()
  {
    return protocols.toNameArray();
  }

  public void setSoTimeout(int timeout)
    throws SocketException
  {
    if ((debugLog != null) && (Debug.isEnabled(b("")))) {
      System.out.println(threadName() + b("") + timeout + b(""));
    }

    if (self == this) {
      super.setSoTimeout(timeout);
    } else {
      self.setSoTimeout(timeout);
    }
  }

  public synchronized void addHandshakeCompletedListener(HandshakeCompletedListener listener)
  {
    if (listener == null) {
      throw new IllegalArgumentException(b(""));
    }

    if (handshakeListeners == null) {
      handshakeListeners = new HashMap(4);
    }

    // The caller's AccessControlContext is kept so the listener later runs under it; adding the
    // same listener twice keeps one entry with the newer context.
    handshakeListeners.put(listener,
      AccessController.getContext());
  }

  public synchronized void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
  {
    if (handshakeListeners == null) {
      throw new IllegalArgumentException(b(""));
    }
    if (handshakeListeners.remove(listener) == null) {
      throw new IllegalArgumentException(b(""));
    }
    if (handshakeListeners.isEmpty()) {
      // An empty map is dropped, so readRecord sees null and starts no notifier thread.
      handshakeListeners = null;
    }
  }

  private static String threadName()
  {
    return Thread.currentThread().getName();
  }

  public String toString()
  {
    StringBuffer buffer = new StringBuffer(80);
    buffer.append(Integer.toHexString(hashCode()));
    buffer.append("");
    buffer.append(session.getCipherSuite());
    buffer.append(b(""));
    if (self == this) {
      buffer.append(super.toString());
    } else {
      buffer.append(self.toString());
    }
    buffer.append("");
    return buffer.toString();
  }

  public Object getLock()
  {
    return writeLock;
  }

  public String getPeerAddress()
  {
    return getInetAddress().getHostAddress();
  }

  public ByteArrayValue getLastSessionId()
  {
    return lastSessionId;
  }

  public boolean isSecureRenegotiation()
  {
    return secureRenegotiation;
  }

  public void setSecureRenegotiation(boolean flag)
  {
    secureRenegotiation = flag;
  }

  public byte[] getPeerCertDigest()
  {
    return peerCertDigest;
  }

  public byte[] getClientVerifyData()
  {
    return clientVerifyData;
  }

  public void setPeerCertDigest(byte[] data)
  {
    // Setters store copies, so later changes to the caller's array have no effect; getters return
    // the stored arrays themselves.
    peerCertDigest = (data == null) ? null : data.clone();
  }

  public void setClientVerifyData(byte[] data) {
    clientVerifyData = new byte[data.length];
    System.arraycopy(data, 0, clientVerifyData, 0, data.length);
  }

  public byte[] getServerVerifyData() {
    return serverVerifyData;
  }

  public void setServerVerifyData(byte[] data) {
    serverVerifyData = new byte[data.length];
    System.arraycopy(data, 0, serverVerifyData, 0, data.length);
  }

  // XOR-decodes an obfuscated string literal
  private static String b(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int i = 0;
    do {
      int key;
      switch (i % 5) {
      case 0:
        key = 113;
        break;
      case 1:
        key = 82;
        break;
      case 2:
        key = 32;
        break;
      case 3:
        key = 84;
        break;
      default:
        key = 120;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < length);
    return new String(chars);
  }

  private static class HandshakeNotifier
    extends Thread
  {
    /**
     * Snapshot of the listener to AccessControlContext entries, taken when the handshake
     * completed.
     */
    private Set entries;
    private HandshakeCompletedEvent event;

    HandshakeNotifier(Set entries, HandshakeCompletedEvent event)
    {
      super(a(""));
      this.entries = entries;
      this.event = event;
    }

    public void run() {
      // Listeners are called one after another on this thread, each under the context saved when
      // it was added.
      for (Map.Entry entry : (Set<Map.Entry>)entries) {
        final HandshakeCompletedListener handshakeListener = (HandshakeCompletedListener)entry.getKey();

        AccessControlContext context = (AccessControlContext)entry.getValue();

        AccessController.doPrivileged(new PrivilegedAction()
        {
          private final HandshakeCompletedListener listener;

          {
            listener = handshakeListener;
          }

          public Object run()
          {
            listener.handshakeCompleted(SSLSocketImpl.HandshakeNotifier.getEvent(SSLSocketImpl.HandshakeNotifier.this));
            return null;
          }
        }, context);
      }
    }

    /**
     * Lets the anonymous action read the event from the enclosing notifier.
     */
    static HandshakeCompletedEvent getEvent(HandshakeNotifier notifier) {
      return notifier.event;
    }

    // XOR-decodes an obfuscated string literal
    private static String a(String encoded)
    {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int i = 0;
      do {
        int key;
        switch (i % 5) {
        case 0:
          key = 12;
          break;
        case 1:
          key = 4;
          break;
        case 2:
          key = 64;
          break;
        case 3:
          key = 87;
          break;
        default:
          key = 101;
          break;
        }
        chars[i] = (char)(chars[i] ^ key);
        i++;
      } while (i < length);
      return new String(chars);
    }
  }
}
