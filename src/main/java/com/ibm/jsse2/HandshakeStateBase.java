/*
 * Carries the outcome of a delegated handshake task: a volatile status read across threads, and
 * the IOException when it failed.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * Base of the delegated tasks of a handshake.
 */
abstract class HandshakeStateBase
{
    /**
     * 0 not run, 1 done, 2 failed.
     */
    volatile int status;

    /**
     * Why the task failed.
     */
    IOException failure;

    int getStatus()
    {
        return status;
    }

    IOException getError()
    {
        return failure;
    }
}
