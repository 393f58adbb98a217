/*
 * Caches sessions in two hash tables, one keyed by session id wrapped in ByteArrayValue and one by
 * lowercased host and port, with a size limit and a timeout counted from creation. Lookups through
 * either table check expiry and invalidate an expired session instead of returning it. putSession
 * first makes room by evicting expired or least recently accessed sessions, and removeSession
 * takes a session out of both tables. A size or timeout of zero means no limit.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

final class SessionCache
    implements SSLSessionContext
{

    /**
     * Both tables are Hashtables, so each single read or write is synchronized; evictSessions also
     * holds this cache's lock while it scans.
     */
    private Hashtable sessionsById;
    private Hashtable sessionsByHostPort;
    private int cacheSize;
    private long timeoutMillis;
    private static final Debug debug = Debug.create(decode(""));

    SessionCache()
    {
        sessionsById = new Hashtable();
        sessionsByHostPort = new Hashtable();
        cacheSize = readDefaultCacheSize();
        // 0x5265c00 is 86,400,000 ms, which is 24 hours.
        timeoutMillis = 0x5265c00L;
    }

    public SSLSession getSession(byte sessionId[])
    {
        return invalidateIfExpired((SSLSession)sessionsById.get(new ByteArrayValue(sessionId)));
    }

    public Enumeration getIds()
    {
        Vector unexpiredIds = new Vector(sessionsById.size());
        Enumeration allIds = sessionsById.keys();
        while(allIds.hasMoreElements()) 
        {
            ByteArrayValue id = (ByteArrayValue)allIds.nextElement();
            if(!isExpired((SSLSession)sessionsById.get(id)))
                unexpiredIds.addElement(id.copyBytes());
        }
        return unexpiredIds.elements();
    }

    public void setSessionTimeout(int seconds)
        throws IllegalArgumentException
    {
        if(seconds < 0)
        {
            throw new IllegalArgumentException();
        } else
        {
            // Multiplying by 1000L in long arithmetic avoids int overflow for large second counts.
            // A value of zero turns expiry off in isExpired.
            timeoutMillis = seconds * 1000L;
            if(debug != null && Debug.isEnabled(decode("")))
                System.out.println((new StringBuffer()).append(decode("")).append(seconds).append(decode("")).toString());
            else
                return;
        }
    }

    public int getSessionTimeout()
    {
        return (int)(timeoutMillis / 1000L);
    }

    public void setSessionCacheSize(int size)
        throws IllegalArgumentException
    {
        if(size < 0)
        {
            throw new IllegalArgumentException();
        } else
        {
            cacheSize = size;
            if(debug != null && Debug.isEnabled(decode("")))
                System.out.println((new StringBuffer()).append(decode("")).append(cacheSize).toString());
            // Lowering the limit below the current count evicts at once; a limit of zero leaves
            // the cache unbounded.
            if(cacheSize != 0 && sessionsById.size() > cacheSize)
                evictSessions(cacheSize);
            return;
        }
    }

    public int getSessionCacheSize()
    {
        return cacheSize;
    }

    JsseSession getSessionById(byte sessionId[])
    {
        return (JsseSession)getSession(sessionId);
    }

    JsseSession getSessionByHostPort(String host, int port)
    {
        return (JsseSession)invalidateIfExpired((JsseSession)sessionsByHostPort.get(hostKey(host, port)));
    }

    private String hostKey(String host, int port)
    {
        // Lowercasing makes host matching case-insensitive, so "HOST" and "host" on the same port
        // give one key.
        return (new StringBuffer()).append(host).append("").append(String.valueOf(port)).toString().toLowerCase();
    }

    void putSession(JsseSession sess)
    {
        // With a limit of 100 and 100 stored sessions, eviction down to 99 leaves room, and the
        // put brings the count back to 100.
        if(cacheSize != 0 && sessionsById.size() >= cacheSize)
            evictSessions(cacheSize - 1);
        sessionsById.put(sess.getSessionId(), sess);
        // A newer session for the same peer replaces the older one in the host table only; the
        // older one is still reachable by id.
        sessionsByHostPort.put(hostKey(sess.getPeerHost(), sess.getPeerPort()), sess);
        sess.setSessionContext(this);
    }

    private synchronized void evictSessions(int desiredSize)
    {
        int ctr;
        int curSize;
        SSLSession leastRecent;
        curSize = sessionsById.size();
        if(desiredSize < 0)
            return;
        // Each pass scans the sessions for the least recently accessed one, but stops at the first
        // expired session and picks that one instead. The chosen session is invalidated, and the
        // count for the next pass comes from ctr.
        for(; curSize > desiredSize; curSize = ctr)
        {
            leastRecent = null;
            if(debug != null && Debug.isEnabled(decode("")))
                System.out.println((new StringBuffer()).append(decode("")).append(cacheSize).toString());
            ctr = 0;
            Enumeration ids = sessionsById.elements();
            do
            {
                if(!ids.hasMoreElements())
                    break;
                JsseSession candidate;
                try
                {
                    candidate = (JsseSession)ids.nextElement();
                }
                catch(NoSuchElementException e)
                {
                    break;
                }
                if(isExpired(candidate))
                {
                    leastRecent = candidate;
                    // Setting ctr to the table size lets the check below invalidate the expired
                    // session even though the scan stopped early.
                    ctr = sessionsById.size();
                    break;
                }
                if(leastRecent == null || candidate.getLastAccessedTime() < leastRecent.getLastAccessedTime())
                    leastRecent = candidate;
                ctr++;
            } while(true);
            if(leastRecent != null && ctr > desiredSize)
            {
                if(debug != null && Debug.isEnabled(decode("")))
                    System.out.println((new StringBuffer()).append(decode("")).append(leastRecent).toString());
                leastRecent.invalidate();
                ctr--;
            }
        }

    }

    void removeSession(ByteArrayValue sessionId)
    {
        JsseSession s = (JsseSession)sessionsById.get(sessionId);
        sessionsById.remove(sessionId);
        String key = hostKey(s.getPeerHost(), s.getPeerPort());
        // Removes the host entry only when it still points to this session, so a newer session for
        // the same peer keeps its entry.
        if(sessionsByHostPort.get(key) == s)
            sessionsByHostPort.remove(key);
    }

    private int readDefaultCacheSize()
    {
        int size;
        try
        {
            String propVal = (String)AccessController.doPrivileged(new PrivilegedAction() {

                public Object run()
                {
                    return System.getProperty(decode(""));
                }

                private static String decode(String text) {
                    char[] chars = text.toCharArray();
                    for (int i = 0, len = chars.length; i < len; i++) {
                      switch (i % 5) {
                        case 0: chars[i] ^= 109; break;
                        case 1: chars[i] ^= 71; break;
                        case 2: chars[i] ^= 42; break;
                        case 3: chars[i] ^= 49; break;
                        default: chars[i] ^= 124;
                      }
                    }
                    return new String(chars);
                  }

            }
);
            // A missing property gives 100. A value that does not parse as an integer, or is zero
            // or negative, gives 0, which means unlimited.
            if(propVal != null)
                size = Integer.valueOf(propVal).intValue();
            else
                size = 100;
        }
        catch(Exception e)
        {
            size = 0;
        }
        return size <= 0 ? 0 : size;
    }

    SSLSession invalidateIfExpired(SSLSession sess)
    {
        if(isExpired(sess))
        {
            sess.invalidate();
            return null;
        } else
        {
            return sess;
        }
    }

    boolean isExpired(SSLSession sess)
    {
        // Expiry counts from creation, not from last access; a null session is never expired.
        if(timeoutMillis == 0L)
            return false;
        return sess != null && sess.getCreationTime() + timeoutMillis <= System.currentTimeMillis();
    }

    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
          switch (i % 5) {
            case 0: chars[i] ^= 68; break;
            case 1: chars[i] ^= 33; break;
            case 2: chars[i] ^= 95; break;
            case 3: chars[i] ^= 4; break;
            default: chars[i] ^= 83;
          }
        }
        return new String(chars);
      }

}
