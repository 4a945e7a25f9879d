/*
 * Managed command request describing an artifact export by type, name and version, with a boolean
 * metadata flag. The constructor sets only the inherited node and command ID, so the three strings
 * stay null and the flag stays false until their setters are called.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;

/**
 *  A request to export artifacts.
 */
@Managed
class ExportRequest
extends CommandRequest
{
ExportRequest(String commandNode, String commandId)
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

boolean getMetadata()
{
    return m_metadata;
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

void setMetadata(boolean metadata)
{
    m_metadata = metadata;
}

@Override
public String toString()
{
    // Puts the inherited fields first, so log lines start with the issuing command.
    return "ExportRequest{" +
            " m_commandNode=" + m_commandNode +
            " m_commandId=" + m_commandId +
            " m_type=" + m_type +
            ", m_name=" + m_name +
            ", m_version=" + m_version +
            ", m_metadata=" + m_metadata +
            '}';
}

String m_type;
String m_name;
String m_version;
boolean m_metadata;
}
