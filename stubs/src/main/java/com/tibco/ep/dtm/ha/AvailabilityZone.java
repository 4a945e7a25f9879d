/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.tibco.ep.dtm.ha;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.highavailability.PartitionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of nodes that hosts the partitions of the data distribution policies registered with it.
 * It is a managed object, one for each name. On one node a partition is active on this node, so
 * this node must be one of the zone's nodes that a policy's node pattern matches.
 */
public class AvailabilityZone
{
    private static final Logger m_logger = LoggerFactory.getLogger(AvailabilityZone.class);

    private final String m_name;
    /**
     * Node name to the value given with it, in the order added.
     */
    private final Map<String, Integer> m_nodes = new LinkedHashMap<>();
    private final List<DynamicDataDistributionPolicy> m_policies = new ArrayList<>();

    private AvailabilityZone(String name)
    {
        m_name = name;
        ManagedObject.manage(this);
    }

    /**
     * @param name the zone name
     * @return the live zone of that name, created without nodes when there is none
     */
    public static synchronized AvailabilityZone getOrCreate(String name)
    {
        for (AvailabilityZone zone : ManagedObject.extent(AvailabilityZone.class))
        {
            if (zone.m_name.equals(name) && !ManagedObject.isEmpty(zone))
            {
                return zone;
            }
        }
        m_logger.debug("Creating availability zone {}", name);
        return new AvailabilityZone(name);
    }

    /**
     * @return false: one node never moves partitions
     */
    public boolean isRebalancing()
    {
        return false;
    }

    /**
     * @param nodeName a node of this zone
     * @param value the value given with the node
     * @throws HighAvailabilityException never on one node; declared as the platform declares it
     */
    public void addNode(String nodeName, int value) throws HighAvailabilityException
    {
        m_nodes.put(nodeName, value);
        m_logger.debug("Availability zone {}: node {} added", m_name, nodeName);
    }

    /**
     * Creates the policy's partitions on the zone's nodes that match its node pattern, and enables
     * them: each becomes active on this node. Registering a policy again does nothing.
     *
     * @param policy the policy
     * @throws HighAvailabilityException never on one node; declared as the platform declares it
     */
    public void registerDataDistributionPolicy(DynamicDataDistributionPolicy policy) throws HighAvailabilityException
    {
        if (m_policies.contains(policy))
        {
            m_logger.debug("Availability zone {}: policy {} is already registered", m_name, policy.getName());
            return;
        }
        String thisNode = System.getProperty("com.kabira.platform.node.name");
        Pattern pattern = policy.getNodePattern();
        List<String> nodes = new ArrayList<>();
        nodes.add(thisNode);
        for (String node : m_nodes.keySet())
        {
            if (pattern.matcher(node).matches() && !node.equals(thisNode))
            {
                nodes.add(node);
            }
        }
        long replicas = policy.getNumberOfReplicas();
        if (replicas >= 0 && nodes.size() > replicas + 1)
        {
            nodes = nodes.subList(0, (int) replicas + 1);
        }

        List<String> names = new ArrayList<>();
        for (int i = 0; i < policy.getNumberOfPartitions(); i++)
        {
            names.add(policy.getName() + "-" + i);
        }
        m_policies.add(policy);
        m_logger.debug("Availability zone {}: enabling {} partitions of policy {} on {} ({})", m_name, names.size(),
                policy.getName(), nodes, policy.getPartitionProperties());
        PartitionManager.enablePartitions(this, policy, policy.getHashMappers(), names,
                nodes.toArray(new String[0]), thisNode);
    }

    /**
     * Makes the partitions of this zone's policies unavailable; they are no longer found. The
     * policies can be registered again.
     *
     * @throws HighAvailabilityException never on one node; declared as the platform declares it
     */
    public void deactivatePartitions() throws HighAvailabilityException
    {
        m_logger.debug("Availability zone {}: deactivating partitions", m_name);
        PartitionManager.disablePartitions(this);
        m_policies.clear();
    }
}
