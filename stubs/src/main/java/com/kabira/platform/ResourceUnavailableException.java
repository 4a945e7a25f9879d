/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform;

/**
 * A remote resource, such as another node, could not be reached. The stand-in never throws it
 * itself.
 */
public class ResourceUnavailableException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ResourceUnavailableException(String message)
    {
        super(message);
    }
}
