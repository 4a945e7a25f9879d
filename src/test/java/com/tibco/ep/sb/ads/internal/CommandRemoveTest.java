/*
 * Runs the artifact lifecycle through administration commands to show that remove is refused while
 * an artifact is ACTIVE. It also shows that remove deletes the artifact's data file once the
 * artifact is deactivated, and that a second remove reports the artifact as missing.
 */
package com.tibco.ep.sb.ads.internal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.tibco.ep.sb.ads.internal.NodeFixture.runCompleted;
import static com.tibco.ep.sb.ads.internal.NodeFixture.runFailed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The remove command: refused while ACTIVE, removes an inactive artifact with its data file, and
 * names an unknown artifact.
 */
class CommandRemoveTest
{
    private static final String T = "cmdremove";
    /**
     * The leading space lets ID follow a verb directly, as in "load" + ID.
     */
    private static final String ID = " artifact type=" + T + " name=a version=1";

    @BeforeAll
    static void start() throws Exception
    {
        NodeFixture.start();
    }

    @AfterAll
    static void cleanUp()
    {
        // Cleanup only matters when the test fails part-way, since a passing test has already
        // removed the artifact.
        NodeFixture.deactivateAndRemove("type=" + T + " name=a version=1");
    }

    @Test
    void removeIsRefusedWhileActiveThenRemovesTheArtifactAndItsFile()
    {
        runCompleted("load" + ID + " source=x");
        runCompleted("activate" + ID);
        // Column 7 of a display row holds the path of the artifact's data file, which the test
        // expects to exist once the artifact is loaded.
        Path file = Path.of(runCompleted("display artifact type=" + T).getRows().get(0).get(7));
        assertTrue(Files.exists(file), file.toString());

        runFailed("remove" + ID, "Artifact must be deactivated before it can be removed");
        // A refused remove leaves the artifact listed, still one row.
        assertEquals(1, runCompleted("display artifact type=" + T).getRows().size());

        runCompleted("deactivate" + ID);
        runCompleted("remove" + ID);
        assertEquals(List.of(), runCompleted("display artifact type=" + T).getRows());
        assertFalse(Files.exists(file), file.toString());

        // The artifact and its file are gone, so the same remove now fails with the not-found
        // message.
        runFailed("remove" + ID, "Artifact does not exist with type=" + T + ", name=a, and version=1");
    }
}
