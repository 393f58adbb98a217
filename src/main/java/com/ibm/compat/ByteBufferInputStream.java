/*
 * Wraps the single buffer in a one-element array so that the multi-buffer stream's reading serves
 * it.
 */
package com.ibm.compat;

import java.nio.ByteBuffer;

/**
 * An input stream over one ByteBuffer; reads advance the buffer's position.
 */
public class ByteBufferInputStream extends MultiBufferInputStream
{
    public ByteBufferInputStream(ByteBuffer buffer)
    {
        super(new ByteBuffer[] { buffer });
    }
}
