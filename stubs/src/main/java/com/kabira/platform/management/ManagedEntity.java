/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.management;

/**
 * The kinds of entity a management target manages.
 */
public enum ManagedEntity
{
    MODELS
}
