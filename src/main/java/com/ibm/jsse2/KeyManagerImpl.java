/*
 * Loads private keys with their X.509 chains from a KeyStore into an alias map once, at
 * construction, and then answers X509KeyManager queries from that map. Key entries are kept only
 * when the key is a PrivateKey and the chain is non-empty with an X.509 first certificate. Alias
 * searches match the public-key algorithm of the first chain certificate and, when issuers are
 * given, require one of them to issue some certificate in the chain. The choose methods return the
 * first match in map iteration order, and server lookups without issuers are cached per key type.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

final class KeyManagerImpl implements X509KeyManager {

	/**
	 * Pairs a private key with its chain and lazily caches the set of issuer principals of every
	 * chain certificate.
	 */
	private static class KeyEntry {
		PrivateKey privateKey;

		X509Certificate[] certificateChain;

		private Set issuers;

		KeyEntry(PrivateKey privateKey_,
				X509Certificate[] certificateChain_) {
			this.privateKey = privateKey_;
			this.certificateChain = certificateChain_;
		}

		/**
		 * Synchronized so concurrent alias searches build the issuer set for an entry only once;
		 * the set covers all chain certificates, not only the first.
		 */
		synchronized Set getIssuers() {
			if (this.issuers == null) {
				this.issuers = new HashSet();
				for (int i = 0; i < this.certificateChain.length; i++) {
					this.issuers.add(this.certificateChain[i]
							.getIssuerX500Principal());
				}
			}
			return this.issuers;
		}
	}

	KeyManagerImpl(KeyStore keystore, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {
		// A null keystore yields a manager with no entries, so every lookup returns null.
		if (keystore == null) {
			return;
		}
		Enumeration aliases = keystore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = (String) aliases.nextElement();
			if (!keystore.isKeyEntry(alias)) {
				continue;
			}
			Key key = keystore.getKey(alias, password);
			if (!(key instanceof PrivateKey)) {
				continue;
			}
			Certificate[] chain = keystore.getCertificateChain(alias);
			if (chain == null || chain.length == 0) {
				continue;
			}
			Certificate cert = chain[0];
			if (!(cert instanceof X509Certificate)) {
				continue;
			}
			// A chain typed as Certificate[] is copied into an X509Certificate[] so the cast below
			// succeeds.
			if (!(chain instanceof X509Certificate[])) {
				X509Certificate[] newchain = new X509Certificate[chain.length];
				System.arraycopy(chain, 0, newchain, 0, chain.length);
				chain = newchain;
			}
			KeyEntry entry = new KeyEntry((PrivateKey) key, (X509Certificate[]) chain);
			this.entries.put(alias, entry);
			if (debugLog != null && Debug.isEnabled(decodeKeyManagerString(""))) {
				System.out.println(decodeKeyManagerString(""));
				System.out.println(new StringBuffer().append(decodeKeyManagerString("")).append(alias).toString());
				for (int i = 0; i < chain.length; i++) {
					System.out.println(new StringBuffer().append(decodeKeyManagerString("")).append(i).append(decodeKeyManagerString("")).append(chain[i]).toString());
				}
				System.out.println(decodeKeyManagerString(""));
			}
		}
	}

	public X509Certificate[] getCertificateChain(String alias) {
		if (alias == null) {
			return null;
		}
		KeyEntry entry = (KeyEntry) entries.get(alias);
		if (entry == null) {
			return null;
		}
		// Returns a copy of the array so callers cannot alter the stored chain.
		return entry.certificateChain.clone();
	}

	public PrivateKey getPrivateKey(String alias) {
		if (alias == null) {
			return null;
		}
		KeyEntry entry = (KeyEntry) this.entries.get(alias);
		if (entry == null) {
			return null;
		}
		return entry.privateKey;
	}

	public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
			Socket socket) {
		if (keyTypes == null) {
			return null;
		}
		// Key types are tried in order and the first type with any match wins; with {"EC","RSA"}
		// and only RSA keys, EC finds nothing and the first RSA alias is returned.
		for (int i = 0; i < keyTypes.length; i++) {
			String[] aliases = getClientAliases(keyTypes[i], issuers);
			if (aliases != null && aliases.length > 0) {
				return aliases[0];
			}
		}
		return null;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket) {
		if (keyType == null) {
			return null;
		}
		String[] aliases;
		// Only issuer-free queries are cached; EMPTY_ALIASES is stored for a miss so the same key
		// type is not searched again. Entries never change after construction, so cached results
		// stay correct.
		if (issuers == null || issuers.length == 0) {
			aliases = (String[]) this.serverAliasCache.get(keyType);
			if (aliases == null) {
				aliases = getServerAliases(keyType, issuers);
				if (aliases == null) {
					aliases = EMPTY_ALIASES;
				}
				this.serverAliasCache.put(keyType, aliases);
			}
		} else {
			aliases = getServerAliases(keyType, issuers);
		}
		if (aliases != null && aliases.length > 0) {
			return aliases[0];
		}
		return null;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return findAliases(keyType, issuers);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return findAliases(keyType, issuers);
	}

	private String[] findAliases(String keyType, Principal[] issuers) {
		if (keyType == null) {
			return null;
		}
		// A null issuer list is treated as no restriction on issuer.
		if (issuers == null) {
			issuers = new X500Principal[0];
		}
		// Non-X.500 principals are converted; if every name fails to convert, the array becomes
		// empty and the search falls back to matching key type alone.
		if (!(issuers instanceof X500Principal[])) {
			issuers = toX500Principals(issuers);
		}
		X500Principal[] x500Issuers = (X500Principal[]) issuers;
		List result = new ArrayList();
		for (Iterator i = this.entries.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry) i.next();
			String alias = (String) entry.getKey();
			KeyEntry ke = (KeyEntry) entry.getValue();
			// Key type is compared case-sensitively with the algorithm name of the first
			// certificate's public key, for example "RSA".
			String algorithm = ke.certificateChain[0].getPublicKey().getAlgorithm();
			if (!keyType.equals(algorithm)) {
				continue;
			}
			if (issuers.length == 0) {
				result.add(alias);
				if (debugLog != null
						&& Debug
								.isEnabled(decodeKeyManagerString(""))) {
					System.out.println(new StringBuffer().append(decodeKeyManagerString("")).append(alias).toString());
				}
			} else {
				Set entryIssuers = ke.getIssuers();
				// One matching issuer is enough; the break keeps an alias from being added twice.
				for (int k = 0; k < x500Issuers.length; k++) {
					if (entryIssuers.contains(issuers[k])) {
						result.add(alias);
						if (debugLog != null
								&& Debug
										.isEnabled(decodeKeyManagerString(""))) {
							System.out
									.println(new StringBuffer()
											.append(decodeKeyManagerString(""))
											.append(alias).toString());
						}
						break;
					}
				}
			}
		}
		// An empty result is reported as null rather than an empty array.
		String[] s = (String[]) result.toArray(EMPTY_ALIASES);
		return (s.length == 0) ? null : s;
	}

	/**
	 * Principals whose names are not valid X.500 names are dropped, so the result can be shorter
	 * than the input.
	 */
	private static X500Principal[] toX500Principals(Principal[] principals) {
		List list = new ArrayList(principals.length);
		for (int i = 0; i < principals.length; i++) {
			Principal p = principals[i];
			if (p instanceof X500Principal) {
				list.add(p);
			} else {
				try {
					list.add(new X500Principal(p.getName()));
				} catch (IllegalArgumentException e) {
					// names that are not valid X.500 names are skipped
				}
			}
		}
		return (X500Principal[]) list
				.toArray(new X500Principal[list.size()]);
	}

	private static final String[] EMPTY_ALIASES = new String[0];

	private static final Debug debugLog = Debug
			.create(decodeKeyManagerString(""));

	private Map entries = new HashMap();

	/**
	 * Synchronized because chooseServerAlias may be called from several handshakes at once.
	 */
	private Map serverAliasCache = Collections.synchronizedMap(new HashMap());

	// Decodes a string by XOR with a repeating five-value key
	private static String decodeKeyManagerString(String string) {
		char[] charArray = string.toCharArray();
		int length = charArray.length;
		int index0 = 0;
		do {
			char encyptedCharacter = charArray[index0];
			int cipher;
			switch (index0 % 5) {
			case 0:
				cipher = 33;
				break;
			case 1:
				cipher = 44;
				break;
			case 2:
				cipher = 107;
				break;
			case 3:
				cipher = 13;
				break;
			default:
				cipher = 85;
			}
			charArray[index0] = (char) (encyptedCharacter ^ cipher);
			index0++;
		} while (index0 < length);
		return new String(charArray);
	}
}
