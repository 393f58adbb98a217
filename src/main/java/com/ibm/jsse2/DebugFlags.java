package com.ibm.jsse2;

/**
 * Switches read by both connections.
 */
final class DebugFlags
{
    /**
     * Whether application data over a CBC cipher in SSL 3.0 and TLS 1.0 is
     * sent split into a one-byte record and the rest.
     */
    static boolean splitAppData = true;
}
