/*
 * Drives the deactivate artifact command and checks the per-operator result row, the notifier
 * calls and the State and Latest columns afterwards. Each test first uses activeFor to make its
 * own artifact active as latest with one registered operator, then clears that notifier's record
 * so that only deactivation calls remain. The operator name is "default." + T + artifact name, and
 * cleanUp rebuilds that name to unregister both operators before it deactivates and removes
 * artifacts a and b.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.management.Administration.Outcome;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.example.ExampleNode;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.tibco.ep.sb.ads.internal.NodeFixture.runCompleted;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The deactivate command: validateDeactivation then deactivated, the artifact INACTIVE again, and
 * a rejecting notifier that blocks it.
 */
class CommandDeactivateTest
{
    /**
     * Type shared by both tests, which keep apart by artifact name (a and b).
     */
    private static final String T = "cmddeactivate";
    private static final String NODE = System.getProperty("com.kabira.platform.node.name");
    private static final String ENGINE = System.getProperty("com.kabira.platform.engine.name");

    @BeforeAll
    static void start() throws Exception
    {
        NodeFixture.start();
    }

    @AfterAll
    static void cleanUp() throws Exception
    {
        for (String name : List.of("a", "b"))
        {
            // The operator name and descriptor must match exactly those registered in activeFor
            // for the registration to be removed.
            NodeFixture.unregisterOperator("default." + T + name, new ArtifactDescriptor(T, name, "1"));
        }
        for (String name : List.of("a", "b"))
        {
            NodeFixture.deactivateAndRemove("type=" + T + " name=" + name + " version=1");
        }
    }

    @Test
    void deactivateValidatesThenNotifiesAndLeavesTheArtifactInactive() throws Exception
    {
        RecordingNotifier notifier = activeFor("a");

        // One row, for the single operator registered for a/1.
        Outcome outcome = runCompleted("deactivate artifact type=" + T + " name=a version=1");
        assertEquals(List.of(List.of(NODE, ENGINE, "default." + T + "a", "PASS", "")), outcome.getRows());
        assertEquals(List.of("validateDeactivation " + T + "/a/1 data=x", "deactivated " + T + "/a/1 data=x"),
                notifier.m_calls);
        // Deactivation clears both the ACTIVE state and the latest flag.
        assertEquals(List.of("INACTIVE", "false"), state("a"));
        // After deactivation the required filter still returns a/1 as a three-column row of type,
        // name and version.
        assertEquals(List.of(List.of(T, "a", "1")),
                runCompleted("display artifact filter=required type=" + T + " name=a").getRows());
    }

    @Test
    void aRejectingNotifierBlocksTheDeactivation() throws Exception
    {
        RecordingNotifier notifier = activeFor("b");
        // The rejection text is set only after activeFor, so the activation itself went through.
        notifier.m_reject = "still in use";

        Outcome outcome = runCompleted("deactivate artifact type=" + T + " name=b version=1");
        assertEquals(List.of(List.of(NODE, ENGINE, "default." + T + "b", "FAIL", "still in use")), outcome.getRows());
        // Only validateDeactivation was recorded: deactivated is never delivered, and the artifact
        // stays ACTIVE and latest.
        assertEquals(List.of("validateDeactivation " + T + "/b/1 data=x"), notifier.m_calls);
        assertEquals(List.of("ACTIVE", "true"), state("b"));
    }

    /** An operator registered for name/1, which is loaded and active as latest; its calls so far are cleared. */
    private static RecordingNotifier activeFor(String name) throws Exception
    {
        RecordingNotifier notifier = new RecordingNotifier();
        // Registering before the load and activate lets the notifier see the activation.
        ExampleNode.registerOperator("default." + T + name, new ArtifactDescriptor(T, name, "1"), notifier);
        runCompleted("load artifact type=" + T + " name=" + name + " version=1 source=x");
        runCompleted("activate artifact type=" + T + " name=" + name + " version=1 latest=true");
        // The two expected calls are validateActivation and activated; the message argument shows
        // the actual calls on failure. Clearing afterwards leaves room for the deactivation calls
        // only.
        assertEquals(2, notifier.m_calls.size(), notifier.m_calls.toString());
        notifier.m_calls.clear();
        return notifier;
    }

    /** State and Latest. */
    private static List<String> state(String name)
    {
        // subList(4, 6) takes columns 4 and 5 (end exclusive) of the first row; filtering by name
        // leaves just the row for version 1.
        return runCompleted("display artifact type=" + T + " name=" + name).getRows().get(0).subList(4, 6);
    }
}
