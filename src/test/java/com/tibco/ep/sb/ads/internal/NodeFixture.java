package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.Transaction;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.Administration;
import com.tibco.ep.sb.ads.example.ExampleNode;

import java.util.concurrent.Callable;

/**
 * Starts the node once a JVM, as the example starts it, and runs what the tests need in the ways
 * the runtime does.
 */
final class NodeFixture
{
    private static Notifier s_component;

    private NodeFixture()
    {
    }

    static synchronized void start() throws Exception
    {
        if (s_component == null)
        {
            s_component = ExampleNode.startNode();
        }
    }

    static synchronized void stop() throws Exception
    {
        ExampleNode.stopNode(s_component);
        s_component = null;
    }

    /**
     * Runs one administration command line through the management side of the stand-in.
     */
    static Administration.Outcome run(String line)
    {
        return Administration.run(line);
    }

    /**
     * Runs a call in a transaction and returns its result; an exception out of it is rethrown.
     */
    static <T> T inTransaction(Callable<T> call) throws Exception
    {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        new Transaction("test")
        {
            @Override
            protected void run()
            {
                try
                {
                    result[0] = call.call();
                }
                catch (Exception exception)
                {
                    failure[0] = exception;
                }
            }
        }.execute();
        if (failure[0] != null)
        {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }
}
