/*
 * Drives ArtifactService.artifactWait, the engine's start-up wait, starting each test from an
 * engine not yet started. Tests register RecordingNotifier operators with
 * NodeFixture.registerRecorder and load and activate artifacts through administration commands.
 * They then call waitFor, which turns replication off before waiting. Results are read from the
 * notifiers' recorded calls, the elapsed time, the exception message, captured standard error, and
 * whether the discovery record was published. The helper later sends commands from another thread
 * 200 ms into a wait. Every test joins such threads and removes its registrations and artifacts in
 * finally.
 */
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static com.tibco.ep.sb.ads.internal.NodeFixture.runCompleted;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The engine's start-up wait (artifactWait), registrations after it, and the command activity it
 * reads. Each test starts on an engine not yet started; the engine's state is put back at the end.
 */
class ServiceStartupWaitTest
{
    @RegisterExtension
    static final NodeFixture.EngineStateKept ENGINE_STATE = new NodeFixture.EngineStateKept();

    @BeforeEach
    void notStarted() throws Exception
    {
        // Puts the engine back into the not-started state, so every test begins before
        // artifactWait has run.
        ENGINE_STATE.notStarted();
    }

    @Test
    void engineWithoutNotifierIsStartedAndPublishesNothing() throws Exception
    {
        // With no notifier registered, the wait still marks the engine started but publishes no
        // discovery record.
        assertFalse(NodeFixture.engineStarted());
        waitFor(2000);
        assertTrue(NodeFixture.engineStarted());
        assertFalse(published());
    }

    @Test
    void waitEndsWhenRequiredArtifactsAreDelivered() throws Exception
    {
        runCompleted("load artifact type=svcwait name=before version=1 source=early");
        runCompleted("activate artifact type=svcwait name=before version=1");
        // The last argument marks the registration required at startup. Artifact "before" is
        // already active when it is registered, while "during" is loaded and activated only 200 ms
        // into the wait.
        RecordingNotifier before = NodeFixture.registerRecorder("svcwait.before", "svcwait", "before", "1", true);
        RecordingNotifier during = NodeFixture.registerRecorder("svcwait.during", "svcwait", "during", "1", true);
        Thread commands = later(() -> {
            runCompleted("load artifact type=svcwait name=during version=1 source=late");
            runCompleted("activate artifact type=svcwait name=during version=1");
        });
        try
        {
            long begin = System.nanoTime();
            waitFor(5000);
            // The wait must end once both required artifacts arrive, well before its 5000 ms
            // limit. The 4-second bound shows it did not run to a timeout.
            assertTrue(System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(4));
            assertTrue(before.m_calls.contains("activated svcwait/before/1 data=early replacing none"), before.m_calls.toString());
            assertTrue(during.m_calls.contains("activated svcwait/during/1 data=late replacing none"), during.m_calls.toString());
            assertTrue(published());
        }
        finally
        {
            // The thread is joined before clean-up, so its commands cannot race the unregistering
            // and removal.
            commands.join();
            cleanup("before", "svcwait.before");
            cleanup("during", "svcwait.during");
        }
    }

    @Test
    void waitDoesNotSendAnActiveRegistrationAgain() throws Exception
    {
        // The operator registers before the artifact exists, so loading and activating deliver the
        // two calls. The exact list shows the later wait did not deliver the already-active
        // registration again.
        RecordingNotifier notifier = NodeFixture.registerRecorder("svcwait.once", "svcwait", "once", "1", true);
        try
        {
            runCompleted("load artifact type=svcwait name=once version=1 source=one");
            runCompleted("activate artifact type=svcwait name=once version=1");
            waitFor(2000);
            assertTrue(published());
            assertEquals(List.of("validateActivation svcwait/once/1 data=one replacing none",
                    "activated svcwait/once/1 data=one replacing none"), notifier.m_calls);
        }
        finally
        {
            cleanup("once", "svcwait.once");
        }
    }

    @Test
    void timeoutListsTheMissingArtifactsRemovesTheRecordAndWarnsWithoutDisplay() throws Exception
    {
        NodeFixture.registerRecorder("svcwait.missing", "svcwait", "missing", "1", true);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured with auto-flush, so the warning the timeout prints can be
        // searched for.
        System.setErr(new PrintStream(log, true));
        try
        {
            // Nothing can deliver "missing", so the 300 ms wait fails. The message lists each
            // missing descriptor together with the operator that requested it.
            ArtifactException e = assertThrows(ArtifactException.class, () -> waitFor(300));
            assertEquals("Artifacts required by the fragment were not received within 300 milliseconds. The missing artifacts are:"
                    + " artifact [type=svcwait,name=missing,version=1] requested by operator svcwait.missing", e.getMessage());
            assertFalse(published());
            // When no display of required artifacts has run, the timeout prints the no-contact
            // warning.
            assertTrue(log.toString().contains(ArtifactService.NO_CONTACT_WITH_ARTIFACT_SERVER));
            log.reset();
            // The display of required artifacts runs during the second wait. After it, the timeout
            // still fails but prints no warning.
            Thread server = later(() -> NodeFixture.run("display artifact filter=required type=svcwait"));
            assertThrows(ArtifactException.class, () -> waitFor(500));
            server.join();
            assertFalse(log.toString().contains(ArtifactService.NO_CONTACT_WITH_ARTIFACT_SERVER), log.toString());
        }
        finally
        {
            // Standard error is restored first, so the clean-up output and any later test output
            // are not captured.
            System.setErr(err);
            cleanup("missing", "svcwait.missing");
        }
    }

    @Test
    void unregisteringTheTypeNoLongerWaitsForItsRequiredArtifacts() throws Exception
    {
        NodeFixture.registerRecorder("svcwait.gone", "svcwait", "gone", "1", true);
        try
        {
            NodeFixture.inTransaction(() -> {
                // Once the operator's whole type is unregistered, its required artifact is no
                // longer waited for. The 300 ms wait then returns without an exception and
                // publishes the record.
                ArtifactService.getArtifactService().unregisterForArtifactType("svcwait.gone", "svcwait");
                return null;
            });
            waitFor(300);
            assertTrue(published());
        }
        finally
        {
            cleanup("gone", "svcwait.gone");
        }
    }

    @Test
    void displayRequiredRecordsItsTime() throws Exception
    {
        Date before = new Date();
        runCompleted("display artifact filter=required type=svcwait");
        Date last = NodeFixture.inTransaction(() -> CommandActivity.get().getLastActivity(CommandActivity.Command.DISPLAY_REQUIRED));
        // Uses not-before rather than after, so an activity recorded in the same millisecond as
        // the test start still passes.
        assertFalse(last.before(before), last + " before " + before);
    }

    @Test
    void registrationAfterStartIsDeliveredAtOnce() throws Exception
    {
        // testCleanup runs at the end only when replication was not active when this test started.
        boolean replicating = ArtifactReplication.isActive();
        runCompleted("load artifact type=svcwait name=after version=1 source=now");
        runCompleted("activate artifact type=svcwait name=after version=1");
        // The non-required registration gives the engine a notifier, so the wait can publish its
        // record.
        NodeFixture.registerRecorder("svcwait.first", "svcwait", "first", "1", false);
        try
        {
            waitFor(1000);
            RecordingNotifier late = NodeFixture.registerRecorder("svcwait.late", "svcwait", "after", "1", false);
            // The calls are checked right after registering, so an artifact already active after
            // the wait must be delivered during registration itself.
            assertTrue(late.m_calls.contains("activated svcwait/after/1 data=now replacing none"), late.m_calls.toString());
            assertTrue(published());
        }
        finally
        {
            cleanup("first", "svcwait.first");
            cleanup("after", "svcwait.late");
            if (!replicating)
            {
                ArtifactService.getArtifactService().testCleanup();
            }
        }
    }

    private static void waitFor(long millis) throws ArtifactException
    {
        ArtifactService service = ArtifactService.getArtifactService();
        service.useReplication(false);
        service.artifactWait(millis, TimeUnit.MILLISECONDS);
    }

    /** Whether the engine's discovery record is published; it is removed if so. */
    private static boolean published()
    {
        try
        {
            // The check removes the record. Publish.remove throws DiscoveryException when no
            // record is published, so each test checks only once per publication.
            new Publish().remove(ArtifactService.getArtifactService().getServiceName());
            return true;
        }
        catch (DiscoveryException e)
        {
            return false;
        }
    }

    /** Runs the commands on a thread of their own, 200 ms from now, as an administrator would. */
    private static Thread later(Runnable commands)
    {
        Thread thread = new Thread(() -> {
            try
            {
                Thread.sleep(200);
                commands.run();
            }
            catch (InterruptedException e)
            {
                // The interrupt status is restored, and the commands are not run.
                Thread.currentThread().interrupt();
            }
        });
        thread.start();
        return thread;
    }

    /** Removes the operator's registration and notifier, then the artifact if it was loaded. */
    private static void cleanup(String name, String operator) throws Exception
    {
        // The registration is removed before the artifact is deactivated and removed.
        NodeFixture.unregisterOperator(operator, new ArtifactDescriptor("svcwait", name, "1"));
        NodeFixture.deactivateAndRemove("type=svcwait name=" + name + " version=1");
    }
}
