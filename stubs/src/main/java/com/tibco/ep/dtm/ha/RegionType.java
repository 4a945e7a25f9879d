/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.tibco.ep.dtm.ha;

/**
 * The region of a data distribution policy that a setting applies to.
 */
public enum RegionType
{
    PRIMARY
}
