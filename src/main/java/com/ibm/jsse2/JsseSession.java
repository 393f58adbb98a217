/*
 * Holds the state of one negotiated SSL/TLS session: protocol version, cipher suite, session id,
 * master secret, certificate chains, peer host and port, timestamps and values bound by the
 * application. The master secret, peer chain and owning SessionCache are set only while still
 * null, so the first non-null value sticks. Two sessions are equal when their session ids are
 * equal, and the hash comes from the same id. Application values are keyed by ContextKey, so names
 * are listed per calling context and binding listeners are told on put and removal. invalidate()
 * marks the session and removes it from its cache.
 */
package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLPermission;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;

final class JsseSession implements SSLSession {
	/**
	 * Placeholder session built from SSL_NULL, NULL_SUITE, no host and port -1; invalidate()
	 * returns early for it, so it can never be detached or marked invalid.
	 */
	static final JsseSession NULL_SESSION = new JsseSession();

	private static final byte ZERO = 0;
	private final ProtocolVersion protocolVersion;
	private final ByteArrayValue sessionId;
	private X509Certificate[] peerCertificates;
	private byte state;
	private final CipherSuite cipherSuite;
	private byte[] masterSecret;
	private SessionCache sessionContext;
	private final long creationTime;
	private long lastAccessedTime;
	private final String peerHost;
	private final int peerPort;
	/**
	 * Per-instance number taken from sessionCounter, used only to tell sessions apart in
	 * toString().
	 */
	private int serial;
	private static int sessionCounter = 0;

	private X509Certificate[] localCertificates;

	private static boolean generateSessionIds = true;
	/**
	 * Maps ContextKey(name) to bound objects, so the same name used from different contexts yields
	 * separate entries.
	 */
	private Hashtable values;
	private boolean invalidated;
	private boolean secure;
	private static final Debug debugLog = Debug
			.create(decodeSessionString(""));

	private JsseSession() {
		this(ProtocolVersion.SSL_NULL, CipherSuite.NULL_SUITE,
				new ByteArrayValue(false, null), null, -1);
	}

	/**
	 * Builds a fresh session id from the random source and the static generateSessionIds flag,
	 * then delegates to the full constructor.
	 */
	JsseSession(ProtocolVersion protocolVersion_,
			CipherSuite cipherSuite_, SecureRandom secureRandom_,
			String peerHost_, int peerPort_) {
		this(protocolVersion_, cipherSuite_, new ByteArrayValue(
				generateSessionIds, secureRandom_), peerHost_, peerPort_);
	}

	/**
	 * A lastAccessedTime of 0 means not yet accessed; getLastAccessedTime() then reports
	 * creationTime.
	 */
	JsseSession(ProtocolVersion protocolVersion_,
			CipherSuite cipherSuite_, ByteArrayValue sessionId_,
			String peerHost_, int peerPort_) {
		this.creationTime = System.currentTimeMillis();
		this.lastAccessedTime = 0L;
		this.values = new Hashtable();
		this.protocolVersion = protocolVersion_;
		this.sessionId = sessionId_;
		this.peerCertificates = null;
		this.state = 0;
		this.cipherSuite = cipherSuite_;
		this.masterSecret = null;
		this.peerHost = peerHost_;
		this.peerPort = peerPort_;
		// The increment runs under the class lock so two sessions built at once cannot read the
		// same counter value.
		synchronized (JsseSession.class) {
			this.serial = ++sessionCounter;
		}
		if (debugLog != null
				&& Debug
						.isEnabled(decodeSessionString(""))) {
			System.out
					.println(new StringBuffer()
							.append(decodeSessionString(""))
							.append(this).toString());
		}
	}

	/**
	 * Write-once: a second call is ignored while a secret is held, but a call with null leaves the
	 * field open for a later call.
	 */
	void setMasterSecret(byte[] masterSecret_) {
		if (this.masterSecret == null) {
			this.masterSecret = masterSecret_;
		}
	}

	byte[] getMasterSecret() {
		return this.masterSecret;
	}

	/**
	 * Same write-once rule as the master secret: the first non-null chain is kept for the
	 * session's lifetime.
	 */
	void setPeerCertificates(X509Certificate[] c) {
		if (this.peerCertificates == null) {
			this.peerCertificates = c;
		}
	}

	void setLocalCertificates(X509Certificate[] c) {
		this.localCertificates = c;
	}

	/**
	 * False for an empty or null id, so the NULL_SESSION placeholder and sessions without an id
	 * report invalid even when not invalidated.
	 */
	public boolean isValid() {
		return this.sessionId != null && this.sessionId.size() != 0
				&& !this.invalidated;
	}

	public byte[] getId() {
		return this.sessionId.copyBytes();
	}

	boolean isSecure() {
		return this.secure;
	}

	void setSecure(boolean b) {
		this.secure = b;
	}

	/**
	 * When a SecurityManager is installed, the caller must hold the SSLPermission before the cache
	 * is handed out; after invalidate() this returns null.
	 */
	public SSLSessionContext getSessionContext() {
		SecurityManager sm;
		if ((sm = System.getSecurityManager()) != null) {
			sm.checkPermission(new SSLPermission(
					decodeSessionString("")));
		}
		return sessionContext;
	}

	ByteArrayValue getSessionId() {
		return this.sessionId;
	}

	CipherSuite getCipherSuiteSpec() {
		return this.cipherSuite;
	}

	public String getCipherSuite() {
		return getCipherSuiteSpec().name;
	}

	ProtocolVersion getProtocolVersion() {
		return this.protocolVersion;
	}

	public String getProtocol() {
		return getProtocolVersion().name;
	}

	byte getState() {
		return this.state;
	}

	public int getSessionHash() {
		return this.sessionId.hashCode();
	}

	/**
	 * Equality rests only on the session id, so two objects resumed with the same id compare
	 * equal; a null id never equals anything but itself.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof JsseSession) {
			JsseSession s = (JsseSession) obj;
			return this.sessionId != null
					&& this.sessionId.equals(s.getSessionId());
		}
		return false;
	}

	public int hashCode() {
		return this.sessionId == null ? 0 : this.sessionId.hashCode();
	}

	public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
		if (peerCertificates == null) {
			throw new SSLPeerUnverifiedException(decodeSessionString(""));
		}
		// Returns a copy of the array, so callers cannot replace entries in the session's own
		// chain.
		return peerCertificates.clone();
	}

	public Certificate[] getLocalCertificates() {
		return (localCertificates == null) ? null : localCertificates.clone();
	}

	/**
	 * Converts each chain element to the legacy javax.security.cert form by re-parsing its encoded
	 * bytes; any encoding or parse failure surfaces as SSLPeerUnverifiedException with the
	 * original message.
	 */
	public javax.security.cert.X509Certificate[] getPeerCertificateChain()
			throws SSLPeerUnverifiedException {
		if (peerCertificates == null) {
			throw new SSLPeerUnverifiedException(decodeSessionString(""));
		}
		javax.security.cert.X509Certificate [] answer = new javax.security.cert.X509Certificate[peerCertificates.length];
		for (int i = 0; i < peerCertificates.length; i++) {
			try {
				answer[i] = javax.security.cert.X509Certificate.getInstance(peerCertificates[i].getEncoded());
			} catch (CertificateEncodingException e) {
				throw new SSLPeerUnverifiedException(e.getMessage());
			} catch (CertificateException e) {
				throw new SSLPeerUnverifiedException(e.getMessage());
			}
		}
		return answer;
	}
	
	public X509Certificate[] getPeerX509Certificates()
			throws SSLPeerUnverifiedException {
		if (peerCertificates != null) {
			return peerCertificates.clone();
		} else {
			throw new SSLPeerUnverifiedException(decodeSessionString(""));
		}
	}

	public long getCreationTime() {
		return this.creationTime;
	}

	public long getLastAccessedTime() {
		return this.lastAccessedTime != 0L ? this.lastAccessedTime
				: this.creationTime;
	}

	void setLastAccessedTime(long l) {
		this.lastAccessedTime = l;
	}

	/**
	 * Resolves peerHost on every call and returns null when the name cannot be resolved.
	 */
	public InetAddress getPeerAddress() {
		try {
			return InetAddress.getByName(peerHost);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public String getPeerHost() {
		return this.peerHost;
	}

	public int getPeerPort() {
		return this.peerPort;
	}

	/**
	 * Element 0 is the peer's own certificate, so its subject is the peer principal; throws when
	 * no peer chain was set.
	 */
	public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		return getPeerX509Certificates()[0].getSubjectX500Principal();
	}

	public Principal getLocalPrincipal() {
		if (localCertificates == null || localCertificates.length == 0) {
			return null;
		}
		return localCertificates[0].getSubjectX500Principal();
	}

	// the sizes SSLEngineImpl uses
	public int getPacketBufferSize() {
		// 16384 is the 2^14-byte TLS plaintext record limit; the packet size adds 2048 bytes for
		// record header, MAC and padding.
		return 18432;
	}

	public int getApplicationBufferSize() {
		return 16384;
	}

	/**
	 * Write-once, so a session stays tied to the first cache that registered it until invalidate()
	 * clears the link.
	 */
	void setSessionContext(SessionCache context_) {
		if (this.sessionContext == null) {
			this.sessionContext = context_;
		}
	}

	public synchronized void invalidate() {
		if (this == NULL_SESSION) {
			return;
		}
		this.invalidated = true;
		if (debugLog != null && Debug.isEnabled(decodeSessionString(""))) {
			System.out.println(new StringBuffer().append(decodeSessionString(""))
					.append(this).toString());
		}
		// Clearing the field after removal means a repeat call does not touch the cache again.
		if (this.sessionContext != null) {
			this.sessionContext.removeSession(this.sessionId);
			this.sessionContext = null;
		}
	}

	public void putValue(String name, Object obj) {
		if (name == null || obj == null) {
			throw new IllegalArgumentException(decodeSessionString(""));
		}
		ContextKey key = new ContextKey(name);
		Object old;
		SSLSessionBindingEvent e;
		// The replaced value gets valueUnbound before the new one gets valueBound; re-putting the
		// same listener object fires both.
		if ((old = this.values.put(key, obj)) instanceof SSLSessionBindingListener) {
			e = new SSLSessionBindingEvent(this, name);
			((SSLSessionBindingListener)old).valueUnbound(e);
		}
		if (obj instanceof SSLSessionBindingListener) {
			e = new SSLSessionBindingEvent(this, name);
			((SSLSessionBindingListener) obj).valueBound(e);
		}
	}

	public Object getValue(String name) {
		if (name == null) {
			throw new IllegalArgumentException(decodeSessionString(""));
		}
		ContextKey key = new ContextKey(name);
		return this.values.get(key);
	}

	public void removeValue(String name) {
		if (name == null) {
			throw new IllegalArgumentException(decodeSessionString(""));
		}
		ContextKey key = new ContextKey(name);
		Object old = this.values.remove(key);
		if (old instanceof SSLSessionBindingListener) {
			SSLSessionBindingEvent e = new SSLSessionBindingEvent(this, name);
			((SSLSessionBindingListener) old).valueUnbound(e);
		}
	}

	/**
	 * Lists only names whose key context equals ContextKey.currentContext(), so values bound from
	 * another context stay hidden.
	 */
	public String[] getValueNames() {
		Vector v = new Vector();
		Object searchKey = ContextKey.currentContext();
		Enumeration keys = this.values.keys();
		while (keys.hasMoreElements()) {
			ContextKey key = (ContextKey) keys.nextElement();
			if (searchKey.equals(key.getContext())) {
				v.addElement(key.getKey());
			}
		}
		String[] s = new String[v.size()];
		v.copyInto(s);
		return s;
	}

	public String toString() {
		return new StringBuffer().append(decodeSessionString(""))
				.append(this.serial).append(decodeSessionString(""))
				.append(getCipherSuite()).append("").toString();
	}

	/**
	 * Removes each value visible in the context of the thread running finalize, firing
	 * valueUnbound on listeners.
	 */
	public void finalize() {
		String[] names = getValueNames();
		for (int i = 0; i < names.length; i++) {
			removeValue(names[i]);
		}
	}

	// Decodes a string by XOR with a repeating five-value key
	private static String decodeSessionString(String string) {
		// Each character is XORed with one of five values chosen by its index mod 5; index 7 gives
		// 7 % 5 = 2, so it is XORed with 70.
		char[] charArray = string.toCharArray();
		int length = charArray.length;
		int index0 = 0;
		do {
			char encyptedCharacter = charArray[index0];
			int cipher;
			switch (index0 % 5) {
			case 0:
				cipher = 47;
				break;
			case 1:
				cipher = 94;
				break;
			case 2:
				cipher = 70;
				break;
			case 3:
				cipher = 44;
				break;
			default:
				cipher = 52;
			}
			charArray[index0] = (char) (encyptedCharacter ^ cipher);
			index0++;
		} while (index0 < length);
		return new String(charArray);
	}
}
