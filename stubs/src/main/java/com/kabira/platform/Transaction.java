/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform;

import com.kabira.platform.swbuiltin.TransactionNotifier;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transaction: {@link #run()} runs holding one global lock. An {@code execute()} inside an active
 * transaction joins it. At the end of the outermost transaction its notifiers get
 * {@code onCommit()} while still inside it, the lock is released, and then the asynchronous calls
 * it queued run in order, each in a transaction of its own, before {@code execute()} returns. An
 * exception out of {@code run()} gives the notifiers {@code onRollback()}, drops the queued calls
 * and is rethrown; object changes are not undone.
 */
public abstract class Transaction
{
    private static final Logger m_logger = LoggerFactory.getLogger(Transaction.class);
    /**
     * Every transaction in this JVM runs under this one lock, so transactions run one at a time,
     * unlike the platform, which locks objects one by one and lets transactions on different
     * objects run together.
     */
    private static final ReentrantLock s_lock = new ReentrantLock();
    private static final ThreadLocal<Context> s_current = new ThreadLocal<>();
    private static final ThreadLocal<Deque<Runnable>> s_ready = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Boolean> s_draining = ThreadLocal.withInitial(() -> Boolean.FALSE);

    static
    {
        Weaver.install();
    }

    private final String m_name;

    public Transaction()
    {
        this("transaction");
    }

    public Transaction(String name)
    {
        m_name = name;
    }

    protected abstract void run() throws Rollback;

    public void execute()
    {
        if (s_current.get() != null)
        {
            run();
            return;
        }
        Context context = new Context();
        s_lock.lock();
        s_current.set(context);
        try
        {
            run();
            for (int i = 0; i < context.m_notifiers.size(); i++)
            {
                context.m_notifiers.get(i).onCommit();
            }
        }
        catch (RuntimeException | Error exception)
        {
            m_logger.debug("Transaction {} rolled back", m_name, exception);
            for (TransactionNotifier notifier : context.m_notifiers)
            {
                notifier.onRollback();
            }
            throw exception;
        }
        finally
        {
            s_current.remove();
            s_lock.unlock();
        }
        s_ready.get().addAll(context.m_queued);
        drain();
    }

    public void execute(Properties properties)
    {
        // The properties are ignored and the transaction runs as a plain execute(), unlike the
        // platform, which applies the isolation level they carry.
        execute();
    }

    public static boolean isActive()
    {
        return s_current.get() != null;
    }

    public static boolean hasWriteLock(Object object)
    {
        // Here this is true for any object whenever a transaction is active, unlike the platform,
        // which answers for the given object's lock alone.
        return isActive();
    }

    /**
     * The body is empty here and no lock is taken, unlike the platform, which write-locks the
     * object until the transaction ends.
     */
    public static void writeLockObject(Object object)
    {
    }

    public static boolean createdInTransaction(Object object)
    {
        Context context = s_current.get();
        return context != null && context.m_created.containsKey(object);
    }

    /**
     * Records an object created in the current transaction; a notifier joins it.
     */
    static void created(Object object)
    {
        Context context = s_current.get();
        if (context != null)
        {
            context.m_created.put(object, Boolean.TRUE);
            if (object instanceof TransactionNotifier)
            {
                context.m_notifiers.add((TransactionNotifier) object);
            }
        }
    }

    /**
     * Queues an asynchronous call: it runs after the current transaction commits, or at once in a
     * transaction of its own when none is active.
     */
    static void queue(Runnable call)
    {
        Context context = s_current.get();
        if (context != null)
        {
            context.m_queued.add(call);
            return;
        }
        s_ready.get().add(call);
        drain();
    }

    private static void drain()
    {
        if (s_draining.get())
        {
            return;
        }
        s_draining.set(Boolean.TRUE);
        try
        {
            Runnable call;
            while ((call = s_ready.get().poll()) != null)
            {
                final Runnable next = call;
                try
                {
                    new Transaction("asynchronous call")
                    {
                        @Override
                        protected void run()
                        {
                            next.run();
                        }
                    }.execute();
                }
                catch (RuntimeException | Error exception)
                {
                    m_logger.warn("Asynchronous call failed", exception);
                }
            }
        }
        finally
        {
            s_draining.set(Boolean.FALSE);
        }
    }

    private static final class Context
    {
        private final List<TransactionNotifier> m_notifiers = new ArrayList<>();
        private final List<Runnable> m_queued = new ArrayList<>();
        private final Map<Object, Boolean> m_created = new IdentityHashMap<>();
    }

    /**
     * Thrown to roll back a transaction.
     */
    public static class Rollback extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
    }

    public enum IsolationLevel
    {
        READ_COMMITTED_SNAPSHOT
    }

    public static class Properties
    {
        public Properties(IsolationLevel isolationLevel)
        {
        }
    }
}
