package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.management.Administration.Outcome;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.OperatorArtifactManager;
import com.tibco.ep.sb.ads.example.ExampleNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The engine's start-up wait (artifactWait), registrations after it, and the command activity it
 * reads. Each test starts on an engine not yet started; the engine's state is put back at the end.
 */
class ServiceStartupWaitTest
{
    private static final String ENGINE = System.getProperty("com.kabira.platform.engine.name");
    private static boolean s_started;
    private static long s_timeout;

    @BeforeAll
    static void start() throws Exception
    {
        NodeFixture.start();
        s_started = started();
        s_timeout = NodeFixture.inTransaction(() -> ArtifactService.EngineState.get(ENGINE).getArtifactWaitTimeoutMilliseconds());
    }

    @AfterAll
    static void restore() throws Exception
    {
        engine(s_started, s_timeout);
    }

    @BeforeEach
    void notStarted() throws Exception
    {
        engine(false, s_timeout);
    }

    @Test
    void engineWithoutNotifierIsStartedAndPublishesNothing() throws Exception
    {
        assertFalse(started());
        waitFor(2000);
        assertTrue(started());
        assertFalse(published());
    }

    @Test
    void waitEndsWhenRequiredArtifactsAreDelivered() throws Exception
    {
        run("load artifact type=svcwait name=before version=1 source=early");
        run("activate artifact type=svcwait name=before version=1");
        RecordingNotifier before = register("svcwait.before", "before", true);
        RecordingNotifier during = register("svcwait.during", "during", true);
        Thread commands = later(() -> {
            run("load artifact type=svcwait name=during version=1 source=late");
            run("activate artifact type=svcwait name=during version=1");
        });
        try
        {
            long begin = System.nanoTime();
            waitFor(5000);
            assertTrue(System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(4));
            assertTrue(before.m_calls.contains("activated svcwait/before/1 data=early replacing none"), before.m_calls.toString());
            assertTrue(during.m_calls.contains("activated svcwait/during/1 data=late replacing none"), during.m_calls.toString());
            assertTrue(published());
        }
        finally
        {
            commands.join();
            cleanup("before", "svcwait.before");
            cleanup("during", "svcwait.during");
        }
    }

    @Test
    void timeoutListsTheMissingArtifactsRemovesTheRecordAndWarnsWithoutDisplay() throws Exception
    {
        register("svcwait.missing", "missing", true);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try
        {
            ArtifactException e = assertThrows(ArtifactException.class, () -> waitFor(300));
            assertEquals("Artifacts required by the fragment were not received within 300 milliseconds. The missing artifacts are:"
                    + " artifact [type=svcwait,name=missing,version=1] requested by operator svcwait.missing", e.getMessage());
            assertFalse(published());
            assertTrue(log.toString().contains(ArtifactService.NO_CONTACT_WITH_ARTIFACT_SERVER));
            log.reset();
            Thread server = later(() -> NodeFixture.run("display artifact filter=required type=svcwait"));
            assertThrows(ArtifactException.class, () -> waitFor(500));
            server.join();
            assertFalse(log.toString().contains(ArtifactService.NO_CONTACT_WITH_ARTIFACT_SERVER), log.toString());
        }
        finally
        {
            System.setErr(err);
            cleanup("missing", "svcwait.missing");
        }
    }

    @Test
    void displayRequiredRecordsItsTime() throws Exception
    {
        Date before = new Date();
        run("display artifact filter=required type=svcwait");
        Date last = NodeFixture.inTransaction(() -> CommandActivity.get().getLastActivity(CommandActivity.Command.DISPLAY_REQUIRED));
        assertFalse(last.before(before), last + " before " + before);
    }

    @Test
    void registrationAfterStartIsDeliveredAtOnce() throws Exception
    {
        boolean replicating = ArtifactReplication.isActive();
        run("load artifact type=svcwait name=after version=1 source=now");
        run("activate artifact type=svcwait name=after version=1");
        register("svcwait.first", "first", false);
        try
        {
            waitFor(1000);
            RecordingNotifier late = register("svcwait.late", "after", false);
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

    private static void engine(boolean started, long timeout) throws Exception
    {
        NodeFixture.inTransaction(() -> {
            ArtifactService.EngineState state = ArtifactService.EngineState.get(ENGINE);
            state.setStarted(started);
            state.setArtifactWaitTimeoutMilliseconds(timeout, TimeUnit.MILLISECONDS);
            return null;
        });
    }

    private static void waitFor(long millis) throws ArtifactException
    {
        ArtifactService service = ArtifactService.getArtifactService();
        service.useReplication(false);
        service.artifactWait(millis, TimeUnit.MILLISECONDS);
    }

    private static boolean started() throws Exception
    {
        return NodeFixture.inTransaction(() -> ArtifactService.isStarted(ENGINE));
    }

    /** Whether the engine's discovery record is published; it is removed if so. */
    private static boolean published()
    {
        try
        {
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
                Thread.currentThread().interrupt();
            }
        });
        thread.start();
        return thread;
    }

    private static RecordingNotifier register(String operator, String name, boolean required) throws Exception
    {
        RecordingNotifier notifier = new RecordingNotifier();
        ArtifactDescriptor descriptor = new ArtifactDescriptor("svcwait", name, "1");
        descriptor.setRequiredAtStartup(required);
        ExampleNode.registerOperator(operator, descriptor, notifier);
        return notifier;
    }

    /** Removes the operator's registration and notifier, then the artifact if it was loaded. */
    private static void cleanup(String name, String operator) throws Exception
    {
        NodeFixture.inTransaction(() -> {
            OperatorArtifactManager op = OperatorArtifactManager.getOperatorArtifactManager(operator);
            op.unregisterForArtifact(new ArtifactDescriptor("svcwait", name, "1"));
            return op.unregisterArtifactNotifier("svcwait");
        });
        NodeFixture.run("deactivate artifact type=svcwait name=" + name + " version=1");
        NodeFixture.run("remove artifact type=svcwait name=" + name + " version=1");
    }

    private static void run(String line)
    {
        Outcome outcome = NodeFixture.run(line);
        assertEquals(Outcome.Status.COMPLETED, outcome.getStatus(), line + ": " + outcome.getMessage());
    }
}
