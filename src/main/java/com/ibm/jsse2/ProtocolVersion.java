/*
 * Represents a protocol version as a 16-bit code, with the major number in the high byte, the
 * minor number in the low byte, and a display name. SSL_V3 and TLS_V1 are shared instances that
 * lookups return by identity, so other code can compare them with ==. Any other code gets a new
 * instance with a generated name.
 */
package com.ibm.jsse2;

final class ProtocolVersion
{

    static final ProtocolVersion SSL_NULL = new ProtocolVersion(-1, decode(""));
    static final ProtocolVersion SSL_V2 = new ProtocolVersion(2, decode(""));
    static final ProtocolVersion SSL_V3 = new ProtocolVersion(768, decode(""));
    static final ProtocolVersion TLS_V1 = new ProtocolVersion(769, decode(""));
    static final ProtocolVersion SSL_V3_ALIAS;
    static final ProtocolVersion TLS_V1_ALIAS;
    static ProtocolVersion defaultVersion;
    static final ProtocolVersion latestVersion;
    final String name;
    final int code;
    final byte major;
    final byte minor;
    static final String v2Names[];
    static final String v3Names[];
    static final String tls1Names[];
    static final String allNames[];

    private ProtocolVersion(int code, String name)
    {
        this.code = code;
        this.name = name;
        // Example: 769 is 0x0301, which gives major 3 and minor 1. SSL_NULL's code of -1 gives -1
        // for both bytes after the casts.
        major = (byte)(code >>> 8);
        minor = (byte)(code & 0xff);
    }

    private static ProtocolVersion forCode(int code)
    {
        if(code == SSL_V3.code)
            return SSL_V3;
        if(code == TLS_V1.code)
            return TLS_V1;
        // Only codes other than 768 and 769 reach this line; the name is built from the unsigned
        // major and minor values.
        String name = (new StringBuffer()).append(decode("")).append(code >>> 8 & 0xff).append("").append(code & 0xff).toString();
        return new ProtocolVersion(code, name);
    }

    static ProtocolVersion forBytes(int major, int minor)
    {
        // Masking keeps each argument in 0..255, so forBytes(3, 1) yields code 769 and the shared
        // TLS_V1.
        int code = ((major & 0xff) << 8 | minor & 0xff);
        return forCode(code);
    }

    static ProtocolVersion fromName(String name)
    {
        // Accepts only the names and alternative names of SSL_V3 and TLS_V1; anything else throws
        // IllegalArgumentException carrying the rejected name.
        if(name == null)
            throw new IllegalArgumentException(decode(""));
        if(name.equals(SSL_V3.name) || name.equals(decode("")))
            return SSL_V3;
        if(name.equals(TLS_V1.name) || name.equals(decode("")))
            return TLS_V1;
        else
            throw new IllegalArgumentException(name);
    }

    public String toString()
    {
        return name;
    }

    static
    {
        // defaultVersion is not final and depends on the environment: TLS_V1 for the preferred
        // vendor, SSL_V3 otherwise.
        if(JsseEnvironment.isPreferredVendor())
            defaultVersion = TLS_V1;
        else
            defaultVersion = SSL_V3;
        SSL_V3_ALIAS = SSL_V3;
        TLS_V1_ALIAS = TLS_V1;
        latestVersion = SSL_V3;
        v2Names = (new String[] {
            decode(""), decode("")
        });
        v3Names = (new String[] {
            decode("")
        });
        tls1Names = (new String[] {
            decode("")
        });
        allNames = (new String[] {
            decode("")
        });
    }

    private static String decode(String text) {
      char[] chars = text.toCharArray();
      for (int i = 0, len = chars.length; i < len; i++) {
        switch (i % 5) {
          case 0: chars[i] ^= 100; break;
          case 1: chars[i] ^= 103; break;
          case 2: chars[i] ^= 114; break;
          case 3: chars[i] ^= 12; break;
          default: chars[i] ^= 71;
        }
      }
      return new String(chars);
    }

}
