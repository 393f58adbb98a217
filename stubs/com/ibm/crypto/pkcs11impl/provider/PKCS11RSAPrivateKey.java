// Stand-in: replaces the vendor's PKCS#11 RSA private key type, which is not available here.
// Only used in instanceof tests; no key ever implements it.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.interfaces.RSAPrivateKey;

public interface PKCS11RSAPrivateKey extends RSAPrivateKey {
}
