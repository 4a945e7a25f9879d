/*
 * Checks whether an artifact cache directory path is usable, and creates it on request. The audit
 * only probes: a missing directory is created and deleted again to show it could exist, while an
 * existing path must be a directory with read, write and execute permission. Each failure becomes
 * an ArtifactException naming the path.
 */
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.sb.ads.ArtifactException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;

/**
 * Helper class to audit artifact cache folder.
 */
class ArtifactCacheDirectory {

    ArtifactCacheDirectory(Path path) {
        m_path = path;
    }

    static String getDefaultArtifactCacheDirectory() {
        return DEFAULT_ARTIFACT_CACHE_DIRECTORY;
    }

    public void auditArtifactCacheDirectory() throws ArtifactException {
        if (!m_path.toFile().exists()) {
            // Check that the directory can be created, then remove it again.
            try {
                createArtifactDirectory();
                // The probe directory is removed again so the audit leaves the path missing, as it
                // found it; a failed delete is reported as the cannot-create error.
                Files.delete(m_path);
            } catch (IOException e) {
                throw new ArtifactException(MessageFormat.format(CANNOT_CREATE,m_path.toString()),e);
            }
        } else {
            // Checks stop at the first failure, so a regular file at the path reports
            // not-a-directory rather than a permission error.
            if (!Files.isDirectory(m_path)) {
                throw new ArtifactException(MessageFormat.format(NOT_DIRECTORY,m_path.toString()));
            } else if (!Files.isReadable(m_path)) {
                throw new ArtifactException(MessageFormat.format(CANNOT_READ,m_path.toString()));
            } else if (!Files.isWritable(m_path)) {
                throw new ArtifactException(MessageFormat.format(CANNOT_WRITE,m_path.toString()));
            } else if (!Files.isExecutable(m_path)) {
                throw new ArtifactException(MessageFormat.format(CANNOT_EXECUTE,m_path.toString()));
            }
        }
    }

    void createArtifactDirectory() throws IOException {
        // Nothing happens when the path already exists, even as a file, so permissions are only
        // applied to a directory this call created.
        if (!m_path.toFile().exists()) {
            Files.createDirectories(m_path);
            ArtifactFile.setPermissions(m_path);
        }
    }

    private final Path m_path;

    private static final String DEFAULT_ARTIFACT_CACHE_DIRECTORY = "system/ads-artifact-cache";
    private static final String CANNOT_CREATE = "Cannot create artifact cache directory \"{0}\"";
    private static final String CANNOT_READ = "No read permission on artifact cache directory \"{0}\"";
    private static final String CANNOT_WRITE = "No write permission on artifact cache directory \"{0}\"";
    private static final String CANNOT_EXECUTE = "No execute permission on artifact cache directory \"{0}\"";
    private static final String NOT_DIRECTORY = "Existing artifact cache directory \"{0}\" is not a directory";
}
