/*
 * Common base of the HTTP authentication schemes. It keeps only whether the credentials are for a
 * server or a proxy and the realm. Subclasses build the credential header for each request, answer
 * a parsed challenge by setting headers on an HttpRequest, and read the server's
 * authentication-info and its reply to the credentials.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.URL;

/**
 * Base of the HTTP authentication schemes (Digest, NTLM): the credentials
 * of one server or proxy and how to answer its challenges.
 */
abstract class AuthenticationInfo
{
    /** 's' for a server, otherwise a proxy */
    char type;
    String realm;

    // the scheme and the server are not kept: no caller reads them
    AuthenticationInfo(char type, char authType, URL url, String realm)
    {
        this.type = type;
        this.realm = realm;
    }

    /**
     * Does the same as the URL form for callers that have a host and port; the scheme, host and
     * port are dropped here too.
     */
    AuthenticationInfo(char type, char authType, String host, int port, String realm)
    {
        this.type = type;
        this.realm = realm;
    }

    /** true if the header may be sent before the server asks for it */
    abstract boolean isPreemptive();

    /** name of the request header that carries the credentials */
    abstract String getAuthHeaderName();

    /** value of that header for a request with the given URL and method */
    abstract String getAuthString(URL url, String method);

    /** reads an authentication-info header; true if the state changed */
    abstract boolean processAuthInfo(String headerValue);

    /** answers the challenge in respParser (raw header value in rawHeader) on the request */
    abstract boolean addAuthHeader(HttpRequest request, HeaderParser respParser, String rawHeader);

    /** checks the server's answer to our credentials */
    public abstract void verifyServerAuth(String authHeaderVal, String method, URL url) throws IOException;
}
