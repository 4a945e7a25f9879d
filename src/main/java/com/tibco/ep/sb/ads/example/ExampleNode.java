/*
 * Runs a single node from the command line from start to stop. It sets default node and engine
 * names, then starts the component by calling its notifier callback reflectively. It registers one
 * operator with a printing notifier for an artifact, waits for the service to start, and passes
 * each non-blank line of standard input to the administration command runner. At the end it runs
 * the two terminate callbacks. The order matters: the names come first, and the operator is
 * registered before the wait and the commands. Each callback and the registration run in their own
 * transaction, and a failure inside one is rethrown only after the transaction ends.
 */
package com.tibco.ep.sb.ads.example;

import com.kabira.platform.Transaction;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.Administration;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactMessage;
import com.tibco.ep.sb.ads.ArtifactNotifier;
import com.tibco.ep.sb.ads.OperatorArtifactManager;
import com.tibco.ep.sb.ads.internal.ArtifactService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Example node: does the platform runtime's part on the stand-in in stubs/. It starts the
 * component, plays one application operator, runs the engine's start-up wait, runs the
 * administration commands read from standard input (one a line, for example
 * {@code load artifact type=rules name=pricing version=1 source=hello}) and stops the node at the
 * end of input.
 * <p>
 * Usage: {@code ExampleNode [type/name[/version]]}, by default {@code rules/pricing} (any version).
 * </p>
 */
public final class ExampleNode
{
    /**
     * The operator that the example plays.
     */
    public static final String OPERATOR_NAME = "default.example";

    /**
     * Created by name through reflection in newInstance, which also opens a non-public no-argument
     * constructor.
     */
    private static final String COMPONENT_NOTIFIER = "com.tibco.ep.sb.ads.internal.ComponentNotifier";

    private ExampleNode()
    {
    }

    public static void main(String[] args) throws Exception
    {
        // These are only defaults, so a -D value given on the command line wins. They are set
        // before anything else runs, so every later read of the node or engine name sees a value.
        setPropertyIfUnset("com.kabira.platform.node.name", "A.example");
        setPropertyIfUnset("com.kabira.platform.engine.name", "System::administration");
        // Splitting with limit -1 keeps trailing empty pieces. The argument needs at least a type
        // and a name: "rules/pricing" gives [rules, pricing] and the version falls back to
        // LATEST_VERSION, while "rules/pricing/2" gives version 2.
        String[] artifact = (args.length > 0 ? args[0] : "rules/pricing").split("/", -1);

        Notifier component = startNode();

        ArtifactDescriptor descriptor = new ArtifactDescriptor(artifact[0], artifact[1],
                artifact.length > 2 ? artifact[2] : ArtifactDescriptor.LATEST_VERSION);
        registerOperator(OPERATOR_NAME, descriptor, new PrintingNotifier());
        // The engine's start-up wait runs with the operator already registered, so its notifier is
        // in place before any command is read. The wait has a ten-second limit.
        ArtifactService.getArtifactService().artifactWait(10, TimeUnit.SECONDS);

        runCommands();
        stopNode(component);
    }

    /**
     * Creates the component notifier by name and calls its preConfigurationInitialize in a
     * transaction, as the runtime does when the component starts.
     *
     * @return the component notifier
     * @throws Exception if the component does not start
     */
    public static Notifier startNode() throws Exception
    {
        Notifier component = (Notifier) newInstance(COMPONENT_NOTIFIER);
        callback(component, "preConfigurationInitialize");
        return component;
    }

    /**
     * Stops the node as the runtime does: preApplicationConfigurationTerminate, then
     * postConfigurationTerminate.
     *
     * @param component the component notifier
     * @throws Exception if a callback fails
     */
    public static void stopNode(Notifier component) throws Exception
    {
        // The terminate callbacks run in the runtime's order, each in its own transaction. If the
        // first one throws, the second is not called.
        callback(component, "preApplicationConfigurationTerminate");
        callback(component, "postConfigurationTerminate");
    }

    /**
     * Plays an application operator: installs its notifier for the artifact's type and registers
     * it for the artifact, in one transaction.
     *
     * @param operatorName the operator
     * @param descriptor the artifact it wants
     * @param notifier its notifier
     * @throws ArtifactException if the registration is refused
     */
    public static void registerOperator(String operatorName, ArtifactDescriptor descriptor, ArtifactNotifier notifier)
        throws ArtifactException
    {
        OperatorArtifactManager operator = OperatorArtifactManager.getOperatorArtifactManager(operatorName);
        // run may throw only Rollback, so a refused registration is stored here and rethrown after
        // execute returns.
        ArtifactException[] failure = new ArtifactException[1];
        new Transaction("ExampleNode.registerOperator")
        {
            @Override
            protected void run() throws Rollback
            {
                operator.registerArtifactNotifier(descriptor.getType(), notifier);
                try
                {
                    operator.registerForArtifact(descriptor);
                }
                catch (ArtifactException exception)
                {
                    failure[0] = exception;
                }
            }
        }.execute();
        if (failure[0] != null)
        {
            throw failure[0];
        }
    }

    private static void runCommands()
    {
        // Closing the reader also closes System.in. A read or command failure prints its stack
        // trace and ends the loop, and main still stops the node afterwards.
        try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = input.readLine()) != null)
            {
                // Blank lines are skipped. Other lines are trimmed both for the echo and for the
                // command, so surrounding spaces never reach Administration.run.
                if (!line.isBlank())
                {
                    System.out.println("> " + line.trim());
                    System.out.println(Administration.run(line.trim()));
                }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static Object newInstance(String className) throws Exception
    {
        // getDeclaredConstructor finds the no-argument constructor whatever its access, and
        // setAccessible lets a non-public one be called.
        java.lang.reflect.Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void callback(Notifier component, String name) throws Exception
    {
        // Calling getDeclaredMethod on Notifier itself, with no parameters, finds the callback
        // even when it is protected; setAccessible opens it for invoke.
        Method method = Notifier.class.getDeclaredMethod(name);
        method.setAccessible(true);
        // An exception thrown by the callback arrives wrapped in InvocationTargetException, which
        // is a ReflectiveOperationException. It is held here and rethrown once the transaction has
        // ended, and its cause is the callback's own failure.
        Exception[] failure = new Exception[1];
        new Transaction("ExampleNode." + name)
        {
            @Override
            protected void run() throws Rollback
            {
                try
                {
                    method.invoke(component);
                }
                catch (ReflectiveOperationException exception)
                {
                    failure[0] = exception;
                }
            }
        }.execute();
        if (failure[0] != null)
        {
            throw failure[0];
        }
    }

    private static void setPropertyIfUnset(String name, String value)
    {
        if (System.getProperty(name) == null)
        {
            System.setProperty(name, value);
        }
    }

    /**
     * The example operator's notifier: prints each callback with the artifact's data.
     */
    static final class PrintingNotifier implements ArtifactNotifier
    {
        @Override
        public void validateActivation(Artifact currentArtifact, Artifact newArtifact)
        {
            System.out.println("operator: validateActivation " + describe(newArtifact) + " replacing " + describe(currentArtifact));
        }

        @Override
        public void activated(Artifact activatedArtifact, Artifact archivedArtifact)
        {
            System.out.println("operator: activated " + describe(activatedArtifact) + " replacing " + describe(archivedArtifact));
        }

        @Override
        public void validateDeactivation(Artifact artifact)
        {
            System.out.println("operator: validateDeactivation " + describe(artifact));
        }

        @Override
        public void deactivated(Artifact deactivatedArtifact)
        {
            System.out.println("operator: deactivated " + describe(deactivatedArtifact));
        }

        @Override
        public void message(ArtifactMessage artifactMessage)
        {
            System.out.println("operator: message " + artifactMessage);
        }

        private static String describe(Artifact artifact)
        {
            // Null prints as "nothing"; otherwise the type, name, version and data are printed in
            // that order.
            return artifact == null ? "nothing" : "type=" + artifact.getType() + " name=" + artifact.getName()
                    + " version=" + artifact.getVersion() + " data=" + artifact.getData();
        }
    }
}
