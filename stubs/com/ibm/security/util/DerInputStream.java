// Stand-in: replaces the vendor's internal com.ibm.security.util.DerInputStream,
// which is not available here. Reads DER values one after the other with BouncyCastle.
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream {

    private final ASN1InputStream in;

    public DerInputStream(byte[] data) {
        in = new ASN1InputStream(data);
    }

    /** Reads the next value, which must be an OCTET STRING, and returns its contents. */
    public byte[] getOctetString() throws IOException {
        ASN1Primitive value = in.readObject();
        if (!(value instanceof ASN1OctetString)) {
            throw new IOException("DER value is not an OCTET STRING");
        }
        return ((ASN1OctetString) value).getOctets();
    }
}
