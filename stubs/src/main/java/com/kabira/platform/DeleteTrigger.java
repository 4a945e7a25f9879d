/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform;

/**
 * Implemented by a managed class that wants to know when it is deleted.
 */
public interface DeleteTrigger
{
    void uponDelete();
}
