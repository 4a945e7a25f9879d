/*
 * Tests commands for one artifact type that are routed to a second node which is active but
 * misbehaves, with replication off for the whole class. Each case creates B.test as an ActiveNode
 * and a Node object that fails its ping for one chosen command or records or rejects parts of a
 * load. It then runs an administration command, checks the outcome, and deletes both objects
 * again. B.test works on this node's store, so results are read back only after B.test is removed,
 * and each artifact is listed once.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.management.Administration.Outcome;
import com.tibco.ep.sb.ads.OperatorArtifactManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A second node, B.test, whose ping fails for one command and whose inline loads fail. Replication
 * is off, so commands for the type below are routed to B.test by the active-node hash.
 */
class ClusterUnavailableNodeTest
{
    private static final String SECOND = "B.test";
    /** Math.abs("clunavail".hashCode()) % 2 == 1: of the active nodes [A.test, B.test] it goes to B.test. */
    private static final String TYPE = "clunavail";
    private static final String ARTIFACT = "type=" + TYPE + " name=n version=1";

    /**
     * Whether replication was on before the class; start turns it off and restore sets it up
     * again.
     */
    private static boolean s_wasActive;

    @BeforeAll
    static void start() throws Exception
    {
        NodeFixture.start();
        s_wasActive = ArtifactReplication.isActive();
        if (s_wasActive)
        {
            ArtifactService.getArtifactService().testCleanup();
        }
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        removeSecondNode();
        // Removes the test artifact if one is left, and the outcome is ignored, so nothing fails
        // when no artifact exists.
        NodeFixture.run("remove artifact " + ARTIFACT);
    }

    private static void removeSecondNode() throws Exception
    {
        NodeFixture.inTransaction(() ->
        {
            for (Object object : new Object[] {Node.get(SECOND), ActiveNode.get(SECOND)})
            {
                if (object != null)
                {
                    ManagedObject.delete(object);
                }
            }
            return null;
        });
    }

    @AfterAll
    static void restore() throws Exception
    {
        if (s_wasActive)
        {
            // Sets replication up again by registering a notifier, waiting, and then unregistering
            // it.
            OperatorArtifactManager operator = OperatorArtifactManager.getOperatorArtifactManager("default.clusterUnavailable");
            NodeFixture.inTransaction(() -> operator.registerArtifactNotifier(TYPE, new RecordingNotifier()));
            ArtifactService.getArtifactService().artifactWait(5, TimeUnit.SECONDS);
            NodeFixture.inTransaction(() -> operator.unregisterArtifactNotifier(TYPE));
        }
    }

    @Test
    void routedCommandFailsWhenTheNodesPingFails() throws Exception
    {
        String[][] commands = {
            {"ACTIVATE", "activate artifact " + ARTIFACT, "activated"},
            {"DEACTIVATE", "deactivate artifact " + ARTIFACT, "deactivated"},
            {"REGISTER", "register artifact operator=default.clusterUnavailable " + ARTIFACT, "registered"}};
        for (String[] command : commands)
        {
            // Creates a fresh B.test whose ping fails for this command. It is removed at the end
            // of each pass so the next pass can create B.test again.
            addSecondNode(Node.Command.valueOf(command[0]));
            Outcome outcome = NodeFixture.run(command[1]);
            assertEquals(Outcome.Status.FAILED, outcome.getStatus(), command[1]);
            // For example, for ACTIVATE the message is "Artifact type=clunavail name=n version=1
            // could not be activated: whitebox exception for command ACTIVATE".
            assertEquals("Artifact " + ARTIFACT + " could not be " + command[2] + ": whitebox exception for command " + command[0],
                outcome.getMessage());
            removeSecondNode();
        }
    }

    @Test
    void loadRoutedToAnotherNodeStreamsTheDataToATempFileThere() throws Exception
    {
        // B.test's ping fails only for ACTIVATE, so the load reaches it and its stream and load
        // calls are recorded.
        RecordingNode second = NodeFixture.inTransaction(() ->
        {
            ActiveNode.getOrCreate(SECOND);
            return new RecordingNode();
        });
        Outcome load = NodeFixture.run("load artifact " + ARTIFACT + " source=hello");
        assertEquals(Outcome.Status.COMPLETED, load.getStatus(), load.getMessage());
        // The short source goes over in one BEGIN and one END stream call, followed by a single
        // load on B.test, and B.test stays active afterwards.
        assertEquals(Arrays.asList("stream BEGIN", "stream END", "load " + TYPE), second.m_calls);
        assertTrue(Arrays.asList(ActiveNode.getAll()).contains(SECOND));

        // B.test shares this node's store, so it would list the artifact a second time.
        removeSecondNode();
        Outcome display = NodeFixture.run("display artifact type=" + TYPE);
        assertEquals(1, display.getRows().size());
        List<String> row = display.getRows().get(0);
        assertEquals(Arrays.asList(TYPE, "n", "1"), row.subList(0, 3));
        // Column 7 is the data file's path, and the data streamed through B.test reads back as
        // "hello".
        assertEquals("hello", new String(Files.readAllBytes(Paths.get(row.get(7))), StandardCharsets.UTF_8));
    }

    @Test
    void loadRoutedToAnotherNodeKeepsEveryByte(@TempDir Path dir) throws Exception
    {
        // An empty source and one of arbitrary bytes; each must read back byte for byte from the
        // stored file.
        byte[][] sources = {{}, {'a', (byte) 0xC3, (byte) 0xA9, (byte) 0xFF, (byte) 0x80, 'z'}};
        for (byte[] data : sources)
        {
            addSecondNode(Node.Command.ACTIVATE);
            Path source = Files.write(dir.resolve("data.bin"), data);
            // sourcefile= takes the data from the file rather than from an inline source.
            NodeFixture.runCompleted("load artifact " + ARTIFACT + " sourcefile=" + source);

            removeSecondNode();
            assertArrayEquals(data, Files.readAllBytes(Paths.get(NodeFixture.displayRows(TYPE).get(0).get(7))));
            // The artifact is removed on each pass, so the next source is loaded as a new
            // artifact.
            NodeFixture.runCompleted("remove artifact " + ARTIFACT);
        }
    }

    @Test
    void loadRoutedToAnotherNodeFailsWhenTheCopyThereFails(@TempDir Path dir) throws Exception
    {
        // The common start of both failure messages. The node's own message follows with a period
        // added, e.g. "no room" ends the message as ": no room.".
        String copyError = "Artifact " + ARTIFACT + " could not be loaded: Unable to copy artifact data from node A.test to the node "
            + SECOND + ": ";
        NodeFixture.inTransaction(() ->
        {
            ActiveNode.getOrCreate(SECOND);
            return new EndRejectingNode();
        });
        // EndRejectingNode lets BEGIN through but fails END, so the load fails with its FAIL
        // message.
        NodeFixture.runFailed("load artifact " + ARTIFACT + " source=hello", copyError + "no room.");
        removeSecondNode();

        addSecondNode(Node.Command.ACTIVATE);
        ArtifactService service = ArtifactService.getArtifactService();
        // Saved so the finally block can put the cache directory back whatever the outcome.
        String cache = NodeFixture.inTransaction(service::getArtifactCacheDirectory);
        Path file = Files.createFile(dir.resolve("file"));
        NodeFixture.inTransaction(() ->
        {
            // A cache path under a regular file cannot be created as a directory, so B.test fails
            // to create the artifact file while streaming.
            service.setArtifactCacheDirectory(file.resolve("cache").toString());
            return null;
        });
        try
        {
            Outcome load = NodeFixture.run("load artifact " + ARTIFACT + " source=hello");
            assertEquals(Outcome.Status.FAILED, load.getStatus());
            assertTrue(load.getMessage().startsWith(copyError + "Unable to create artifact file "), load.getMessage());
        }
        finally
        {
            NodeFixture.inTransaction(() ->
            {
                service.setArtifactCacheDirectory(cache);
                return null;
            });
        }
    }

    @Test
    void displayAndNotifySkipANodeWhosePingFails() throws Exception
    {
        // Loaded before B.test is added, so B.test takes no part in this load.
        Outcome load = NodeFixture.run("load artifact " + ARTIFACT + " source=hello");
        assertEquals(Outcome.Status.COMPLETED, load.getStatus(), load.getMessage());
        String[][] commands = {
            {"DISPLAY_LOADED", "display artifact type=" + TYPE},
            {"NOTIFY", "notify artifact " + ARTIFACT + " severity=INFO message=hi"}};
        for (String[] command : commands)
        {
            addSecondNode(Node.Command.valueOf(command[0]));
            Outcome outcome = NodeFixture.run(command[1]);
            assertEquals(Outcome.Status.COMPLETED, outcome.getStatus(), command[1] + ": " + outcome.getMessage());
            // The command still completes, and the failed ping has removed B.test from the active
            // nodes.
            assertFalse(Arrays.asList(ActiveNode.getAll()).contains(SECOND), command[1]);
            removeSecondNode();
        }
    }

    /**
     * B.test recording the calls of a load routed to it.
     */
    private static final class RecordingNode extends TestNode
    {
        final List<String> m_calls = new CopyOnWriteArrayList<>();

        RecordingNode()
        {
            super(SECOND, Command.ACTIVATE);
        }

        @Override
        ArtifactStreamResult streamTempFile(ArtifactFile.StreamMode mode, String tempFilePath, String data)
        {
            m_calls.add("stream " + mode);
            // Records the mode, then streams as a plain TestNode would, so the data still reaches
            // the file.
            return super.streamTempFile(mode, tempFilePath, data);
        }

        @Override
        protected String loadArtifact_v2(String type, String name, String version, String tempFilePath,
                                         String metadata, String encoding, Boolean force)
        {
            m_calls.add("load " + type);
            return super.loadArtifact_v2(type, name, version, tempFilePath, metadata, encoding, force);
        }
    }

    /**
     * B.test whose file system has no room to end a stream.
     */
    private static final class EndRejectingNode extends TestNode
    {
        EndRejectingNode()
        {
            super(SECOND, Command.ACTIVATE);
        }

        @Override
        ArtifactStreamResult streamTempFile(ArtifactFile.StreamMode mode, String tempFilePath, String data)
        {
            if (mode == ArtifactFile.StreamMode.END)
            {
                // Only END fails, with the message "no room"; BEGIN and any other mode stream
                // normally.
                return new ArtifactStreamResult(tempFilePath, ArtifactStreamResult.Status.FAIL, "no room");
            }
            return super.streamTempFile(mode, tempFilePath, data);
        }
    }

    private static void addSecondNode(Node.Command failing) throws Exception
    {
        NodeFixture.inTransaction(() ->
        {
            // Creating the TestNode and the ActiveNode record in one transaction makes B.test
            // active with a ping that fails for the given command.
            new TestNode(SECOND, failing);
            return ActiveNode.getOrCreate(SECOND);
        });
    }
}
