/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The keys of a managed class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KeyList
{
    Key[] keys();
}
