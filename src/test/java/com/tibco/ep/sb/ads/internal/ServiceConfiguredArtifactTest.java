/*
 * Tests the records of configured artifacts stored per engine, configuration name and version in
 * three ways: directly through ConfiguredArtifact, through the engine's start-up wait, and through
 * ArtifactService's on-demand load and remove calls. Records are added inside transactions by add,
 * and loaded artifacts are read back through display rows by states. One test marks the engine not
 * started, so the registered EngineStateKept restores the engine's flag and timeout after the
 * class. cleanup runs after each test and clears every record, the operator and every loaded
 * svccfg artifact, so the tests do not depend on their order.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.example.ExampleNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Configured artifacts: records of this engine whose data is the class-path resource
 * svccfg/data.txt, loaded at the start-up wait or on demand.
 */
class ServiceConfiguredArtifactTest
{
    private static final String ENGINE = System.getProperty("com.kabira.platform.engine.name");
    /**
     * Starts the node before the class and puts back the started flag and wait timeout afterwards,
     * because one test clears the flag.
     */
    @RegisterExtension
    static final NodeFixture.EngineStateKept ENGINE_STATE = new NodeFixture.EngineStateKept();

    @AfterEach
    void cleanup() throws Exception
    {
        // Covers every configuration name any test uses, in one transaction; all records use
        // configuration version "1".
        NodeFixture.inTransaction(() -> {
            for (String config : new String[] {"one", "two", "boot", "c1", "c2"})
            {
                ConfiguredArtifact.removeRecords(ENGINE, "svccfg", config, "1");
            }
            return null;
        });
        // Only the start-up test registers this operator, with the same empty-version descriptor
        // it used.
        NodeFixture.unregisterOperator("svccfg.op", new ArtifactDescriptor("svccfg", "live", ""));
        for (List<String> row : NodeFixture.displayRows("svccfg"))
        {
            // Column 1 of a display row is the artifact name; every test uses version 1.
            NodeFixture.deactivateAndRemove("type=svccfg name=" + row.get(1) + " version=1");
        }
    }

    @Test
    void recordsAreFoundByConfigurationAndByArtifactAndRemoved() throws Exception
    {
        NodeFixture.inTransaction(() -> {
            // The arguments are configuration, name, version, state, latest flag and resource; a
            // null resource means no class-path data.
            ConfiguredArtifact x1 = add("one", "x", "1", ArtifactManaged.State.ACTIVE, false, null);
            add("one", "y", "1", ArtifactManaged.State.INACTIVE, true, null);
            add("two", "z", "2", ArtifactManaged.State.ACTIVE, true, null);
            List<String> one = new ArrayList<>();
            ConfiguredArtifact.getForConfigVersion(ENGINE, "svccfg", "one", "1", LockMode.READLOCK)
                .forEach(ca -> one.add(ca.getArtifactName() + ca.getArtifactVersion()));
            // Sorting keeps the assertion independent of the order in which records are returned.
            one.sort(null);
            assertEquals(List.of("x1", "y1"), one);
            // getForArtifact takes no engine and finds x's record under its type, name and
            // version.
            assertSame(x1, ConfiguredArtifact.getForArtifact("svccfg", "x", "1").iterator().next());
            // The expected results follow a rule. An exact version matches only an ACTIVE record,
            // and an empty version matches only an ACTIVE record marked latest: x is not latest, z
            // is. y never counts because it is INACTIVE. Another engine's name finds nothing.
            assertTrue(ConfiguredArtifact.configuredArtifactExists(ENGINE, "svccfg", "x", "1"));
            assertFalse(ConfiguredArtifact.configuredArtifactExists(ENGINE, "svccfg", "x", ""));
            assertTrue(ConfiguredArtifact.configuredArtifactExists(ENGINE, "svccfg", "z", ""));
            assertFalse(ConfiguredArtifact.configuredArtifactExists(ENGINE, "svccfg", "y", "1"));
            assertFalse(ConfiguredArtifact.configuredArtifactExists(ENGINE, "svccfg", "y", ""));
            assertFalse(ConfiguredArtifact.configuredArtifactExists("svccfg-engine", "svccfg", "x", "1"));
            ConfiguredArtifact.removeRecord(x1);
            // Removing a record a second time is expected not to throw.
            ConfiguredArtifact.removeRecord(x1);
            assertFalse(ConfiguredArtifact.getForArtifact("svccfg", "x", "1").iterator().hasNext());
            // This removes what is left of configuration "one", namely y, while z stays because it
            // belongs to configuration "two".
            ConfiguredArtifact.removeRecords(ENGINE, "svccfg", "one", "1");
            assertFalse(ConfiguredArtifact.getForArtifact("svccfg", "y", "1").iterator().hasNext());
            assertTrue(ConfiguredArtifact.getForArtifact("svccfg", "z", "2").iterator().hasNext());
            return null;
        });
    }

    @Test
    void startupWaitLoadsConfiguredArtifactsAndDeliversTheActiveOne() throws Exception
    {
        NodeFixture.inTransaction(() -> {
            // Clearing the started flag makes the artifactWait below perform the start-up wait
            // that loads configured artifacts.
            ArtifactService.EngineState.get(ENGINE).setStarted(false);
            add("boot", "live", "1", ArtifactManaged.State.ACTIVE, true, "svccfg/data.txt");
            return add("boot", "idle", "1", ArtifactManaged.State.INACTIVE, false, "svccfg/data.txt");
        });
        RecordingNotifier notifier = new RecordingNotifier();
        // The descriptor has an empty version, and the test expects the latest ACTIVE record,
        // live/1, to be delivered.
        ArtifactDescriptor descriptor = new ArtifactDescriptor("svccfg", "live", "");
        descriptor.setRequiredAtStartup(true);
        ExampleNode.registerOperator("svccfg.op", descriptor, notifier);
        ArtifactService service = ArtifactService.getArtifactService();
        service.useReplication(false);
        service.artifactWait(2, TimeUnit.SECONDS);
        try
        {
            // The wait is expected to have published a record under the service name; removing it
            // both checks that and cleans it up, since a DiscoveryException fails the test.
            new Publish().remove(service.getServiceName());
        }
        catch (DiscoveryException e)
        {
            fail(e);
        }
        assertTrue(notifier.m_calls.contains("activated svccfg/live/1 data=configured replacing none"), notifier.m_calls.toString());
        // idle is loaded too but stays INACTIVE and not latest, and only live, which is ACTIVE,
        // reaches the notifier.
        assertEquals("[idle INACTIVE false, live ACTIVE true]", states());
    }

    @Test
    void loadOnDemandAndRemoveWhenTheLastConfigurationGoes() throws Exception
    {
        NodeFixture.inTransaction(() -> {
            add("c1", "shared", "1", ArtifactManaged.State.INACTIVE, false, "svccfg/data.txt");
            return add("c2", "shared", "1", ArtifactManaged.State.INACTIVE, false, "svccfg/data.txt");
        });
        ArtifactService service = ArtifactService.getArtifactService();
        service.loadConfiguredArtifacts("svccfg", "c1", "1");
        assertEquals("[shared INACTIVE false]", states());
        // c2 names the same artifact; the single row seen after the next removal shows it was not
        // loaded a second time.
        service.loadConfiguredArtifacts("svccfg", "c2", "1");
        NodeFixture.inTransaction(() -> {
            // Two configurations reference shared, so the first removal leaves it loaded and only
            // the second one removes it.
            ArtifactService.getArtifactService().removeConfiguredArtifact("svccfg", "shared", "1");
            return null;
        });
        assertEquals("[shared INACTIVE false]", states());
        NodeFixture.inTransaction(() -> {
            ArtifactService.getArtifactService().removeConfiguredArtifact("svccfg", "shared", "1");
            return null;
        });
        assertEquals("[]", states());
    }

    @Test
    void inlineLoadKeepsTheConfiguredStateAndGoesWithTheConfiguration() throws Exception
    {
        // A null resource makes this an inline record; its data is supplied directly below instead
        // of read from the class path.
        ConfiguredArtifact inline = NodeFixture.inTransaction(() -> add("c1", "inline", "1", ArtifactManaged.State.ACTIVE, true, null));
        NodeFixture.inTransaction(() -> {
            ArtifactData data = new ArtifactData(inline, "");
            // An empty string is the success result the test expects from loading one configured
            // artifact.
            assertEquals("", Node.get(System.getProperty("com.kabira.platform.node.name")).loadConfiguredArtifact(data));
            // The test created this ArtifactData, so it deletes it in the same transaction.
            ManagedObject.delete(data);
            return null;
        });
        // The loaded artifact keeps the ACTIVE state and latest flag of its record rather than
        // starting INACTIVE.
        assertEquals("[inline ACTIVE true]", states());
        NodeFixture.inTransaction(() -> {
            ArtifactService.getArtifactService().removeConfiguredArtifact("svccfg", "inline", "1");
            return null;
        });
        assertEquals("[]", states());
    }

    @Test
    void missingResourceIsOnlyLogged() throws Exception
    {
        NodeFixture.inTransaction(() -> add("c1", "none", "1", ArtifactManaged.State.INACTIVE, false, "svccfg/none.txt"));
        ArtifactService.getArtifactService().loadConfiguredArtifacts("svccfg", "c1", "1");
        // The missing resource makes no artifact load, and loadConfiguredArtifacts returns without
        // throwing.
        assertEquals("[]", states());
    }

    private static ConfiguredArtifact add(String config, String name, String version, ArtifactManaged.State state,
            boolean latest, String resource)
    {
        ArtifactRecord record = new ArtifactRecord("svccfg", name, version);
        record.setState(state);
        record.setLatest(latest);
        record.setResourcePath(resource);
        // Metadata and encoding are set explicitly on every record.
        record.setMetadata("");
        record.setEncoding("");
        // The configuration version is always "1", matching the records cleanup removes.
        return ConfiguredArtifact.addArtifactRecord(ENGINE, "svccfg", config, "1", record);
    }

    /** The loaded svccfg artifacts as "name state latest", sorted. */
    private static String states()
    {
        List<String> states = new ArrayList<>();
        // Display columns 1, 4 and 5 are name, state and latest flag.
        NodeFixture.displayRows("svccfg").forEach(row -> states.add(row.get(1) + " " + row.get(4) + " " + row.get(5)));
        states.sort(null);
        return states.toString();
    }
}
