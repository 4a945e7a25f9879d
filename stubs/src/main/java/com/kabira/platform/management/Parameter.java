/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares a parameter of a {@link Command} method: the name it is given by, whether it must be
 * given, and the value it takes when it is not.
 */
@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.PARAMETER)
public @interface Parameter
{
    String name();

    String description();

    boolean required();

    /**
     * @return the value of an omitted parameter; {@link Default#NONE} (the default) means none,
     *         and the parameter is then null
     */
    Default defaultValue() default @Default(Default.NONE);
}
