/*
 * Supplies key managers for an SSL key manager factory: engineInit wraps a given KeyStore and
 * password in a KeyManagerImpl, or, when the store is null, builds one from system properties
 * through loadKeyStore. loadKeyStore reads four properties into a map inside one privileged block,
 * resolves a store location (falling back to candidate files under a directory taken from another
 * property), turns it into a URL, opens it, and loads it with the type and password from the map.
 * The password it derives is kept in a static field that engineInit then reads, so loadKeyStore
 * must run before that read. engineGetKeyManagers works only after engineInit has succeeded.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

public final class KeyStoreKeyManagerFactory extends KeyManagerFactorySpi {

	/**
	 * Every use checks trace for null, and Debug.isEnabled must also agree before anything is
	 * printed.
	 */
	private static final Debug trace = Debug.create(em(""));	

	private X509KeyManager keyManager = null;
	private boolean initialized = false;
	/**
	 * Static, so one value is shared by all factory instances; loadKeyStore writes it and
	 * engineInit copies it into its own parameter.
	 */
	private static char[] password = null;

	public KeyStoreKeyManagerFactory() {
	}

	protected void
	engineInit(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		// A null store means the default store is built from system properties instead.
		if (ks == null) {
			// SecurityException, Error and other RuntimeExceptions are traced and rethrown
			// unchanged; any other exception, such as an I/O failure opening the store, is traced
			// and wrapped in a KeyStoreException so only the declared exception types escape.
			// SecurityException must be caught before RuntimeException, its superclass.
			try {
				ks = loadKeyStore(
				        em(""));
				// the default store's password, read by loadKeyStore
				password = KeyStoreKeyManagerFactory.password;
			} catch (SecurityException e) {
				if (trace != null && Debug.isEnabled(em("")))
					System.out.println(em("")+e);
				throw e;
			} catch (Error e) {
				if (trace != null && Debug.isEnabled(em("")))
					System.out.println(em("")+e);
				throw e;
			} catch (RuntimeException e) {
				if (trace != null && Debug.isEnabled(em("")))
					System.out.println(em("")+e);
				throw e;
			} catch (Exception e) {
				if (trace != null && Debug.isEnabled(em("")))
					System.out.println(em("")+e);
				throw new KeyStoreException(
				        em("")+ e);
			}
		}

		// Replaces any earlier key manager, so a second init changes the keys served from then on.
		keyManager = new KeyManagerImpl(ks, password);
		
		// Set only after the key manager exists, so a first init that throws leaves
		// engineGetKeyManagers refusing to run.
		initialized = true;
	}
	
	/**
	 * The existence check runs inside doPrivileged, so it is judged by this class's permissions
	 * rather than the caller's; the result is boxed because PrivilegedAction returns an Object.
	 */
	static boolean fileExists(final File file) {
		return ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				if (file.exists()) {
					return new Boolean(true);
				} else {
					return new Boolean(false);
				}
			}
		})).booleanValue();
	}

	/**
	 * An IOException from getCanonicalPath comes out wrapped in a PrivilegedActionException, which
	 * the declared throws Exception covers.
	 */
	static String canonicalPath(final File file) throws Exception {
		return (String) AccessController.doPrivileged(new PrivilegedExceptionAction() {
			public Object run() throws IOException {
				return file.getCanonicalPath();
			}
		});
	}

	/**
	 * The stream is opened with this class's permissions; the caller owns it and must close it.
	 */
	static InputStream openStream(final URL url) throws Exception {
		return (InputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
			public Object run() throws IOException {
				return url.openStream();
			}
		});
	}

	/**
	 * logDebugString names the debug switch that gates the trace of the chosen location and type.
	 */
	static KeyStore loadKeyStore(String logDebugString) throws Exception {
		InputStream stream = null;
		URL url = null;
		String storeType = null;
		em("");
		// Final so the anonymous action can fill it; the values are read back after the privileged
		// block ends.
		final HashMap map = new HashMap();

		final String fileSeparator = File.separator;
		KeyStore ks = null;
	
		AccessController.doPrivileged(new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				// Three of the four property reads supply a default; the second has none, so its
				// map value is null when that property is unset.
				map.put(
				        decode(""),
					System.getProperty(
					        decode(""),
					        ""));
				map.put(
				        decode(""),
				        System.getProperty(
				                decode("")));
				map.put(
				        decode(""),
				        System.getProperty(
				                decode(""),
				                KeyStore.getDefaultType()));
				map.put(
				        decode(""),
				        System.getProperty(
				                decode(""),
				                decode("")));
				
				return null;
			}

			// XOR-decodes an obfuscated string literal with this action's key
			private String decode(String m)
			{
				char[] e = m.toCharArray();
				int i = 0;
				do
				{
					int key;
					// The key repeats every five characters: index 7 takes the case for 7 % 5 = 2.
					switch (i % 5)
					{
					case 0: key = 89; break;
					case 1: key = 117; break;
					case 2: key = 16; break;
					case 3: key = 106; break;
					default: key = 100; break;
					}
					e[i] = (char) (e[i] ^ key);
					i++;
				}
				while (i < e.length);
				return new String(e);
			}
		});

		String storeLocation = (String) map.get(
		        em(""));

		// An empty location falls back to two candidate paths built from another map value plus
		// three fixed segments each; the first that exists is used, and if neither does, the
		// exception names the second.
		if (storeLocation.length() == 0) {
			storeLocation = (String) map.get(
			        em(""));
			File file = new File(
			        storeLocation
			        + fileSeparator
			        + em("")
			        + fileSeparator
			        + em("")
			        + fileSeparator
			        + em(""));

			if (fileExists(file))
				storeLocation = file.getPath();
			else {
				file = new File(storeLocation
				        + fileSeparator
				        + em("")
				        + fileSeparator
				        + em("")
				        + fileSeparator
				        + em(""));
				if (fileExists(file))
					storeLocation = file.getPath(); else
					throw new Exception(
					        em("")
					        + file);
			}
		}

		// A location that parses as a URL is used as it is; otherwise it is treated as a file
		// path, made canonical and prefixed to form a URL, and a missing file throws.
		try {
			url = new URL(storeLocation);
		} catch (MalformedURLException e1) {
			File file = new File(storeLocation);
			if (fileExists(file)) {
				String str = em("");
				String filePath = canonicalPath(file);
				filePath = str + filePath;
				url = new URL(filePath);

			} else {
				throw new Exception(
				        em("")
				        + file);
			}
		}

		// The stream is opened before the type is checked, so it is opened even when no store is
		// loaded; it is closed at the end.
		stream = openStream(url);
		storeType = (String) map.get(
		        em(""));

		if (trace != null && Debug.isEnabled(logDebugString)) {
			System.out.println(
			        em("")
			        + storeLocation);
			System.out.println(
			        em("")
			        + storeType);
		}

		// An empty store type skips loading, returns null and leaves the static password as it
		// was.
		if (!(storeType.length() == 0)) {
			if (trace != null && Debug.isEnabled(logDebugString)) {
				System.out.println(em(""));
			}
	
			ks = KeyStore.getInstance(storeType);
	
			
			String storePassword = (String) map.get(
			        em(""));
			// An empty password property becomes null, which KeyStore.load accepts and which skips
			// its integrity check.
			password = (storePassword.length() == 0) ? null : storePassword.toCharArray();
			ks.load(stream, password);
		}

		if (stream != null)
			stream.close();
		return ks;
	}

	/**
	 * Initialising from parameters is not supported; this always throws.
	 */
	protected void engineInit(ManagerFactoryParameters params)
		throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException(
			    em(""));
	}

	protected KeyManager[] engineGetKeyManagers() {
		if (!initialized)
			throw new IllegalStateException(em(""));
		// Each call returns a new one-element array holding the same key manager.
		return new KeyManager[] { keyManager };
	}

	
	// XOR-decodes an obfuscated string literal
	private static String em(String m)
	{
		char[] e = m.toCharArray();
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
			case 0: key = 73; break;
			case 1: key = 45; break;
			case 2: key = 102; break;
			case 3: key = 99; break;
			default: key = 10; break;
			}
			e[i] = (char) (e[i] ^ key);
			i++;
		}
		while (i < e.length);
		return new String(e);
	}

}
