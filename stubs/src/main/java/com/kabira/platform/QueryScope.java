/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform;

/**
 * Query scopes; on one node they change nothing.
 */
public enum QueryScope
{
    QUERY_LOCAL,
    QUERY_CLUSTER
}
