/*
 * Implements the JDK SSLEngine wrap and unwrap entry points over the engine's own array-based
 * methods. Each entry point puts its destinations in an array, saves their limits and calls the
 * engine. It then passes the result through toCaller, which moves each destination back to the JDK
 * buffer convention and fills in the current handshake status.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/*
 * Engine API of SSLEngineImpl, and the SSLEngine entry points over it.
 */
abstract class ProtoSSLEngine extends SSLEngine
{
    /**
     * Implementations hand each output buffer back with position at the start of the output and
     * limit at its end; the entry points below rely on this.
     */
    public abstract ProtoSSLEngineResult wrapBuffer(ByteBuffer appData, ByteBuffer buffer) throws SSLException;

    public abstract ProtoSSLEngineResult wrap(ByteBuffer[] appData, ByteBuffer[] buffer) throws SSLException;

    public abstract ProtoSSLEngineResult unwrapBuffer(ByteBuffer buffer, ByteBuffer appData) throws SSLException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer[] buffers, ByteBuffer[] appData) throws SSLException;

    public SSLEngineResult wrap(ByteBuffer src, ByteBuffer dst) throws SSLException
    {
        ByteBuffer[] out = new ByteBuffer[] { dst };
        // The limits are saved before the call because the engine moves them to the end of its
        // output.
        int[] limits = limits(out);
        return toCaller(wrapBuffer(src, dst), out, limits);
    }

    public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException
    {
        // Only the window of length buffers starting at offset is passed on; an out-of-range
        // window makes arraycopy throw before the engine runs.
        ByteBuffer[] slice = new ByteBuffer[length];
        System.arraycopy(srcs, offset, slice, 0, length);
        ByteBuffer[] out = new ByteBuffer[] { dst };
        int[] limits = limits(out);
        return toCaller(wrap(slice, out), out, limits);
    }

    public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException
    {
        ByteBuffer[] out = new ByteBuffer[] { dst };
        int[] limits = limits(out);
        return toCaller(unwrapBuffer(src, dst), out, limits);
    }

    public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException
    {
        ByteBuffer[] slice = new ByteBuffer[length];
        System.arraycopy(dsts, offset, slice, 0, length);
        int[] limits = limits(slice);
        return toCaller(unwrap(new ByteBuffer[] { src }, slice), slice, limits);
    }

    private static int[] limits(ByteBuffer[] dst)
    {
        int[] limits = new int[dst.length];
        for (int i = 0; i < dst.length; i++)
        {
            // A null slot is recorded as 0; toCaller skips null slots, so the value is never used.
            limits[i] = (dst[i] == null) ? 0 : dst[i].limit();
        }
        return limits;
    }

    /*
     * The engine hands each output buffer back with its position at the
     * start of the output and its limit at the end; a JDK caller expects
     * the position past the output and the limit it set. An OK,
     * BUFFER_UNDERFLOW or BUFFER_OVERFLOW result carries the handshake
     * status of the moment.
     */
    private SSLEngineResult toCaller(SSLEngineResult result, ByteBuffer[] dst, int[] limits)
    {
        for (int i = 0; i < dst.length; i++)
        {
            if (dst[i] != null)
            {
                // With 30 bytes written from position 10 into a buffer of limit 100, the engine
                // returns position 10 and limit 40; this sets position 40, and the next line
                // restores limit 100. When nothing is produced, the position stays where the
                // engine left it.
                if (result.bytesProduced() > 0)
                {
                    dst[i].position(dst[i].limit());
                }
                dst[i].limit(limits[i]);
            }
        }
        // A result that is CLOSED or already names a handshake status passes through unchanged;
        // otherwise its NOT_HANDSHAKING is replaced by the engine's current status.
        if (result.getStatus() == SSLEngineResult.Status.CLOSED
            || result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)
        {
            return result;
        }
        return new SSLEngineResult(result.getStatus(), getHandshakeStatus(), result.bytesConsumed(), result.bytesProduced());
    }
}
