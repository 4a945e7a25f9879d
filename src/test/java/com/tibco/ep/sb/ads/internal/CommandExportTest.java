/*
 * Loads one artifact with separate data and metadata texts, exports each into files in a JUnit
 * temporary directory and compares their contents; it also checks the message returned for an
 * artifact that was never loaded. cleanUp removes the artifact with run rather than runCompleted,
 * so a failure to remove is not checked.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.management.Administration.Outcome;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.tibco.ep.sb.ads.internal.NodeFixture.runCompleted;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The export command: metadata=true writes the metadata, metadata=false the data, to the named
 * file; an unknown artifact fails.
 */
class CommandExportTest
{
    private static final String T = "cmdexport";

    /**
     * An instance field, so JUnit provides a fresh directory for each test.
     */
    @TempDir
    Path m_dir;

    @BeforeAll
    static void start() throws Exception
    {
        NodeFixture.start();
    }

    @AfterAll
    static void cleanUp()
    {
        NodeFixture.run("remove artifact type=" + T + " name=a version=1");
    }

    @Test
    void exportWritesTheDataOrTheMetadataToTheNamedFile() throws Exception
    {
        // The quotes keep the spaces inside each value.
        runCompleted("load artifact type=" + T + " name=a version=1 source=\"the data\" metadata=\"the metadata\"");
        Path data = m_dir.resolve("data.txt");
        Path metadata = m_dir.resolve("metadata.txt");

        // metadata=false selects the data, metadata=true the metadata; file names the full target
        // path.
        runCompleted("export artifact type=" + T + " name=a version=1 metadata=false file=" + data);
        runCompleted("export artifact type=" + T + " name=a version=1 metadata=true file=" + metadata);
        assertEquals("the data", Files.readString(data));
        assertEquals("the metadata", Files.readString(metadata));
    }

    @Test
    void exportingAnUnknownArtifactFails()
    {
        // run is used because a FAILED outcome is expected; the message names the type, name and
        // version.
        Outcome outcome = NodeFixture.run("export artifact type=" + T + " name=unknown version=1 file=" + m_dir.resolve("x"));
        assertEquals(Outcome.Status.FAILED, outcome.getStatus());
        assertEquals("Artifact does not exist with type=" + T + ", name=unknown, and version=1", outcome.getMessage());
    }
}
