/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform;

/**
 * Lock modes; on one node they change nothing.
 */
public enum LockMode
{
    NOLOCK,
    READLOCK,
    WRITELOCK
}
