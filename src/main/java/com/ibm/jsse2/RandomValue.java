/*
 * Builds or carries a 32-byte value: four bytes of big-endian seconds since the epoch, followed by
 * 28 random bytes. It is read from and written to handshake streams, and dump prints it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

final class RandomValue
{

    byte bytes[];

    RandomValue(SecureRandom random)
    {
        long timeInSecs = System.currentTimeMillis() / 1000L;
        int intTimeInSecs;
        // Caps the time at Integer.MAX_VALUE so the cast to int cannot wrap to a negative value.
        if(timeInSecs < 0x7fffffffL)
            intTimeInSecs = (int)timeInSecs;
        else
            intTimeInSecs = 0x7fffffff;
        bytes = new byte[32];
        // The whole array is filled first and its first four bytes are then overwritten; doing
        // these steps in the other order would lose the timestamp.
        random.nextBytes(bytes);
        bytes[0] = (byte)(intTimeInSecs >> 24);
        bytes[1] = (byte)(intTimeInSecs >> 16);
        bytes[2] = (byte)(intTimeInSecs >> 8);
        bytes[3] = (byte)intTimeInSecs;
    }

    RandomValue(HandshakeInputStream s)
        throws IOException
    {
        bytes = new byte[32];
        s.read(bytes, 0, bytes.length);
    }

    void writeTo(HandshakeOutputStream s)
        throws IOException
    {
        s.write(bytes, 0, bytes.length);
    }

    void dump(PrintStream ps)
    {
        // Rebuilds the timestamp from bytes 0 to 3, so 0x12, 0x34, 0x56, 0x78 give 0x12345678. It
        // then prints bytes 4 to 31 as unsigned values.
        int time = ((bytes[0] & 0xff) << 24) + ((bytes[1] & 0xff) << 16) + ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff);
        ps.print((new StringBuffer()).append(decode("")).append(time).append(" ").toString());
        ps.print(decode(""));
        for(int i = 4; i < 32; i++)
        {
            if(i != 4)
                ps.print(decode(""));
            ps.print(bytes[i] & 0xff);
        }

        ps.println(decode(""));
    }

    private static String decode(String text) {
      char[] chars = text.toCharArray();
      for (int i = 0, len = chars.length; i < len; i++) {
        switch (i % 5) {
          case 0: chars[i] ^= 83; break;
          case 1: chars[i] ^= 124; break;
          case 2: chars[i] ^= 32; break;
          case 3: chars[i] ^= 88; break;
          default: chars[i] ^= 66;
        }
      }
      return new String(chars);
    }
}
