package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * Callers delete each instance in a finally block after DirectedTarget.invoke returns or fails.
 */
class CommandActivityParameter extends DirectedTargetParameter {

    /**
     * SET stores the current time for the command on the owning engine; GET reads back the last
     * stored time.
     */
    enum Action {
        SET,
        GET
    }

    private final String m_name;
    private final Action m_action;
    private final CommandActivity.Command m_command;

    /**
     * Create a parameter used to maintain command activity for display events.
     *
     * @param name Name of the CommandActivity to access.
     * @param action Action to take.
     * @param command Command for which to record activity.
     */
    CommandActivityParameter(String name, Action action, CommandActivity.Command command) {
        m_name = name;
        m_action = action;
        m_command = command;
    }

    String getName() {
        return m_name;
    }

    Action getAction() {
        return m_action;
    }

    CommandActivity.Command getCommand() {
        return m_command;
    }
}
