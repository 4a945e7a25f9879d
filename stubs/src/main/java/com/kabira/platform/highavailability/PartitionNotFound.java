/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.highavailability;

/**
 * No partition has the given name, or the object is not partitioned.
 */
public class PartitionNotFound extends Exception
{
    private static final long serialVersionUID = 1L;

    public PartitionNotFound(String message)
    {
        super(message);
    }
}
