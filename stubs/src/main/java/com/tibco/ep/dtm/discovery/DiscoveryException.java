/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.tibco.ep.dtm.discovery;

/**
 * A service discovery request failed.
 */
public class DiscoveryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DiscoveryException(String message)
    {
        super(message);
    }
}
