/*
 * Managed per-node object, one per node name under a unique key, through which artifact data files
 * are checked and copied between nodes. A node first creates its own object with createSingleton,
 * and other nodes find it anywhere in the cluster with get. Through it they can test for a file,
 * write a file or a temporary file piece by piece in stream modes, or push a matching local file
 * to the requesting node's object. Stream failures come back as a result with a FAIL status rather
 * than an exception, while transfer failures are logged and rethrown.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.QueryScope;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.sb.ads.ArtifactException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-node object that copies artifact data files between nodes. It offers the file members of
 * {@link Node}, with no version check: a node's file calls run on the node that owns its object.
 */
@Managed
@Key(name = "primary", fields = "nodeName", unique = true, ordered = false)
class NodeFileCopy {

    private static final Logger m_logger = LoggerFactory.getLogger(NodeFileCopy.class);

    /**
     * Key used for indexing
     */
    final String nodeName;

    /**
     * constructor for the per-node object
     *
     * @param nodeName node name
     */
    NodeFileCopy(@KeyField(fieldName = "nodeName") String nodeName) {
        this.nodeName = nodeName;
    }

    /**
     * Gets or creates, under a write lock, the object of this node.
     *
     * @return this node's object
     */
    static NodeFileCopy createSingleton() {
        KeyManager<NodeFileCopy> km = new KeyManager<>();
        KeyQuery<NodeFileCopy> kq = km.createKeyQuery(NodeFileCopy.class, "primary");
        KeyFieldValueList fvl = new KeyFieldValueList();
        // The key is this node's name from the platform property, so each node gets or creates
        // only its own object, and a second call returns the same one.
        fvl.add("nodeName", System.getProperty("com.kabira.platform.node.name"));
        kq.defineQuery(fvl);
        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * Helper routine for getting a reference to the per-node object of any node in the cluster.
     *
     * @param nodeName the node name
     * @return per-node object, or null when that node has none
     */
    static NodeFileCopy get(String nodeName) {
        KeyManager<NodeFileCopy> km = new KeyManager<>();
        KeyQuery<NodeFileCopy> kq = km.createKeyQuery(NodeFileCopy.class, "primary");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("nodeName", nodeName);
        kq.defineQuery(fvl);
        // Cluster scope finds objects created on other nodes, not only the local one.
        kq.setQueryScope(QueryScope.QUERY_CLUSTER);
        return kq.getSingleResult(LockMode.READLOCK);
    }

    /**
     * Does not check the file against a checksum.
     */
    boolean artifactFileExists(String type, String name, String version) {
        return new ArtifactFile(type, name, version).exists();
    }

    /**
     * Only the checksum is compared; callers must pass -1 for the length.
     */
    boolean artifactFileExists(String type, String name, String version, int fileLength, String checkSumHex) throws ArtifactException {
        // The length is not used. Only -1 is expected, and another value fails only when
        // assertions are enabled.
        assert fileLength == -1;
        return new ArtifactFile(type, name, version).exists(checkSumHex);
    }

    Node.ArtifactStreamResult streamTempFile(ArtifactFile.StreamMode mode, String tempFilePath, String data) {
        // The temporary file is found from its path and the mode, then written by the shared
        // streamFile below.
        return streamFile(mode, ArtifactFile.attachTempFileForStream(mode, tempFilePath), data);
    }

    Node.ArtifactStreamResult streamFile(ArtifactFile.StreamMode mode, String type, String name, String version, String data) {
        return streamFile(mode, new ArtifactFile(type, name, version), data);
    }

    /**
     * As in Node, an ArtifactException is logged and passed on as a FAIL status with its error
     * message, and an empty message means the stream call returned normally.
     */
    private Node.ArtifactStreamResult streamFile(ArtifactFile.StreamMode mode, ArtifactFile artifactFile, String data) {
        // The result starts as PASS with an empty message, and only an ArtifactException changes
        // both. For example, a failed write returns FAIL with the exception's message and the same
        // file path.
        Node.ArtifactStreamResult.Status status = Node.ArtifactStreamResult.Status.PASS;
        String errorMessage = "";
        try {
            artifactFile.streamFile(mode, data);
        } catch (ArtifactException e) {
            m_logger.info(e.getMessage(), e);
            status = Node.ArtifactStreamResult.Status.FAIL;
            errorMessage = e.getMessage();
        }
        return new Node.ArtifactStreamResult(artifactFile.getArtifactFile(), status, errorMessage);
    }

    /**
     * Pushes this node's copy of the file to the requesting node's object.
     *
     * @return false only when this node lacks a file with a matching checksum; true also when the
     *         requesting node has no object, and nothing is pushed
     */
    boolean transferArtifactFile(String requestingNode, String type, String name, String version, String checkSumHex) throws ArtifactException {
        // The local file must exist and match the checksum before anything is sent. A file that
        // exists with a different checksum also returns false.
        if (!artifactFileExists(type, name, version, -1, checkSumHex)) {
            return false;
        }

        NodeFileCopy nodeExecutor = NodeFileCopy.get(requestingNode);
        if (nodeExecutor != null) {
            try {
                new RemoteArtifactFile(type, name, version).pushArtifactFile(nodeExecutor);
            } catch (ArtifactException e) {
                // The failure is logged here on the sending node, then rethrown so the caller sees
                // the same exception.
                m_logger.info(e.getMessage(), e);
                throw e;
            }
        }
        return true;
    }
}
