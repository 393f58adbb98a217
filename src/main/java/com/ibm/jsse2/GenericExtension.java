package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

final class GenericExtension extends HelloExtension {

    // 1-byte length of the opaque data
    final int dataLength;

    // extension data
    final byte[] data;

    // encoded extension data length: 1 length byte + data
    final int encodedLength;

    final static GenericExtension EMPTY = new GenericExtension((byte)0);

    /**
     * Creates a <code>GenericExtension</code> instance with empty extension data.
     */
    private GenericExtension(byte length) {
        super(ProtocolId.RENEGOTIATION_INFO);
        this.dataLength = (int)length;
        this.data = null;
        this.encodedLength = this.dataLength + 1;//1 byte for data length
    }

    /**
     * Creates a <code>GenericExtension</code> instance.
     *
     * @param data the extension data.
     */
    GenericExtension(byte[] data) {
        super(ProtocolId.RENEGOTIATION_INFO);
        this.dataLength = data.length;
        this.data = new byte[this.dataLength];
        System.arraycopy(data, 0, this.data, 0, data.length);
        this.encodedLength = this.dataLength + 1;//1 byte for data length
    }

    /**
     * Creates a <code>GenericExtension</code> instance whose data is the
     * concatenation of both arrays.
     *
     * @param firstPart the first part of the extension data.
     * @param data the second part of the extension data.
     */
    GenericExtension(byte[] firstPart, byte[] data) {
        super(ProtocolId.RENEGOTIATION_INFO);
        this.dataLength = firstPart.length + data.length;
        this.data = new byte[this.dataLength];
        System.arraycopy(firstPart, 0, this.data, 0, firstPart.length);
        System.arraycopy(data, 0, this.data, firstPart.length, data.length);
        this.encodedLength = this.dataLength + 1;//1 byte for data length
    }

    /**
     * Constructs a <code>GenericExtension</code> object from the passed
     * input stream.
     *
     * @param s the {@link HandshakeInputStream}.
     * @param extensionLength the extension data length, without the
     * 4 byte header.
     * @throws IOException if any I/O error occurs.
     */
    GenericExtension(HandshakeInputStream s, int extensionLength) throws IOException {
        super(ProtocolId.RENEGOTIATION_INFO);
        this.encodedLength = extensionLength;
        this.dataLength = s.readUint8();
        if (extensionLength != this.dataLength + 1) {
            throw new SSLProtocolException("Invalid extension data length");
        }
        if (this.dataLength != 0){
        	this.data = new byte[this.dataLength];
        	s.read(this.data);
        }else{
        	this.data = null;
        }
    }

    int size() {
        return 4 + 1 + this.dataLength;
    }

    /**
     * {@inheritDoc}
     */
    void writeTo(HandshakeOutputStream out) throws IOException {
        out.writeUint16(type.code);
        out.writeUint16(this.encodedLength);
        out.writeUint8(this.dataLength);
        if (this.dataLength != 0) {
            out.write(this.data);
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(decodeString("")
            + type + decodeString("")
            + this.dataLength + decodeString(""));
        if (this.data == null) {
            buffer.append(decodeString(""));
        } else {
            for (int i = 0; i < this.data.length; i++) {
                if (i != 0) {
                    buffer.append(decodeString(""));
                }
                buffer.append(data[i] & 0xff);
            }
        }

        buffer.append(decodeString(""));
        return buffer.toString();
    }

    private static String decodeString(String input) {
        char[] chars = input.toCharArray();
        int i = 0;
        boolean loopOnce = chars.length > 1;
        int len = chars.length;
        do {
            if (loopOnce) {
                if (i >= len) {
                    break;
                }
                loopOnce = false;
                continue;
            }
            chars[i] ^= "cnfC ".charAt(i%"cnfC ".length());
            i++;
            loopOnce = len != 0;
        } while(true);
        return new String(chars);
    }
}
