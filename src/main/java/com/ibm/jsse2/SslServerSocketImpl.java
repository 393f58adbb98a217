/*
 * Server socket that hands out SSLSocketImpl instances built from its own settings: client-auth
 * mode, client or server mode, session creation, enabled suites and protocols, and a shared
 * ConnectionState. Each accept first runs testConfiguration, which builds a throwaway socket and
 * checks that at least one enabled suite can complete a key exchange, caching success in verified.
 * Setters only change fields, so they affect sockets accepted afterwards.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;

final class SslServerSocketImpl extends SSLServerSocket {

	
	/**
	 * Holds one mode; need and want exclude each other, and passing false to either setter resets
	 * to none even if the other had been set.
	 */
	private byte 			clientAuth 		= SSLSocketImpl.CLIENT_AUTH_NONE;
	private boolean 		serverMode 		= true;
	private boolean 		enableSessionCreation	= true;

	private CipherSuiteList		cipherSuites 	= null;
	private ProtocolList		protocols	= null;
	
	/**
	 * Cleared when the suites change; changing protocols does not clear it.
	 */
	private boolean 		verified 	= false;
	
	private ConnectionState context;
	
	
	
	SslServerSocketImpl(int port, int backlog, ConnectionState state) throws IOException, SSLException {
		super(port, backlog);
		initialize(state);
	}

	
	SslServerSocketImpl(int port, int backlog, InetAddress address, ConnectionState state)	throws IOException {
		super(port, backlog, address);
		initialize(state);
	}

	
	SslServerSocketImpl(ConnectionState state) throws IOException
	{
		initialize(state);
	}
	
	/**
	 * A null state is rejected; suites start from the default list and protocols from the state's
	 * list.
	 */
	private void initialize(ConnectionState state) throws SSLException {
		if (state == null)
			throw new SSLException(em(""));
		
		context = state;
		cipherSuites = CipherSuiteList.getDefault();
		protocols = new ProtocolList(state.protocols);
	}

	
	public String[] getSupportedCipherSuites() {
		CipherSuiteList.ensureLoaded();
		return CipherSuiteList.getDefault().getNames();
	}

	
	public synchronized String[] getEnabledCipherSuites() {
		CipherSuiteList cipherSuites = this.cipherSuites;
		// The trimmed list goes into a local, not the field, before its names are taken.
		cipherSuites = cipherSuites.removeRenegotiationInfo();
		return cipherSuites.getNames();
	}

	
	public synchronized void
	setEnabledCipherSuites(String[] suites) {
		cipherSuites = new CipherSuiteList(suites);
		verified = false;
	}

	
	public String[] getSupportedProtocols() {
		return ProtocolList.getDefaultInstance().toNameArray();
	}

	
	public synchronized void
	setEnabledProtocols(String[] protocols) {
		this.protocols = new ProtocolList(protocols);
	}

	
	public synchronized String[] getEnabledProtocols() {
		return protocols.toNameArray();
	}

	
	public void
	setNeedClientAuth(boolean flag) {
		clientAuth = flag ? SSLSocketImpl.CLIENT_AUTH_NEED : SSLSocketImpl.CLIENT_AUTH_NONE;
	}

	
	public boolean
	getNeedClientAuth() {
		return clientAuth == SSLSocketImpl.CLIENT_AUTH_NEED;
	}

	
	public void
	setWantClientAuth(boolean flag) {
		clientAuth = flag ? SSLSocketImpl.CLIENT_AUTH_WANT : SSLSocketImpl.CLIENT_AUTH_NONE;
	}

	
	public boolean
	getWantClientAuth() {
		return clientAuth == SSLSocketImpl.CLIENT_AUTH_WANT;
	}

	
	public void
	setUseClientMode(boolean flag) {
		// Stored inverted: client mode is kept as serverMode false.
		serverMode = !flag;
	}

	
	public boolean
	getUseClientMode() {
		return !serverMode;
	}

	
	public void
	setEnableSessionCreation(boolean flag) {
		enableSessionCreation = flag;
	}

	
	public boolean
	getEnableSessionCreation() {
		return enableSessionCreation;
	}

	
	public Socket
	accept() throws IOException {
		Socket socket;

		// Runs before a connection is taken, so an unusable configuration fails the accept first.
		testConfiguration();
		socket = new SSLSocketImpl(context,
					   serverMode, cipherSuites, clientAuth,
					   enableSessionCreation, protocols);
		// implAccept attaches the incoming connection to the prepared socket; its streams are set
		// up only after that.
		implAccept(socket);
		((SSLSocketImpl)socket).initStreams();
		return socket;
	}

	private void
	testConfiguration() throws IOException {
		ServerHandshake hs;
		boolean first;

		synchronized (this) {
			
			if (verified)
				return;
			
			// Client-mode sockets are not checked and are never marked verified.
			if (!serverMode)
				return;

			SSLSocketImpl tmp;

			tmp = new SSLSocketImpl(context,
						serverMode, cipherSuites,
						clientAuth, enableSessionCreation, protocols);

			hs = tmp.getServerHandshake();

			// the configuration is usable once any enabled suite can be negotiated
			for (first = true; first == true; first = false) {
				Iterator iterator = cipherSuites.iterator();
				while (iterator.hasNext()) {
					if (hs.tryKeyExchange((CipherSuite) iterator.next(), first)) {
						verified = true;
						tmp.close();
						return;
					}
				}
			}
			// No suite worked; the temporary socket is closed before the exception is thrown.
			tmp.close();
			throw new SSLException(
				em(""));
		}
	}

	public String toString() {
		return em("")+ super.toString() + "";
	}
	
	// XOR-decodes an obfuscated string literal
	private static String em(String m) {
		char[] e = m.toCharArray();
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
			case 0: key = 19; break;
			case 1: key = 58; break;
			case 2: key = 17; break;
			case 3: key = 30; break;
			default: key = 11; break;
			}
			e[i] = (char) (e[i] ^ key);
			i++;
		}
		while (i < e.length);
		return new String(e);
	}

}
