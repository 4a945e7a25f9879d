/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.highavailability;

import java.util.Arrays;

/**
 * A snapshot of one partition: its name, state, nodes and active node when it was taken.
 */
public class Partition
{
    /**
     * Partition states.
     */
    public enum State
    {
        INITIAL, MIGRATING, REPLICATING, ACTIVE, UNAVAILABLE
    }

    /**
     * Partition properties; only the remote enable action is used.
     */
    public static final class Properties
    {
        /**
         * What a remote node does with the partition when it is enabled.
         */
        public enum RemoteEnableAction
        {
            ENABLE_PARTITION
        }

        private Properties()
        {
        }
    }

    private final String m_name;
    private final State m_state;
    private final String[] m_nodeList;
    private final String m_activeNode;

    Partition(String name, State state, String[] nodeList, String activeNode)
    {
        m_name = name;
        m_state = state;
        m_nodeList = nodeList.clone();
        m_activeNode = activeNode;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * @return the partition's nodes, the active node first
     */
    public String[] getNodeList()
    {
        return m_nodeList.clone();
    }

    public State getCurrentState()
    {
        return m_state;
    }

    /**
     * @return the node holding the active copy, "" when there is none
     */
    public String getActiveNode()
    {
        return m_activeNode;
    }

    Partition withState(State state, String activeNode)
    {
        return new Partition(m_name, state, m_nodeList, activeNode);
    }

    @Override
    public String toString()
    {
        return "Partition " + m_name + " " + m_state + " active=" + m_activeNode + " nodes="
                + Arrays.toString(m_nodeList);
    }
}
