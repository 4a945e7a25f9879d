/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;

/**
 * Creates key queries from the {@code @Key} declarations of a managed class.
 *
 * @param <T> the managed class
 */
public class KeyManager<T>
{
    static
    {
        Weaver.install();
    }

    public KeyManager()
    {
    }

    public KeyQuery<T> createKeyQuery(Class<T> cls, String keyName)
    {
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
        {
            Key key = c.getAnnotation(Key.class);
            if (key != null && key.name().equals(keyName))
            {
                return new KeyQuery<>(cls, key);
            }
            KeyList keyList = c.getAnnotation(KeyList.class);
            if (keyList != null)
            {
                for (Key k : keyList.keys())
                {
                    if (k.name().equals(keyName))
                    {
                        return new KeyQuery<>(cls, k);
                    }
                }
            }
        }
        throw new IllegalArgumentException("No key " + keyName + " on " + cls.getName());
    }

    /**
     * Queries read live field values, so there is nothing to update.
     *
     * @param object the changed object
     */
    public static void updateIndexes(Object object)
    {
    }
}
