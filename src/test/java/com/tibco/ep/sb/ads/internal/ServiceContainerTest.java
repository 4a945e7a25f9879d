/*
 * Tests how a container's operators, those named svcbox.*, get their required artifacts on an
 * engine that has not started. It covers requests, waits and polls against the engine's timeout,
 * cleanup in its three forms, and how the service name each engine publishes for a container is
 * built. Before each test the engine is marked not started with its saved timeout, and the
 * registered EngineStateKept puts the original state back after the class. cleanup runs after each
 * test, unregistering both operators, cleaning up the container and removing artifact a. Published
 * service records are checked and removed through Publish.
 */
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.*;

/** Container "svcbox" (operators "svcbox.*") on an engine not yet started; its state is put back. */
class ServiceContainerTest
{
    private static final String ENGINE = System.getProperty("com.kabira.platform.engine.name");
    /**
     * The single-engine list passed to calls that take several engines.
     */
    private static final String[] ENGINES = {ENGINE};
    /**
     * %d is the engine timeout in milliseconds, for example 300 in the wait test and 1000 in the
     * poll test.
     */
    private static final String MISSING = "Artifacts required by container svcbox on engine " + ENGINE + " were not received"
            + " within %d milliseconds. The missing artifacts are: artifact [type=svcbox,name=missing,version=1] requested by operator svcbox.op";
    @RegisterExtension
    static final NodeFixture.EngineStateKept ENGINE_STATE = new NodeFixture.EngineStateKept();

    @BeforeEach
    void notStarted() throws Exception
    {
        // Every test starts from an engine that is not started, so waits and polls do real work.
        ENGINE_STATE.notStarted();
    }

    @AfterEach
    void cleanup() throws Exception
    {
        // svcboxer.op is unregistered as well, because the cleanup test registers it and
        // containerCleanup must leave it alone.
        for (String operator : new String[] {"svcbox.op", "svcboxer.op"})
        {
            NodeFixture.unregisterOperator(operator, new ArtifactDescriptor("svcbox", "a", "1"),
                    new ArtifactDescriptor("svcbox", "missing", "1"));
        }
        ArtifactService.getArtifactService().containerCleanup("svcbox");
        NodeFixture.deactivateAndRemove("type=svcbox name=a version=1");
    }

    @Test
    void requestArtifactsPublishesTheRecordOfEachUsingEngineAndDelivers() throws Exception
    {
        // a is loaded and activated before the operator registers, so the registration can be
        // served at once.
        RecordingNotifier notifier = activeArtifactFor("svcbox.op");
        NodeFixture.inTransaction(() -> {
            ArtifactService service = ArtifactService.getArtifactService();
            service.useReplication(false);
            // Only ENGINE has svcbox operators, so the test expects a published record for ENGINE
            // and none for svcbox-engine.
            service.containerRequestArtifacts("svcbox", new String[] {ENGINE, "svcbox-engine"});
            return null;
        });
        assertTrue(notifier.m_calls.contains("activated svcbox/a/1 data=boxed replacing none"), notifier.m_calls.toString());
        // With the artifact delivered, a poll at elapsed 0 already reports everything received.
        assertTrue(NodeFixture.inTransaction(() -> ArtifactService.getArtifactService().containerPollRequiredArtifacts("svcbox", ENGINES, 0)));
        assertTrue(removeRecord(ENGINE));
        assertFalse(removeRecord("svcbox-engine"));
    }

    @Test
    void containerWaitEndsOnDeliveryOrTimesOutAndCleansUp() throws Exception
    {
        // A container with no operators is expected to pass its wait without throwing.
        ArtifactService.getArtifactService().containerArtifactWait("svcnone");
        RecordingNotifier notifier = activeArtifactFor("svcbox.op");
        containerWait();
        assertTrue(notifier.m_calls.contains("activated svcbox/a/1 data=boxed replacing none"), notifier.m_calls.toString());
        NodeFixture.registerRecorder("svcbox.op", "svcbox", "missing", "1", true);
        // A 300 ms timeout makes the next wait for the never-loaded missing artifact fail, with
        // 300 in the message.
        ArtifactService.getArtifactService().initializeEngineState(300, TimeUnit.MILLISECONDS);
        ArtifactException e = assertThrows(ArtifactException.class, ServiceContainerTest::containerWait);
        assertEquals(String.format(MISSING, 300), e.getMessage());
        // After the timeout the container's operators are cleaned up: no longer in use,
        // registration gone, nothing published.
        assertFalse(ArtifactService.getArtifactService().containerUsesArtifacts(ENGINE, "svcbox"));
        assertFalse(registered("svcbox.op", "missing"));
        assertFalse(removeRecord(ENGINE));
    }

    @Test
    void pollFailsOnceTheElapsedTimeReachesTheEngineTimeout() throws Exception
    {
        NodeFixture.registerRecorder("svcbox.op", "svcbox", "missing", "1", true);
        // With a 1 s timeout, elapsed 999 is still waiting and returns false, while elapsed 1000
        // throws, so failure starts when elapsed equals the timeout.
        ArtifactService.getArtifactService().initializeEngineState(1, TimeUnit.SECONDS);
        assertFalse(poll(999));
        ArtifactException e = assertThrows(ArtifactException.class, () -> poll(1000));
        // The poll wraps the wait's message in its own sentence and ends it with ". ".
        assertEquals("Timeout waiting for the artifacts required for container startup. " + String.format(MISSING, 1000) + ". ",
                e.getMessage());
    }

    @Test
    void eachCleanupFormRemovesOnlyTheContainersOperators() throws Exception
    {
        // Forms 0, 1 and 2 are the container-only, engine-and-container, and
        // container-with-engines overloads.
        for (int form = 0; form < 3; form++)
        {
            NodeFixture.registerRecorder("svcbox.op", "svcbox", "a", "1", true);
            NodeFixture.registerRecorder("svcboxer.op", "svcbox", "a", "1", true);
            assertTrue(ArtifactService.getArtifactService().containerUsesArtifacts(ENGINE, "svcbox"));
            // An effectively final copy of the loop index for the lambda.
            int which = form;
            NodeFixture.inTransaction(() -> {
                ArtifactService service = ArtifactService.getArtifactService();
                switch (which)
                {
                    case 0 -> service.containerCleanup("svcbox");
                    case 1 -> service.containerCleanup(ENGINE, "svcbox");
                    default -> service.containerCleanup("svcbox", ENGINES);
                }
                return null;
            });
            assertFalse(ArtifactService.getArtifactService().containerUsesArtifacts(ENGINE, "svcbox"), "form " + form);
            assertFalse(registered("svcbox.op", "a"), "form " + form);
            // svcboxer.op does not start with "svcbox.", so it is not the container's and stays
            // registered.
            assertTrue(registered("svcboxer.op", "a"), "form " + form);
        }
    }

    @Test
    void longServiceNamesAreHashedEngineThenNodeThenContainer() throws Exception
    {
        // The expected names show the rule. A short engine and container pass through unchanged, a
        // 300-character engine becomes its MD5, and a 250-character container is hashed too. In
        // the three-argument form a 180-character container is kept while the 300-character engine
        // and node are hashed, engine before node.
        String engine = "e".repeat(300);
        String container = "c".repeat(250);
        String kept = "c".repeat(180);
        ArtifactService service = ArtifactService.getArtifactService();
        assertEquals("artifact.c." + ENGINE + ".A.test", service.containerGetServiceName(ENGINE, "c"));
        assertEquals("artifact.c." + md5(engine) + ".A.test", service.containerGetServiceName(engine, "c"));
        assertEquals("artifact." + md5(container) + "." + md5(engine) + ".A.test", service.containerGetServiceName(engine, container));
        assertEquals("artifact." + kept + "." + md5(engine) + "." + md5("n".repeat(300)),
                service.containerGetServiceName("n".repeat(300), engine, kept));
    }

    private static void containerWait() throws ArtifactException
    {
        ArtifactService service = ArtifactService.getArtifactService();
        service.useReplication(false);
        service.containerArtifactWait("svcbox");
    }

    private static boolean poll(long elapsed) throws Exception
    {
        return NodeFixture.inTransaction(() -> ArtifactService.getArtifactService().containerPollRequiredArtifacts("svcbox", ENGINES, elapsed));
    }

    private static String md5(String name) throws Exception
    {
        // This gives the MD5 as 32 lowercase hex digits, zero-padded; BigInteger with signum 1
        // keeps the digest positive, and getBytes uses the default charset.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(name.getBytes())));
    }

    private static RecordingNotifier activeArtifactFor(String operator) throws Exception
    {
        // The outcomes are not checked, so a leftover artifact a does not stop the test.
        NodeFixture.run("load artifact type=svcbox name=a version=1 source=boxed");
        NodeFixture.run("activate artifact type=svcbox name=a version=1");
        // The operator registers after activation and requires a at start-up, so registration
        // delivers a with data "boxed".
        return NodeFixture.registerRecorder(operator, "svcbox", "a", "1", true);
    }

    private static boolean registered(String operator, String name) throws Exception
    {
        return NodeFixture.inTransaction(() -> ArtifactService.getArtifactService()
                .getArtifactRegistration(operator, new ArtifactDescriptor("svcbox", name, "1")) != null);
    }

    /** Whether the engine's record for the container was published; it is removed if so. */
    private static boolean removeRecord(String engine)
    {
        // A DiscoveryException from remove is taken to mean that no record was published for that
        // engine.
        try
        {
            new Publish().remove(ArtifactService.getArtifactService().containerGetServiceName(engine, "svcbox"));
            return true;
        }
        catch (DiscoveryException e)
        {
            return false;
        }
    }
}
