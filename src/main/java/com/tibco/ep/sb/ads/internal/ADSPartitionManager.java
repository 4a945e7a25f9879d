package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotFound;

/**
 * Wraps {@code PartitionManager} lookups, returning the partition name and node list
 * in an {@code ADSPartition}.
 *
 */
public class ADSPartitionManager
{
    /**
     * Constructor.
     */
    public ADSPartitionManager()
    {
    }

    /**
     * Holds the name and node list obtained at lookup time. It does not track later changes to the
     * partition.
     */
    static final class ADSPartition
    {
        ADSPartition(String name, String[] nodeList)
        {
            m_name = name;
            m_nodeList = nodeList;
        }
        final String m_name;
        final String[] m_nodeList;
        String getName() { return m_name; }
        String[] getNodeList() { return m_nodeList; }
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("ADSPartition {");
            sb.append("m_name=");
            sb.append(m_name);
            sb.append(",");
            sb.append("m_nodeList=[");
            // Every node is followed by a comma, including the last. For example, nodes a and b
            // print as "m_nodeList=[a,b,]".
            for (String n : m_nodeList)
            {
                sb.append(n);
                sb.append(",");
            }
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Returns an {@code ADSPartition} that contains information regarding the partition specified by {@code partitionName}.
     * @return An {@code ADSPartition} with information of the specified partition.
     * @param partitionName The name of the partition to get information.
     * @exception PartitionNotFound The specified partition cannot be found.
     */
    ADSPartition getPartition(String partitionName) throws PartitionNotFound
    {
        // PartitionNotFound from the lookup propagates unchanged.
        Partition p = PartitionManager.getPartition(partitionName);
        return new ADSPartition(p.getName(),p.getNodeList());
    }

    /**
     * Returns an {@code ADSPartition} that contains information regarding the specified object's partition.
     * @param object The object in the managed memory of the current application node for which to get partition information.
     * @return The information of the specified object's partition
     * @exception PartitionNotFound The specified partition cannot be found.
     */
    ADSPartition getObjectPartition(Object object) throws PartitionNotFound
    {
        // The object must be in managed memory on this node. A lookup failure propagates as
        // PartitionNotFound.
        Partition p = PartitionManager.getObjectPartition(object);
        return new ADSPartition(p.getName(),p.getNodeList());
    }
}
