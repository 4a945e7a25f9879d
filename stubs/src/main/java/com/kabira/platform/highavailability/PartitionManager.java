/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.highavailability;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds partitions by name and the partition of a partitioned object. On one node the partitions
 * are those an availability zone (com.tibco.ep.dtm.ha) enabled for its data distribution policies;
 * a key, or an object's mapped field, hashes to one partition of the policy that maps its class.
 */
public class PartitionManager
{
    /**
     * What a node does when a partition is enabled.
     */
    public enum EnableAction
    {
        JOIN_CLUSTER
    }

    private static final Logger m_logger = LoggerFactory.getLogger(PartitionManager.class);

    /**
     * The enabled partitions, one route for each policy enabled by a zone. Guarded by itself.
     */
    private static final List<Route> s_routes = new ArrayList<>();

    private PartitionManager()
    {
    }

    /**
     * @param name the partition name
     * @return a snapshot of the partition
     * @throws PartitionNotFound if no enabled partition has that name
     */
    public static Partition getPartition(String name) throws PartitionNotFound
    {
        synchronized (s_routes)
        {
            for (Route route : liveRoutes())
            {
                for (Partition partition : route.m_partitions)
                {
                    if (partition.getName().equals(name))
                    {
                        return partition;
                    }
                }
            }
        }
        throw new PartitionNotFound("Partition " + name + " was not found");
    }

    /**
     * @param object a managed object
     * @return a snapshot of the partition its mapped field hashes to
     * @throws PartitionNotFound if no enabled policy maps the object's class
     */
    public static Partition getObjectPartition(Object object) throws PartitionNotFound
    {
        if (object == null)
        {
            throw new PartitionNotFound("A null object has no partition");
        }
        synchronized (s_routes)
        {
            for (Route route : liveRoutes())
            {
                for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
                {
                    String fieldName = route.m_hashMappers.get(c.getName());
                    if (fieldName != null)
                    {
                        // Here the partition is picked by hashing the value of the field the
                        // policy maps, unlike the platform, where the partition mapper installed
                        // for the class names it.
                        return route.partitionFor(readField(object, c, fieldName));
                    }
                }
            }
        }
        throw new PartitionNotFound("Objects of class " + object.getClass().getName() + " are not partitioned");
    }

    /**
     * Stand-in glue for com.tibco.ep.dtm.ha, not platform API: the partition a key of a class
     * hashes to.
     *
     * @param c the class
     * @param key the value of the class's mapped field
     * @return a snapshot of the partition
     * @throws PartitionNotFound if no enabled policy maps the class
     */
    public static Partition findPartition(Class<?> c, Object key) throws PartitionNotFound
    {
        synchronized (s_routes)
        {
            for (Route route : liveRoutes())
            {
                for (Class<?> k = c; k != null; k = k.getSuperclass())
                {
                    if (route.m_hashMappers.containsKey(k.getName()))
                    {
                        return route.partitionFor(key);
                    }
                }
            }
        }
        throw new PartitionNotFound("Objects of class " + c.getName() + " are not partitioned");
    }

    /**
     * Stand-in glue for com.tibco.ep.dtm.ha, not platform API: creates the partitions of a policy
     * enabled by a zone and takes each from INITIAL through MIGRATING to ACTIVE on the active
     * node, passing every change to the live PartitionNotifiers. They route until the zone or the
     * policy is deleted, or {@link #disablePartitions} is called for the zone.
     *
     * @param zone the availability zone
     * @param policy the data distribution policy
     * @param hashMappers the policy's mappers, class name to field name, read live
     * @param names the partition names
     * @param nodeList the partitions' nodes, the active node first
     * @param activeNode the active node
     */
    public static void enablePartitions(Object zone, Object policy, Map<String, String> hashMappers,
            List<String> names, String[] nodeList, String activeNode)
    {
        List<Partition> partitions = new ArrayList<>();
        for (String name : names)
        {
            partitions.add(new Partition(name, Partition.State.INITIAL, nodeList, ""));
        }
        Route route = new Route(zone, policy, hashMappers, partitions);
        synchronized (s_routes)
        {
            s_routes.add(route);
        }
        for (int i = 0; i < partitions.size(); i++)
        {
            change(route, i, Partition.State.MIGRATING, activeNode);
            change(route, i, Partition.State.ACTIVE, activeNode);
        }
    }

    /**
     * Stand-in glue for com.tibco.ep.dtm.ha, not platform API: makes the partitions a zone enabled
     * UNAVAILABLE, passing each change on, and then forgets them.
     *
     * @param zone the availability zone
     */
    public static void disablePartitions(Object zone)
    {
        List<Route> routes = new ArrayList<>();
        synchronized (s_routes)
        {
            for (Route route : s_routes)
            {
                if (route.m_zone == zone)
                {
                    routes.add(route);
                }
            }
        }
        for (Route route : routes)
        {
            for (int i = 0; i < route.m_partitions.size(); i++)
            {
                change(route, i, Partition.State.UNAVAILABLE, "");
            }
        }
        synchronized (s_routes)
        {
            s_routes.removeAll(routes);
        }
    }

    /**
     * Drops the routes whose zone or policy was deleted.
     */
    private static List<Route> liveRoutes()
    {
        s_routes.removeIf(route -> ManagedObject.isEmpty(route.m_zone) || ManagedObject.isEmpty(route.m_policy));
        return s_routes;
    }

    private static Object readField(Object object, Class<?> mapped, String fieldName) throws PartitionNotFound
    {
        for (Class<?> c = mapped; c != null; c = c.getSuperclass())
        {
            try
            {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
            catch (ReflectiveOperationException | RuntimeException e)
            {
                throw new PartitionNotFound("Cannot read field " + fieldName + " of " + mapped.getName() + ": " + e);
            }
        }
        throw new PartitionNotFound("Class " + mapped.getName() + " has no field " + fieldName);
    }

    private static void change(Route route, int index, Partition.State state, String activeNode)
    {
        final Partition oldPartition;
        final Partition newPartition;
        synchronized (s_routes)
        {
            oldPartition = route.m_partitions.get(index);
            newPartition = oldPartition.withState(state, activeNode);
            route.m_partitions.set(index, newPartition);
        }
        m_logger.debug("Partition {} {} -> {}", newPartition.getName(), oldPartition.getCurrentState(), state);
        new Transaction("Partition state change")
        {
            @Override
            protected void run() throws Rollback
            {
                for (PartitionNotifier notifier : ManagedObject.extent(PartitionNotifier.class))
                {
                    if (ManagedObject.isEmpty(notifier))
                    {
                        continue;
                    }
                    try
                    {
                        notifier.stateChange(oldPartition, newPartition);
                    }
                    catch (RuntimeException e)
                    {
                        m_logger.warn("Partition notifier {} failed on {}", notifier, newPartition, e);
                    }
                }
            }
        }.execute();
    }

    /**
     * The partitions one zone enabled for one policy.
     */
    private static final class Route
    {
        private final Object m_zone;
        private final Object m_policy;
        private final Map<String, String> m_hashMappers;
        private final List<Partition> m_partitions;

        Route(Object zone, Object policy, Map<String, String> hashMappers, List<Partition> partitions)
        {
            m_zone = zone;
            m_policy = policy;
            m_hashMappers = hashMappers;
            m_partitions = partitions;
        }

        Partition partitionFor(Object key)
        {
            return m_partitions.get(Math.floorMod(Objects.hashCode(key), m_partitions.size()));
        }
    }
}
