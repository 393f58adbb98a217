// Stand-in: replaces the vendor's internal com.ibm.security.x509.X509CertImpl,
// which is not available here. No certificate is of this type, so the callers'
// branch for it never runs.
package com.ibm.security.x509;

import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

public abstract class X509CertImpl extends X509Certificate {

    /** Returns the decoded extension with the given id, or null. */
    public abstract Object getExtension(ObjectIdentifier id);
}
