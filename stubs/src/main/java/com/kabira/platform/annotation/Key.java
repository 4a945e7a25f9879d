/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A key of a managed class: the fields that a KeyQuery of this name compares.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Key
{
    String name();

    String[] fields();

    boolean unique();

    boolean ordered() default false;

    boolean mutable() default false;
}
