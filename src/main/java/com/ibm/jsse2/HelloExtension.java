/*
 * Base for hello extensions: each has a fixed type, reports its encoded size and writes itself to
 * the handshake stream.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * Base class of the hello extensions: the extension type, its encoded
 * size and its encoding.
 */
abstract class HelloExtension {

    final ProtocolId type;

    HelloExtension(ProtocolId type) {
        this.type = type;
    }

    /**
     * Encoded size, 4 byte header included.
     */
    abstract int size();

    abstract void writeTo(HandshakeOutputStream out) throws IOException;
}
