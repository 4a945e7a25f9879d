/*
 * Exercises OperatorArtifactManager on a started node, with every call made inside
 * NodeFixture.inTransaction. The helpers notifier and registration each wrap one manager call in
 * its own transaction, so a test can interleave set-up, assertions and clean-up. A notifier is
 * installed for an operator and type before any registration is made, because registerForArtifact
 * rejects a type whose operator has no notifier. Each test uses its own operator name and removes
 * its notifier and registration in finally, which leaves the node shared through NodeFixture.start
 * as it was found.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.LockMode;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.OperatorArtifactManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * OperatorArtifactManager as an operator uses it. Lambdas in these classes capture only strings,
 * descriptors and notifiers: a service class in a lambda's signature is loaded at test discovery,
 * before the stand-in's weaver, which then misses classes (see the report of issue 4).
 */
class ServiceOperatorTest
{
    /**
     * Registrations and wait sprites are looked up per engine, so the checks below filter on this
     * engine's name.
     */
    private static final String ENGINE = System.getProperty("com.kabira.platform.engine.name");

    @BeforeAll
    static void start() throws Exception
    {
        NodeFixture.start();
    }

    /**
     * All four calls run in one transaction. Registering returns the notifier it replaced (null
     * the first time, then first). Unregistering returns the notifier it removed, and null once
     * none is left.
     */
    @Test
    void notifierRegistrationReturnsTheReplacedAndTheRemovedNotifier() throws Exception
    {
        RecordingNotifier first = new RecordingNotifier();
        RecordingNotifier second = new RecordingNotifier();
        NodeFixture.inTransaction(() -> {
            OperatorArtifactManager op = OperatorArtifactManager.getOperatorArtifactManager("svcop.notify");
            assertNull(op.registerArtifactNotifier("svcop", first));
            assertSame(first, op.registerArtifactNotifier("svcop", second));
            assertSame(second, op.unregisterArtifactNotifier("svcop"));
            assertNull(op.unregisterArtifactNotifier("svcop"));
            return null;
        });
    }

    @Test
    void registerForArtifactRejectsIncompleteDescriptorsAndTypesWithoutNotifier() throws Exception
    {
        // Each row holds type, name, version and the expected message. The last row is a complete
        // descriptor whose type, svcopx, has no notifier.
        String[][] cases = {
            {"", "a", "1", "The type attribute must be set to a non-empty value when registering for an artifact."},
            {"svcop", "", "1", "The name attribute must be set to a non-empty value when registering for an artifact."},
            {"svcop", "a", null, "The version attribute cannot be null registering for an artifact."},
            {"svcopx", "a", "1", "Operator svcop.reject does not have an artifact notifier installed for artifact type svcopx"},
        };
        // Only type svcop gets a notifier, so the svcopx row fails for lack of one, while the
        // other rows carry type svcop or differ from it only in a blank or null attribute.
        notifier("svcop.reject", new RecordingNotifier());
        try
        {
            for (String[] c : cases)
            {
                ArtifactException e = assertThrows(ArtifactException.class,
                    () -> registration("svcop.reject", new ArtifactDescriptor(c[0], c[1], c[2]), true));
                assertEquals(c[3], e.getMessage());
            }
            // No registration for svcop.reject may remain on this engine, which shows that a
            // rejected call leaves nothing behind.
            assertFalse(NodeFixture.inTransaction(() -> {
                for (ArtifactRegistration reg : ArtifactRegistration.getForEngine(ENGINE, LockMode.READLOCK))
                {
                    if (reg.getOperatorName().equals("svcop.reject"))
                    {
                        return true;
                    }
                }
                return false;
            }));
        }
        finally
        {
            notifier("svcop.reject", null);
        }
    }

    @Test
    void unregisterForArtifactRemovesTheRegistrationAndItsStartupWait() throws Exception
    {
        ArtifactDescriptor descriptor = new ArtifactDescriptor("svcop", "w", "1");
        // A descriptor that is required at startup also creates a wait sprite for its type, and
        // the assertion on spritesExist checks for it.
        descriptor.setRequiredAtStartup(true);
        notifier("svcop.wait", new RecordingNotifier());
        try
        {
            registration("svcop.wait", descriptor, true);
            assertTrue(NodeFixture.inTransaction(() -> ArtifactService.getArtifactService()
                    .getArtifactRegistration("svcop.wait", descriptor) != null));
            assertTrue(NodeFixture.inTransaction(() -> ArtifactWaitSprite.spritesExist(ENGINE, "svcop")));
            registration("svcop.wait", descriptor, false);
            assertFalse(NodeFixture.inTransaction(() -> ArtifactService.getArtifactService()
                    .getArtifactRegistration("svcop.wait", descriptor) != null));
            // Unregistering the descriptor removes both the registration and the type's wait
            // sprite.
            assertFalse(NodeFixture.inTransaction(() -> ArtifactWaitSprite.spritesExist(ENGINE, "svcop")));
        }
        finally
        {
            // This runs even after the unregister above, so unregistering a descriptor that has no
            // registration must not throw, or the test fails here.
            registration("svcop.wait", descriptor, false);
            notifier("svcop.wait", null);
        }
    }

    /** Installs the operator's notifier for type svcop, or removes it when null. */
    private static void notifier(String operator, RecordingNotifier notifier) throws Exception
    {
        NodeFixture.inTransaction(() -> {
            OperatorArtifactManager op = OperatorArtifactManager.getOperatorArtifactManager(operator);
            // The previous notifier that is returned is discarded; inTransaction needs a
            // value-returning lambda.
            return notifier == null ? op.unregisterArtifactNotifier("svcop") : op.registerArtifactNotifier("svcop", notifier);
        });
    }

    /**
     * Registers the descriptor when register is true, otherwise unregisters it, in a transaction
     * of its own. It returns null only because inTransaction expects a result.
     */
    private static void registration(String operator, ArtifactDescriptor descriptor, boolean register) throws Exception
    {
        NodeFixture.inTransaction(() -> {
            OperatorArtifactManager op = OperatorArtifactManager.getOperatorArtifactManager(operator);
            if (register)
            {
                op.registerForArtifact(descriptor);
            }
            else
            {
                op.unregisterForArtifact(descriptor);
            }
            return null;
        });
    }
}
