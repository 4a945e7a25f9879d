/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.highavailability;

import com.kabira.platform.ManagedObject;

/**
 * Receives partition state changes. A live (not deleted) notifier gets every change of every
 * partition on this node.
 */
public abstract class PartitionNotifier
{
    public PartitionNotifier()
    {
        ManagedObject.manage(this);
    }

    /**
     * Called in a transaction for each state change of a partition.
     *
     * @param oldPartition the partition before the change
     * @param newPartition the partition after the change
     */
    protected abstract void stateChange(Partition oldPartition, Partition newPartition);
}
