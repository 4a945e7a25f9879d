package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;

/**
 * Instances are managed objects. Artifact fields are filled in through the setters after
 * construction, not through the constructor.
 */
@Managed
class ActivateRequest extends CommandRequest
{
    String             m_type;
    String             m_name;
    String             m_version;
    /**
     * Boxed, so this is null until setLatest is called. Callers that unbox it must handle that
     * case.
     */
    Boolean            m_latest;

    /**
     * Creates a command request object for an activate request.
     *
     * @param commandNode The node on which the command was issued.
     * @param commandId A unique ID that is assigned to the command.
     */
    ActivateRequest(String commandNode, String commandId)
    {
        // The command node and ID are held by CommandRequest, and toString reads them from there.
        super(commandNode, commandId);
    }

    String getType() { return m_type; }
    String getName() { return m_name; }
    String getVersion() { return m_version; }
    Boolean getLatest() { return m_latest; }

    void setType(String type) { m_type = type; }
    void setName(String name) { m_name = name; }
    void setVersion(String version) { m_version = version; }
    void setLatest(Boolean latest) { m_latest = latest; }

    @Override
    public String toString()
    {
        return "ActivateRequest{" +
               " m_commandNode=" + m_commandNode +
               " m_commandId=" + m_commandId +
               " m_type=" + m_type +
               ", m_name=" + m_name +
               ", m_version=" + m_version +
               ", m_latest=" + m_latest +
               "}";
    }
}
