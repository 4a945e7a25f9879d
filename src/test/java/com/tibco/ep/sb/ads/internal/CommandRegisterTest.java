/*
 * Exercises the register artifact administration command against a node started once per JVM,
 * checking three things: the command's result rows, the callbacks a RecordingNotifier receives,
 * and the operator's registrations read back in a transaction. The tests share one artifact type
 * and two operator names, so cleanUp runs after all of them. It removes each operator's
 * registrations and notifier, deletes any OverriddenRegistration a register left without a
 * restore, and deactivates and removes every artifact the tests loaded. Commands are plain
 * strings, so failures are checked by their exact message text.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.management.Administration.Outcome;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.example.ExampleNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.tibco.ep.sb.ads.internal.NodeFixture.runCompleted;
import static com.tibco.ep.sb.ads.internal.NodeFixture.runFailed;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The register command: action=register replaces the operator's registration with an
 * administrator one and delivers the active artifact, action=restore puts the operator's own
 * back, and the failures.
 */
class CommandRegisterTest
{
    /**
     * The artifact type, also used as the operator suffix; a per-class value keeps this class's
     * artifacts and registrations apart from other test classes on the same node.
     */
    private static final String T = "cmdregister";
    private static final String OPERATOR = "default." + T;
    private static final String OTHER_OPERATOR = OPERATOR + ".other";
    /**
     * Node and engine names come from system properties of the test JVM; they appear as the first
     * two columns of command result rows and key engine-scoped records.
     */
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
        // Both operators are cleaned because either test may leave its operator registered, and a
        // failing test may stop before its own cleanup.
        for (String operator : List.of(OPERATOR, OTHER_OPERATOR))
        {
            NodeFixture.unregisterOperatorForType(operator, T);
            NodeFixture.inTransaction(() -> {
                // An override exists only while a register has not been undone by a restore, as
                // after the second test; null means there is nothing to delete.
                OverriddenRegistration override = OverriddenRegistration.get(ENGINE, operator, T);
                if (override != null)
                {
                    ManagedObject.delete(override);
                }
                return null;
            });
        }
        // alpha is never loaded, only named in a registration, so it needs no removal.
        for (String name : List.of("beta", "gamma", "delta"))
        {
            // Outcomes are not checked, so an artifact a failed test never loaded does not make
            // cleanup fail.
            NodeFixture.deactivateAndRemove("type=" + T + " name=" + name + " version=1");
        }
    }

    @Test
    void registerReplacesAndDeliversThenRestorePutsTheOperatorsRegistrationBack() throws Exception
    {
        RecordingNotifier notifier = new RecordingNotifier();
        // alpha/1 is never loaded, so this registration stays PENDING, which is what the restore
        // later puts back.
        ExampleNode.registerOperator(OPERATOR, new ArtifactDescriptor(T, "alpha", "1"), notifier);
        runCompleted("load artifact type=" + T + " name=beta version=1 source=b");
        runCompleted("activate artifact type=" + T + " name=beta version=1");

        // The command is given operator=T, yet the test expects the row to report OPERATOR
        // (default.cmdregister), so the short name resolves to the registered operator. The row
        // holds node, engine, operator, PASS and an empty message.
        Outcome register = runCompleted("register artifact operator=" + T + " type=" + T + " name=beta version=1");
        assertEquals(List.of(List.of(NODE, ENGINE, OPERATOR, "PASS", "")), register.getRows());
        // The current artifact is "none" in both callbacks because nothing was delivered to this
        // notifier before the register.
        assertEquals(List.of("validateActivation " + T + "/beta/1 data=b replacing none",
                "activated " + T + "/beta/1 data=b replacing none"), notifier.m_calls);
        // Only one registration is listed, so the administrator one replaces the operator's
        // instead of sitting beside it.
        assertEquals(List.of("beta/1 ADMINISTRATOR ACTIVE"), registrations());

        // restore takes neither a name nor a version; the third test shows that either one is
        // rejected.
        runCompleted("register artifact operator=" + OPERATOR + " type=" + T + " action=restore");
        assertEquals(List.of("alpha/1 OPERATOR PENDING"), registrations());
        // Only the last callback is checked: restoring a PENDING registration must withdraw beta
        // from the notifier.
        assertEquals("deactivated " + T + "/beta/1 data=b", notifier.m_calls.get(notifier.m_calls.size() - 1));
    }

    @Test
    void registerToAnotherArtifactOfTheSameVersionDeliversItInPlaceOfTheHeldOne() throws Exception
    {
        // The notifier is registered for gamma/1 before gamma is loaded, so activating gamma
        // delivers it and the notifier holds gamma when register runs.
        RecordingNotifier notifier = NodeFixture.registerRecorder(OTHER_OPERATOR, T, "gamma", "1", false);
        runCompleted("load artifact type=" + T + " name=gamma version=1 source=g");
        runCompleted("activate artifact type=" + T + " name=gamma version=1");
        runCompleted("load artifact type=" + T + " name=delta version=1 source=d");
        runCompleted("activate artifact type=" + T + " name=delta version=1");
        // Clearing the calls leaves only the callbacks caused by the register for the assertion
        // below.
        notifier.m_calls.clear();

        Outcome register = runCompleted("register artifact operator=" + OTHER_OPERATOR + " type=" + T + " name=delta version=1");
        assertEquals(List.of(List.of(NODE, ENGINE, OTHER_OPERATOR, "PASS", "")), register.getRows());
        // The held gamma/1 is reported as the artifact being replaced; no deactivation of gamma
        // comes first.
        assertEquals(List.of("validateActivation " + T + "/delta/1 data=d replacing " + T + "/gamma/1 data=g",
                "activated " + T + "/delta/1 data=d replacing " + T + "/gamma/1 data=g"), notifier.m_calls);
    }

    @Test
    void registerFailsForAnOperatorWithoutANotifierAndForRejectedParameters()
    {
        String noNotifier = "Operator nobody does not exist or does not have an artifact notifier installed for artifact type " + T;
        runFailed("register artifact operator=nobody type=" + T + " name=beta", noNotifier);
        runFailed("register artifact operator=nobody type=" + T + " action=restore", noNotifier);
        runFailed("register artifact operator=nobody type=" + T, "the name parameter must be set");
        runFailed("register artifact operator=nobody type=" + T + " name=beta action=restore",
                "the name parameter cannot be set when action=restore");
        runFailed("register artifact operator=nobody type=" + T + " version=1 action=restore",
                "the version parameter cannot be set when action=restore");
    }

    /** The operator's registrations as name/version creator state. */
    private static List<String> registrations() throws Exception
    {
        return NodeFixture.inTransaction(() -> {
            List<String> found = new ArrayList<>();
            // A read lock is enough because the rows are only read; the lock is held until
            // inTransaction's transaction ends.
            for (ArtifactRegistration reg : ArtifactRegistration.getForOperatorAndType(OPERATOR, T, LockMode.READLOCK))
            {
                found.add(reg.getArtifactName() + "/" + reg.getArtifactVersion() + " " + reg.getCreator() + " " + reg.getState());
            }
            return found;
        });
    }
}
