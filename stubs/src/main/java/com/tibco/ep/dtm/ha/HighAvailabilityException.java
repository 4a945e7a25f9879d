/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.tibco.ep.dtm.ha;

/**
 * A high-availability configuration request failed.
 */
public class HighAvailabilityException extends Exception
{
    private static final long serialVersionUID = 1L;

    public HighAvailabilityException(String message)
    {
        super(message);
    }
}
