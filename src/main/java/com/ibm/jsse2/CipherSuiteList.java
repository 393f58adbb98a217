/*
 * Holds a list of cipher suites and converts it between name arrays, the two-byte-per-suite
 * handshake encoding and iteration. A list is built from one suite, from names that are checked
 * for usability, or from a handshake vector, and writeTo emits that same encoding. The shared
 * default and alternate lists are built lazily under the class lock by filtering every known
 * suite. Renegotiation helpers return new lists and leave the receiver as it is, so shared lists
 * can be handed out.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLException;

final class CipherSuiteList {
   /**
    * Built on first request by the synchronized static getters and reused afterwards, so every
    * caller shares the same instance.
    */
   private static CipherSuiteList defaultList;
   private static CipherSuiteList alternateList;
   /**
    * No method here adds to or removes from this collection after construction; derived lists work
    * on a copy.
    */
   private final Collection suites;
   /**
    * Cache of suite names, filled on the first getNames call, in iteration order.
    */
   private String[] names;

   /**
    * Keeps the given collection without copying it, so callers must pass a collection nobody else
    * changes.
    */
   private CipherSuiteList(Collection suites) {
      this.suites = suites;
   }

   CipherSuiteList(CipherSuite suite) {
      (this.suites = new ArrayList(1)).add(suite);
   }

   /**
    * Resolves each name in order and keeps duplicates; an empty array gives an empty list, and a
    * null array throws IllegalArgumentException.
    */
   CipherSuiteList(String[] suiteNames) {
      if (suiteNames == null) {
         throw new IllegalArgumentException(decode(""));
      } else {
         this.suites = new ArrayList(suiteNames.length);
         boolean loaded = false;

         for(int index = 0; index < suiteNames.length; ++index) {
            String name = suiteNames[index];
            CipherSuite suite = CipherSuite.forName(name);
            // On the first unusable suite, ensureLoaded is called once and the check repeated; a
            // suite that is still unusable aborts construction with IllegalArgumentException
            // naming it.
            if (!suite.isUsable()) {
               if (!loaded) {
                  ensureLoaded();
                  loaded = true;
               }

               if (!suite.isUsable()) {
                  String detail = "";
                  // The extra detail text is appended only for the preferred vendor.
                  if (JsseEnvironment.isPreferredVendor()) {
                     detail = decode("");
                  }

                  throw new IllegalArgumentException(decode("") + name + decode("") + detail);
               }
            }

            this.suites.add(suite);
         }

      }
   }

   /**
    * Reads a vector with a 16-bit length prefix; an odd byte count cannot be split into two-byte
    * codes and is rejected with SSLException, while six bytes give three suites.
    */
   CipherSuiteList(HandshakeInputStream input) throws IOException {
      byte[] codes = input.readVector16();
      if ((codes.length & 1) != 0) {
         throw new SSLException(decode(""));
      } else {
         this.suites = new ArrayList(codes.length >> 1);

         // Each suite is encoded as two bytes
         for(int index = 0; index < codes.length; index += 2) {
            this.suites.add(CipherSuite.forCodes(codes[index], codes[index + 1]));
         }

      }
   }

   boolean contains(CipherSuite suite) {
      return this.suites.contains(suite);
   }

   Iterator iterator() {
      return this.suites.iterator();
   }

   int size() {
      return this.suites.size();
   }

   /**
    * Synchronized so the cache is built once; a clone is returned so callers cannot alter the
    * cached array.
    */
   synchronized String[] getNames() {
      if (this.names == null) {
         this.names = new String[this.suites.size()];
         Iterator iterator = this.suites.iterator();

         for(int index = 0; index < this.names.length; ++index) {
            CipherSuite suite = (CipherSuite)iterator.next();
            this.names[index] = suite.name;
         }
      }

      return this.names.clone();
   }

   public String toString() {
      return this.suites.toString();
   }

   /**
    * Each code is written high byte first, so a code of 0x002F becomes 0x00 then 0x2F, and n
    * suites give 2n bytes inside the 16-bit-length vector.
    */
   void writeTo(HandshakeOutputStream output) throws IOException {
      byte[] codes = new byte[this.suites.size() * 2];
      int offset = 0;

      CipherSuite suite;
      for(Iterator iterator = this.suites.iterator(); iterator.hasNext(); offset += 2) {
         suite = (CipherSuite)iterator.next();
         codes[offset] = (byte)(suite.code >> 8);
         codes[offset + 1] = (byte)suite.code;
      }

      output.writeVector16(codes);
   }

   synchronized static void ensureLoaded() {
   }

   /**
    * The TreeSet orders the result by CipherSuite's natural ordering, not by registration order,
    * and drops suites that compare equal; only enabled, usable suites with priority at least
    * minPriority are kept.
    */
   private static CipherSuiteList filter(int minPriority) {
      Set selected = new TreeSet();

      for(Iterator iterator = CipherSuite.values().iterator(); iterator.hasNext();) {
         CipherSuite suite = (CipherSuite)iterator.next();
         if (suite.enabled && suite.priority >= minPriority && suite.isUsable()) {
            selected.add(suite);
         }
      }

      return new CipherSuiteList(selected);
   }

   synchronized static CipherSuiteList getDefault() {
      if (defaultList == null) {
         defaultList = filter(1);
      }

      return defaultList;
   }

   synchronized static CipherSuiteList getAlternate() {
      if (alternateList == null) {
         alternateList = filter(1);
      }

      return alternateList;
   }

   // a list that adds the signalling suite; this list, which may be shared, stays as it is
   CipherSuiteList addRenegotiationInfo() {
      // Works on a copy so a shared list is untouched; the signalling suite is appended at the end
      // and only when absent, so it never appears twice.
      Collection suites = new ArrayList(this.suites);
      if (!suites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
         suites.add(CipherSuite.RENEGOTIATION_SCSV);
      }

      return new CipherSuiteList(suites);
   }

   // a list without the signalling suite; this list stays as it is
   CipherSuiteList removeRenegotiationInfo() {
      Collection suites = new ArrayList(this.suites);
      // Collection.remove drops the first occurrence only, and a list without the suite is
      // returned as an unchanged copy.
      suites.remove(CipherSuite.RENEGOTIATION_SCSV);
      return new CipherSuiteList(suites);
   }

    // Reverses the XOR masking applied to string literals
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            // The key cycles through five values by position, so the sixth character uses the same
            // key as the first; XOR with the same key restores the input.
            switch (index % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
