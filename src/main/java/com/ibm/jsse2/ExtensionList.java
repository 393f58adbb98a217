/*
 * Holds the hello extensions of a handshake message, either parsed from a handshake stream or
 * built up with add, and writes them back out behind a 16-bit total length. The encoded length is
 * cached: parsing sets it from the wire, add invalidates it, and getEncodedLength recomputes it
 * from each extension's size. An empty list encodes to nothing, not even the length field.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

final class ExtensionList {

    private List extensions;
    /**
     * Byte count including the 2-byte list length field; -1 means stale. It stays 0 after the
     * no-arg constructor, matching the empty list.
     */
    private int encodedLength;

    ExtensionList() {
        // Shared immutable empty list; add swaps in a mutable ArrayList before the first insert.
        extensions = Collections.EMPTY_LIST;
    }

    ExtensionList(HandshakeInputStream s) throws IOException {
        int totalLength = s.readUint16();
        this.extensions = new ArrayList();
        this.encodedLength = totalLength + 2; // 2 bytes for length
        int remaining = totalLength;

        while (remaining > 0) {
            int typeValue = s.readUint16();
            int length = s.readUint16();

            // Server name and renegotiation info get dedicated parsers; any other type is kept as
            // raw bytes together with its type.
            ProtocolId type = ProtocolId.forCode(typeValue);
            HelloExtension extension;
            if (type == ProtocolId.SERVER_NAME) {
                extension = new ServerNameExtension(s, length);
            } else if (type == ProtocolId.RENEGOTIATION_INFO) {
                extension = new GenericExtension(s, length);
            } else {
                extension = new OpaqueExtension(s, length, type);
            }
            extensions.add(extension);
            // Each entry costs a 4-byte header (type and length) plus its body. For example, a
            // total of 9 holding one 5-byte body gives 9 - (4 + 5) = 0. A body that runs past the
            // total drives remaining negative, which ends the loop and fails the check below.
            remaining -= 4 + length;
        }
        if (remaining != 0) {
            throw new SSLProtocolException(decodeString(""));
        }
    }

    List getExtensions() {
        return extensions;
    }

    void add(HelloExtension extension) {
        if (extensions.isEmpty()) {
            extensions = new ArrayList();
        }
        extensions.add(extension);
        encodedLength = -1; // invalidate
    }

    HelloExtension findByType(ProtocolId id) {
        Iterator iterator = extensions.iterator();
        while (iterator.hasNext()) {
            HelloExtension extension = (HelloExtension)iterator.next();
            // Identity comparison; returns the first extension of that type, or null if there is
            // none.
            if (extension.type == id) {
                return extension;
            }
        }
        return null;
    }

    int getEncodedLength() {
        if (encodedLength >= 0) {
            return encodedLength;
        }

        if (extensions.isEmpty()) {
            encodedLength = 0;
        } else {
            // Starts at 2 for the list length field; each size() already counts its own 4-byte
            // header.
            encodedLength = 2;
            Iterator iterator = extensions.iterator();
            while (iterator.hasNext()) {
                HelloExtension extension = (HelloExtension)iterator.next();
                encodedLength += extension.size();
            }
        }
        return encodedLength;
    }

    void writeTo(HandshakeOutputStream out) throws IOException {
        int length = getEncodedLength();
        // Zero means the list is empty, so not even the length prefix is written.
        if (length == 0) {
            return;
        }
        // write total encoded length
        out.writeUint16(length - 2);
        Iterator iterator = extensions.iterator();
        while (iterator.hasNext()) {
            HelloExtension extension = (HelloExtension) iterator.next();
            extension.writeTo(out);
        }
    }

    void print(PrintStream out) throws IOException {
        Iterator iterator = extensions.iterator();
        while (iterator.hasNext()) {
            HelloExtension extension = (HelloExtension)iterator.next();
            out.println(extension.toString());
        }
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
          chars[i] ^= "mI\u007f_=".charAt(i%"mI\u007f_=".length());
          i++;
          loopOnce = len != 0;
      } while(true);
      return new String(chars);
  }

}
