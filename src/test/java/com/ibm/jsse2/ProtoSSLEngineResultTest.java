package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

import org.junit.Test;

public class ProtoSSLEngineResultTest
{
    private static void check(ProtoSSLEngineResult.Status merged, SSLEngineResult.Status status, HandshakeStatus hs)
    {
        ProtoSSLEngineResult r = new ProtoSSLEngineResult(merged, 5, 7);
        assertEquals(String.valueOf(merged), status, r.getStatus());
        assertEquals(String.valueOf(merged), hs, r.getHandshakeStatus());
        assertEquals(5, r.inBytesConsumed());
        assertEquals(7, r.outBytesProduced());
    }

    @Test
    public void eachMergedStatusMapsToTheJdkPair()
    {
        check(ProtoSSLEngineResult.Status.OK, SSLEngineResult.Status.OK, HandshakeStatus.NOT_HANDSHAKING);
        check(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, SSLEngineResult.Status.BUFFER_UNDERFLOW, HandshakeStatus.NOT_HANDSHAKING);
        check(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, SSLEngineResult.Status.BUFFER_OVERFLOW, HandshakeStatus.NOT_HANDSHAKING);
        check(ProtoSSLEngineResult.Status.CLOSED, SSLEngineResult.Status.CLOSED, HandshakeStatus.NOT_HANDSHAKING);
        check(ProtoSSLEngineResult.Status.HS_NEED_WRAP, SSLEngineResult.Status.OK, HandshakeStatus.NEED_WRAP);
        check(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, SSLEngineResult.Status.OK, HandshakeStatus.NEED_UNWRAP);
        check(ProtoSSLEngineResult.Status.HS_NEED_TASK, SSLEngineResult.Status.OK, HandshakeStatus.NEED_TASK);
        check(ProtoSSLEngineResult.Status.HS_FINISHED, SSLEngineResult.Status.OK, HandshakeStatus.FINISHED);
    }

    @Test
    public void nullStatusIsReportedAsOk()
    {
        check(null, SSLEngineResult.Status.OK, HandshakeStatus.NOT_HANDSHAKING);
    }
}
