package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class TrustManagerWrapperTest
{
    /* Accepts anonymous suites for key exchange "DH_anon" only, as a caller's manager may. */
    private static class AnonymousTrust implements X509TrustManager
    {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
            if (chain == null && !"DH_anon".equals(authType))
            {
                throw new IllegalArgumentException("null chain");
            }
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }

    @Test
    public void nullChainIsDecidedByTheWrappedManager() throws Exception
    {
        TrustManagerWrapper wrapper = new TrustManagerWrapper(new AnonymousTrust());
        wrapper.checkServerTrusted(null, "DH_anon");
        try
        {
            wrapper.checkServerTrusted(null, "RSA");
            fail();
        }
        catch (IllegalArgumentException expected)
        {
            assertEquals("null chain", expected.getMessage());
        }
    }
}
