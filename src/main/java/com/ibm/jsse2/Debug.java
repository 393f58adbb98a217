/*
 * Controls diagnostic output chosen by a system property that the static initializer reads once,
 * with privilege, and lowercases. create and createWithLabel return an instance only when
 * isEnabled accepts the option and return null otherwise, so callers must check for null before
 * printing. Instance print methods put the label in front of each message, while static helpers
 * print tagged messages, byte lists as unsigned decimals and colon-separated hex, and parse
 * boolean properties strictly. One particular setting value makes class initialization print usage
 * text and end the VM.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class Debug {
   private String label;
   static String tag;
   private static String debugSetting;
   private static final char[] hexDigits;

   /**
    * System.exit(0) ends the whole VM, and it is reached during static initialization when the
    * setting asks for usage.
    */
   public static void printUsageAndExit() {
      System.out.println();
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println();
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println();
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println();
      System.out.println(decode(""));
      System.out.println(decode(""));
      System.out.println();
      System.exit(0);
   }

   public static Debug create(String option) {
      return createWithLabel(option, option);
   }

   /**
    * The option decides whether output is on; the label is only the prefix printed before each
    * message.
    */
   public static Debug createWithLabel(String option, String label) {
      if (isEnabled(option)) {
         Debug debug = new Debug();
         debug.label = label;
         return debug;
      } else {
         return null;
      }
   }

   /**
    * A null setting disables everything, and either of two markers enables every option.
    * Otherwise, if a third marker appears with no fourth marker after it, every option except two
    * excluded names is enabled. Failing that, the option is lowercased and matched as a substring,
    * so a short option can match inside a longer word.
    */
   public static boolean isEnabled(String option) {
      if (debugSetting == null) {
         return false;
      } else if (debugSetting.indexOf(decode("")) != -1 || debugSetting.indexOf(decode("")) != -1) {
         return true;
      } else {
         int position;
         return (position = debugSetting.indexOf(decode(""))) != -1 && debugSetting.indexOf(decode(""), position) == -1 && !option.equals(decode("")) && !option.equals(decode("")) ? true : debugSetting.indexOf(option.toLowerCase()) != -1;
      }
   }

   public void println(String message) {
      System.out.println(this.label + decode("") + message);
   }

   public void print(String message) {
      System.out.print(this.label + decode("") + message);
   }

   public void printlnLabel() {
      System.out.println(this.label + "");
   }

   public void printLabel() {
      System.out.print(this.label + "");
   }

   public static void printlnTagged(String prefix, String message) {
      System.out.println(prefix + decode("") + message);
   }

   public static void printTagged(String prefix, String message) {
      System.out.print(prefix + decode("") + message);
   }

   /**
    * Each byte is masked with 255 so it prints unsigned: -1 prints as 255 and 0x7F as 127. A null
    * array prints a fixed text instead of values.
    */
   static void printBytes(PrintStream stream, String title, byte[] bytes) {
      stream.print(title + decode(""));
      if (bytes == null) {
         stream.print(decode(""));
      } else {
         for(int index = 0; index < bytes.length; ++index) {
            if (index != 0) {
               stream.print(decode(""));
            }

            stream.print(bytes[index] & 255);
         }
      }

      stream.println(decode(""));
   }

   /**
    * Reads the property under doPrivileged. A missing property yields defaultValue, two values are
    * accepted without regard to case, and any other value throws RuntimeException naming the
    * property.
    */
   static boolean getBooleanProperty(final String property, boolean defaultValue) {
      String value = (String)AccessController.doPrivileged(new PrivilegedAction() {
         public Object run() {
            return System.getProperty(property);
         }
      });
      if (value == null) {
         return defaultValue;
      } else if (value.equalsIgnoreCase(decode(""))) {
         return false;
      } else if (value.equalsIgnoreCase(decode(""))) {
         return true;
      } else {
         throw new RuntimeException(decode("") + property + decode(""));
      }
   }

   static String toHex(byte[] bytes) {
      if (bytes == null) {
         return decode("");
      } else {
         // Capacity of three characters per byte covers two digits plus a separator.
         StringBuffer buffer = new StringBuffer(bytes.length * 3);

         for(int index = 0; index < bytes.length; ++index) {
            int value = bytes[index] & 255;
            if (index != 0) {
               buffer.append(':');
            }

            // The high nibble picks the first digit and the low nibble the second, so 0xAB uses
            // indices 10 and 11 and hexDigits must hold at least 16 characters.
            buffer.append(hexDigits[value >>> 4]);
            buffer.append(hexDigits[value & 15]);
         }

         return buffer.toString();
      }
   }

    // Reverses the XOR masking applied to string literals
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }

   static {
      tag = decode("");
      // The property name is decoded by the action's own helper, which uses a different five-key
      // cycle from the outer class.
      debugSetting = (String)AccessController.doPrivileged(new PrivilegedAction() {
         public Object run() {
            return System.getProperty(decode(""));
         }

        private static String decode(String str) {
            char[] chars = str.toCharArray();
            int length = chars.length;
            int index = 0;
            do {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 35;
                        break;
                    case 1:
                        key = 1;
                        break;
                    case 2:
                        key = 72;
                        break;
                    case 3:
                        key = 16;
                        break;
                    default:
                        key = 84;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < length);
            return new String(chars);
        }
      });
      if (debugSetting != null) {
         // Lowercasing here, together with lowercasing the option in isEnabled, makes option
         // matching ignore case.
         debugSetting = debugSetting.toLowerCase();
         if (debugSetting.equals(decode(""))) {
            printUsageAndExit();
         }
      }

      // Filled last; toHex indexes it from 0 to 15.
      hexDigits = decode("").toCharArray();
   }
}
