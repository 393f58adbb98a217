// Stand-in: replaces the vendor's PKCS#11 DSA private key type, which is not available here.
// Only used in instanceof tests; no key ever implements it.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.interfaces.DSAPrivateKey;

public interface PKCS11DSAPrivateKey extends DSAPrivateKey {
}
