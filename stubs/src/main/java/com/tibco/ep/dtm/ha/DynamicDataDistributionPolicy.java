/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.tibco.ep.dtm.ha;

import com.kabira.platform.ManagedObject;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data distribution policy that hashes a field of each mapped class to one of its partitions.
 * It is a managed object, one for each name; its partitions exist once an availability zone
 * registers it.
 */
public class DynamicDataDistributionPolicy extends DataDistributionPolicy
{
    private static final Logger m_logger = LoggerFactory.getLogger(DynamicDataDistributionPolicy.class);
    private static final String DEFAULT_NODE_PATTERN = ".*";

    private final String m_name;
    /**
     * Class name to the name of the field that places its objects; read live by the partition
     * manager.
     */
    private final Map<String, String> m_hashMappers = new ConcurrentHashMap<>();
    private final Map<RegionType, Long> m_numberOfReplicas = new EnumMap<>(RegionType.class);
    private final Map<RegionType, String> m_nodePatterns = new EnumMap<>(RegionType.class);
    /**
     * One partition unless set.
     */
    private long m_numberOfPartitions = 1;
    private PartitionProperties m_partitionProperties = new PartitionProperties();

    private DynamicDataDistributionPolicy(String name)
    {
        m_name = name;
        ManagedObject.manage(this);
    }

    /**
     * @param name the policy name
     * @return the live policy of that name, created when there is none
     */
    public static synchronized DynamicDataDistributionPolicy getOrCreate(String name)
    {
        for (DynamicDataDistributionPolicy policy : ManagedObject.extent(DynamicDataDistributionPolicy.class))
        {
            if (policy.m_name.equals(name) && !ManagedObject.isEmpty(policy))
            {
                return policy;
            }
        }
        m_logger.debug("Creating data distribution policy {}", name);
        return new DynamicDataDistributionPolicy(name);
    }

    /**
     * Places the objects of a class by the hash of one of its fields.
     *
     * @param className the class name
     * @param fieldName the field name
     * @throws HighAvailabilityException never on one node; declared as the platform declares it
     */
    public void createHashMapperByField(String className, String fieldName) throws HighAvailabilityException
    {
        m_hashMappers.put(className, fieldName);
        m_logger.debug("Policy {}: objects of {} are placed by field {}", m_name, className, fieldName);
    }

    public void setNumberOfReplicas(RegionType region, long numberOfReplicas) throws HighAvailabilityException
    {
        m_numberOfReplicas.put(region, numberOfReplicas);
    }

    /**
     * @param region the region
     * @param nodePattern a regular expression that the names of the policy's nodes match
     * @throws HighAvailabilityException if the pattern is not a regular expression
     */
    public void setNodePattern(RegionType region, String nodePattern) throws HighAvailabilityException
    {
        try
        {
            Pattern.compile(nodePattern);
        }
        catch (PatternSyntaxException e)
        {
            throw new HighAvailabilityException("Policy " + m_name + ": node pattern " + nodePattern + " is not valid: " + e.getMessage());
        }
        m_nodePatterns.put(region, nodePattern);
    }

    public void setNumberOfPartitions(long numberOfPartitions) throws HighAvailabilityException
    {
        m_numberOfPartitions = numberOfPartitions;
    }

    public void setPartitionProperties(PartitionProperties partitionProperties) throws HighAvailabilityException
    {
        m_partitionProperties = partitionProperties;
    }

    String getName()
    {
        return m_name;
    }

    Map<String, String> getHashMappers()
    {
        return m_hashMappers;
    }

    int getNumberOfPartitions()
    {
        return (int) m_numberOfPartitions;
    }

    /**
     * @return the primary region's replica count, or -1 when it was never set
     */
    long getNumberOfReplicas()
    {
        return m_numberOfReplicas.getOrDefault(RegionType.PRIMARY, -1L);
    }

    Pattern getNodePattern()
    {
        return Pattern.compile(m_nodePatterns.getOrDefault(RegionType.PRIMARY, DEFAULT_NODE_PATTERN));
    }

    PartitionProperties getPartitionProperties()
    {
        return m_partitionProperties;
    }
}
