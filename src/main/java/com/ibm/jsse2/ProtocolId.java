package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Record class which identifies a protocol by code and name.
 *
 */
final class ProtocolId
{
    /**
     * The protocol code.
     */
    final int code;

    /**
     * The name of this protocol for external identification.
     */
    final String name;

    /*
     * List of protocol instances.
     */
    static List registry = new ArrayList(8);

    /*
     * The protocol instances.
     */
    static final ProtocolId SERVER_NAME = register(0,  decrypt(""));
    static final ProtocolId PROTOCOL_1 = register(1,  decrypt(""));
    static final ProtocolId PROTOCOL_2 = register(2,  decrypt(""));
    static final ProtocolId PROTOCOL_3 = register(3,  decrypt(""));
    static final ProtocolId PROTOCOL_4 = register(4,  decrypt(""));
    static final ProtocolId PROTOCOL_5 = register(5,  decrypt(""));
    static final ProtocolId RENEGOTIATION_INFO = register(65281, decrypt(""));

    /*
     * Prevent direct instantiation.
     */
    private ProtocolId(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /*
     * Overridden for symbol--readable debugging messages.
     */
    public String toString() {
        return name;
    }

    /**
     * Returns the protocol for the passed code, or if not a registered
     * protocol, a new protocol instance representing the passed code.
     *
     * @param code the protocol code.
     * @return the selected protocol instance.
     */
    static ProtocolId forCode(int code) {

        for (Iterator iter = registry.iterator();
             iter.hasNext(); ) {

            ProtocolId protocol = (ProtocolId)iter.next();
            if (protocol.code == code) {
                return protocol;
            }
        }

        return new ProtocolId(code, decrypt("") + code);
    }

    /*
     * Constructs a new protocol instance, registers this instance
     * in the global protocol table, and returns the instance.
     */
    private static ProtocolId register(int code, String name) {
        ProtocolId protocol = new ProtocolId(code, name);
        registry.add(protocol);
        return protocol;
    }

    /*
     * Decodes an obfuscated string literal by XOR with a
     * repeating five-value key.
     */
    private static String decrypt(String scrambledText) {
        char[] ch = scrambledText.toCharArray();
        for (int c=0, k=0, len=ch.length; (c<len) || ((c==0) && (len<1)); k++ ) {
            switch (k%5) {
                case 0: ch[c] = (char)(ch[c]^9);  break;
                case 1: ch[c] = (char)(ch[c]^2);  break;
                case 2: ch[c] = (char)(ch[c]^16); break;
                case 3: ch[c] = (char)(ch[c]^16); break;
                default: ch[c] = (char)(ch[c]^48); break;
            }
            if (len == 0) return new String(ch); else c++;
        }
        return new String(ch);
    }
}
