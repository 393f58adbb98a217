// Stand-in: replaces the native Windows security service behind NTLM authentication,
// which is not available here. Every request for an authentication header is refused.
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;

class NTLMAuthSequence {

    NTLMAuthSequence(String user, String password, String domain) {
    }

    String getAuthHeader(String token) throws IOException {
        throw new IOException("NTLM is not available here");
    }
}
