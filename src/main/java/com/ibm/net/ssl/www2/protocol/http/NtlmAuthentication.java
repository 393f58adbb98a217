/*
 * Supplies the NTLM scheme to the HTTP authentication classes. A privileged static initializer
 * reads system properties to decide whether NTLM is enabled and native lookup allowed, and then
 * loads a native library and picks the default domain. Each instance splits the credentials' user
 * name into domain and user and resolves a short, upper-case local host name. addAuthHeader passes
 * these to an NTLMAuthSequence kept on the request, whose getAuthHeader builds each round's token
 * from the server's header. The scheme is not preemptive, ignores info headers and performs no
 * server-response check.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;

class NtlmAuthentication extends com.ibm.net.ssl.www2.protocol.http.AuthenticationInfo
{

	// XOR-decodes an obfuscated string literal
	private static String decodeString(String in)
	{
		char[] chars = in.toCharArray();
	    int key, i = 0;
	    do
	    {
		    switch(i % 5)
		    {
		    case 0: key = 0x73; break;
		    case 1: key = 0x34; break;
		    case 2: key = 0x48; break;
		    case 3: key = 0x2c; break;
		    default: key = 0x20; break;
		    }
		    chars[i] = (char)(chars[i] ^ key);
		    i++;
	    } while(i < chars.length);
	    
	    return new String(chars); 
	}

    /**
     * Character code 78 is 'N', passed to the superclass as this scheme's type letter.
     */
    static char ntlmType = 78;
    /**
     * Set only by the static initializer; addAuthHeader adds no header while it is false.
     */
    static boolean ntlmEnabled;
    /**
     * Starts true and is cleared when a particular system property is present.
     */
    static boolean nativeLookupAllowed = true;
    private String localHost;
    /**
     * Computed once at class load. NTLM is enabled only when one property's upper-cased value
     * starts with a fixed prefix and a second property equals one of three listed values, and it
     * is disabled again if a third property sorts below a fixed string. A fourth property, if set,
     * turns native lookup off. Only when both flags survive is a native library loaded and the
     * domain taken from a property or a fixed default; in every other case the domain is null.
     */
    private static String defaultDomain = (String)AccessController.doPrivileged(new PrivilegedAction() {


        public Object run()
        {
            String property = System.getProperty(decodeString(""));
            String secondProperty = System.getProperty(decodeString(""));
            if(property.toUpperCase().startsWith(decodeString("")) && (secondProperty.equals(decodeString("")) || secondProperty.equals(decodeString("")) || secondProperty.equals(decodeString(""))))
                com.ibm.net.ssl.www2.protocol.http.NtlmAuthentication.ntlmEnabled = true;
            if(!com.ibm.net.ssl.www2.protocol.http.NtlmAuthentication.ntlmEnabled)
                return null;
            if(System.getProperty(decodeString("")).compareTo(decodeString("")) < 0)
                com.ibm.net.ssl.www2.protocol.http.NtlmAuthentication.ntlmEnabled = false;
            if(!com.ibm.net.ssl.www2.protocol.http.NtlmAuthentication.ntlmEnabled)
                return null;
            if(System.getProperty(decodeString("")) != null)
                com.ibm.net.ssl.www2.protocol.http.NtlmAuthentication.nativeLookupAllowed = false;
            if(!com.ibm.net.ssl.www2.protocol.http.NtlmAuthentication.nativeLookupAllowed)
                return null;
            System.loadLibrary(decodeString(""));
            String domain = System.getProperty(decodeString(""));
            if(domain == null)
                return decodeString("");
            else
                return domain;
        }

        // XOR-decodes an obfuscated string literal
        private String decodeString(String in)
        {
            char[] chars = in.toCharArray();
            int key, i = 0;
            do
            {
                switch(i % 5)
                {
                case 0: key = 0x6f; break;
                case 1: key = 0x1e; break;
                case 2: key = 0x37; break;
                case 3: key = 0x47; break;
                default: key = 0x5b; break;
                }
                chars[i] = (char)(chars[i] ^ key);
                i++;
            } while(i < chars.length);

            return new String(chars);
        }

    });

    /**
     * Upper-cases the local host name, uses a fixed fallback when it cannot be resolved, and keeps
     * only the part before the first dot, so "a.b.c" becomes "A".
     */
    private void resolveLocalHost()
    {
        localHost = (String)AccessController.doPrivileged(new PrivilegedAction() {

            // XOR-decodes an obfuscated string literal
            private String decodeString(String in)
            {
                char[] chars = in.toCharArray();
                int key, i = 0;
                do
                {
                    switch(i % 5)
                    {
                    case 0: key = 0xb; break;
                    case 1: key = 0x6c; break;
                    case 2: key = 0x6d; break;
                    case 3: key = 0x3d; break;
                    default: key = 0x7c; break;
                    }
                    chars[i] = (char)(chars[i] ^ key);
                    i++;
                } while(i < chars.length);

                return new String(chars);
            }

           
            public Object run()
            {
                String hostname;
                try
                {
                    hostname = InetAddress.getLocalHost().getHostName().toUpperCase();
                }

                catch(UnknownHostException e)
                {
                    hostname = decodeString("");
                }
                return hostname;
            }

         
        });
        int i = localHost.indexOf('.');
        if(i != -1)
            localHost = localHost.substring(0, i);
    }

    public NtlmAuthentication(boolean proxy, java.net.URL url, PasswordAuthentication pw)
    {
        super(proxy ? 'p' : 's', ntlmType, url, "");
        setCredentials(pw);
    }

    /**
     * A user name such as corp\jo yields the upper-cased domain CORP and the user jo; without a
     * backslash the default domain applies. Null credentials clear user, domain and password. The
     * local host name is resolved in both cases.
     */
    private void setCredentials(PasswordAuthentication pw)
    {
        credentials = pw;
        if(credentials != null)
        {
            String userName = credentials.getUserName();
            int i = userName.indexOf('\\');
            if(i == -1)
            {
                user = userName;
                domain = defaultDomain;
            } else
            {
                domain = userName.substring(0, i).toUpperCase();
                user = userName.substring(i + 1);
            }
            password = new String(credentials.getPassword());
        } else
        {
            user = null;
            domain = null;
            password = null;
        }
        resolveLocalHost();
    }

    public NtlmAuthentication(boolean proxy, String host, int port, PasswordAuthentication pw)
    {
        super(proxy ? 'p' : 's', ntlmType, host, port, "");
        setCredentials(pw);
    }

    /**
     * Returns false for this scheme, unlike the digest scheme.
     */
    boolean isPreemptive()
    {
        return false;
    }

    static boolean isNtlmEnabled()
    {
        return ntlmEnabled;
    }

    static boolean isNativeLookupAllowed()
    {
        return nativeLookupAllowed;
    }

    String getAuthHeaderName()
    {
        if(type == 's')
            return decodeString("");
        else
            return decodeString("");
    }

    /**
     * Header values come only from addAuthHeader; this path always throws.
     */
    String getAuthString(java.net.URL url, String method)
    {
        throw new RuntimeException(decodeString(""));
    }

    /**
     * Info headers are not used by this scheme, so this always returns false.
     */
    boolean processAuthInfo(String param)
    {
        return false;
    }

    /**
     * Creates one NTLMAuthSequence per request on first use and reuses it on later rounds, so the
     * exchange keeps its state across challenges. The token is built from the raw header after its
     * first five characters, or from null when the header has six characters or fewer; "NTLM abc"
     * (8 characters) passes "abc". An IOException from the sequence yields false.
     */
    synchronized boolean addAuthHeader(com.ibm.net.ssl.www2.protocol.http.HttpRequest request, HeaderParser respParser, String rawHeader)
    {
        try
        {
            if(!ntlmEnabled)
                return false;
            NTLMAuthSequence seq = (NTLMAuthSequence)request.authSequence;
            if(seq == null)
            {
                seq = new NTLMAuthSequence(user, password, domain);
                request.authSequence = seq;
            }
            String v = decodeString("");
            v = String.valueOf(v) + String.valueOf(seq.getAuthHeader(rawHeader.length() <= 6 ? null : rawHeader.substring(5)));
            request.setHeader(getAuthHeaderName(), v);
            return true;
        }
        catch(IOException ioex)
        {
            return false;
        }
    }

    /**
     * Empty, so server responses are never checked for this scheme.
     */
    public void verifyServerAuth(String authHeaderVal, String method, URL url) throws IOException
    {}

    /**
     * Filled by setCredentials; user, domain and password are what addAuthHeader passes to a new
     * NTLMAuthSequence.
     */
    PasswordAuthentication credentials;
    String user;
    String domain;
    String password;
     
}
