/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.tibco.ep.dtm.ha;

import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotFound;

/**
 * A data distribution policy: it places the objects of the classes it maps in its partitions.
 */
public class DataDistributionPolicy
{
    DataDistributionPolicy()
    {
    }

    /**
     * Finds the partition that objects of a class with the given key are placed in. The class must
     * be mapped by a policy whose partitions are enabled. This method declares no checked
     * exception and never returns null, so an unmapped class (or a call before any policy was
     * registered) is an IllegalStateException whose cause is the PartitionNotFound.
     *
     * @param c the class
     * @param key the value of the class's mapped field
     * @return a snapshot of the partition
     */
    public static Partition findPartition(Class<?> c, Object key)
    {
        try
        {
            return PartitionManager.findPartition(c, key);
        }
        catch (PartitionNotFound e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
