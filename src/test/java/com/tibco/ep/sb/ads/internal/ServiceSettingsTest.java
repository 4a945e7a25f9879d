/*
 * Checks ArtifactService settings and housekeeping against the running engine: the cache
 * directory, replication pattern and replica count with their defaults, the cache-directory audit,
 * checksums, the discovery service name and its record, and engineCleanup followed by initialize.
 * The ENGINE_STATE extension restores engine state around the tests. Each test also puts back the
 * settings, notifiers, system properties and artifacts it changed. Transactional reads go through
 * NodeFixture.inTransaction, while audit, getServiceName and the name-section setter are called
 * directly.
 */
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.OperatorArtifactManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static com.tibco.ep.sb.ads.internal.NodeFixture.runCompleted;
import static org.junit.jupiter.api.Assertions.*;

/** The service settings, the engine's discovery record and its clean-up; all are put back. */
class ServiceSettingsTest
{
    private static final String ENGINE = System.getProperty("com.kabira.platform.engine.name");
    /**
     * This system property decides whether engine clean-up keeps administrator registrations. It
     * is unset by default, set to false in the clean-up test, and cleared again in finally.
     */
    private static final String DETACH = "com.kabira.application.detach";
    @RegisterExtension
    static final NodeFixture.EngineStateKept ENGINE_STATE = new NodeFixture.EngineStateKept();

    @Test
    void settingsHaveDefaultsAndCanBeChanged() throws Exception
    {
        NodeFixture.inTransaction(() -> {
            ArtifactService service = ArtifactService.getArtifactService();
            String directory = service.getArtifactCacheDirectory();
            String pattern = service.getReplicationNodePattern();
            long replicas = service.getNumberOfReplicaNodes();
            assertEquals("system/ads-artifact-cache", service.getDefaultArtifactCacheDirectory());
            assertEquals(".*", service.getDefaultReplicationNodePattern());
            assertEquals(2, service.getDefaultNumberOfReplicaNodes());
            // The new values all differ from the defaults, so the getters are seen to return what
            // was set. The originals read above are written back before the transaction ends.
            service.setArtifactCacheDirectory("svcset-cache");
            service.setReplicationNodePattern("svcset.*");
            service.setNumberOfReplicaNodes(5);
            assertEquals("svcset-cache", service.getArtifactCacheDirectory());
            assertEquals("svcset.*", service.getReplicationNodePattern());
            assertEquals(5, service.getNumberOfReplicaNodes());
            service.setArtifactCacheDirectory(directory);
            service.setReplicationNodePattern(pattern);
            service.setNumberOfReplicaNodes(replicas);
            return null;
        });
    }

    @Test
    void auditAcceptsUsableDirectoriesAndNamesTheFault(@TempDir Path dir) throws Exception
    {
        Path file = Files.writeString(dir.resolve("file"), "x");
        // A directory that does not exist passes the audit, and the audit does not create it.
        audit(dir.resolve("fresh"));
        assertFalse(Files.exists(dir.resolve("fresh")));
        audit(dir);
        // A path naming a regular file is rejected with "is not a directory". A path below that
        // file cannot be created, and the message names that path.
        ArtifactException e = assertThrows(ArtifactException.class, () -> audit(file));
        assertEquals("Existing artifact cache directory \"" + file + "\" is not a directory", e.getMessage());
        e = assertThrows(ArtifactException.class, () -> audit(file.resolve("sub")));
        assertEquals("Cannot create artifact cache directory \"" + file.resolve("sub") + "\"", e.getMessage());
    }

    @Test
    void checksumIsTheMd5OfTheStreamOrNamesTheFailure() throws Exception
    {
        byte[] data = "configured".getBytes(StandardCharsets.UTF_8);
        // The expected value is computed independently by the md5 helper below, from the same
        // bytes.
        assertEquals(md5(data), NodeFixture.inTransaction(
            () -> ArtifactService.getArtifactService().calculateChecksum("svcset/data", new ByteArrayInputStream(data))));
        // A closed null input stream throws IOException "Stream closed" on read, and
        // calculateChecksum wraps that message after the artifact file name.
        InputStream broken = InputStream.nullInputStream();
        broken.close();
        ArtifactException e = assertThrows(ArtifactException.class, () -> NodeFixture.inTransaction(
            () -> ArtifactService.getArtifactService().calculateChecksum("svcset/data", broken)));
        assertEquals("Unable to calculate checksum for artifact file svcset/data: Stream closed", e.getMessage());
    }

    @Test
    void serviceNameUsesTheEngineSectionAndItsRecordIsRemoved() throws Exception
    {
        ArtifactService service = ArtifactService.getArtifactService();
        assertEquals("artifact." + ENGINE + ".A.test", service.getServiceName());
        // A 300-character engine section is replaced by its 32-digit MD5 hex in the service name.
        // A short section, like the one set next, is used as it is.
        String section = "s".repeat(300);
        service.setEngineSectionOfServiceName(section);
        assertEquals("artifact." + md5(section.getBytes()) + ".A.test", service.getServiceName());
        service.setEngineSectionOfServiceName("svcset");
        assertEquals("artifact.svcset.A.test", service.getServiceName());
        // A notifier is needed for artifactWait to publish the discovery record; with no notifier
        // the wait publishes nothing, as the start-up wait tests show.
        notifier(new RecordingNotifier());
        try
        {
            service.useReplication(false);
            service.artifactWait(1, TimeUnit.SECONDS);
            // The record published by the wait is removed and then added directly, so
            // removeServiceDiscoveryRecord is tested on a record known to exist. The remove that
            // follows throws because the record is gone.
            new Publish().remove("artifact.svcset.A.test");
            new Publish().add("artifact.svcset.A.test", "artifact", Optional.empty(), Optional.empty());
            service.removeServiceDiscoveryRecord();
            assertThrows(DiscoveryException.class, () -> new Publish().remove("artifact.svcset.A.test"));
        }
        finally
        {
            notifier(null);
        }
    }

    @Test
    void engineCleanupKeepsAdministratorRegistrationsOnlyWhenDetached() throws Exception
    {
        runCompleted("load artifact type=svcset name=a version=2 source=admin");
        runCompleted("activate artifact type=svcset name=a version=2");
        notifier(new RecordingNotifier());
        NodeFixture.inTransaction(() -> {
            OperatorArtifactManager op = OperatorArtifactManager.getOperatorArtifactManager("svcset.op");
            op.registerForArtifact(new ArtifactDescriptor("svcset", "a", "1"));
            op.registerForArtifact(new ArtifactDescriptor("svcset", "c", "1"));
            return null;
        });
        // The administrator's register command for version 2 joins the operator's own
        // registrations for a/1 and c/1. It is ACTIVE because a/2 was activated above.
        runCompleted("register artifact operator=svcset.op type=svcset name=a version=2");
        assertEquals("ACTIVE", state("a", "2"));
        try
        {
            // With the property unset, clean-up keeps the administrator registration a/2 but sets
            // it back to PENDING. It drops the operator's own c/1 registration and its notifier,
            // and keeps the OverriddenRegistration record.
            cleanup();
            assertEquals("PENDING", state("a", "2"));
            assertNull(state("c", "1"));
            assertTrue(overridden());
            assertNull(NodeFixture.inTransaction(() -> ArtifactService.getArtifactService().getArtifactNotifier("svcset.op", "svcset")));
            // With the property set to false, clean-up removes the administrator registration and
            // the overridden record as well.
            System.setProperty(DETACH, "false");
            cleanup();
            assertNull(state("a", "2"));
            assertFalse(overridden());
        }
        finally
        {
            // The property is cleared before the last clean-up, so that clean-up runs with the
            // default behaviour. The artifact is then deactivated and removed.
            System.clearProperty(DETACH);
            cleanup();
            NodeFixture.deactivateAndRemove("type=svcset name=a version=2");
        }
    }

    /** Runs the engine clean-up, then starts the service again as the component does. */
    private static void cleanup() throws Exception
    {
        NodeFixture.inTransaction(() -> {
            ArtifactService.getArtifactService().engineCleanup();
            // initialize must follow engineCleanup, so the service can be used by later steps and
            // tests.
            ArtifactService.getArtifactService().initialize();
            return null;
        });
    }

    private static String state(String name, String version) throws Exception
    {
        return NodeFixture.inTransaction(() -> {
            ArtifactRegistration reg = ArtifactService.getArtifactService()
                    .getArtifactRegistration("svcset.op", new ArtifactDescriptor("svcset", name, version));
            // Returns the state's name, or null when the operator has no registration for that
            // descriptor.
            return reg == null ? null : reg.getState().name();
        });
    }

    private static boolean overridden() throws Exception
    {
        return NodeFixture.inTransaction(() -> OverriddenRegistration.get(ENGINE, "svcset.op", "svcset") != null);
    }

    private static void notifier(RecordingNotifier notifier) throws Exception
    {
        NodeFixture.inTransaction(() -> {
            OperatorArtifactManager op = OperatorArtifactManager.getOperatorArtifactManager("svcset.op");
            return notifier == null ? op.unregisterArtifactNotifier("svcset") : op.registerArtifactNotifier("svcset", notifier);
        });
    }

    private static void audit(Path path) throws ArtifactException
    {
        ArtifactService.getArtifactService().auditArtifactCacheDirectory(path.toString());
    }

    private static String md5(byte[] data) throws Exception
    {
        // BigInteger with signum 1 reads the digest as a positive number. %032x pads it back to 32
        // digits, because leading zero bytes are lost in the conversion.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
