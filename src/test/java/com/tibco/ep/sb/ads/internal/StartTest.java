/*
 * Checks, on a node started by NodeFixture.start, that the start created the node's Node and
 * NodeFileCopy records and listed its name among the active nodes. It also checks the artifact
 * administration commands run through NodeFixture.run: a load followed by display, and a load
 * without a source, which fails.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.management.Administration.Outcome;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The node starts as the example starts it, and a load shows in display.
 */
class StartTest
{
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");

    @BeforeAll
    static void start() throws Exception
    {
        NodeFixture.start();
    }

    @Test
    void startRegistersTargetAndCreatesLocalNode() throws Exception
    {
        assertNotNull(NodeFixture.inTransaction(() -> Node.get(NODE_NAME)));
        assertNotNull(NodeFixture.inTransaction(() -> NodeFileCopy.get(NODE_NAME)));
        assertTrue(Arrays.asList(ActiveNode.getAll()).contains(NODE_NAME));
        assertEquals(Outcome.Status.COMPLETED, NodeFixture.run("display artifact").getStatus());
    }

    @Test
    void loadThenDisplayShowsTheArtifact()
    {
        Outcome load = NodeFixture.run("load artifact type=start name=pricing version=1 source=hello");
        assertEquals(Outcome.Status.COMPLETED, load.getStatus(), load.getMessage());

        Outcome display = NodeFixture.run("display artifact type=start");
        assertEquals(Outcome.Status.COMPLETED, display.getStatus(), display.getMessage());
        // Exactly one row is expected for type start. The failing version-2 load adds none, so the
        // result does not depend on the order the tests run in.
        assertEquals(1, display.getRows().size());
        List<String> row = display.getRows().get(0);
        // The first three columns are type, name and version. An artifact that has been loaded but
        // not activated is shown as INACTIVE.
        assertEquals(Arrays.asList("start", "pricing", "1"), row.subList(0, 3));
        assertTrue(row.contains("INACTIVE"), row.toString());
    }

    @Test
    void loadWithoutSourceFails()
    {
        Outcome load = NodeFixture.run("load artifact type=start name=pricing version=2");
        assertEquals(Outcome.Status.FAILED, load.getStatus());
        assertEquals("One of the source and sourcefile parameters must be specified", load.getMessage());
    }
}
