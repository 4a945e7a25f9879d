package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionNotFound;
import com.tibco.ep.sb.ads.ArtifactException;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PartitionNotifier is a partition notifier that will schedule the replication of
 * artifact files to the node.
 */
public class PartitionNotifier
extends com.kabira.platform.highavailability.PartitionNotifier
{
    private static final Logger m_logger = LoggerFactory.getLogger(PartitionNotifier.class);
    /**
     * NODE_NAME identifies this node both when matching a partition's node list and when skipping
     * itself in the search list.
     */
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");
    
    @Override
    protected void stateChange(Partition oldPartition, Partition newPartition)
    {
        // The guard keeps the partition-info strings from being built when debug logging is off.
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("Partition {} old={}, new={}",
                    new Object[] {newPartition.getName(), getPartitionInfo(oldPartition), 
                            getPartitionInfo(newPartition)});
        }
        // Replication starts only when a partition turns ACTIVE after MIGRATING or REPLICATING,
        // and only if this node is in the new node list. Every other transition is ignored.
        if (newPartition.getCurrentState() == Partition.State.ACTIVE &&
            (oldPartition.getCurrentState() == Partition.State.MIGRATING ||
                oldPartition.getCurrentState() == Partition.State.REPLICATING) &&
                inNodeList(newPartition)) {
            // Running this asynchronously keeps file transfers out of the state-change callback.
            asyncReplicateArtifactFiles(newPartition.getName());
        }
    }
    
    private boolean inNodeList(Partition p) {
        for (String nodeName : p.getNodeList()) {
            if (NODE_NAME.equals(nodeName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Builds text such as "ACTIVE[A,B,]", where every node, including the last, is followed by a
     * comma.
     */
    private String getPartitionInfo(Partition p) {
        StringBuilder sb = new StringBuilder();
        sb.append(p.getCurrentState());
        sb.append("[");

        for (String n : p.getNodeList()) {
            sb.append(n);
            sb.append(",");
        }

        sb.append("]");
                
        return sb.toString();
    }
    
    /**
     * Asynchronously replicate artifact files to this node.
     *
     * @param partitionName the partition name
     */
    @Asynchronous
    void asyncReplicateArtifactFiles(String partitionName) {
        asyncReplicateArtifactFiles(partitionName, new ADSPartitionManager());
    }
    
    /**
     * Schedule the search for missing data files of the artifacts in the given partition.
     * 
     * @param partitionName the partition name
     * @param partitionManager the partition manager
     */
    void asyncReplicateArtifactFiles(String partitionName, ADSPartitionManager partitionManager) {
        m_logger.debug("asyncReplicateArtifactFiles {}", partitionName);
        
        try {
            // If the partition is not found, the whole pass is abandoned and only a debug message
            // is logged.
            ADSPartitionManager.ADSPartition p = partitionManager.getPartition(partitionName);
        
            // The search order is computed once and shared by every missing file in this pass.
            String[] nodeSearchList = getNodeSearchList(p.getNodeList(), ActiveNode.getAll());
        
            // Scans only locally known artifacts under read locks. Empty artifact objects are
            // skipped.
            for (ArtifactManaged artifact : ManagedObject.extent(ArtifactManaged.class,
                    QueryScope.QUERY_LOCAL, LockMode.READLOCK)) {
                if (!ManagedObject.isEmpty(artifact)) {       
                    String type = artifact.m_type;
                    String name = artifact.m_name;
                    String version = artifact.m_version;
                    String checksum = artifact.m_checksum;
                    
                    // p is reassigned for each artifact. Only artifacts mapped to the named
                    // partition are considered, and a null mapping is skipped.
                    p = partitionManager.getObjectPartition(artifact);
                    
                    if (p != null && p.getName().equals(partitionName)) {
                        ArtifactFile artifactFile = new ArtifactFile(type, name, version);
                        // Each search starts at index 0 of the shared search list.
                        if (!artifactFile.exists(checksum)) {
                            asyncFindArtifactFile(type, name, version, checksum, nodeSearchList, 0);
                        }
                    }
                }
            }
        } catch (PartitionNotFound e) {
            m_logger.debug("asyncReplicateArtifactFiles {} partition not found {} ",
                    new Object[] {partitionName, e.getMessage(), e});
        }
    }
    
    /**
     * Builds a list of nodes to search for an artifact file.
     * 
     * @param partitionNodes the nodes from the partition map
     * @param activeNodes the nodes seen as active by the application
     * @return the search list of node names.
     */
    String[] getNodeSearchList(String[] partitionNodes, String[] activeNodes) {
        // Partition nodes come first, in their given order, followed by active nodes not already
        // listed. For example, partition [A,B] and active [B,C,A] give [A,B,C]. Duplicates inside
        // partitionNodes are kept.
        ArrayList<String> nodeList = new ArrayList<String>();

        // Put the partition nodes at the head of the list.
        for (String n : partitionNodes) {
            nodeList.add(n);
        }
        
        // Add remaining active nodes to the tail of the list.
        for (String n : activeNodes) {
            if (!nodeList.contains(n)) {
                nodeList.add(n);
            }
        }
        
        return nodeList.toArray(new String[0]);
    }
    
    /**
     * Asynchronously find the data file for an artifact that does not exist on this node.
     *
     * @param type the type
     * @param name the name
     * @param version the version
     * @param checksum the checksum
     * @param nodeList list of nodes to check for the artifact
     * @param nodeIndex index of the next node to check
     */
    @Asynchronous
    void asyncFindArtifactFile(String type,
            String name,
            String version,
            String checksum,
            String[] nodeList,
            int nodeIndex)
    {
        findArtifactFile(type, name, version, checksum, nodeList, nodeIndex);
    }
    
    /**
     * Find the data file for an artifact.
     * 
     * @param type the type
     * @param name the name
     * @param version the version
     * @param checksum the checksum
     * @param nodeList list of nodes to check for the artifact
     * @param nodeIndex index of the next node to check
     */
    void findArtifactFile(String type,
            String name,
            String version,
            String checksum,
            String[] nodeList,
            int nodeIndex)
    {
        // Each call tries one node and then schedules the next index, so a search advances one
        // asynchronous step at a time.
        ArtifactFile artifactFile = new ArtifactFile(type, name, version);
        
        // The local file is checked again at every step, so the chain stops once any earlier pull
        // has delivered it.
        if (artifactFile.exists(checksum)) {
            return;
        }
       
        // An empty node list also ends here.
        if (nodeIndex >= nodeList.length) {
            // We have looked through all nodes in the system.
            m_logger.debug("Unable to find the data file for artifact {} in the cluster.",
                    ArtifactTarget.getArtifactId(type, name, version));
            return; // nothing else we can do
        }
       
        String nodeName = nodeList[nodeIndex];
        
        try {
            // This node is never asked to send the file to itself.
            if (!nodeName.equals(NODE_NAME)) {
                NodeFileCopy nodeExecutor = NodeFileCopy.get(nodeName);
               
                // A node with no NodeFileCopy is passed over without an attempt.
                if (nodeExecutor != null) {
                    m_logger.debug("findArtifactFile {},{},{}: try node {}", 
                            new Object[] {type, name, version, nodeName});
                    
                    RemoteArtifactFile remoteFile = new RemoteArtifactFile(type, name, version);
                    if (remoteFile.pullArtifactFile(nodeExecutor, checksum)) {
                        m_logger.debug("findArtifactFile {},{},{}: artifact data file found on node {}", 
                                new Object[] {type, name, version, nodeName});
                        
                        // A successful pull ends the chain.
                        return;
                    }
                }
            }
        } catch(ResourceUnavailableException e) {
            m_logger.info("Node " + nodeName + " is not available. Skipping activation of artifact" +
                " type=" + type + " name=" + name + " version=" + version + " on that node.", e);
            
            // Report the unavailable node.
            NodeNotifier.handleResourceUnavailableException(nodeName);
        } catch (ArtifactException e) {
            // keep trying artifact on other nodes
            String artifactId = ArtifactTarget.getArtifactId(type, name, version);
            m_logger.info("Unable to pull artifact {} from node {}: {}",
                    new Object[] {artifactId, nodeName, e.getMessage()});
        }
        
        // A false pull, a skipped node, or a caught exception all continue with the next node.
        asyncFindArtifactFile(type, name, version, checksum, nodeList, nodeIndex + 1);
    }
}
