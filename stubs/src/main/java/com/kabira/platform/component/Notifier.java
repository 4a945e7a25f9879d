/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.component;

/**
 * A component's life-cycle notifier. The runtime creates the component's subclass and calls the
 * callbacks, each in a transaction; here they do nothing unless overridden.
 */
public abstract class Notifier
{
    protected Notifier()
    {
    }

    /**
     * Called before the component's configuration is loaded.
     *
     * @throws ComponentException to fail the component's start
     */
    protected void preConfigurationInitialize() throws ComponentException
    {
    }

    /**
     * Called after the component's configuration is removed.
     */
    protected void postConfigurationTerminate()
    {
    }

    /**
     * Called before the component's configuration is removed.
     */
    protected void preConfigurationTerminate()
    {
    }

    /**
     * Called before the application's configuration is removed.
     */
    protected void preApplicationConfigurationTerminate()
    {
    }
}
