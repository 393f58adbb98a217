// Stand-in: replaces the vendor's PKCS#11 RSA key-pair parameter spec, which is not available here.
// Plain holder: it keeps no values; only the vendor's PKCS#11 provider would read them.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.spec.AlgorithmParameterSpec;

public class PKCS11RSAKeyPairParameterSpec implements AlgorithmParameterSpec {

    public PKCS11RSAKeyPairParameterSpec(int keySize, String name1, String name2, String name3,
            Boolean flag1, Boolean flag2, Boolean flag3, Boolean flag4, Boolean flag5, Object extra) {
    }
}
