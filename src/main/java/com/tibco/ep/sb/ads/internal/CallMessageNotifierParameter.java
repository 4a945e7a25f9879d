package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.sb.ads.ArtifactMessage;

/**
 * Holder for propagating a message from the ArtifactNotifier across nodes of the same domain.
 */
class CallMessageNotifierParameter extends DirectedTargetParameter
{
    /**
     * Constructor.
     *
     * @param operatorName The name of the notifier's operator name on which the message is fired.
     * @param artifactMessage The message encapsulating the other details of the message transaction
     */
    CallMessageNotifierParameter(String operatorName, ArtifactMessage artifactMessage)
    {
        // Copies only strings and the severity enum out of ArtifactMessage, so this parameter
        // holds plain values to send to another node.
        m_operatorName = operatorName;
        m_artifactType = artifactMessage.getType();
        m_artifactName = artifactMessage.getName();
        // The version is copied as given; the receiving target maps "" to "Latest".
        m_artifactVersion = artifactMessage.getVersion();
        m_messageCode = artifactMessage.getMessageCode();
        m_severity = artifactMessage.getSeverity();
        m_message = artifactMessage.getMessage();
        m_source = artifactMessage.getSource();
    }

    String getOperatorName()
    {
        return m_operatorName;
    }

    String getArtifactType()
    {
        return m_artifactType;
    }

    String getArtifactName()
    {
        return m_artifactName;
    }

    String getArtifactVersion()
    {
        return m_artifactVersion;
    }

    String getMessageCode()
    {
        return m_messageCode;
    }

    ArtifactMessage.Severity getSeverity()
    {
        return m_severity;
    }

    String getMessage()
    {
        return m_message;
    }

    String getSource()
    {
        return m_source;
    }

    private final String m_operatorName;

    private final String m_artifactType;

    private final String m_artifactName;

    private final String m_artifactVersion;

    private final String m_messageCode;

    private final ArtifactMessage.Severity m_severity;

    private final String m_message;

    private final String m_source;
}
