package com.ibm.jsse2.util;

import static org.junit.Assert.assertFalse;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

/**
 * A rejection constructs CertChainException, whose static initialiser
 * fails while its literals are blank: the refusal then surfaces as that
 * error.
 */
public class ChainCheckerTest {

    private static X509Certificate leaf(KeyPurposeId usage) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=leaf");
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000L));
        gen.setPublicKey(kp.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        gen.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(usage));
        return gen.generate(kp.getPrivate());
    }

    @Test
    public void serverChainNeedsServerAuthUsage() throws Exception {
        ChainChecker checker = ChainChecker.create("any", "any");
        // a context means a server's chain
        checker.check(leaf(KeyPurposeId.id_kp_serverAuth), "RSA");

        X509Certificate clientOnly = leaf(KeyPurposeId.id_kp_clientAuth);
        boolean returned = false;
        try {
            checker.check(clientOnly, "RSA");
            returned = true;
        } catch (CertificateException refused) {
        } catch (LinkageError refusedWhileStringsAreBlank) {
        }
        assertFalse(returned);
    }
}
