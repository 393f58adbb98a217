// Stand-in: replaces the vendor's internal com.ibm.security.x509.NetscapeCertTypeExtension,
// which is not available here. Answers whether a named Netscape cert-type bit is set.
package com.ibm.security.x509;

import java.io.IOException;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension {

    /** Netscape certificate type, 2.16.840.1.113730.1.1 */
    public static final ObjectIdentifier NetscapeCertType_Id =
        new ObjectIdentifier("2.16.840.1.113730.1.1");

    // bit names in bit order; bit 4 is reserved
    private static final String[] NAMES = {
        "ssl_client", "ssl_server", "s_mime", "object_signing",
        null, "ssl_ca", "s_mime_ca", "object_signing_ca"
    };

    private final byte[] bits;

    /** bits in DER order: bit i is bits[i / 8] & (0x80 >> (i % 8)) */
    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = bits.clone();
    }

    /** Returns a Boolean: whether the named bit is set. */
    public Object get(String name) throws IOException {
        for (int i = 0; i < NAMES.length; i++) {
            if (name.equals(NAMES[i])) {
                boolean set = (i / 8 < bits.length) && (bits[i / 8] & (0x80 >> (i % 8))) != 0;
                return Boolean.valueOf(set);
            }
        }
        throw new IOException("unknown Netscape cert type: " + name);
    }
}
