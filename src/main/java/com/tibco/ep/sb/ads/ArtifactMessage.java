package com.tibco.ep.sb.ads;

/**
 * Class allowing messages to be reported by the notifier.
 * The getSource() method returns a string that identifies the source.
 */
public class ArtifactMessage {

    /** Artifact message severity. */
    public enum Severity {ERROR, WARN, INFO, DEBUG, TRACE}

    /**
     * Builds a message about one artifact. Every value is stored as given and any may be null.
     * Severity is one of the five Severity levels.
     */
    public ArtifactMessage(String type,
                           String name,
                           String version,
                           String messageCode,
                           Severity severity,
                           String message,
                           String source)
    {
        m_type = type;
        m_name = name;
        m_version = version;
        m_messageCode = messageCode;
        m_severity = severity;
        m_message = message;
        m_source = source;
    }

    /**
     * Call to get type of artifact.
     * @return The artifact type
     */
    public String getType()
    {
        return m_type;
    }

    /**
     * Call to get name of artifact.
     * @return The artifact name.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Call to get version of artifact.
     * @return The version of the artifact.
     */
    public String getVersion()
    {
        return m_version;
    }

    /**
     * Call to get the message code.
     * @return The message code.
     */
    public String getMessageCode()
    {
        return m_messageCode;
    }

    /**
     * Call to get the message severity.
     * @return The message severity.
     */
    public Severity getSeverity()
    {
        return m_severity;
    }

    /**
     * Call to get the message text.
     * @return The message text.
     */
    public String getMessage()
    {
        return m_message;
    }

    /**
     * Call to get the message source.
     * @return The message source.
     */
    public String getSource()
    {
        return m_source;
    }

    /**
     * Prints every field, including the full message text. A null field prints as "null".
     */
    @Override
    public String toString()
    {
        return "ArtifactMessage{" +
            " m_type=" + m_type +
            ", m_name=" + m_name +
            ", m_version=" + m_version +
            ", m_messageCode=" + m_messageCode +
            ", m_severity=" + m_severity +
            ", m_message=" + m_message +
            ", m_source=" + m_source +
            "}";
    }

    /**
     * All fields are final, so a message cannot change after it is handed to
     * ArtifactNotifier.message.
     */
    private final String m_type;
    private final String m_name;
    private final String m_version;
    private final String m_messageCode;
    private final Severity m_severity;
    private final String m_message;
    private final String m_source;

}
