/*
 * Wraps a byte array as a value that compares and hashes by content, so byte sequences such as
 * session ids can serve as hash table keys. Callers get the bytes back only as copies.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

final class ByteArrayValue
{

    private byte bytes[];

    /**
     * When generate is true the array is the 32 bytes of a new RandomValue; otherwise it is empty,
     * so size() returns 0.
     */
    ByteArrayValue(boolean generate, SecureRandom rnd)
    {
        if(generate)
            bytes = (new RandomValue(rnd)).bytes;
        else
            bytes = new byte[0];
    }

    ByteArrayValue(byte array[])
    {
        // Keeps the caller's array itself, so later writes to that array change this value.
        bytes = array;
    }

    int size()
    {
        return bytes.length;
    }

    byte[] copyBytes()
    {
        return bytes.clone();
    }

    public String toString()
    {
        int length = bytes.length;
        StringBuffer output = new StringBuffer(10 + 2 * length);
        output.append("{");
        for(int i = 0; i < length; i++)
        {
            // Masking with 255 prints each byte unsigned, for example -1 as 255.
            output.append(255 & bytes[i]);
            if(i != length - 1)
                output.append(decode(""));
        }

        output.append("}");
        return output.toString();
    }

    public int hashCode()
    {
        // Sums the signed bytes, so {1, -1} and {} both hash to 0; equal contents always give
        // equal sums, which keeps this consistent with equals.
        int result = 0;
        for(int i = 0; i < bytes.length; i++)
            result += bytes[i];

        return result;
    }

    public boolean equals(Object that)
    {
        if(!(that instanceof ByteArrayValue))
            return false;
        byte otherBytes[] = ((ByteArrayValue)that).copyBytes();
        if(otherBytes.length != bytes.length)
            return false;
        for(int i = 0; i < bytes.length; i++)
            if(otherBytes[i] != bytes[i])
                return false;

        return true;
    }

    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
          switch (i % 5) {
            case 0: chars[i] ^= 12; break;
            case 1: chars[i] ^= 97; break;
            case 2: chars[i] ^= 110; break;
            case 3: chars[i] ^= 97; break;
            default: chars[i] ^= 101;
          }
        }
        return new String(chars);
      }

}
