/*
 * Managed per-node object, keyed by node name, that acts when another node cannot be reached. It
 * deletes that node's ActiveNode record, so the node no longer counts as active, and flushes the
 * cached Node and NodeFileCopy objects for it. getOrCreate must run on a node before
 * handleResourceUnavailableException, which goes through get and finds no object otherwise. The
 * asynchronous method flushes every other active node's references without deleting their records.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.CacheManager;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-node object told about nodes that could not be reached. It stops treating them as active
 * and drops the cached references to their Node and NodeFileCopy objects.
 */
@Managed
@Key(name = "primary", fields = "nodeName", unique = true, ordered = false)
class NodeNotifier {

    /**
     * Read once when the class loads, so the node name property must already be set by then; later
     * changes are not seen.
     */
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");

    private static final Logger m_logger = LoggerFactory.getLogger(NodeNotifier.class);

    /**
     * Key used for indexing
     */
    final String nodeName;

    /**
     * constructor for the per-node object
     *
     * @param nodeName node name
     */
    NodeNotifier(@KeyField(fieldName = "nodeName") String nodeName) {
        this.nodeName = nodeName;
        m_logger.info("Creating NodeNotifier instance for node " + nodeName);
    }

    /**
     * Gets or creates, under a write lock, the object of this node.
     *
     * @return this node's object
     */
    static NodeNotifier getOrCreate() {
        KeyManager<NodeNotifier> km = new KeyManager<>();
        KeyQuery<NodeNotifier> kq = km.createKeyQuery(NodeNotifier.class, "primary");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("nodeName", NODE_NAME);
        kq.defineQuery(fvl);
        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * @return this node's object, or null before {@link #getOrCreate()}
     */
    static NodeNotifier get() {
        KeyManager<NodeNotifier> km = new KeyManager<>();
        KeyQuery<NodeNotifier> kq = km.createKeyQuery(NodeNotifier.class, "primary");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("nodeName", NODE_NAME);
        kq.defineQuery(fvl);
        // Local scope limits the search to objects on this node.
        kq.setQueryScope(QueryScope.QUERY_LOCAL);
        return kq.getSingleResult(LockMode.READLOCK);
    }

    /**
     * Reports a node that could not be reached to this node's object.
     *
     * @param nodeName the unreachable node
     */
    static void handleResourceUnavailableException(String nodeName) {
        get().unavailable(nodeName);
    }

    /**
     * The node is no longer treated as active: its ActiveNode record is deleted and its cached
     * references are flushed. The local node is left alone.
     *
     * @param nodeName the unreachable node
     */
    void unavailable(String nodeName) {
        // The local node is never dropped from the active set, even when it is the one reported.
        if (nodeName.equals(NODE_NAME)) {
            return;
        }
        m_logger.info("Node " + nodeName + " is unavailable; it is no longer treated as active");

        // A missing ActiveNode record, for example after an earlier report for the same node, is
        // skipped, and the references are flushed either way.
        ActiveNode activeNode = ActiveNode.get(nodeName);
        if (activeNode != null) {
            ManagedObject.delete(activeNode);
        }
        flushNodeReferences(nodeName);
    }

    /**
     * Flushes the cached references of every active node other than this one.
     */
    @Asynchronous
    void asyncFlushAllDistributedNodeReferences() {
        // The method is asynchronous, so the caller does not wait for it. ActiveNode records are
        // left in place, and only the cached objects of each other node are flushed.
        for (String activeNodeName : ActiveNode.getAll()) {
            if (!activeNodeName.equals(NODE_NAME)) {
                m_logger.info("Flushing the cached references of node " + activeNodeName);
                flushNodeReferences(activeNodeName);
            }
        }
    }

    /**
     * Flushes the cached Node and NodeFileCopy references of a node, for those that exist.
     */
    private static void flushNodeReferences(String nodeName) {
        // Either lookup returns null when the node has no such object, and those are skipped.
        Node node = Node.get(nodeName);
        if (node != null) {
            CacheManager.CacheFlusher.flush(node);
        }
        NodeFileCopy nodeFileCopy = NodeFileCopy.get(nodeName);
        if (nodeFileCopy != null) {
            CacheManager.CacheFlusher.flush(nodeFileCopy);
        }
    }
}
