/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.tibco.ep.dtm.ha;

import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;

/**
 * How the partitions of a data distribution policy are enabled. On one node both actions end
 * the same way: the partitions become active here.
 */
public class PartitionProperties
{
    private PartitionManager.EnableAction m_enableAction = PartitionManager.EnableAction.JOIN_CLUSTER;
    private Partition.Properties.RemoteEnableAction m_remoteEnableAction =
            Partition.Properties.RemoteEnableAction.ENABLE_PARTITION;

    public PartitionProperties()
    {
    }

    public void setEnableAction(PartitionManager.EnableAction enableAction)
    {
        m_enableAction = enableAction;
    }

    public void setRemoteEnableAction(Partition.Properties.RemoteEnableAction remoteEnableAction)
    {
        m_remoteEnableAction = remoteEnableAction;
    }

    @Override
    public String toString()
    {
        return "enable=" + m_enableAction + " remoteEnable=" + m_remoteEnableAction;
    }
}
