/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The default value of a {@link Parameter}, converted like a given value.
 */
@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target({})
public @interface Default
{
    /**
     * Marks a parameter with no default value.
     */
    String NONE = "\0no default";

    String value();
}
