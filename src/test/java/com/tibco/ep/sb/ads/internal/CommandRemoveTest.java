package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.management.Administration.Outcome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
    private static final String ID = " artifact type=" + T + " name=a version=1";

    @BeforeAll
    static void start() throws Exception
    {
        NodeFixture.start();
    }

    @AfterAll
    static void cleanUp()
    {
        NodeFixture.run("deactivate" + ID);
        NodeFixture.run("remove" + ID);
    }

    @Test
    void removeIsRefusedWhileActiveThenRemovesTheArtifactAndItsFile()
    {
        ok("load" + ID + " source=x");
        ok("activate" + ID);
        Path file = Path.of(ok("display artifact type=" + T).getRows().get(0).get(7));
        assertTrue(Files.exists(file), file.toString());

        fails("remove" + ID, "Artifact must be deactivated before it can be removed");
        assertEquals(1, ok("display artifact type=" + T).getRows().size());

        ok("deactivate" + ID);
        ok("remove" + ID);
        assertEquals(List.of(), ok("display artifact type=" + T).getRows());
        assertFalse(Files.exists(file), file.toString());

        fails("remove" + ID, "Artifact does not exist with type=" + T + ", name=a, and version=1");
    }

    private static Outcome ok(String line)
    {
        Outcome outcome = NodeFixture.run(line);
        assertEquals(Outcome.Status.COMPLETED, outcome.getStatus(), line + ": " + outcome.getMessage());
        return outcome;
    }

    private static void fails(String line, String message)
    {
        Outcome outcome = NodeFixture.run(line);
        assertEquals(Outcome.Status.FAILED, outcome.getStatus(), line);
        assertEquals(message, outcome.getMessage(), line);
    }
}
