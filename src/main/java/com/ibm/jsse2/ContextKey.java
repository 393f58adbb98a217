/*
 * Pairs a lookup key with the security context that is current when the pair is built, so equal
 * keys made under different contexts stay distinct in hash tables.
 */
package com.ibm.jsse2;

class ContextKey
{

    private static Object NO_CONTEXT = new Object();
    private Object key;
    private Object context;

    static Object currentContext()
    {
        SecurityManager sm = System.getSecurityManager();
        Object o = null;
        if(sm != null)
            o = sm.getSecurityContext();
        // Uses a shared sentinel when there is no security manager or it reports no context, so
        // hashCode and equals never see a null context.
        if(o == null)
            o = NO_CONTEXT;
        return o;
    }

    ContextKey(Object key)
    {
        this.key = key;
        context = currentContext();
    }

    Object getKey()
    {
        return key;
    }

    Object getContext()
    {
        return context;
    }

    public int hashCode()
    {
        return key.hashCode() ^ context.hashCode();
    }

    public boolean equals(Object that)
    {
        return (that instanceof ContextKey) && ((ContextKey)that).key.equals(key) && ((ContextKey)that).context.equals(context);
    }

}
