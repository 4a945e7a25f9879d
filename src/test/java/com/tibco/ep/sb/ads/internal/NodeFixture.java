/*
 * Gives the integration tests one place to start the node, run administration commands with status
 * assertions, and run work inside a platform transaction. start and stop share s_component under
 * synchronization, so every test class can call start and the node comes up only once per JVM. The
 * register, unregister and engine-state helpers all go through inTransaction, which carries a
 * result or exception out of the transaction. EngineStateKept pairs with setEngineState, saving
 * the engine's started flag and wait timeout before a class and writing them back after it.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.Transaction;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.Administration;
import com.kabira.platform.management.Administration.Outcome;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.OperatorArtifactManager;
import com.tibco.ep.sb.ads.example.ExampleNode;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Starts the node once a JVM, as the example starts it, and runs what the tests need in the ways
 * the runtime does.
 */
final class NodeFixture
{
    private static final String ENGINE = System.getProperty("com.kabira.platform.engine.name");
    /**
     * Non-null exactly while the node started by start is running; stop clears it so that a later
     * start starts the node again.
     */
    private static Notifier s_component;

    private NodeFixture()
    {
    }

    static synchronized void start() throws Exception
    {
        // Later calls return at once, so each test class's @BeforeAll can call start without
        // restarting a node other classes are using.
        if (s_component == null)
        {
            s_component = ExampleNode.startNode();
        }
    }

    static synchronized void stop() throws Exception
    {
        ExampleNode.stopNode(s_component);
        s_component = null;
    }

    /**
     * Runs one administration command line through the management side of the stand-in.
     */
    static Outcome run(String line)
    {
        return Administration.run(line);
    }

    /**
     * Runs one command line and asserts that it completed; a failure names the line and its message.
     */
    static Outcome runCompleted(String line)
    {
        Outcome outcome = run(line);
        // The assertion message carries the command line and the outcome's message, so a failure
        // shows which command failed and why.
        assertEquals(Outcome.Status.COMPLETED, outcome.getStatus(), line + ": " + outcome.getMessage());
        return outcome;
    }

    /**
     * Runs one command line and asserts that it failed with the message.
     */
    static void runFailed(String line, String message)
    {
        Outcome outcome = run(line);
        // The command line is the assertion message, and the expected message must match exactly.
        assertEquals(Outcome.Status.FAILED, outcome.getStatus(), line);
        assertEquals(message, outcome.getMessage(), line);
    }

    /**
     * The rows of {@code display artifact type=...}, which must complete.
     */
    static List<List<String>> displayRows(String type)
    {
        // Same check as runCompleted, but only the rows are returned; a failure reports the
        // outcome's message.
        Outcome outcome = run("display artifact type=" + type);
        assertEquals(Outcome.Status.COMPLETED, outcome.getStatus(), outcome.getMessage());
        return outcome.getRows();
    }

    /**
     * Deactivates then removes an artifact, named as the commands name it ({@code type=t name=n
     * version=v}), whatever its state; the outcomes are not checked.
     */
    static void deactivateAndRemove(String artifact)
    {
        // Deactivation comes first because remove is refused while an artifact is ACTIVE.
        run("deactivate artifact " + artifact);
        run("remove artifact " + artifact);
    }

    /**
     * Removes the operator's registrations for the artifacts, then its notifier for their type.
     */
    static void unregisterOperator(String operator, ArtifactDescriptor... artifacts) throws Exception
    {
        // Every unregister runs in one transaction; an exception thrown by any of them comes out
        // of inTransaction.
        inTransaction(() -> {
            OperatorArtifactManager op = OperatorArtifactManager.getOperatorArtifactManager(operator);
            for (ArtifactDescriptor artifact : artifacts)
            {
                op.unregisterForArtifact(artifact);
            }
            // At least one descriptor is required: the notifier's type comes from the first one,
            // so all of them are taken to share that type.
            return op.unregisterArtifactNotifier(artifacts[0].getType());
        });
    }

    /**
     * Removes every registration of the operator for the type, then its notifier for the type.
     */
    static void unregisterOperatorForType(String operator, String type) throws Exception
    {
        inTransaction(() -> {
            // Registrations are removed before the notifier, in the same transaction.
            ArtifactService.getArtifactService().unregisterForArtifactType(operator, type);
            return OperatorArtifactManager.getOperatorArtifactManager(operator).unregisterArtifactNotifier(type);
        });
    }

    /**
     * Registers a new recording notifier as the operator's, for type/name/version, required at
     * start-up or not.
     */
    static RecordingNotifier registerRecorder(String operator, String type, String name, String version,
            boolean requiredAtStartup) throws Exception
    {
        RecordingNotifier notifier = new RecordingNotifier();
        ArtifactDescriptor descriptor = new ArtifactDescriptor(type, name, version);
        // The flag must be set before registerOperator, which takes the descriptor as it stands.
        descriptor.setRequiredAtStartup(requiredAtStartup);
        ExampleNode.registerOperator(operator, descriptor, notifier);
        return notifier;
    }

    /**
     * Whether this engine has started, that is whether its start-up wait is over.
     */
    static boolean engineStarted() throws Exception
    {
        return inTransaction(() -> ArtifactService.isStarted(ENGINE));
    }

    /**
     * This engine's start-up wait timeout in milliseconds.
     */
    static long engineWaitTimeout() throws Exception
    {
        return inTransaction(() -> ArtifactService.EngineState.get(ENGINE).getArtifactWaitTimeoutMilliseconds());
    }

    /**
     * Sets whether this engine has started and its start-up wait timeout, to start a test afresh or
     * to put back what {@link #engineStarted()} and {@link #engineWaitTimeout()} read.
     */
    static void setEngineState(boolean started, long timeoutMilliseconds) throws Exception
    {
        inTransaction(() -> {
            ArtifactService.EngineState state = ArtifactService.EngineState.get(ENGINE);
            state.setStarted(started);
            state.setArtifactWaitTimeoutMilliseconds(timeoutMilliseconds, TimeUnit.MILLISECONDS);
            return null;
        });
    }

    /**
     * Runs a call in a transaction and returns its result; an exception out of it is rethrown.
     */
    static <T> T inTransaction(Callable<T> call) throws Exception
    {
        // Single-element arrays let the anonymous Transaction write the result and exception back,
        // since it can only capture effectively final locals.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        new Transaction("test")
        {
            @Override
            protected void run()
            {
                // run() declares no checked exceptions, so any Exception from the call is stored
                // and rethrown below instead of escaping here. An Error is not caught.
                try
                {
                    result[0] = call.call();
                }
                catch (Exception exception)
                {
                    failure[0] = exception;
                }
            }
        }.execute();
        // The stored exception is rethrown only after execute has returned, outside the
        // transaction.
        if (failure[0] != null)
        {
            throw failure[0];
        }
        // The cast is unchecked but holds, because result[0] was set only from call.call(), whose
        // type is T; it is null when the call returned null.
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /**
     * For a test class that changes this engine's start-up state: starts the node and keeps the
     * engine's started flag and wait timeout before the class, and puts them back after it.
     */
    static final class EngineStateKept implements BeforeAllCallback, AfterAllCallback
    {
        /**
         * The values beforeAll read, written back by afterAll.
         */
        private boolean m_started;
        private long m_timeout;

        @Override
        public void beforeAll(ExtensionContext context) throws Exception
        {
            // The node must be running before the engine state can be read in a transaction.
            start();
            m_started = engineStarted();
            m_timeout = engineWaitTimeout();
        }

        @Override
        public void afterAll(ExtensionContext context) throws Exception
        {
            setEngineState(m_started, m_timeout);
        }

        /**
         * Marks the engine not yet started, with the wait timeout kept before the class.
         */
        void notStarted() throws Exception
        {
            // Only the started flag is reset; keeping the saved timeout means each test starts
            // from the class's original timeout.
            setEngineState(false, m_timeout);
        }
    }
}
