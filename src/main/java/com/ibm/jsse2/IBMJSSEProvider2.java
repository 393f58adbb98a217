/*
 * Defines a JCA security provider whose name, version 1.42 and info string are passed to Provider
 * when an instance is built. The constructor adds its entries inside a privileged action, so the
 * puts run with this code's permissions rather than the caller's. It then prints a message when
 * debug logging is enabled.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class IBMJSSEProvider2 extends Provider {

  static final long serialVersionUID = -7704267969561265640L;
  static final Debug log = Debug.create(decodeString(""));

  /**
   * The body is empty, so calling this registers nothing.
   */
  public static synchronized void install() {
  }

  public IBMJSSEProvider2() {
    super(decodeString(""), 1.42, providerInfo);

    // Each put adds a key and value pair to this Provider's property table; both strings come from
    // decodeEntry, whose key differs from the outer decodeString.
    AccessController.doPrivileged(
        new PrivilegedAction() {
          public Object run() {
            /* Add appropriate provider entries here */
            put(decodeEntry(""), decodeEntry(""));
            put(decodeEntry(""), decodeEntry(""));
            put(decodeEntry(""), decodeEntry(""));
            put(decodeEntry(""), decodeEntry(""));
            put(decodeEntry(""), decodeEntry(""));
            put(decodeEntry(""), decodeEntry(""));
            put(decodeEntry(""), decodeEntry(""));
            put(decodeEntry(""), decodeEntry(""));
            return null;
          }

          // XORs each character with a rotating five-value key
          private String decodeEntry(String  s) {
            char[] data = s.toCharArray();
            int len = data.length;
            int i = 0;
            do {
              int key;
              switch (i % 5) {
                case 0: key = 12; break;
                case 1: key = 29; break;
                case 2: key = 127; break;
                case 3: key = 44; break;
                default: key = 62; break;
              }
              data[i] ^= key;
              i++;
            } while (i < len);
            return new String(data);
          }
        });

    if (log != null && Debug.isEnabled(decodeString(""))) {
      System.out.println(decodeString(""));
    }
  }

  /**
   * This static field is set when the class is initialized, before any constructor runs, so the
   * super call can read it even though it is declared below.
   */
  private static String providerInfo = decodeString("");

  // XORs each character with a rotating five-value key
  private static String decodeString(String  s) {
    char[] data = s.toCharArray();
    int len = data.length;
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0: key = 125; break;
        case 1: key = 17; break;
        case 2: key = 35; break;
        case 3: key = 123; break;
        default: key = 69; break;
      }
      data[i] ^= key;
      i++;
    } while (i < len);
    return new String(data);
  }

}
