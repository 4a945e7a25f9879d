/*
 * Managed command request selecting the loaded artifacts to display by type, name and version,
 * plus a verbose flag. The constructor fixes only the inherited node and command ID, so the filter
 * fields stay null and verbose stays false until their setters run.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;

@Managed
class DisplayLoadedRequest
extends CommandRequest
{
DisplayLoadedRequest(String commandNode, String commandId)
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

boolean getVerbose()
{
    return m_verbose;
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

void setVerbose(boolean verbose)
{
    m_verbose = verbose;
}

@Override
public String toString()
{
    // Includes the verbose flag, so a logged request shows which display form was asked for.
    return "DisplayLoadedRequest{" +
            " m_commandNode=" + m_commandNode +
            " m_commandId=" + m_commandId +
            " m_type=" + m_type +
            ", m_name=" + m_name +
            ", m_version=" + m_version +
            ", m_verbose=" + m_verbose +
            '}';
}

String m_type;
String m_name;
String m_version;
boolean m_verbose;
}
