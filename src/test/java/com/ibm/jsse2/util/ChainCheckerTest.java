package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

/**
 * Only the accepting side: a rejection constructs CertChainException,
 * whose static initialiser fails while its literals are blank.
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
    public void usageMatchesSideOfChain() throws Exception {
        ChainChecker checker = ChainChecker.create("any", "any");
        // a context means a server's chain, none a client's
        checker.check(leaf(KeyPurposeId.id_kp_serverAuth), "RSA");
        checker.check(leaf(KeyPurposeId.id_kp_clientAuth), null);
        X509Certificate any = leaf(KeyPurposeId.anyExtendedKeyUsage);
        checker.check(any, "RSA");
        checker.check(any, null);
    }
}
