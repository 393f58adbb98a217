package com.ibm.jsse2;

import java.io.IOException;

final class OpaqueExtension extends HelloExtension {

    private final byte[] data;

    OpaqueExtension(HandshakeInputStream s, int length, ProtocolId protocolId)
            throws IOException {
        super(protocolId);
        data = new byte[length];
        if (length != 0) {
            s.read(data);
        }
    }

    int size() {
        return 4 + data.length;
    }

    void writeTo(HandshakeOutputStream out) throws IOException {
        out.writeUint16(type.code);
        out.writeVector16(data);
    }

    public String toString() {
        return decodeString("") + type + decodeString("") + Debug.toHex(data);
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
            chars[i] ^= "!b=\u000es".charAt(i%"!b=\u000es".length());
            i++;
            loopOnce = len != 0;
        } while(true);
        return new String(chars);
    }
}
