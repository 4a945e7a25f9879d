/*
 * Tests how replication is switched on and off and how commands are routed while it is on. Each
 * test starts with replication off, registers a recording notifier for its own artifact type, and
 * usually sets replication up with artifactWait. After each test, testCleanup takes replication
 * down, and every artifact of the recorded types is deactivated and removed along with any objects
 * made for the second node. The class records whether replication was active and the engine
 * started before it ran, and restores both at the end.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.management.Administration.Outcome;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.OperatorArtifactManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Replication: artifactWait sets it up, commands then follow the partition of the artifact's type,
 * testCleanup and the reference count take it down, partition changes reach PartitionNotifier, and
 * the directed call disables it.
 */
class ClusterReplicationTest
{
    /**
     * These are read when the class loads, before NodeFixture.start runs, so they must already be
     * set as system properties.
     */
    private static final String ENGINE = System.getProperty("com.kabira.platform.engine.name");
    private static final String NODE = System.getProperty("com.kabira.platform.node.name");
    private static final String SECOND = "B.test";
    private static final String OPERATOR = "default.clusterReplication";
    /** Math.abs("clrepl1".hashCode()) % 2 == 1: on the active-node hash it goes to B.test. */
    private static final String ROUTED = "clrepl1";
    private static final String PARTITIONED = "clpart";
    private static final String ACTIVATE = "activate artifact type=" + ROUTED + " name=n version=1";

    /**
     * Captured before any test changes them, so restore can put replication and the engine's
     * started flag back.
     */
    private static boolean s_wasActive;
    private static boolean s_wasStarted;
    /**
     * Types this test registered notifiers for; cleanUp unregisters them and clears their
     * artifacts. JUnit creates a new instance for each test, so the list holds only the current
     * test's types.
     */
    private final List<String> m_types = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception
    {
        NodeFixture.start();
        s_wasActive = ArtifactReplication.isActive();
        s_wasStarted = ArtifactService.isStarted(ENGINE);
    }

    @BeforeEach
    void replicationOff()
    {
        // testCleanup runs only when replication is active, so no test starts with replication
        // left over from an earlier test or class.
        if (ArtifactReplication.isActive())
        {
            ArtifactService.getArtifactService().testCleanup();
        }
        assertFalse(ArtifactReplication.isActive());
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        // Replication is taken down first. Then B.test's Node, ActiveNode and NodeFileCopy are
        // deleted in one transaction, and each may be absent, hence the null checks.
        ArtifactService.getArtifactService().testCleanup();
        NodeFixture.inTransaction(() ->
        {
            for (Object object : new Object[] {Node.get(SECOND), ActiveNode.get(SECOND), NodeFileCopy.get(SECOND)})
            {
                if (object != null)
                {
                    ManagedObject.delete(object);
                }
            }
            for (String type : m_types)
            {
                OperatorArtifactManager.getOperatorArtifactManager(OPERATOR).unregisterArtifactNotifier(type);
            }
            return null;
        });
        for (String type : m_types)
        {
            // Display rows give the name at index 1 and the version at index 2, and each artifact
            // is deactivated and then removed.
            for (List<String> row : NodeFixture.displayRows(type))
            {
                NodeFixture.deactivateAndRemove("type=" + type + " name=" + row.get(1) + " version=" + row.get(2));
            }
        }
    }

    @AfterAll
    static void restore() throws Exception
    {
        // Replication was on before the class, so it is set up again the way the tests do it: a
        // notifier for a type, then artifactWait, then the notifier is dropped.
        if (s_wasActive)
        {
            registerNotifier("clrestore");
            ArtifactService.getArtifactService().artifactWait(5, TimeUnit.SECONDS);
            NodeFixture.inTransaction(() ->
                OperatorArtifactManager.getOperatorArtifactManager(OPERATOR).unregisterArtifactNotifier("clrestore"));
        }
        // The engine was not started before the class, so its discovery record is removed and its
        // state is marked not started.
        if (!s_wasStarted)
        {
            ArtifactService.getArtifactService().removeServiceDiscoveryRecord();
            NodeFixture.inTransaction(() ->
            {
                ArtifactService.EngineState.getOrCreate(ENGINE).setStarted(false);
                return null;
            });
        }
    }

    @Test
    void artifactWaitStartsReplicationAndCommandsFollowThePartition() throws Exception
    {
        addSecondNode();
        useArtifacts(ROUTED);
        // The artifact is loaded before replication is on, while B.test is active with a ping that
        // fails for ACTIVATE.
        assertCompleted(NodeFixture.run("load artifact type=" + ROUTED + " name=n version=1 source=hello"));

        ArtifactService service = ArtifactService.getArtifactService();
        service.artifactWait(5, TimeUnit.SECONDS);
        assertTrue(ArtifactReplication.isActive());
        // The partition of the type is active on this node, so B.test's failing ping is not reached.
        assertCompleted(NodeFixture.run(ACTIVATE));

        service.testCleanup();
        assertFalse(ArtifactReplication.isActive());

        // With replication turned off for this service, artifactWait leaves it inactive. ACTIVATE
        // is then routed by the active-node hash to B.test, and its ping failure shows in the
        // command's message.
        ArtifactService withoutReplication = ArtifactService.getArtifactService();
        withoutReplication.useReplication(false);
        withoutReplication.artifactWait(5, TimeUnit.SECONDS);
        assertFalse(ArtifactReplication.isActive());
        Outcome activate = NodeFixture.run(ACTIVATE);
        assertEquals(Outcome.Status.FAILED, activate.getStatus());
        assertTrue(activate.getMessage().contains("whitebox exception for command ACTIVATE"), activate.getMessage());
    }

    @Test
    void referenceCountKeepsReplicationWhileAnotherEngineHoldsIt() throws Exception
    {
        useArtifacts("clcount");
        ArtifactService.getArtifactService().artifactWait(5, TimeUnit.SECONDS);
        NodeFixture.inTransaction(() ->
        {
            // A second engine takes a reference, so two engines hold replication before this
            // engine's cleanup.
            ArtifactReplication.get().initialize("Cluster::other");
            return null;
        });

        // Only this engine's reference is dropped. The other engine still holds replication, so it
        // stays active until disable releases that one too.
        ArtifactService.getArtifactService().testCleanup();
        assertTrue(ArtifactReplication.isActive());

        NodeFixture.inTransaction(() ->
        {
            ArtifactReplication.get().disable("Cluster::other", true);
            return null;
        });
        assertFalse(ArtifactReplication.isActive());
    }

    @Test
    void setUpThatFailedIsDoneOnTheNextWait() throws Exception
    {
        useArtifacts("clretry");
        ArtifactService service = ArtifactService.getArtifactService();
        NodeFixture.inTransaction(() ->
        {
            // This node pattern makes set-up fail, so artifactWait throws and replication stays
            // off until a later wait succeeds.
            service.setReplicationNodePattern("[");
            return null;
        });
        ArtifactException failed = assertThrows(ArtifactException.class, () -> service.artifactWait(5, TimeUnit.SECONDS));
        assertEquals("Unable to set up Artifact Distribution Service artifacts for replication.", failed.getMessage());
        assertFalse(ArtifactReplication.isActive());

        NodeFixture.inTransaction(() ->
        {
            // With the default pattern back, the next artifactWait completes the set-up that
            // failed.
            service.setReplicationNodePattern(service.getDefaultReplicationNodePattern());
            return null;
        });
        service.artifactWait(5, TimeUnit.SECONDS);
        assertTrue(ArtifactReplication.isActive());
    }

    @Test
    void activePartitionLooksForMissingArtifactFiles() throws Exception
    {
        useArtifacts(PARTITIONED);
        assertCompleted(NodeFixture.run("load artifact type=" + PARTITIONED + " name=missing version=1 source=hello"));
        assertCompleted(NodeFixture.run("load artifact type=" + PARTITIONED + " name=kept version=1 source=hello"));
        // Column 7 of a display row is the data file's path. Deleting it for "missing" leaves only
        // "kept" with its file.
        for (List<String> row : NodeFixture.displayRows(PARTITIONED))
        {
            if (row.get(1).equals("missing"))
            {
                Files.delete(Paths.get(row.get(7)));
            }
        }
        // B.test is made active with a file copier that records requests and reports every file as
        // present, so a search for a missing file asks it.
        RecordingFileCopy second = NodeFixture.inTransaction(() ->
        {
            ActiveNode.getOrCreate(SECOND);
            return new RecordingFileCopy(SECOND);
        });

        // Registering the policy takes every partition INITIAL -> MIGRATING -> ACTIVE here.
        ArtifactService.getArtifactService().artifactWait(5, TimeUnit.SECONDS);
        // Only the missing file is requested, and the request names this node as the receiver,
        // e.g. "A.test clpart/missing/1" when this node is A.test.
        assertEquals(List.of(NODE + " " + PARTITIONED + "/missing/1"), mine(second.m_requests));

        // ACTIVE -> UNAVAILABLE starts no search.
        ArtifactService.getArtifactService().testCleanup();
        assertEquals(1, mine(second.m_requests).size());
    }

    @Test
    void directedCallDisablesReplication() throws Exception
    {
        useArtifacts("cldisable");
        ArtifactService.getArtifactService().artifactWait(5, TimeUnit.SECONDS);
        assertTrue(ArtifactReplication.isActive());
        try
        {
            NodeFixture.inTransaction(() ->
            {
                DirectedTargetParameter parameter = new DirectedTargetParameter();
                // The directed call returns a result object, and both it and the parameter are
                // deleted as managed objects once the call is done.
                ManagedObject.delete(DirectedTarget.invoke(DisableReplicationDirectedTarget.TARGET_NAME, ENGINE, parameter));
                ManagedObject.delete(parameter);
                return null;
            });
            assertFalse(ArtifactReplication.isActive());
        }
        finally
        {
            // The directed disable keeps this engine's reference, so start again from nothing.
            NodeFixture.inTransaction(() ->
            {
                ArtifactReplication replication = ArtifactReplication.get();
                // The policy is looked up by the replication name plus " Data Distribution Policy"
                // and deleted together with the replication object.
                replication.whiteboxDisableReplication(ENGINE);
                ManagedObject.delete(DynamicDataDistributionPolicy.getOrCreate(
                    ArtifactReplication.ADS_REPLICATION_NAME + " Data Distribution Policy"));
                ManagedObject.delete(replication);
                return null;
            });
        }
    }

    private void useArtifacts(String type) throws Exception
    {
        m_types.add(type);
        registerNotifier(type);
    }

    private static void registerNotifier(String type) throws Exception
    {
        NodeFixture.inTransaction(() ->
            OperatorArtifactManager.getOperatorArtifactManager(OPERATOR).registerArtifactNotifier(type, new RecordingNotifier()));
    }

    private static void addSecondNode() throws Exception
    {
        NodeFixture.inTransaction(() ->
        {
            // A TestNode whose ping fails for ACTIVATE, plus an ActiveNode record, puts B.test
            // among the nodes the hash routes to.
            new TestNode(SECOND, Node.Command.ACTIVATE);
            return ActiveNode.getOrCreate(SECOND);
        });
    }

    private static List<String> mine(List<String> requests)
    {
        List<String> mine = new ArrayList<>();
        for (String request : requests)
        {
            // Keeps only requests for the PARTITIONED type, matched by the space before the type
            // and the slash after it.
            if (request.contains(" " + PARTITIONED + "/"))
            {
                mine.add(request);
            }
        }
        return mine;
    }

    private static void assertCompleted(Outcome outcome)
    {
        assertEquals(Outcome.Status.COMPLETED, outcome.getStatus(), outcome.getMessage());
    }

    /**
     * B.test's file copier: records each request to send a data file to a node, and has the file.
     */
    private static final class RecordingFileCopy extends NodeFileCopy
    {
        final List<String> m_requests = new CopyOnWriteArrayList<>();

        RecordingFileCopy(String nodeName)
        {
            super(nodeName);
        }

        @Override
        boolean transferArtifactFile(String requestingNode, String type, String name, String version, String checkSumHex)
        {
            // The request text is the requesting node, a space, then type/name/version. Returning
            // true reports the file as present and sent.
            m_requests.add(requestingNode + " " + type + "/" + name + "/" + version);
            return true;
        }
    }
}
