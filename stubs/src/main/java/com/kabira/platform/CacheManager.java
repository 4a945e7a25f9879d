/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named caches of remote objects. Each cache is a named set of classes; on one node nothing is
 * remote, so a flush has nothing to drop.
 */
public class CacheManager
{
    private static final Logger m_logger = LoggerFactory.getLogger(CacheManager.class);
    private static final Map<String, Cache> s_caches = new ConcurrentHashMap<>();

    private CacheManager()
    {
    }

    /**
     * @param name the cache name
     * @return the cache of that name, created empty and disabled when it is new
     */
    public static Cache getOrCreateCache(String name)
    {
        return s_caches.computeIfAbsent(name, Cache::new);
    }

    /**
     * A named set of classes whose remote instances are cached.
     */
    public static final class Cache
    {
        private final String m_name;
        private final Set<Class<?>> m_classes = Collections.synchronizedSet(new LinkedHashSet<>());
        private volatile int m_sizePercent = 100;
        private volatile boolean m_enabled;

        private Cache(String name)
        {
            m_name = name;
        }

        /**
         * @param percent share of shared memory the cache may use, 0 to 100
         */
        public void setSizePercent(int percent)
        {
            m_sizePercent = percent;
        }

        /**
         * @param c a class whose remote instances this cache holds
         */
        public void addClass(Class<?> c)
        {
            m_classes.add(c);
            m_logger.debug("Cache {}: added class {}", m_name, c.getName());
        }

        public void enable()
        {
            m_enabled = true;
            m_logger.debug("Cache {} enabled: size {}%, classes {}", m_name, m_sizePercent, m_classes);
        }
    }

    /**
     * Drops cached copies of remote objects.
     */
    public static final class CacheFlusher
    {
        private CacheFlusher()
        {
        }

        /**
         * Flushes the cached copy of an object. On one node every object is local, so there is
         * nothing to drop.
         *
         * @param object the object
         */
        public static void flush(Object object)
        {
            m_logger.debug("Flush of {}: nothing cached on a single node", object);
        }
    }
}
