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

final class ce
  extends cd
  implements h
{
  private static final int E = 0;
  private static final int F = 1;
  private static final int G = 2;
  private static final int H = 3;
  private static final int I = 4;
  private static final int J = 5;
  private static final int K = 6;
  private static final int L = 7;

  static final byte M = 0;
  static final byte N = 1;
  static final byte O = 2;

  private int P;

  private boolean Q;
  private SSLException R;
  private byte S;
  private boolean T;

  private m U;

  private boolean V = true;

  private String W;
  private boolean X = true;

  private Object Y;
  Object Z;
  private Object ba;

  private bh bb;
  private bh bc;
  private j bd;
  private j be;

  private bx bf;
  private bs bg;

  private w bh_2;

  private bp bi;

  private boolean bj;

  private byte[] bk_2;
  private byte[] bl;
  private byte[] bm;

  private HashMap bn_2;

  private InputStream bo;
  private OutputStream bp;
  private c bq;
  private f br;

  private bj bs_2;

  private bk bt = bk.g;

  private static final n bu = n.a(b(""));

  private boolean bv = true;

  static boolean bw;

  static
  {
    if (bu != null && n.b(b("")))
    {
      if (bn.k)
        System.out.println(b(""));
      else {
        System.out.println(b(""));
      }
    }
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
    if (property != null) {
      bw = !property.equalsIgnoreCase(b(""));
    } else {
      bw = true;
    }

    if (bu != null && n.b(b("")))
    {
      if (bw)
        System.out.println(b(""));
      else {
        System.out.println(b(""));
      }
    }
  }

  ce(bx context, String host, int port)
    throws IOException, UnknownHostException
  {
    W = host;

    a(context, false);
    connect(new InetSocketAddress(host, port), 0);
  }

  ce(bx context, InetAddress address, int port)
    throws IOException, UnknownHostException
  {
    a(context, false);
    connect(new InetSocketAddress(address, port), 0);
  }

  ce(bx context, String host, int port, InetAddress localAddress, int localPort)
    throws IOException, UnknownHostException
  {
    W = host;

    a(context, false);
    bind(new InetSocketAddress(localAddress, localPort));
    connect(new InetSocketAddress(host, port), 0);
  }

  ce(bx context, InetAddress address, int port, InetAddress localAddress, int localPort)
    throws IOException, UnknownHostException
  {
    a(context, false);
    bind(new InetSocketAddress(localAddress, localPort));
    connect(new InetSocketAddress(address, port), 0);
  }

  ce(bx context, boolean serverMode, m suites, byte clientAuth, boolean sessionCreation, bj protocols)
    throws IOException
  {
    S = clientAuth;

    V = sessionCreation;

    a(context, serverMode);
    U = suites;
    bs_2 = protocols;
  }

  ce(bx context) {
    a(context, false);
  }

  ce(bx context, Socket socket, String host, int port, boolean autoClose)
    throws IOException
  {
    super(socket);
    if (!socket.isConnected()) {
      throw new SocketException(b(""));
    }
    W = host;

    a(context, false);
    X = autoClose;
    n();
  }

  private void a(bx context, boolean serverMode)
  {
    bf = context;
    bg = bs.a;

    T = serverMode;
    P = 0;
    bd = j.a_3;
    bb = bh.a;
    be = j.a_3;
    bc = bh.a;
    U = m.f();
    bs_2 = new bj(context.j);

    Y = new Object();
    Z = new Object();
    ba = new Object();
    bq = new c(this);
    br = new f(this);
  }

  public void connect(SocketAddress endpoint, int timeout)
    throws IOException
  {
    if (a_2 != this) {
      throw new SocketException(b(""));
    }
    if (!(endpoint instanceof InetSocketAddress)) {
      throw new SocketException(b(""));
    }
    super.connect(endpoint, timeout);
    n();
  }

  void n()
    throws IOException
  {
    if (a_2 == this)
    {
      bo = super.getInputStream();
      bp = super.getOutputStream();
    } else {
      bo = a_2.getInputStream();
      bp = a_2.getOutputStream();
    }
    q();
  }

  private synchronized int o()
  {
    return P;
  }

  private synchronized void a(int state)
  {
    P = state;
  }

  public void a(b record)
    throws IOException
  {
    // application data may only be written once the handshake allows it
    while (record.d() == 23) {
      switch (o()) {
      case 1:
        r();
        continue;
      case 2:
      case 3:
        break;
      case 4:
        a((byte)0, b(""));
        continue;
      case 5:
      case 6:
      case 7:
        if (R != null) {
          throw R;
        }
        throw new SocketException(b(""));
      default:
        throw new SSLProtocolException(b(""));
      }
      break;
    }
    synchronized (Z) {
      if (!record.b()) {
        record.a(bc);
        record.a(be);
        record.a(bp);
        if (bv && record.d() == 23) {
          bv = false;
        }
      }
    }
  }

  public boolean m()
  {
    boolean result;
    synchronized (Z)
    {
      result = (bt.m <= bk.d.m) &&
        (be.a()) &&
        (!bv) &&
        (bn.k);
    }
    return result;
  }

  public void a(com.ibm.jsse2.a record)
    throws IOException
  {
    if (o() == 1)
      r();
    a(record, true);
  }

  private void a(com.ibm.jsse2.a record, boolean applicationRead)
    throws IOException
  {
    synchronized (ba) {
      int current;
      while ((current = o()) != 6 && current != 4 && current != 7)
      {
        try
        {
          record.a(false);

          record.a(bo, bp);
        }
        catch (SSLProtocolException e)
        {
          try
          {
            a((byte)10, e);
          }
          catch (IOException ignored) {}

          throw e;
        } catch (EOFException e) {
          boolean duringHandshake = o() <= 1;
          boolean fail = c || duringHandshake;
          if ((bu != null) && (n.b(b(""))))
          {
            System.out.println(w() + b("") + (fail ? b("") : b("")));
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
          c(false);

          continue;
        }
        try {
          record.a(bd);
        }
        catch (BadPaddingException e) {
          record.a(bb);
          a(record.e() == 22 ? (byte)40 : (byte)20, b(""), e);
        }

        if (!record.a(bb)) {
          if (record.e() == 22)
            a((byte)40, b(""));
          else {
            a((byte)20, b(""));
          }
        }

        synchronized (this) {
          switch (record.e()) {
          case 20:
            if ((P != 1 && P != 3) || record.available() != 1 || record.read() != 1) {
              a((byte)10, b("") + P);
            }
            u();
            Q = true;
            continue;

          case 21:
            b(record);
            continue;

          case 22:
            q();
            Q = false;

            bh_2.a(record);

            if (bh_2.e()) {
              bg = bh_2.f();
              bi = bg.d();

              bh_2 = null;
              P = 2;

              if (bn_2 != null)
              {
                HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, bg);
                new a(bn_2.entrySet(), event).start();
              }
            }

            if (!applicationRead && P == 2) {
              return;
            }
            continue;

          case 23:
            if (P != 2 && P != 3 && P != 5) {
              throw new SSLProtocolException(b("") + P);
            }
            if (Q) {
              throw new SSLProtocolException(b(""));
            }
            if (!applicationRead) {
              throw new SSLException(b(""));
            }

            record.a(true);
            break;

          default:
            if (bu != null && n.b(b("")))
            {
              System.out.println(w() + b("") + record.e());
            }
            continue;
          }
          return;
        }
      }
      record.close();
      return;
    }
  }

  public c g()
  {
    return bq;
  }

  y p()
    throws SSLException
  {
    q();
    return (y)bh_2;
  }

  private void q()
  {
    switch (P)
    {
    case 0:
    case 2:
    {
      if (P == 0) {
        P = 1;
      } else {
        P = 3;
      }
      boolean renegotiating = false;
      if (P == 3) {
        renegotiating = true;
        if ((bu != null) && (n.b(b(""))))
        {
          System.out.println(w() + b(""));
        }
      }

      if (T) {
        bh_2 = new y(this, bf, bs_2, S, renegotiating);
      }
      else
      {
        bh_2 = new x(this, bf, bs_2, renegotiating);
      }

      if (!T && bw && !renegotiating) {
        bh_2.r = U.g();
      } else if (renegotiating && U.a(k.p)) {
        bh_2.r = U.h();
      } else {
        bh_2.r = U;
      }
      bh_2.a(V);

      if (P == 3)
      {
        bh_2.g.b.b(bt);
      }

      return;
    }
    case 1:
    case 3:
      return;
    default:
      throw new IllegalStateException(b(""));
    }
  }

  private void r()
    throws IOException
  {
    synchronized (Y) {
      if (o() == 1) {
        com.ibm.jsse2.a record = new com.ibm.jsse2.a();
        record.a(bq.c.f());
        record.a(bq.c.a());
        record.b();
        s();
        a(record, false);
      }
    }
  }

  public void startHandshake()
    throws IOException
  {
    d();
    try {
      if (o() == 1) {
        r();
      }
      else {
        s();
      }
    } catch (Exception e) {
      a(e);
    }
  }

  private synchronized void s()
    throws IOException
  {
    switch (P)
    {
    case 0:
      throw new SocketException(b(""));
    case 1:
      break;
    case 2:
      q();
      break;
    case 3:
      return;
    default:
      throw new SocketException(b(""));
    }

    if (!bh_2.g()) {
      if (bh_2 instanceof x)
        bh_2.h();
      else if (P != 1) {
        bh_2.h();
        bh_2.e.a();
      }
    }
  }

  public boolean isClosed()
  {
    return o() == 7;
  }

  public boolean a()
    throws IOException
  {
    switch (o())
    {
    case 0:
      throw new SocketException(b(""));

    case 1:
    case 2:
    case 3:
    case 5:
      return false;

    case 7:
      throw new SocketException(b(""));

    default:
    {
      if (R == null) {
        return true;
      }

      IOException error = new SSLException(b("") + R);

      error.initCause(R);
      throw error;
    }
    }
  }

  public void d()
    throws IOException
  {
    if (!a() && o() != 5) {
      return;
    }
    throw new SocketException(b(""));
  }

  private void t()
    throws IOException
  {
    if ((bu != null) && (n.b(b(""))))
    {
      System.out.println(w() + b(""));
    }
    if (a_2 == this) {
      super.close();
    } else {
      a_2.close();
    }
  }

  public void close()
    throws IOException
  {
    if ((bu != null) && (n.b(b(""))))
    {
      System.out.println(w() + b(""));
    }

    c(true);
    a(7);
  }

  private void c(boolean closingApplication)
    throws IOException
  {
    if ((bu != null) && (n.b(b("")))) {
      System.out.println(w() + b("") + closingApplication + "");
    }

    int state = o();
    try
    {
      switch (state) {
      case 0:
      case 6:
      case 7:
        return;

      case 4:
        t();
        return;

      default:
      {
        int current;
        synchronized (this) {
          if ((current = o()) == 6 || current == 4 || current == 7)
          {
            break;
          }
          if ((current != 5) && (isConnected()))
          {
            a((byte)0);
            P = 5;
          }
        }

        // another thread is already closing; wait for it to finish
        if (current == 5) {
          if ((bu != null) && (n.b(b(""))))
          {
            System.out.println(w() + b("") + o());
          }

          if (!closingApplication) {
            return;
          }
          synchronized (this) {
            while (P < 6) {
              try
              {
                wait();
              }
              catch (InterruptedException ignored) {}
            }
          }
          if ((bu != null) && (n.b(b(""))))
          {
            System.out.println(w() + b("") + o());
          }
          return;
        }
        if (a_2 == this) {
          super.close();
        } else if (X) {
          a_2.close();
        } else if (closingApplication)
        {
          a(false);
        }
        bi = null;
        bj = false;
        bk_2 = null;
        bl = null;
        bm = null;
        return;
      }
      }
    }
    finally
    {
      synchronized (this) {
        P = (P == 7 ? 7 : 6);
        notifyAll();
      }
    }
  }

  public void a(boolean rethrow)
    throws IOException
  {
    if ((bu != null) && (n.b(b(""))))
    {
      System.out.println(w() + b("") + o());
    }

    try
    {
      com.ibm.jsse2.a record = new com.ibm.jsse2.a();
      int current;
      while ((current = o()) != 6 && current != 4 && current != 7) {
        a(record, true);
      }
    } catch (IOException e) {
      if ((bu != null) && (n.b(b(""))))
      {
        System.out.println(w() + b("") + e);
      }

      if (rethrow) {
        throw e;
      }
    }
  }

  public synchronized void a(Exception exception)
    throws IOException
  {
    if ((bu != null) && (n.b(b(""))))
    {
      System.out.println(w() + b("") + exception.toString());
    }

    if ((exception instanceof InterruptedIOException))
    {
      throw ((IOException)exception);
    }

    if (R != null) {
      if ((exception instanceof IOException)) {
        throw ((IOException)exception);
      }

      throw a((byte)80, exception, b(""));
    }

    boolean isSsl = exception instanceof SSLException;

    if ((!isSsl) && ((exception instanceof IOException))) {
      try
      {
        a((byte)10, exception);
      }
      catch (IOException ignored) {}
      throw ((IOException)exception);
    }

    int alert;
    if (isSsl) {
      if ((exception instanceof SSLHandshakeException)) {
        alert = 40;
      } else {
        alert = 10;
      }
    } else {
      alert = 80;
    }
    a((byte)alert, exception);
  }

  public void a(byte description)
  {
    a((byte)1, description);
  }

  public synchronized void a(byte description, String message)
    throws IOException
  {
    a(description, message, null);
  }

  public synchronized void a(byte description, Throwable cause) throws IOException
  {
    a(description, null, cause);
  }

  public synchronized void a(byte description, String message, Throwable cause)
    throws IOException
  {
    if ((bq != null) && (bq.c != null)) {
      bq.c.close();
    }
    bg.invalidate();

    int previous = P;
    P = 4;

    if (R == null) {
      if (previous == 1) {
        bo.skip(bo.available());
      }
      a((byte)2, description);

      if ((cause instanceof SSLException)) {
        R = ((SSLException)cause);
      } else {
        R = a(description, cause, message);
      }
    }

    t();
    bi = null;
    bj = false;
    bk_2 = null;
    bl = null;
    bm = null;

    P = (previous == 7 ? 7 : 6);
    throw R;
  }

  private void b(com.ibm.jsse2.a record)
    throws IOException
  {
    byte level = (byte)record.read();
    byte description = (byte)record.read();

    if (description == -1) {
      a((byte)47, b(""));
    }

    if ((bu != null) && ((n.b(b(""))) || (n.b(b("")))))
    {
      synchronized (System.out)
      {
        System.out.print(w());
        System.out.print(b("") + bt + b(""));

        if (level == 2) {
          System.out.print(b(""));
        } else if (level == 1) {
          System.out.print(b(""));
        } else {
          System.out.print(b("") + (0xFF & level) + b(""));
        }
        System.out.println(b(description));
      }
    }

    if (level == 1)
    {
      if (description == 0)
      {
        if (P == 1)
        {
          a((byte)10, b(""));
        }
        else {
          c(false);
        }
      }
      else if (bh_2 != null) {
        bh_2.a(description);
      }
    }
    else {
      String message = b("") + b(description);
      if (R == null) {
        R = b(description, message);
      }

      a((byte)10, message);
    }
  }

  private void a(byte level, byte description)
  {
    if (P >= 6) {
      return;
    }
    b record = new b((byte)21);
    record.a(bt);
    boolean debug = (bu != null) && (n.b(b("")));

    if (debug)
    {
      synchronized (System.out)
      {
        System.out.print(w());
        System.out.print(b("") + bt + b(""));

        if (level == 2) {
          System.out.print(b(""));
        } else if (level == 1) {
          System.out.print(b(""));
        } else {
          System.out.print(b("") + (0xFF & level) + b(""));
        }
        System.out.println(b("") + b(description));
      }
    }
    record.write(level);
    record.write(description);
    try {
      a(record);
    }
    catch (IOException e)
    {
      if (debug) {
        System.out.println(w() + b("") + e);
      }
    }
  }

  private void u()
    throws SSLException
  {
    if ((P != 1) && (P != 3))
    {
      throw new SSLProtocolException(b(""));
    }

    try
    {
      bd = bh_2.a();
      bb = bh_2.c();
    } catch (NoSuchAlgorithmException e) {
      throw ((SSLException)new SSLException(b("")).initCause(e));
    }
  }

  public void e() throws SSLException
  {
    if ((P != 1) && (P != 3))
    {
      throw new SSLProtocolException(b(""));
    }

    try
    {
      be = bh_2.b();
      bc = bh_2.d();
    } catch (NoSuchAlgorithmException e) {
      throw ((SSLException)new SSLException(b("")).initCause(e));
    }

    bv = true;
  }

  public synchronized void a(bk version)
  {
    bt = version;
    br.b.a(version);
  }

  public synchronized String c()
  {
    if (W == null) {
      W = getInetAddress().getHostName();
    }

    return W;
  }

  protected synchronized int v()
    throws IOException
  {
    return bo.available();
  }

  public synchronized InputStream getInputStream()
    throws IOException
  {
    if (isClosed())
      throw new SocketException(b(""));
    if (P == 0)
      throw new SocketException(b(""));
    return bq;
  }

  public synchronized OutputStream getOutputStream()
    throws IOException
  {
    if (isClosed())
      throw new SocketException(b(""));
    if (P == 0)
      throw new SocketException(b(""));
    return br;
  }

  public SSLSession getSession()
  {
    if (o() == 1) {
      try {
        startHandshake();
      } catch (IOException e) {
        if ((bu != null) && (n.b(b(""))))
        {
          System.out.println(w() + b("") + e);
        }
      }
    }

    synchronized (this) {
      return bg;
    }
  }

  public synchronized void setEnableSessionCreation(boolean enabled)
  {
    V = enabled;
    if ((bh_2 != null) && (!bh_2.g())) {
      bh_2.a(V);
    }
  }

  public synchronized boolean getEnableSessionCreation()
  {
    return V;
  }

  public synchronized void setNeedClientAuth(boolean need)
  {
    S = (need ? (byte)2 : (byte)0);
    if ((bh_2 != null) && ((bh_2 instanceof y)) &&
      (!bh_2.g())) {
      ((y)bh_2).b(S);
    }
  }

  public synchronized boolean getNeedClientAuth()
  {
    return S == 2;
  }

  public synchronized void setWantClientAuth(boolean want)
  {
    S = (want ? (byte)1 : (byte)0);
    if ((bh_2 != null) && ((bh_2 instanceof y)) &&
      (!bh_2.g())) {
      ((y)bh_2).b(S);
    }
  }

  public synchronized boolean getWantClientAuth()
  {
    return S == 1;
  }

  public synchronized void setUseClientMode(boolean clientMode)
  {
    switch (P)
    {
    case 0:
      T = (!clientMode);
      break;
    case 1:
      if ((bh_2 == null) || (bh_2.g())) break;
      T = (!clientMode);
      P = 0;
      q();
      break;
    default:
      if ((bu != null) && (n.b(b(""))))
      {
        System.out.println(w() + b("") + P);
      }

      throw new IllegalArgumentException(b("")); }
  }

  public synchronized boolean getUseClientMode()
  {
    return !T;
  }

  public String[] getSupportedCipherSuites()
  {
    m.d();
    return m.e().c();
  }

  public synchronized void setEnabledCipherSuites(String[] suites)
  {
    U = new m(suites);
    if ((bh_2 != null) && (!bh_2.g())) {
      if (!T && bw && P != 3) {
        bh_2.r = U.g();
      } else {
        bh_2.r = U;
      }
    }
  }

  public synchronized String[] getEnabledCipherSuites()
  {
    m suites = U;

    suites.h();
    return suites.c();
  }

  public String[] getSupportedProtocols()
  {
    return bs_2.a();
  }

  public synchronized void setEnabledProtocols(String[] protocols)
  {
    bs_2 = new bj(protocols);
    if ((bh_2 != null) && (!bh_2.g())) {
      bh_2.a(bs_2);
    }
  }

  public synchronized String[] getEnabledProtocols()
  {
    return bs_2.a();
  }

  public void setSoTimeout(int timeout)
    throws SocketException
  {
    if ((bu != null) && (n.b(b("")))) {
      System.out.println(w() + b("") + timeout + b(""));
    }

    if (a_2 == this) {
      super.setSoTimeout(timeout);
    } else {
      a_2.setSoTimeout(timeout);
    }
  }

  public synchronized void addHandshakeCompletedListener(HandshakeCompletedListener listener)
  {
    if (listener == null) {
      throw new IllegalArgumentException(b(""));
    }

    if (bn_2 == null) {
      bn_2 = new HashMap(4);
    }

    bn_2.put(listener,
      AccessController.getContext());
  }

  public synchronized void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
  {
    if (bn_2 == null) {
      throw new IllegalArgumentException(b(""));
    }
    if (bn_2.remove(listener) == null) {
      throw new IllegalArgumentException(b(""));
    }
    if (bn_2.isEmpty()) {
      bn_2 = null;
    }
  }

  private static String w()
  {
    return Thread.currentThread().getName();
  }

  public String toString()
  {
    StringBuffer buffer = new StringBuffer(80);
    buffer.append(Integer.toHexString(hashCode()));
    buffer.append("");
    buffer.append(bg.getCipherSuite());
    buffer.append(b(""));
    if (a_2 == this) {
      buffer.append(super.toString());
    } else {
      buffer.append(a_2.toString());
    }
    buffer.append("");
    return buffer.toString();
  }

  public Object b()
  {
    return Z;
  }

  public String f()
  {
    return getInetAddress().getHostAddress();
  }

  public bp h()
  {
    return bi;
  }

  public boolean i()
  {
    return bj;
  }

  public void b(boolean flag)
  {
    bj = flag;
  }

  public byte[] j()
  {
    return bk_2;
  }

  public byte[] k()
  {
    return bl;
  }

  public void a(byte[] data)
  {
    bk_2 = new byte[data.length];
    System.arraycopy(data, 0, bk_2, 0, data.length);
  }

  public void b(byte[] data) {
    bl = new byte[data.length];
    System.arraycopy(data, 0, bl, 0, data.length);
  }

  public byte[] l() {
    return bm;
  }

  public void c(byte[] data) {
    bm = new byte[data.length];
    System.arraycopy(data, 0, bm, 0, data.length);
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

  private static class a
    extends Thread
  {
    private Set a;
    private HandshakeCompletedEvent b;

    a(Set entries, HandshakeCompletedEvent event)
    {
      super(a(""));
      a = entries;
      b = event;
    }

    public void run() {
      for (Map.Entry entry : (Set<Map.Entry>)a) {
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
            listener.handshakeCompleted(ce.a.a(ce.a.this));
            return null;
          }
        }, context);
      }
    }

    static HandshakeCompletedEvent a(a notifier) {
      return notifier.b;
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
