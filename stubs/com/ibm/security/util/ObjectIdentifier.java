// Stand-in: replaces the vendor's internal com.ibm.security.util.ObjectIdentifier,
// which is not available here. Holds a dotted OID, checked by BouncyCastle.
package com.ibm.security.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class ObjectIdentifier {

    private final ASN1ObjectIdentifier oid;

    public ObjectIdentifier(String id) {
        oid = new ASN1ObjectIdentifier(id);
    }

    public String toString() {
        return oid.getId();
    }
}
