/*
 * Implements ArtifactNotifier for tests by appending one line per callback to m_calls, in arrival
 * order, and keeping each message object in m_messages. The lists are CopyOnWriteArrayList and
 * m_reject is volatile, so callbacks on a platform thread and reads, clears or settings by the
 * test thread can mix. When m_reject is set, both validation callbacks throw an ArtifactException
 * carrying that text.
 */
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactMessage;
import com.tibco.ep.sb.ads.ArtifactNotifier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An operator's notifier that records each callback as a line, for example
 * {@code activated rules/pricing/1 data=hello replacing none}; it rejects validations while
 * {@link #m_reject} is set.
 */
class RecordingNotifier implements ArtifactNotifier
{
    /**
     * Tests assert on these lines and may clear them to ignore earlier deliveries.
     */
    final List<String> m_calls = new CopyOnWriteArrayList<>();
    final List<ArtifactMessage> m_messages = new CopyOnWriteArrayList<>();
    /**
     * Null accepts every validation; any other value becomes the rejection message.
     */
    volatile String m_reject;

    @Override
    public void validateActivation(Artifact currentArtifact, Artifact newArtifact) throws ArtifactException
    {
        // The new artifact is written before the current one, so the line reads in delivery order.
        m_calls.add("validateActivation " + describe(newArtifact) + " replacing " + describe(currentArtifact));
        // The call is recorded before a possible rejection, so rejected validations still appear
        // in m_calls.
        rejectIfSet();
    }

    @Override
    public void activated(Artifact activatedArtifact, Artifact archivedArtifact)
    {
        m_calls.add("activated " + describe(activatedArtifact) + " replacing " + describe(archivedArtifact));
    }

    @Override
    public void validateDeactivation(Artifact artifact) throws ArtifactException
    {
        m_calls.add("validateDeactivation " + describe(artifact));
        rejectIfSet();
    }

    @Override
    public void deactivated(Artifact deactivatedArtifact)
    {
        m_calls.add("deactivated " + describe(deactivatedArtifact));
    }

    @Override
    public void message(ArtifactMessage artifactMessage)
    {
        m_messages.add(artifactMessage);
        // The message is kept both whole and as a line, so tests can check it either way.
        m_calls.add("message " + artifactMessage.getMessage());
    }

    private void rejectIfSet() throws ArtifactException
    {
        if (m_reject != null)
        {
            throw new ArtifactException(m_reject);
        }
    }

    static String describe(Artifact artifact)
    {
        // A null artifact, as when nothing is being replaced, prints as "none", which is the form
        // the tests expect.
        return artifact == null ? "none" : artifact.getType() + "/" + artifact.getName() + "/"
                + artifact.getVersion() + " data=" + artifact.getData();
    }
}
