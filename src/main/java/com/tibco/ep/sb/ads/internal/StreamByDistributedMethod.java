/*
 * Streams artifact data to another node through remote calls on a Node or a NodeFileCopy, either
 * into the artifact's own file (copy) or into a temporary file whose path the remote side picks
 * (copyToTempFile). Both read into a buffer of m_chunkSize bytes, so that size caps the data
 * carried by each call. The methods for the two target types follow the same steps and differ only
 * in how the node name reaches the error message. Every failure ends in an ArtifactException built
 * by a raiseCopyError helper, naming this node, the target node and the cause.
 */
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.sb.ads.ArtifactException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

/**
 * Copies a file as a sequence of remote calls: the first chunk in BEGIN mode, later chunks in
 * CONTINUE mode, then a single END. A rejected chunk sends ABORT and then throws. Each byte travels
 * as one ISO-8859-1 character, so binary data and characters split across chunks arrive unchanged.
 */
public class StreamByDistributedMethod implements RemoteArtifactFile.RemoteFileCopier {
    /**
     * 64*1024 is 65536 bytes, the chunk size used until setChunkSize is called.
     */
    private final int CHUNK_SIZE = 64*1024; // default max chunk size
    /**
     * MessageFormat fills {0} with this node's name, {1} with the target node's name and {2} with
     * the cause.
     */
    private final String COPY_ERROR_MESSAGE =
            "Unable to copy artifact data from node {0} to the node {1}: {2}.";
    /**
     * Read once when the class loads; it supplies this node's own name to every error message.
     */
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");

    private int m_chunkSize;
    
    public StreamByDistributedMethod() {
        m_chunkSize = CHUNK_SIZE;
    }

    @Override
    public void setChunkSize(int chunkSize) {
        // The new size applies to copies started after this call, since each copy allocates its
        // buffer from m_chunkSize when it begins.
        assert (m_chunkSize > 0);
        m_chunkSize = chunkSize;
    }

    @Override
    public void copy(Node node,
            String type,
            String name,
            String version,
            String sourceFile)
    throws ArtifactException {
        // Opening the file sits inside the try, so a missing or unreadable source file lands in
        // the IOException handler below, which sends ABORT before throwing.
        try (InputStream is = new FileInputStream(sourceFile)) {
            byte[] buffer = new byte[m_chunkSize];
            int length;
            
            ArtifactFile.StreamMode mode = ArtifactFile.StreamMode.BEGIN;

            // Example with the default 65536-byte chunk and a 150000-byte file where each read
            // fills the buffer: reads of 65536, 65536 and 18864 bytes go out as BEGIN, CONTINUE,
            // CONTINUE, followed by END.
            while ((length = is.read(buffer)) != -1) {
                Node.ArtifactStreamResult result =
                        node.streamFile(mode, type, name, version, new String(buffer, 0, length, StandardCharsets.ISO_8859_1));
                
                if (result.getStatus() != Node.ArtifactStreamResult.Status.PASS) {
                    node.streamFile(ArtifactFile.StreamMode.ABORT, type, name, version, "");
                    // raiseCopyError always throws, so the loop stops at the first rejected chunk
                    // and no later chunk is sent.
                    raiseCopyError(node, result.getErrorMessage());
                }
                
                mode = ArtifactFile.StreamMode.CONTINUE;
            }
            // For an empty file the loop never runs and this END is the only call made before any
            // ABORT.
            Node.ArtifactStreamResult result = node.streamFile(ArtifactFile.StreamMode.END, type, name, version, "");
            if (result.getStatus() != Node.ArtifactStreamResult.Status.PASS) {
                node.streamFile(ArtifactFile.StreamMode.ABORT, type, name, version, "");
                raiseCopyError(node, result.getErrorMessage());
            }

        } catch (IOException e) {
            node.streamFile(ArtifactFile.StreamMode.ABORT, type, name, version, "");
            raiseCopyError(node, e);
        }
    }

    @Override
    public String copyToTempFile(Node node, InputStream sourceStream)
    throws ArtifactException {
        // The first BEGIN call sends an empty path, and the remote node returns the path to use.
        // Each later chunk sends the path from the previous result. An empty stream sends BEGIN
        // with no data, so the remote node has an empty temp file.
        String filePath = "";
        byte[] buffer = new byte[m_chunkSize];
        int length;

        try {
            ArtifactFile.StreamMode mode = ArtifactFile.StreamMode.BEGIN;
            
            while ((length = sourceStream.read(buffer)) != -1) {
                Node.ArtifactStreamResult result =
                        node.streamTempFile(mode, filePath, new String(buffer, 0, length, StandardCharsets.ISO_8859_1));
                
                if (result.getStatus() != Node.ArtifactStreamResult.Status.PASS) {
                    // On a rejected chunk filePath still holds the previous path (empty for the
                    // BEGIN chunk), so the abort uses the path carried by this result instead.
                    node.streamTempFile(ArtifactFile.StreamMode.ABORT, result.getFilePath(), "");
                    raiseCopyError(node, result.getErrorMessage());
                }

                mode = ArtifactFile.StreamMode.CONTINUE;
                // The path returned with each chunk is sent with the next chunk and with END,
                // tying all calls to one remote file.
                filePath = result.getFilePath();
            }
            
            // filePath is still empty only when the stream gave no data; mode is then still BEGIN,
            // so this call opens the temp file and yields its path for END.
            if (filePath.isEmpty()) {
                filePath = node.streamTempFile(mode, filePath, "").getFilePath();
            }
            Node.ArtifactStreamResult result = node.streamTempFile(ArtifactFile.StreamMode.END, filePath, "");
            if (result.getStatus() != Node.ArtifactStreamResult.Status.PASS) {
                node.streamTempFile(ArtifactFile.StreamMode.ABORT, filePath, "");
                raiseCopyError(node, result.getErrorMessage());
            }
        } catch (IOException e) {
            // A stream that has begun is aborted, as in copy.
            if (!filePath.isEmpty()) {
                node.streamTempFile(ArtifactFile.StreamMode.ABORT, filePath, "");
            }
            raiseCopyError(node, e);
        }
        
        // After END passes, this is the path of the remote temp file that holds the data.
        return filePath;
    }
 
    /**
     * Every helper always throws; the Node variants read node.nodeName, the String variants serve
     * the NodeFileCopy callers, and the Exception variants keep the original exception as the
     * cause.
     */
    private void raiseCopyError(Node node, String errorMessage)
    throws ArtifactException {
        throw new ArtifactException(MessageFormat.format(COPY_ERROR_MESSAGE, NODE_NAME, node.nodeName, errorMessage)); 
    }

    private void raiseCopyError(String nodeName, String errorMessage)
    throws ArtifactException {
        throw new ArtifactException(MessageFormat.format(COPY_ERROR_MESSAGE, NODE_NAME, nodeName, errorMessage)); 
    }
    
    private void raiseCopyError(Node node, Exception e)
    throws ArtifactException {
        throw new ArtifactException(MessageFormat.format(COPY_ERROR_MESSAGE,
                NODE_NAME, node.nodeName, e.getMessage()), e); 
    }

    private void raiseCopyError(String nodeName, Exception e)
    throws ArtifactException {
        throw new ArtifactException(MessageFormat.format(COPY_ERROR_MESSAGE,
                NODE_NAME, nodeName, e.getMessage()), e); 
    }
    
    /**
     * Same BEGIN, CONTINUE, END and ABORT sequence as the Node version of copy, with errors
     * formatted from node.nodeName through the String helpers.
     */
    @Override
    public void copy(NodeFileCopy node,
            String type,
            String name,
            String version,
            String sourceFile)
    throws ArtifactException {
        try (InputStream is = new FileInputStream(sourceFile)) {
            byte[] buffer = new byte[m_chunkSize];
            int length;
            
            ArtifactFile.StreamMode mode = ArtifactFile.StreamMode.BEGIN;

            while ((length = is.read(buffer)) != -1) {
                Node.ArtifactStreamResult result =
                        node.streamFile(mode, type, name, version, new String(buffer, 0, length, StandardCharsets.ISO_8859_1));
                
                if (result.getStatus() != Node.ArtifactStreamResult.Status.PASS) {
                    node.streamFile(ArtifactFile.StreamMode.ABORT, type, name, version, "");
                    raiseCopyError(node.nodeName, result.getErrorMessage());
                }
                
                mode = ArtifactFile.StreamMode.CONTINUE;
            }
            Node.ArtifactStreamResult result = node.streamFile(ArtifactFile.StreamMode.END, type, name, version, "");
            if (result.getStatus() != Node.ArtifactStreamResult.Status.PASS) {
                node.streamFile(ArtifactFile.StreamMode.ABORT, type, name, version, "");
                raiseCopyError(node.nodeName, result.getErrorMessage());
            }
        } catch (IOException e) {
            node.streamFile(ArtifactFile.StreamMode.ABORT, type, name, version, "");
            raiseCopyError(node.nodeName, e);
        }
    }

    /**
     * Same path handoff and empty-stream handling as the Node version of copyToTempFile, sending
     * each call to the NodeFileCopy target.
     */
    @Override
    public String copyToTempFile(NodeFileCopy node, InputStream sourceStream)
    throws ArtifactException {
        String filePath = "";
        byte[] buffer = new byte[m_chunkSize];
        int length;

        try {
            ArtifactFile.StreamMode mode = ArtifactFile.StreamMode.BEGIN;
            
            while ((length = sourceStream.read(buffer)) != -1) {
                Node.ArtifactStreamResult result =
                        node.streamTempFile(mode, filePath, new String(buffer, 0, length, StandardCharsets.ISO_8859_1));
                
                if (result.getStatus() != Node.ArtifactStreamResult.Status.PASS) {
                    node.streamTempFile(ArtifactFile.StreamMode.ABORT, result.getFilePath(), "");
                    raiseCopyError(node.nodeName, result.getErrorMessage());
                }

                mode = ArtifactFile.StreamMode.CONTINUE;
                filePath = result.getFilePath();
            }
            
            if (filePath.isEmpty()) {
                filePath = node.streamTempFile(mode, filePath, "").getFilePath();
            }
            Node.ArtifactStreamResult result = node.streamTempFile(ArtifactFile.StreamMode.END, filePath, "");
            if (result.getStatus() != Node.ArtifactStreamResult.Status.PASS) {
                node.streamTempFile(ArtifactFile.StreamMode.ABORT, filePath, "");
                raiseCopyError(node.nodeName, result.getErrorMessage());
            }
        } catch (IOException e) {
            // An empty path means no call has reached the remote node yet, so there is nothing to
            // abort.
            if (!filePath.isEmpty()) {
                node.streamTempFile(ArtifactFile.StreamMode.ABORT, filePath, "");
            }
            raiseCopyError(node.nodeName, e);
        }
        
        return filePath;
    }
}
