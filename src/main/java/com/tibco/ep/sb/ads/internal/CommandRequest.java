/*
 * Managed base record for an administration command, holding the node that issued it and that
 * command's ID, both fixed at construction.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;

@Managed
class CommandRequest
{
    CommandRequest(String commandNode, String commandId)
    {
        m_commandNode = commandNode;
        m_commandId = commandId;
    }

    enum Status
    {
        PASS, FAIL
    }

    String getCommandNode()
    {
        return m_commandNode;
    }

    String getCommandId()
    {
        return m_commandId;
    }

    final String m_commandNode;
    final String m_commandId;
}
