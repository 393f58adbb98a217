// Stand-in: replaces the vendor's com.ibm.misc.HexDumpEncoder (debug hex dumps),
// which is not available here. Own simple format: offset, then 16 hex bytes a line.
package com.ibm.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HexDumpEncoder {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public HexDumpEncoder() {
    }

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (int off = 0; off < data.length; off += 16) {
            appendHex(sb, off >>> 8);
            appendHex(sb, off);
            sb.append(':');
            int end = Math.min(off + 16, data.length);
            for (int i = off; i < end; i++) {
                sb.append(' ');
                appendHex(sb, data[i]);
            }
            sb.append('\n');
        }
        out.write(sb.toString().getBytes("US-ASCII"));
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) > 0) {
            all.write(buf, 0, n);
        }
        encodeBuffer(all.toByteArray(), out);
    }

    // two hex digits of the low byte of b
    private static void appendHex(StringBuffer sb, int b) {
        sb.append(DIGITS[(b >>> 4) & 0x0f]);
        sb.append(DIGITS[b & 0x0f]);
    }
}
