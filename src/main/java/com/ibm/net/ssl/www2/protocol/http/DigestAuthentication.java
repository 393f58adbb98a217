/*
 * Builds and checks HTTP Digest authentication headers. DigestState holds the per-server challenge
 * data: nonce, opaque value, algorithm and qop flag. It also holds a random client nonce, a use
 * counter and a cached session key, and the outer class reads all of these for every header it
 * builds. addAuthHeader stores a server challenge's fields in that state, normalises the scheme
 * name and calls buildHeaderValue, which advances the counter through nextCnonce and hashes the
 * credentials with computeDigest and hashToHex. verifyServerAuth recomputes the digest from the
 * same state, compares it with the one in the server's reply and keeps any new nonce the reply
 * carries.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

class DigestAuthentication extends com.ibm.net.ssl.www2.protocol.http.AuthenticationInfo
{
    /**
     * Shared, mutable challenge state; nearly every instance accessor is synchronized so
     * concurrent requests see a consistent nonce, counter and session key. Setting a new nonce or
     * regenerating the cnonce marks the session key stale, so it is derived again on next use.
     */
    static class DigestState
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
                case 0: key = 0x4c; break;
                case 1: key = 0x1e; break;
                case 2: key = 0x6b; break;
                case 3: key = 0xe; break;
                default: key = 0x22; break;
                }
                // Each char is XORed with one of five keys picked by its position modulo 5, so
                // running the routine twice restores the input.
                chars[i] = (char)(chars[i] ^ key);
                i++;
            } while(i < chars.length);

            return new String(chars);
        }
        private boolean qopAuth;
        private String opaque;
        private String cnonce;
        private String nonce;
        private String algorithm;
        private int nonceCount;
        private String sessionKey;
        /**
         * True whenever the nonce or cnonce changed since the session key was last set;
         * getSessionKey then returns null to force recomputation.
         */
        private boolean sessionKeyStale;
        private static int defaultNonceLimit = 5;
        /**
         * Number of uses a cnonce serves before nextCnonce replaces it. It is read once at class
         * load from an integer system property inside a privileged block, and falls back to
         * defaultNonceLimit (5) when Integer.getInteger yields null for an absent or non-numeric
         * property.
         */
        private static int nonceCountLimit = ((Integer)AccessController.doPrivileged(new PrivilegedAction() {

            // XOR-decodes an obfuscated string literal
            private String decodeString(String in)
            {
                char[] chars = in.toCharArray();
                int key, i = 0;
                do
                {
                    switch(i % 5)
                    {
                    case 0: key = 0x19; break;
                    case 1: key = 0x25; break;
                    case 2: key = 0x11; break;
                    case 3: key = 0x13; break;
                    default: key = 0x74; break;
                    }
                    chars[i] = (char)(chars[i] ^ key);
                    i++;
                } while(i < chars.length);

                return new String(chars);
            }

            public Object run()
            {
                Integer tmp = Integer.getInteger(decodeString(""));
                if(tmp == null)
                    return new Integer(getDefaultNonceLimit());
                else
                    return tmp;
            }

        })).intValue();
        /**
         * Each random byte becomes two characters, so 20 bytes are drawn for a 40-character
         * cnonce.
         */
        private static final int CNONCE_LENGTH = 40;
        private static Random random = new SecureRandom();

        boolean isQopAuth()
        {
            return qopAuth;
        }

        synchronized int getNonceCount()
        {
            return nonceCount;
        }

        /**
         * Counts one more use of the current cnonce and returns it, first replacing it once the
         * count has reached nonceCountLimit. With the default limit of 5, calls one to five return
         * the same cnonce with counts 1 to 5. The sixth call regenerates the cnonce, which resets
         * the count to 0, and then returns the new cnonce with count 1.
         */
        synchronized String nextCnonce()
        {
            if(nonceCount >= nonceCountLimit)
                regenerateCnonce();
            nonceCount++;
            return cnonce;
        }

        synchronized void regenerateCnonce()
        {
            byte bytes[] = new byte[CNONCE_LENGTH / 2];
            char cnonceBuffer[] = new char[CNONCE_LENGTH];
            random.nextBytes(bytes);
            for(int i = 0; i < CNONCE_LENGTH / 2; i++)
            {
                // Adding 128 shifts the signed range -128..127 to 0..255, and each nibble is then
                // mapped to a letter A..P by adding 65. For example byte 0x00 becomes 128, which
                // splits into 8 and 0 and yields 'I' and 'A'.
                int b = bytes[i] + 128 & 0xff;
                cnonceBuffer[i * 2] = (char)(b / 16 + 65);
                cnonceBuffer[i * 2 + 1] = (char)(b % 16 + 65);
            }

            cnonce = new String(cnonceBuffer, 0, CNONCE_LENGTH);
            // The count restarts with the new cnonce, and the cached session key, which depends on
            // the cnonce, is invalidated.
            nonceCount = 0;
            sessionKeyStale = true;
        }

        /**
         * Sets qopAuth only if some space-separated token of the given value matches a fixed
         * token, ignoring case; a null value or no match leaves it false.
         */
        synchronized void parseQop(String qop)
        {
            if(qop != null)
            {
                java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(qop, " ");
                do
                {
                    if(!tokenizer.hasMoreTokens())
                        break;
                    if(tokenizer.nextToken().equalsIgnoreCase(decodeString("")))
                    {
                        qopAuth = true;
                        return;
                    }
                } while(true);
            }
            qopAuth = false;
        }

        synchronized String getOpaque()
        {
            return opaque;
        }

        synchronized void setOpaque(String value)
        {
            opaque = value;
        }

        synchronized String getNonce()
        {
            return nonce;
        }

        synchronized void setNonce(String value)
        {
            nonce = value;
            sessionKeyStale = true;
        }

        /**
         * Returns null while the key is stale, which tells computeDigest to derive and store a
         * fresh one.
         */
        synchronized String getSessionKey()
        {
            if(sessionKeyStale)
                return null;
            else
                return sessionKey;
        }

        synchronized void setSessionKey(String value)
        {
            sessionKey = value;
            sessionKeyStale = false;
        }

        synchronized String getAlgorithm()
        {
            return algorithm;
        }

        synchronized void setAlgorithm(String value)
        {
            algorithm = value;
        }

        static int getDefaultNonceLimit()
        {
            return defaultNonceLimit;
        }

        /**
         * These static accessors read the fields directly without taking the state's lock.
         */
        static String getNonceOf(DigestState state)
        {
            return state.nonce;
        }

        static String getCnonceOf(DigestState state)
        {
            return state.cnonce;
        }

        /**
         * A new state starts stale with no nonce, and its cnonce is generated right away with a
         * count of 0.
         */
        DigestState()
        {
            qopAuth = false;
            opaque = null;
            algorithm = null;
            sessionKey = null;
            sessionKeyStale = true;
            nonce = null;
            regenerateCnonce();
        }
    }


    /**
     * Character code 68 is 'D', the same type letter the constructors pass to the superclass.
     */
    static final char digestType = 68;
    PasswordAuthentication credentials;
    private String authScheme;
    DigestState state;
    /**
     * Lower-case digits used by hashToHex to print each digest nibble.
     */
    private static final char HEX_DIGITS[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'a', 'b', 'c', 'd', 'e', 'f'
    };
	// Prefixes that pad the hex nonce count to eight characters, indexed by its length
	private static final String COUNT_PADDING[] = {
		decodeString(""), decodeString(""), decodeString(""), 
		decodeString(""), decodeString(""), decodeString(""), 
		decodeString(""), ""
	};


    /**
     * The first superclass argument marks proxy ('p') or server ('s') authentication, and
     * getAuthHeaderName branches on it. The state reference is shared, so several instances
     * holding it advance the same counter.
     */
    public DigestAuthentication(boolean proxy, java.net.URL url, String realm, String scheme, PasswordAuthentication credentials, DigestState digestState)
    {
        super(proxy ? 'p' : 's', 'D', url, realm);
        authScheme = scheme;
        this.credentials = credentials;
        state = digestState;
    }

    public DigestAuthentication(boolean proxy, String host, int port, String realm, String scheme, PasswordAuthentication credentials, DigestState digestState)
    {
        super(proxy ? 'p' : 's', 'D', host, port, realm);
        authScheme = scheme;
        this.credentials = credentials;
        state = digestState;
    }

    /**
     * Always true for this scheme; each header produced through getAuthString still consumes one
     * nonce count.
     */
    boolean isPreemptive()
    {
        return true;
    }

    /**
     * Picks one header name for server authentication ('s') and another for proxy authentication.
     */
    String getAuthHeaderName()
    {
        if(type == 's')
            return decodeString("");
        else
            return decodeString("");
    }

    /**
     * Only the URL's path and query (getFile) serve as the digest URI.
     */
    String getAuthString(java.net.URL url, String method)
    {
        return buildHeaderValue(url.getFile(), method);
    }

    /**
     * Reads the nonce field only when one named field holds an expected value. A non-empty nonce
     * then replaces the stored one, which also marks the session key stale; the result tells
     * whether a nonce was taken.
     */
    boolean processAuthInfo(String value)
    {
        HeaderParser parser = new HeaderParser(value);
        String firstValue = parser.findValue(decodeString(""));
        if(firstValue != null && firstValue.equals(decodeString("")))
        {
            String nonce = parser.findValue(decodeString(""));
            if(nonce == null || "".equals(nonce))
            {
                return false;
            } else
            {
                state.setNonce(nonce);
                return true;
            }
        } else
        {
            return false;
        }
    }

    boolean addAuthHeader(com.ibm.net.ssl.www2.protocol.http.HttpRequest request, HeaderParser respParser, String rawHeader)
    {
        // The challenge's fields are stored before the checks below, so even a rejected challenge
        // overwrites the nonce, opaque value and qop flag in the shared state.
        state.setNonce(respParser.findValue(decodeString("")));
        state.setOpaque(respParser.findValue(decodeString("")));
        state.parseQop(respParser.findValue(decodeString("")));
        String uri = request.getURL().getFile();
        // No header can be built without a nonce, scheme name, credentials and realm.
        if(com.ibm.net.ssl.www2.protocol.http.DigestAuthentication.DigestState.getNonceOf(state) == null || authScheme == null || credentials == null || realm == null)
            return false;
        // Normalises the scheme's case, e.g. "DIGEST" or "digest" becomes "Digest".
        if(authScheme.length() >= 1)
            authScheme = String.valueOf(Character.toUpperCase(authScheme.charAt(0))) + authScheme.substring(1).toLowerCase();
        String algorithm = respParser.findValue(decodeString(""));
        // An absent or empty algorithm falls back to a fixed default name.
        if(algorithm == null || "".equals(algorithm))
            algorithm = decodeString("");
        state.setAlgorithm(algorithm);
        // With qop, each new challenge gets a fresh cnonce, so the first header built for it
        // carries count 1.
        if(state.isQopAuth())
            state.regenerateCnonce();
        String value = buildHeaderValue(uri, request.getMethod());
        // A null value means the digest algorithm was unavailable.
        if(value != null)
        {
            request.setHeader(getAuthHeaderName(), value);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Calls nextCnonce before reading the count, so the count placed in both the digest and the
     * header belongs to the cnonce used. The count is written as lower-case hex and prefixed from
     * COUNT_PADDING by its length; for example, count 1 is "1" and takes the prefix at index 1.
     */
    private String buildHeaderValue(String uri, String method)
    {
        char password[] = credentials.getPassword();
        boolean qopAuth = state.isQopAuth();
        String opaque = state.getOpaque();
        String cnonce = state.nextCnonce();
        String nonce = state.getNonce();
        String algorithm = state.getAlgorithm();
        int nonceCount = state.getNonceCount();
        String nonceCountHex = null;
        String response;
        if(nonceCount != -1)
        {
            nonceCountHex = Integer.toHexString(nonceCount).toLowerCase();
            int hexLength = nonceCountHex.length();
            if(hexLength < 8)
                nonceCountHex = String.valueOf(COUNT_PADDING[hexLength]) + nonceCountHex;
        }
        try
        {
            response = computeDigest(true, credentials.getUserName(), password, realm, method, uri, nonce, cnonce, nonceCountHex);
        }

        catch(NoSuchAlgorithmException ex)
        {
            // An unsupported algorithm name makes the whole value null, which addAuthHeader turns
            // into false.
            return null;
        }
        
        // Scheme, user, realm, nonce, URI, response and algorithm are joined with fixed
        // separators, and the values are inserted as they are, without escaping.
        String header = String.valueOf(authScheme) + String.valueOf(decodeString("")) + String.valueOf(credentials.getUserName()) + String.valueOf(decodeString("")) + String.valueOf(realm) + String.valueOf(decodeString("")) + String.valueOf(nonce) + String.valueOf(decodeString("")) + String.valueOf(uri) + String.valueOf(decodeString("")) + String.valueOf(response) + String.valueOf(decodeString("")) + String.valueOf(algorithm);
        
        if(opaque != null)
            header = String.valueOf(header) + String.valueOf(decodeString("")) + String.valueOf(opaque);
        if(cnonce != null)
        {
            header = String.valueOf(header) + String.valueOf(decodeString("")) + String.valueOf(nonceCountHex);
            header = String.valueOf(header) + String.valueOf(decodeString("")) + String.valueOf(cnonce);
        }
        if(qopAuth)
            header = String.valueOf(header) + String.valueOf(decodeString(""));
        header = String.valueOf(header) + "";
        return header;
    }

    /**
     * Recomputes the server's digest with isRequest false, so the method is left out of the second
     * hash. It uses the current cnonce and count without advancing them and compares the result
     * with a field of the header. A null header, a missing field, a mismatch or an unsupported
     * algorithm each raises ProtocolException. On success, a non-empty next nonce from the header
     * replaces the stored one.
     */
    public void verifyServerAuth(String authHeaderVal, String method, java.net.URL url)
        throws java.io.IOException
    {
        String uri = url.getFile();
        char pass[] = credentials.getPassword();
        String user = credentials.getUserName();
        boolean qopAuth = state.isQopAuth();
        String opaque = state.getOpaque();
        String cnonce = com.ibm.net.ssl.www2.protocol.http.DigestAuthentication.DigestState.getCnonceOf(state);
        String nonce = state.getNonce();
        String algorithm = state.getAlgorithm();
        int nonceCount = state.getNonceCount();
        String nonceCountHex = null;
        if(authHeaderVal == null)
            throw new ProtocolException(decodeString(""));
        if(nonceCount != -1)
        {
            nonceCountHex = Integer.toHexString(nonceCount).toLowerCase();
            int hexLength = nonceCountHex.length();
            if(hexLength < 8)
                nonceCountHex = String.valueOf(COUNT_PADDING[hexLength]) + nonceCountHex;
        }
        try
        {
            String expected = computeDigest(false, user, pass, realm, method, uri, nonce, cnonce, nonceCountHex);
            HeaderParser parser = new HeaderParser(authHeaderVal);
            String serverDigest = parser.findValue(decodeString(""));
            if(serverDigest == null)
                throw new ProtocolException(decodeString(""));
            if(!serverDigest.equals(expected))
                throw new ProtocolException(decodeString(""));
            nonce = parser.findValue(decodeString(""));
            if(nonce != null && !"".equals(nonce))
                state.setNonce(nonce);
        }

        catch(NoSuchAlgorithmException ex)
        {
            throw new ProtocolException(decodeString(""));
        }
    }
   
    
    /**
     * When the algorithm matches one fixed name, a second fixed algorithm does the hashing. Its A1
     * is then built in two stages, first user, realm and password and then that hex with nonce and
     * cnonce, and the result is cached in the state until the nonce or cnonce changes. Otherwise
     * A1 is the hash of user, realm and password, recomputed on each call. The final hash covers
     * A1, nonce and A2, with count, cnonce and a qop token added when qop is set.
     */
    private String computeDigest(boolean isRequest, String userName, char password[], String realm, String connMethod, String requestURI, String nonceString, String cnonce, 
            String ncValue) throws NoSuchAlgorithmException
    {
        String sessionKey = null;
        String algorithm = state.getAlgorithm();
        boolean useSessionKey = algorithm.equalsIgnoreCase(decodeString(""));
        // A single MessageDigest serves every hash below; each hashToHex call ends with digest(),
        // which resets it for the next one.
        MessageDigest md = MessageDigest.getInstance(useSessionKey ? decodeString("") : algorithm);
        if(useSessionKey)
        {
            if((sessionKey = state.getSessionKey()) == null)
            {
                String userAndRealm = String.valueOf(String.valueOf(userName)) + "" + String.valueOf(realm) + "";
                String sessionKeyInput = hashToHex(userAndRealm, password, md);
                sessionKeyInput = String.valueOf(String.valueOf(sessionKeyInput)) + "" + String.valueOf(nonceString) + "" + String.valueOf(cnonce);
                sessionKey = hashToHex(sessionKeyInput, null, md);
                state.setSessionKey(sessionKey);
            }
        } else
        {
            String userAndRealm = String.valueOf(String.valueOf(userName)) + "" + String.valueOf(realm) + "";
            sessionKey = hashToHex(userAndRealm, password, md);
        }
        String methodAndUri;
        // For requests, A2 covers the method and URI; for verification, it covers only the URI.
        if(isRequest)
        	methodAndUri = String.valueOf(String.valueOf(connMethod)) + "" + String.valueOf(requestURI); else
            methodAndUri = "" + String.valueOf(requestURI);

        String hashA2 = hashToHex(methodAndUri, null, md);
        String response;
        if(state.isQopAuth())
        {
            String responsePrefix = String.valueOf(String.valueOf(sessionKey)) + "" + String.valueOf(nonceString) + "" + String.valueOf(ncValue) + "" + String.valueOf(cnonce) + String.valueOf(decodeString(""));
            response = String.valueOf(String.valueOf(responsePrefix)) + String.valueOf(hashA2);
        } else
        {
            String responsePrefix = String.valueOf(String.valueOf(sessionKey)) + "" + String.valueOf(nonceString) + "";
            response = String.valueOf(String.valueOf(responsePrefix)) + String.valueOf(hashA2);
        }
        return hashToHex(response, null, md);
    }

    /**
     * Feeds the string's bytes in a named charset, falling back to the platform default if that
     * fails, then feeds the password. It then finishes the digest and prints each byte as two
     * lower-case hex digits, high nibble first, so byte 0xA5 gives "a5". Password chars are cut to
     * their low byte, and the temporary byte copy is zeroed after use.
     */
    private String hashToHex(String tohash, char pass[], MessageDigest hash)
    {
        try
        {
            hash.update(tohash.getBytes(decodeString("")));
        }
        catch(Exception e)
        {
            hash.update(tohash.getBytes());
        }
        if(pass != null)
        {
            byte passBytes[] = new byte[pass.length];
            for(int i = 0; i < pass.length; i++)
                passBytes[i] = (byte)pass[i];
            hash.update(passBytes);
            Arrays.fill(passBytes, (byte)0);
        }
        byte hashvalue[] = hash.digest();
        StringBuffer hexString = new StringBuffer(hashvalue.length * 2);
        for(int i = 0; i < hashvalue.length; i++)
        {
            // The mask after the shift drops the sign-extension bits that negative bytes carry.
            int high = hashvalue[i] >>> 4 & 15;
            hexString.append(HEX_DIGITS[high]);
            int low = hashvalue[i] & 15;
            hexString.append(HEX_DIGITS[low]);
        }

        return hexString.toString();
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(String in)
    {
        char[] chars = in.toCharArray();
        int key, i = 0;
        do
        {
            switch(i % 5)
            {
            case 0: key = 0x64; break;
            case 1: key = 0x55; break;
            case 2: key = 0x2f; break;
            case 3: key = 0x3; break;
            default: key = 0x4b; break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        } while(i < chars.length);

        return new String(chars);
    }
}
