/*
 * The view of one request that the authentication schemes use. The URL and method are fixed at
 * construction, and a header map receives the credential headers. authSequence is left for a
 * multi-round scheme to keep its state between rounds.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request as the authentication schemes see it: its URL,
 * method and headers.
 */
class HttpRequest
{
    private final URL url;
    private final String method;
    private final Map headers = new HashMap();

    /** per-connection state of a multi-round scheme (NTLM) */
    Object authSequence;

    HttpRequest(URL url, String method)
    {
        this.url = url;
        this.method = method;
    }

    URL getURL()
    {
        return url;
    }

    String getMethod()
    {
        return method;
    }

    /** sets a header, replacing one of the same name */
    void setHeader(String name, String value)
    {
        // HashMap keys compare with case, so names that differ only in case are kept as separate
        // headers.
        headers.put(name, value);
    }
}
