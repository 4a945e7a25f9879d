/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The managed-object store: one per JVM. An object is stored when its constructor runs (woven for
 * {@code @Managed} classes, called by the stand-in's managed base classes) and stays until it is
 * deleted.
 */
public final class ManagedObject
{
    private static final List<Object> s_objects = new ArrayList<>();
    private static final Map<Object, Boolean> s_live = new IdentityHashMap<>();
    private static final Map<Object, Boolean> s_deleted = new IdentityHashMap<>();
    private static final Map<Object, String> s_references = new IdentityHashMap<>();
    private static final Map<String, Object> s_referenced = new HashMap<>();

    static
    {
        Weaver.install();
    }

    private ManagedObject()
    {
    }

    /**
     * The stand-in's own hook: stores an object as a live managed object. Storing it again does
     * nothing. A new TransactionNotifier joins the current transaction.
     *
     * @param object the object
     */
    public static void manage(Object object)
    {
        synchronized (s_objects)
        {
            if (s_live.put(object, Boolean.TRUE) != null)
            {
                return;
            }
            s_objects.add(object);
        }
        Transaction.created(object);
    }

    public static <T> Iterable<T> extent(Class<T> c)
    {
        List<T> result = new ArrayList<>();
        synchronized (s_objects)
        {
            for (Object object : s_objects)
            {
                if (c.isInstance(object))
                {
                    result.add(c.cast(object));
                }
            }
        }
        return result;
    }

    public static <T> Iterable<T> extent(Class<T> c, LockMode lockMode)
    {
        // The lock mode is ignored here, so the objects come back without any lock, unlike the
        // platform, where the extent locks each object it returns in that mode.
        return extent(c);
    }

    public static <T> Iterable<T> extent(Class<T> c, QueryScope scope, LockMode lockMode)
    {
        // Both scope and lock mode are ignored, so only this JVM's objects are returned without
        // locks, unlike the platform, where QUERY_CLUSTER also searches the other nodes.
        return extent(c);
    }

    /**
     * Deletes an object: its {@link DeleteTrigger} runs first, then it leaves every extent and
     * query.
     *
     * @param object the object
     */
    public static void delete(Object object)
    {
        if (object instanceof DeleteTrigger)
        {
            ((DeleteTrigger) object).uponDelete();
        }
        synchronized (s_objects)
        {
            if (s_live.remove(object) != null)
            {
                s_objects.remove(object);
            }
            s_deleted.put(object, Boolean.TRUE);
        }
    }

    /**
     * @param object the object
     * @return true only if the object was deleted
     */
    public static boolean isEmpty(Object object)
    {
        synchronized (s_objects)
        {
            return s_deleted.containsKey(object);
        }
    }

    public static String objectToReference(Object object)
    {
        synchronized (s_objects)
        {
            String reference = s_references.get(object);
            if (reference == null)
            {
                reference = object.getClass().getName() + ":" + (s_references.size() + 1);
                s_references.put(object, reference);
                s_referenced.put(reference, object);
            }
            return reference;
        }
    }

    public static Object referenceToObject(String reference)
    {
        synchronized (s_objects)
        {
            return s_referenced.get(reference);
        }
    }
}
