/*
 * Packs the engine's single status value into SSLEngineResult's pair of status and handshake
 * status. Each Status constant holds the JDK pair it stands for, and the constructor unpacks that
 * pair into the superclass, using OK for a null status.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLEngineResult;

/*
 * Engine result carrying one merged status, mapped onto the JDK's
 * (Status, HandshakeStatus) pair.
 */
final class ProtoSSLEngineResult extends SSLEngineResult
{
    /**
     * The constructor is private, so the eight constants are the only instances and can be
     * compared by identity. Every HS_ constant pairs OK with a handshake status; the others pair
     * with NOT_HANDSHAKING.
     */
    static final class Status
    {
        static final Status OK = new Status("OK",
            SSLEngineResult.Status.OK, HandshakeStatus.NOT_HANDSHAKING);
        static final Status BUFFER_UNDERFLOW = new Status("BUFFER_UNDERFLOW",
            SSLEngineResult.Status.BUFFER_UNDERFLOW, HandshakeStatus.NOT_HANDSHAKING);
        static final Status BUFFER_OVERFLOW = new Status("BUFFER_OVERFLOW",
            SSLEngineResult.Status.BUFFER_OVERFLOW, HandshakeStatus.NOT_HANDSHAKING);
        static final Status CLOSED = new Status("CLOSED",
            SSLEngineResult.Status.CLOSED, HandshakeStatus.NOT_HANDSHAKING);
        static final Status HS_NEED_WRAP = new Status("HS_NEED_WRAP",
            SSLEngineResult.Status.OK, HandshakeStatus.NEED_WRAP);
        static final Status HS_NEED_UNWRAP = new Status("HS_NEED_UNWRAP",
            SSLEngineResult.Status.OK, HandshakeStatus.NEED_UNWRAP);
        static final Status HS_NEED_TASK = new Status("HS_NEED_TASK",
            SSLEngineResult.Status.OK, HandshakeStatus.NEED_TASK);
        static final Status HS_FINISHED = new Status("HS_FINISHED",
            SSLEngineResult.Status.OK, HandshakeStatus.FINISHED);

        private final String name;
        private final SSLEngineResult.Status status;
        private final HandshakeStatus handshakeStatus;

        private Status(String name, SSLEngineResult.Status status, HandshakeStatus handshakeStatus)
        {
            this.name = name;
            this.status = status;
            this.handshakeStatus = handshakeStatus;
        }

        public String toString()
        {
            return name;
        }
    }

    /*
     * A null status (unknown record type, or engine already closed) has
     * consumed the record and produced nothing: it is reported as OK.
     */
    ProtoSSLEngineResult(Status status, int consumed, int produced)
    {
        // orOk is called once for each field, and both calls return the same constant.
        super(orOk(status).status, orOk(status).handshakeStatus, consumed, produced);
    }

    private static Status orOk(Status status)
    {
        return (status == null) ? Status.OK : status;
    }

    /**
     * Same value as bytesConsumed, under the engine's name.
     */
    int inBytesConsumed()
    {
        return bytesConsumed();
    }

    /**
     * Same value as bytesProduced, under the engine's name.
     */
    int outBytesProduced()
    {
        return bytesProduced();
    }
}
