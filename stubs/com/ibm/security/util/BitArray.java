// Stand-in: replaces the vendor's internal bit array type that DerValue.getUnalignedBitString
// returns, which is not available here. Holds the bits in DER order (bit 0 = 0x80 of byte 0).
package com.ibm.security.util;

public class BitArray {

    private final byte[] bytes;

    public BitArray(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }
}
