// Stand-in: replaces the vendor's internal com.ibm.security.util.DerValue,
// which is not available here. Decodes one DER value with BouncyCastle.
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerValue {

    private final ASN1Primitive value;

    public DerValue(byte[] encoded) throws IOException {
        value = ASN1Primitive.fromByteArray(encoded);
    }

    /** Returns the bits of a BIT STRING value; the unused bits of the last byte are zero. */
    public BitArray getUnalignedBitString() throws IOException {
        if (!(value instanceof ASN1BitString)) {
            throw new IOException("DER value is not a BIT STRING");
        }
        return new BitArray(((ASN1BitString) value).getBytes());
    }
}
