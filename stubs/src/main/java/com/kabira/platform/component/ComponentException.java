/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.component;

/**
 * A component notifier failed; thrown from a callback, it fails the component's start.
 */
public class ComponentException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ComponentException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
