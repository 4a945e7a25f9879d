/*
 * Registers two operators for artifact a of type cmdnotify, one for the latest (empty version) and
 * one for version 1, then sends notify commands and checks which notifier recorded each message.
 * describe flattens each recorded message into one space-separated string of type, name, version,
 * code, severity, text and source so whole messages compare at once. cleanUp unregisters both
 * operators using the same names and descriptors.
 */
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactMessage;
import com.tibco.ep.sb.ads.example.ExampleNode;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.tibco.ep.sb.ads.internal.NodeFixture.runCompleted;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The notify command: the operators registered for the artifact's version (by default the
 * latest, that is no version) get message(...) with its code, severity, text and source.
 */
class CommandNotifyTest
{
    private static final String T = "cmdnotify";

    @BeforeAll
    static void start() throws Exception
    {
        NodeFixture.start();
    }

    @AfterAll
    static void cleanUp() throws Exception
    {
        // The empty version and "1" give the operators default.cmdnotify and default.cmdnotify1.
        for (String version : List.of("", "1"))
        {
            NodeFixture.unregisterOperator(op(version), new ArtifactDescriptor(T, "a", version));
        }
    }

    @Test
    void notifyDeliversTheMessageToTheOperatorsRegisteredForTheVersion() throws Exception
    {
        RecordingNotifier latest = new RecordingNotifier();
        RecordingNotifier versioned = new RecordingNotifier();
        ExampleNode.registerOperator(op(""), new ArtifactDescriptor(T, "a", ""), latest);
        ExampleNode.registerOperator(op("1"), new ArtifactDescriptor(T, "a", "1"), versioned);

        // With no version given, only the operator registered for the latest receives the message,
        // and its version reads "Latest".
        runCompleted("notify artifact type=" + T + " name=a messagecode=C7 severity=INFO message=\"check this\" source=tester");
        assertEquals(List.of(T + " a Latest C7 INFO check this tester"), describe(latest.m_messages));
        assertEquals(List.of(), versioned.m_messages);

        runCompleted("notify artifact type=" + T + " name=a version=1 severity=TRACE message=bad");
        // The unset message code and source come back as empty strings: the code leaves two spaces
        // between "1" and "TRACE", and the source leaves a trailing space.
        assertEquals(List.of(T + " a 1  TRACE bad "), describe(versioned.m_messages));
        // The latest operator still holds only its first message.
        assertEquals(1, latest.m_messages.size());
    }

    private static String op(String version)
    {
        return "default." + T + version;
    }

    private static List<String> describe(List<ArtifactMessage> messages)
    {
        // String.join places one space between the fields, including any that are empty.
        return messages.stream().map(m -> String.join(" ", m.getType(), m.getName(), m.getVersion(),
                m.getMessageCode(), m.getSeverity().toString(), m.getMessage(), m.getSource())).toList();
    }
}
