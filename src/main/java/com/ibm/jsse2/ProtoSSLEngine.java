package com.ibm.jsse2;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/*
 * Engine API of SSLEngineImpl, and the SSLEngine methods it lacks,
 * expressed over its own methods.
 */
abstract class ProtoSSLEngine extends SSLEngine
{
    public abstract ProtoSSLEngineResult wrap(ByteBuffer appData, ByteBuffer buffer) throws SSLException;

    public abstract ProtoSSLEngineResult wrap(ByteBuffer[] appData, ByteBuffer[] buffer) throws SSLException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer buffer, ByteBuffer appData) throws SSLException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer[] buffers, ByteBuffer[] appData) throws SSLException;

    public abstract boolean isHandshaking();

    /*
     * Only whether a handshake runs is known here: while it does, the
     * first step is given (the client writes first, the server reads).
     * The result of each wrap/unwrap carries the exact next step.
     */
    public SSLEngineResult.HandshakeStatus getHandshakeStatus()
    {
        if (!isHandshaking())
        {
            return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
        }
        if (getUseClientMode())
        {
            return SSLEngineResult.HandshakeStatus.NEED_WRAP;
        }
        return SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
    }

    public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException
    {
        ByteBuffer[] slice = new ByteBuffer[length];
        System.arraycopy(srcs, offset, slice, 0, length);
        return wrap(slice, new ByteBuffer[] { dst });
    }

    public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException
    {
        ByteBuffer[] slice = new ByteBuffer[length];
        System.arraycopy(dsts, offset, slice, 0, length);
        return unwrap(new ByteBuffer[] { src }, slice);
    }
}
