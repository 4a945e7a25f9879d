/*
 * Managed command request naming the artifact type, name and version to deactivate. The
 * constructor fixes only the inherited command node and command ID, so the three artifact fields
 * start null and are filled by their setters.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;

/**
 *  A request to deactivate an artifact from the model
 */
@Managed
class DeactivateRequest
    extends CommandRequest
{
    DeactivateRequest(String commandNode, String commandId)
    {
        super(commandNode, commandId);
    }

    String getType()
    {
        return m_type;
    }

    String getName()
    {
        return m_name;
    }

    String getVersion()
    {
        return m_version;
    }

    void setType(String type)
    {
        m_type = type;
    }

    void setName(String name)
    {
        m_name = name;
    }

    void setVersion(String version)
    {
        m_version = version;
    }

    @Override
    public String toString()
    {
        // Puts the inherited node and command ID before the artifact fields, so log lines start
        // with the issuing command.
        return "DeactivateRequest{" +
                " m_commandNode=" + m_commandNode +
                " m_commandId=" + m_commandId +
                " m_type=" + m_type +
                ", m_name=" + m_name +
                ", m_version=" + m_version +
                '}';
    }

    String m_type;
    String m_name;
    String m_version;
}
