/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.streambase.sb;

/**
 * An unchecked failure raised by the StreamBase runtime.
 */
public class StreamBaseRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public StreamBaseRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
