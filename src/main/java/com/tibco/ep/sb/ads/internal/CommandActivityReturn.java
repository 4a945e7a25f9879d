package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

import java.util.Date;

/**
 * A response from an {@link CommandActivityDirectedTarget}
 */
class CommandActivityReturn extends DirectedTargetParameter
{
    /**
     * Constructor
     * @param command  Containing the per command node request ID's of all
     *                 commands currently queued and executing on an engine
     * @param timestamp the time of the command activity
     */
    CommandActivityReturn(CommandActivity.Command command, Date timestamp)
    {
        // Both references are kept as given, so a caller that later changes the Date also changes
        // what getTimestamp returns.
        m_command = command;
        m_activityTimestamp = timestamp;
    }

    /**
     * Get the command that contains the per command node request ID's of all
     * commands currently queued and executing on an engine
     * @return the command
     */
    CommandActivity.Command getCommand()
    {
        return m_command;
    }

    /**
     * Get the timestamp at which the command activity was executing.
     * @return the time stamp
     */
    Date getTimestamp()
    {
        return m_activityTimestamp;
    }

    /**
     * Set once by the constructor and never changed, which makes the return value read-only after
     * dispatch.
     */
    private final CommandActivity.Command m_command;
    private final Date m_activityTimestamp;
}
