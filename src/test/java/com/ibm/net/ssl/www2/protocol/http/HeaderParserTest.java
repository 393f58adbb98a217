package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HeaderParserTest {

    @Test
    public void digestChallenge() {
        HeaderParser p = new HeaderParser("Digest realm=\"testrealm@host.com, second\", "
                + "qop=\"auth,auth-int\",nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", "
                + "opaque = \"5ccc069c403ebaf9f0171e9517f40e41\", algorithm=MD5, stale=FALSE, "
                + "note=\"say \\\"hi\\\"\"");
        assertEquals("testrealm@host.com, second", p.findValue("realm"));
        assertEquals("dcd98b7102dd2f0e8b11d0f600bfb0c093", p.findValue("NONCE"));
        assertEquals("5ccc069c403ebaf9f0171e9517f40e41", p.findValue("opaque"));
        assertEquals("MD5", p.findValue("Algorithm"));
        assertEquals("say \"hi\"", p.findValue("note"));
        assertNull(p.findValue("domain"));
        assertNull(p.findValue("Digest"));
    }
}
