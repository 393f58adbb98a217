package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

/**
 * Runtime settings for JSSE: vendor detection and the
 * provider name used for cryptographic modules.
 */
public class JsseEnvironment
{

    /*
     * -----------------------------------------------------------------------
     * Debug flags.
     * -----------------------------------------------------------------------
     */

    /**
     * Debug flag settings for this class.
     */
    static final Debug DEBUG_FLAGS =
        Debug.create(decrypt(""));


    /*
     * -----------------------------------------------------------------------
     * Statically-computed vendor information.
     * -----------------------------------------------------------------------
     */

    static boolean preferredVendor;
    static String vendorName;

    /**
     * Static initializer that reads a system property and
     * sets the global flag and provider name accordingly.
     */
    static {

        String vendor;
        vendor = (String)AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        String vendor = System.getProperty(
                                decrypt(""));
                        return vendor;
                    }

                    /*
                     * Decodes an obfuscated string literal by XOR with a
                     * repeating five-value key.
                     */
                    private String decrypt(String scrambledText) {
                        char[] ch = scrambledText.toCharArray();
                        for (int c=0, k=0, len=ch.length; (c<len) || ((c==0) && (len<1)); k++ ) {
                            switch (k%5) {
                                case 0: ch[c] = (char)(ch[c]^99);  break;
                                case 1: ch[c] = (char)(ch[c]^76);  break;
                                case 2: ch[c] = (char)(ch[c]^115); break;
                                case 3: ch[c] = (char)(ch[c]^126); break;
                                default: ch[c] = (char)(ch[c]^78); break;
                            }
                            if (len == 0) return new String(ch); else c++;
                        }
                        return new String(ch);
                    }
                }
        );

        if (vendor != null) {
            preferredVendor = vendor.equalsIgnoreCase(decrypt(""));
        }

        if (preferredVendor) {
            if (DEBUG_FLAGS != null &&
                    Debug.isEnabled(decrypt(""))) {
                System.out.println(decrypt(""));
            }

            vendorName = decrypt("");

        } else {
            vendorName = decrypt("");
        }

        if (DEBUG_FLAGS != null &&
                Debug.isEnabled(decrypt(""))) {
            System.out.println(decrypt(""));
            Provider[] providers = Security.getProviders();
            for (int i = 0; i < providers.length; i++) {
                System.out.println("" + providers[i].getName());
            }
        }
    }

    /**
     * Returns true if the system property matched the preferred vendor.
     */
    public static boolean isPreferredVendor() {
        return preferredVendor;
    }

    /**
     * Returns suggested vendor for cryptographic modules used by JSSE.
     */
    public static String getVendorName() {
        return vendorName;
    }

    /*
     * Decodes an obfuscated string literal by XOR with a
     * repeating five-value key.
     */
    private static String decrypt(String scrambledText) {
        char[] ch = scrambledText.toCharArray();
        for (int c=0, k=0, len=ch.length; (c<len) || ((c==0) && (len<1)); k++ ) {
            switch (k%5) {
                case 0: ch[c] = (char)(ch[c]^34); break;
                case 1: ch[c] = (char)(ch[c]^52); break;
                case 2: ch[c] = (char)(ch[c]^39); break;
                case 3: ch[c] = (char)(ch[c]^43); break;
                default: ch[c] = (char)(ch[c]^55); break;
            }
            if (len == 0) return new String(ch); else c++;
        }
        return new String(ch);
    }
}
