/*
 * Drives the node's activate artifact command through NodeFixture and checks which registered
 * operators are told, in what order, and what result table comes back. Every test shares the type
 * cmdactivate and the node started once in start, but each test uses its own artifact names.
 * Operators are added only through the operator helper, which records their scoped names in
 * OPERATORS so that cleanUp can unregister them after all tests. Artifacts are always loaded
 * before they are activated, and StreamingNotifier captures each activated artifact's bytes while
 * its activated callback is still running.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.management.Administration.Outcome;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.example.ExampleNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.tibco.ep.sb.ads.internal.NodeFixture.runCompleted;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The activate command: who gets the artifact with latest=false and latest=true and what they
 * get, the result table, a rejecting notifier, activating twice and an unknown artifact.
 */
class CommandActivateTest
{
    /**
     * Type shared by every command in this class; the tests keep apart by artifact name (p, r and
     * missing).
     */
    private static final String T = "cmdactivate";
    /**
     * The node and engine names are read from system properties and are expected as the first two
     * columns of each per-operator result row.
     */
    private static final String NODE = System.getProperty("com.kabira.platform.node.name");
    private static final String ENGINE = System.getProperty("com.kabira.platform.engine.name");
    /**
     * Static and mutable so that cleanUp, which runs once after all tests, can unregister every
     * operator any test registered.
     */
    private static final List<String> OPERATORS = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception
    {
        NodeFixture.start();
    }

    @AfterAll
    static void cleanUp() throws Exception
    {
        // Operators are unregistered first, then each artifact the tests may have loaded is
        // deactivated and removed; the list is fixed, so this runs even for artifacts a failing
        // test never loaded.
        for (String operator : OPERATORS)
        {
            NodeFixture.unregisterOperatorForType(operator, T);
        }
        for (String id : List.of("name=p version=1", "name=p version=2", "name=r version=1"))
        {
            NodeFixture.deactivateAndRemove("type=" + T + " " + id);
        }
    }

    @Test
    void versionOperatorsThenNameOperatorsOfTheLatestGetTheActivatedArtifact() throws Exception
    {
        // The version operator is pinned to p/1 exactly, while the name operator is registered
        // with LATEST_VERSION and so follows whichever p version is activated as latest.
        StreamingNotifier version = operator("version", "p", "1");
        StreamingNotifier name = operator("name", "p", ArtifactDescriptor.LATEST_VERSION);
        runCompleted("load artifact type=" + T + " name=p version=1 source=one");
        runCompleted("load artifact type=" + T + " name=p version=2 source=two");
        String one = T + "/p/1 data=one";
        String two = T + "/p/2 data=two";

        // With latest=false only the operator pinned to version 1 takes part: it gets
        // validateActivation then activated, with no earlier artifact ("replacing none"), and it
        // is the only PASS row.
        Outcome first = runCompleted("activate artifact type=" + T + " name=p version=1 latest=false");
        assertEquals(List.of("Node Name", "Engine", "Operator", "Status", "Error Message"), first.getColumns());
        assertEquals(List.of(List.of(NODE, ENGINE, "default.version", "PASS", "")), first.getRows());
        assertEquals(List.of("validateActivation " + one + " replacing none", "activated " + one + " replacing none"),
                version.m_calls);
        // The streamed bytes are the source text given at load time.
        assertEquals(List.of("one"), version.m_streamed);
        assertEquals(List.of(), name.m_calls);

        // Activating version 1 again, now as latest, reaches only the name operator; the version
        // operator's call count stays at 2, as checked below.
        assertEquals(List.of(List.of(NODE, ENGINE, "default.name", "PASS", "")),
                runCompleted("activate artifact type=" + T + " name=p version=1 latest=true").getRows());
        // Making version 2 the latest passes the previous latest, p/1, to the name operator as the
        // artifact being replaced, in both validateActivation and activated.
        runCompleted("activate artifact type=" + T + " name=p version=2 latest=true");
        assertEquals(List.of("validateActivation " + one + " replacing none", "activated " + one + " replacing none",
                "validateActivation " + two + " replacing " + one, "activated " + two + " replacing " + one), name.m_calls);
        assertEquals(List.of("one", "two"), name.m_streamed);
        assertEquals(2, version.m_calls.size());
        // Columns 2, 4 and 5 of a display row are Version, State and Latest: both versions stay
        // ACTIVE but only 2 is latest. A set is compared because the row order is not asserted.
        assertEquals(Set.of(List.of("1", "ACTIVE", "false"), List.of("2", "ACTIVE", "true")), Set.copyOf(
                runCompleted("display artifact type=" + T + " name=p").getRows().stream().map(r -> List.of(r.get(2), r.get(4), r.get(5))).toList()));

        // Activating an artifact that is already the active latest still completes, with one PASS
        // row whose node, engine and operator cells are empty and whose message says it is already
        // active.
        assertEquals(List.of(List.of("", "", "", "PASS", "Artifact type=" + T + " name=p version=2 is already active")),
                runCompleted("activate artifact type=" + T + " name=p version=2 latest=true").getRows());
    }

    @Test
    void oneRejectingNotifierBlocksTheActivationForEveryOperator() throws Exception
    {
        // Two operators are registered for r/1; setting m_reject on the second makes it refuse
        // with that text.
        StreamingNotifier accepting = operator("accepting", "r", "1");
        operator("rejecting", "r", "1").m_reject = "not now";
        runCompleted("load artifact type=" + T + " name=r version=1 source=data");

        // Sets are compared because the order of rows across operators is not fixed by the test;
        // the refusing operator's text appears as its error message.
        assertEquals(Set.of(List.of(NODE, ENGINE, "default.accepting", "PASS", ""),
                List.of(NODE, ENGINE, "default.rejecting", "FAIL", "not now")),
                Set.copyOf(runCompleted("activate artifact type=" + T + " name=r version=1").getRows()));
        // The accepting operator only ever saw validateActivation: once one validation fails,
        // activated reaches no operator and display still reports the artifact as INACTIVE.
        assertEquals(List.of("validateActivation " + T + "/r/1 data=data replacing none"), accepting.m_calls);
        assertEquals("INACTIVE", runCompleted("display artifact type=" + T + " name=r").getRows().get(0).get(4));
    }

    @Test
    void activatingAnArtifactThatWasNotLoadedFails()
    {
        // run is used instead of runCompleted because a FAILED outcome is expected; the message
        // names the node.
        Outcome outcome = NodeFixture.run("activate artifact type=" + T + " name=missing version=1");
        assertEquals(Outcome.Status.FAILED, outcome.getStatus());
        assertEquals("Artifact type=" + T + " name=missing version=1 does not exist on node " + NODE, outcome.getMessage());
    }

    /**
     * Registers the notifier as "default." + operator for T/name/version and records that name for
     * cleanUp; version may be LATEST_VERSION to follow the latest.
     */
    private static StreamingNotifier operator(String operator, String name, String version) throws Exception
    {
        StreamingNotifier notifier = new StreamingNotifier();
        OPERATORS.add("default." + operator);
        ExampleNode.registerOperator("default." + operator, new ArtifactDescriptor(T, name, version), notifier);
        return notifier;
    }

    /** Also reads the activated artifact's input stream, which is open only during the call. */
    private static final class StreamingNotifier extends RecordingNotifier
    {
        final List<String> m_streamed = new ArrayList<>();

        @Override
        public void activated(Artifact activatedArtifact, Artifact archivedArtifact)
        {
            try
            {
                // new String(byte[]) decodes with the platform default charset; a read failure is
                // recorded as text rather than thrown, so it shows up in the m_streamed
                // assertions.
                m_streamed.add(new String(activatedArtifact.getInputStream().readAllBytes()));
            }
            catch (IOException exception)
            {
                m_streamed.add(exception.toString());
            }
            // The superclass is called after the read, so the recorded calls still include the
            // activated entry.
            super.activated(activatedArtifact, archivedArtifact);
        }
    }
}
