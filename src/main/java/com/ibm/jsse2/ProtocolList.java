/*
 * Holds the set of protocol versions enabled from a list of names, rejecting unknown or disallowed
 * names, and derives minimum, maximum and default versions from that set. A shared instance is
 * built in the static initializer: it enables only TLS_V1 when JsseEnvironment reports the
 * preferred vendor, and both SSL_V3 and TLS_V1 otherwise. toNameArray turns the set back into
 * names, and one version can map to more than one name.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

final class ProtocolList
{

    private static ProtocolList instance = null;
    private final Collection protocols;
    final ProtocolVersion minVersion;
    final ProtocolVersion maxVersion;
    final ProtocolVersion defaultVersion;

    /**
     * Throws IllegalArgumentException for a null array or a null element. Duplicates are dropped
     * because a version is added only if it is not already present.
     */
    ProtocolList(String names[])
    {
        if(names == null)
        {
            throw new IllegalArgumentException(decode(""));
        } else
        {
            protocols = new ArrayList(3);
            for(int i = 0; i < names.length; i++)
            {
                if(names[i] == null)
                    throw new IllegalArgumentException(decode(""));
                // Two special names are refused outright in the preferred-vendor environment.
                // Elsewhere each adds one version, one of them adds a second, and the loop then
                // moves on.
                if(names[i].equals(decode("")) || names[i].equals(decode("")))
                {
                    if(JsseEnvironment.isPreferredVendor())
                    {
                        throw new IllegalArgumentException(decode(""));
                    } else
                    {
                        ProtocolVersion version;
                        version = ProtocolVersion.fromName(decode(""));
                        if(!protocols.contains(version))
                            protocols.add(version);
                        if(names[i].equals(decode("")))
                        {
                            version = ProtocolVersion.fromName(decode(""));
                            if(!protocols.contains(version))
                                protocols.add(version);
                        }
                        continue;
                    }
                }

                // fromName throws for a name it does not recognise, so a single unknown entry
                // fails the whole construction.
                ProtocolVersion version = ProtocolVersion.fromName(names[i]);
                if(JsseEnvironment.isPreferredVendor() && names[i].equals(decode("")))
                    throw new IllegalArgumentException(decode(""));
                if(!protocols.contains(version))
                    protocols.add(version);
            }

            if(protocols.contains(ProtocolVersion.SSL_V2))
                throw new IllegalArgumentException(decode(""));
            // Example: for the set {TLS_V1} the minimum and maximum are both TLS_V1. For {SSL_V3,
            // TLS_V1} they are SSL_V3 and TLS_V1, and the default is the minimum.
            minVersion = supports(ProtocolVersion.SSL_V3) ? ProtocolVersion.SSL_V3 : ProtocolVersion.TLS_V1;

            maxVersion = supports(ProtocolVersion.TLS_V1) ? ProtocolVersion.TLS_V1 : ProtocolVersion.SSL_V3;

            defaultVersion = minVersion;
        }
    }

    boolean supports(ProtocolVersion version)
    {
        // SSL_V2 is reported as unsupported whatever the set holds.
        if(version == ProtocolVersion.SSL_V2)
            return false;
        else
            return protocols.contains(version);
    }

    /**
     * Each SSL_V3 in the set contributes one name and each TLS_V1 two. Further names are appended
     * when particular names are already in the list.
     */
    synchronized String[] toNameArray()
    {
        Vector nameList = new Vector();
        int i = 0;
        for(Iterator it = protocols.iterator(); it.hasNext();)
        {
            ProtocolVersion pv = (ProtocolVersion)it.next();
            if(pv == ProtocolVersion.SSL_V3)
            {
                nameList.add(decode(""));
            }
            else if(pv == ProtocolVersion.TLS_V1)
            {
                nameList.add(decode(""));
                nameList.add(decode(""));
            }
            i++;
        }

        if(nameList.contains(decode("")))
            nameList.add(decode(""));
        if(nameList.contains(decode("")) && nameList.contains(decode("")))
            nameList.add(decode(""));
        String names[] = new String[0];
        names = (String[])nameList.toArray(names);
        return names;
    }

    public String toString()
    {
        return protocols.toString();
    }

    static ProtocolList getInstance()
    {
        return instance;
    }

    /**
     * Returns the same shared instance as getInstance.
     */
    static ProtocolList getDefaultInstance()
    {
        return instance;
    }

    static
    {
        if(JsseEnvironment.isPreferredVendor())
            instance = new ProtocolList(new String[] {
                ProtocolVersion.TLS_V1.name
            });
        else
            instance = new ProtocolList(new String[] {
                ProtocolVersion.SSL_V3.name, ProtocolVersion.TLS_V1.name
            });
    }

    private static String decode(String text) {
      char[] chars = text.toCharArray();
      for (int i = 0, len = chars.length; i < len; i++) {
        switch (i % 5) {
          case 0: chars[i] ^= 30; break;
          case 1: chars[i] ^= 79; break;
          case 2: chars[i] ^= 14; break;
          case 3: chars[i] ^= 29; break;
          default: chars[i] ^= 98;
        }
      }
      return new String(chars);
    }
}
