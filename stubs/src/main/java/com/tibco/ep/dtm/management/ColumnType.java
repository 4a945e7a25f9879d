/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.tibco.ep.dtm.management;

/**
 * The type of a column of a management command's result; every value is passed as a string.
 */
public enum ColumnType
{
    STRING, BOOLEAN, TIMESTAMP
}
