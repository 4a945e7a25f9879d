package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.sb.ads.ArtifactException;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to manage a remote artifact data file.
 */
public class RemoteArtifactFile {
    private static final Logger m_logger = LoggerFactory.getLogger(RemoteArtifactFile.class);
    
    private final String m_type;
    private final String m_name;
    private final String m_version;
    private final RemoteFileCopier m_remoteFileCopier;
    
    /**
     * Identifies the artifact by type, name and version only. The checksum is supplied per call.
     */
    RemoteArtifactFile(String type, String name, String version) {
        m_type = type;
        m_name = name;
        m_version = version;
        // Each instance owns its copier, so setChunkSize affects only transfers made through this
        // instance.
        m_remoteFileCopier = new StreamByDistributedMethod();
    }

    /**
     * Set the max size of the artifact file chunk transferred by a call to
     * the Node.streamFile distributed method. 
     *
     * @param chunkSize Max size of bytes of the artifact file.
     */
    void setChunkSize(int chunkSize) {
       // If never set, the copier's default of 64 KiB applies.
       m_remoteFileCopier.setChunkSize(chunkSize);
    }

    /**
     * Check if the artifact data file exists on the specified node. Does not
     * check the file against a checksum.
     *
     * @param node the node where the file will be checked
     * @return {@code true} if the file exists, {@code false} if not
     */
    boolean exists(Node node) {
        // The Node overloads first check that the node supports artifacts in the file system.
        // Unsupported nodes report false without a remote check.
        boolean found = false;

        if (Node.nodeSupportsArtifactsInFileSystem(node)) {
            found = node.artifactFileExists(m_type, m_name, m_version);
        }

        return found;
    }

    /**
     * Check if the artifact data file exists on the specified node. Does not
     * check the file against a checksum.
     *
     * @param node the node where the file will be checked
     * @return {@code true} if the file exists, {@code false} if not
     */
    boolean exists(NodeFileCopy node) {
        // The NodeFileCopy overloads make no capability check and always call the node.
        return node.artifactFileExists(m_type, m_name, m_version);
    }
   
    /**
     * Check if the artifact data file exists on the specified node. Check the file 
     * against the specified checksum.
     *
     * @param node the node where the file will be checked
     * @param checkSumHex checksum to match against the file
     * @return {@code true} if the file exists, {@code false} if not
     * @throws ArtifactException if an error occurs.
     */
    boolean exists(Node node, String checkSumHex)
    throws ArtifactException
    {
        boolean found = false;
        
        if (Node.nodeSupportsArtifactsInFileSystem(node)) {
            found = node.artifactFileExists(m_type, m_name, m_version, -1, checkSumHex);
        }
        
        return found;
    }
   
    /**
     * Check if the artifact data file exists on the specified node. Check the file 
     * against the specified checksum.
     *
     * @param node the node where the file will be checked
     * @param checkSumHex checksum to match against the file
     * @return {@code true} if the file exists, {@code false} if not
     * @throws ArtifactException if an error occurs.
     */
    boolean exists(NodeFileCopy node, String checkSumHex)
    throws ArtifactException
    {
        return node.artifactFileExists(m_type, m_name, m_version, -1, checkSumHex);
    }
    
    /**
     * Push a new artifact data to temporary working file from the input stream.
     *
     * @param node the node where the artifact in transferred
     * @param artifactData  stream of artifact data that will be transferred
     *
     * @return absolute file path of where the artifact data was transferred.
     *
     * @throws ArtifactException if an error occurs
     */
    String pushNewArtifactToTempFile(Node node, InputStream artifactData)
    throws ArtifactException {
        // The assert is active only when assertions are enabled, so callers must ensure the node
        // supports file-system artifacts.
        assert (Node.nodeSupportsArtifactsInFileSystem(node));
        return m_remoteFileCopier.copyToTempFile(node, artifactData);
    }
    
    /**
     * Push a new artifact data to temporary working file from the input stream.
     *
     * @param node the node where the artifact in transferred
     * @param artifactData  stream of artifact data that will be transferred
     *
     * @return absolute file path of where the artifact data was transferred.
     *
     * @throws ArtifactException if an error occurs
     */
    String pushNewArtifactToTempFile(NodeFileCopy node, InputStream artifactData)
    throws ArtifactException {
        // Returns the temporary path reported by the target node.
        return m_remoteFileCopier.copyToTempFile(node, artifactData);
    }
    
    /**
     * Push the data file from this node to the specified node.
     *
     * @param node the node to which the artifact file is pushed.
     *
     * @throws ArtifactException if an error occurs
     */
    void pushArtifactFile(Node node)
    throws ArtifactException {
        // On an unsupported node, nothing is pushed and no error is raised.
        if (Node.nodeSupportsArtifactsInFileSystem(node)) {
            m_logger.debug("Pushing artifact {} to node {}", 
                    ArtifactTarget.getArtifactId(m_type, m_name, m_version), node.nodeName);

            ArtifactFile sourceFile = new ArtifactFile(m_type, m_name, m_version);
 
            // Streams this node's local copy of the file, located by its file system path.
            m_remoteFileCopier.copy(node, m_type, m_name, m_version, 
                    sourceFile.getFileSystemPath().toString());
        }
    }
    
    /**
     * Push the data file from this node to the specified node.
     *
     * @param node the node to which the artifact file is pushed.
     *
     * @throws ArtifactException if an error occurs
     */
    void pushArtifactFile(NodeFileCopy node)
    throws ArtifactException {
        m_logger.debug("Pushing artifact {} to node {}", 
                ArtifactTarget.getArtifactId(m_type, m_name, m_version), node.nodeName);

        ArtifactFile sourceFile = new ArtifactFile(m_type, m_name, m_version);
 
        m_remoteFileCopier.copy(node, m_type, m_name, m_version, 
                sourceFile.getFileSystemPath().toString());
    }
   
    /**
     * Request that the remote node transfer an artifact data file to this 
     * node.
     * 
     * @param node the node where the artifact transfer originates
     * @param checkSumHex the checksum
     * 
     * @return true if the artifact transferred 
     * 
     * @throws ArtifactException if an error occurs.
     */
    boolean pullArtifactFile(Node node, String checkSumHex) 
    throws ArtifactException {
        // Stays false when the node lacks file-system support or the transfer does not happen.
        boolean pulled = false;
        
        if (Node.nodeSupportsArtifactsInFileSystem(node)) {
            m_logger.debug("Attempting to pull artifact {} from node {}",
                    ArtifactTarget.getArtifactId(m_type, m_name, m_version), node.nodeName);

            // Passing this node's name as the destination makes the remote node send the file back
            // here.
            pulled = node.transferArtifactFile(NODE_NAME, m_type, m_name, m_version, checkSumHex);

            if (pulled) {
                m_logger.debug("Pulled artifact {} from node {}",
                        ArtifactTarget.getArtifactId(m_type, m_name, m_version), node.nodeName);
            }
        }
        
        return pulled;
    }

    /**
     * Request that the remote node transfer an artifact data file to this 
     * node.
     * 
     * @param node the node where the artifact transfer originates
     * @param checkSumHex the checksum
     * 
     * @return true if the artifact transferred 
     * 
     * @throws ArtifactException if an error occurs.
     */
    boolean pullArtifactFile(NodeFileCopy node, String checkSumHex) 
    throws ArtifactException {
        // Unlike the Node overload, this one always asks the remote node.
        boolean pulled = false;
        
        m_logger.debug("Attempting to pull artifact {} from node {}",
                ArtifactTarget.getArtifactId(m_type, m_name, m_version), node.nodeName);
            
        pulled = node.transferArtifactFile(NODE_NAME, m_type, m_name, m_version, checkSumHex);
            
        if (pulled) {
            m_logger.debug("Pulled artifact {} from node {}",
                    ArtifactTarget.getArtifactId(m_type, m_name, m_version), node.nodeName);
        }
        
        return pulled;
    }
    
    /**
     * Remove the data file for this artifact from the specified node.
     * This action is not deferred.
     * 
     * @param node the node where the artifact file is removed
     * @param checkSumHex the checksum expected to match the file
     */
    void remove(Node node, String checkSumHex) {
        // The file is removed immediately, even if the enclosing transaction later rolls back.
        // Unsupported nodes are left alone.
        if (Node.nodeSupportsArtifactsInFileSystem(node)) {
            m_logger.debug("Removing data file for artifact {} from node {}",
                    ArtifactTarget.getArtifactId(m_type, m_name, m_version), node.nodeName);

            node.removeArtifactFile(m_type, m_name, m_version, checkSumHex);
        }
    }

    /**
     * Remove the data file for this artifact from the specified node.
     * <b>Note:</b> This function is deferred until the running transaction 
     * has committed successfully.
     * 
     * @param node the node where the artifact file is removed
     * @param checkSumHex the checksum expected to match the file
     */
    void removeOnCommit(Node node, String checkSumHex) {
        // The file is removed only after the current transaction commits. Unsupported nodes are
        // left alone.
        if (Node.nodeSupportsArtifactsInFileSystem(node)) {
            m_logger.debug("Remove (on transaction commit) the data file for artifact {} from node {}",
                    ArtifactTarget.getArtifactId(m_type, m_name, m_version), node.nodeName);
    
            node.removeArtifactFileOnCommit(m_type, m_name, m_version, checkSumHex);
        }
    }

    /**
     * The name of this node, read once from the system property.
     */
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");
    
    /**
     * Interface used to copy data file.
     */
    interface RemoteFileCopier {
        /**
         * Copies data to declared file that exists on the specified node.
         * @param node the target node 
         * @param type the artifact TYPE
         * @param name the artifact NAME
         * @param version version of the artifact
         * @param sourceFile the path of the file that is copied
         * @throws ArtifactException if an error occurs.
         */
        public void copy(Node node,
                String type,
                String name,
                String version,
                String sourceFile)
        throws ArtifactException;
        
        /**
         * Copies data to declared file that exists on the specified node.
         * @param node the target node 
         * @param type the artifact TYPE
         * @param name the artifact NAME
         * @param version version of the artifact
         * @param sourceFile the path of the file that is copied
         * @throws ArtifactException if an error occurs.
         */
        public void copy(NodeFileCopy node,
                String type,
                String name,
                String version,
                String sourceFile)
        throws ArtifactException;
        
        /**
         * Copies data to temporary file that exists on the target node.
         * @param node the target node
         * @param sourceStream stream of data from the source
         * @return temporary file name where the source data is copied
         * @throws ArtifactException if an error occurs.
         */
        public String copyToTempFile(Node node, 
                InputStream sourceStream)
        throws ArtifactException;
        
        /**
         * Copies data to temporary file that exists on the target node.
         * @param node the target node
         * @param sourceStream stream of data from the source
         * @return temporary file name where the source data is copied
         * @throws ArtifactException if an error occurs.
         */
        public String copyToTempFile(NodeFileCopy node, 
                InputStream sourceStream)
        throws ArtifactException;
        
        /**
         * Set copy transfer chunk size.
         * @param chunkSize the chunk size
         */
        void setChunkSize(int chunkSize);
    }
}
