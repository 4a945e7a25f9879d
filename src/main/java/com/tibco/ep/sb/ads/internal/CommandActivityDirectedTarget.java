/*
 * Runs on the engine named in a CommandActivity record and serves its SET and GET requests,
 * finding the record by the name carried in the parameter.
 */
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

class CommandActivityDirectedTarget extends DirectedTarget {

    /**
     * Target name for this directed target.
     */
    static final String TARGET_NAME = CommandActivityDirectedTarget.class.getName();

    CommandActivityDirectedTarget() {
        super(TARGET_NAME);
    }

    @Override
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameter) throws Exception {

        // Extract the passed parameter
        CommandActivityParameter p = (CommandActivityParameter)parameter;
        CommandActivity commandActivity = CommandActivity.get(p.getName());

        // Optional return value
        CommandActivityReturn returnValue;

        // Return the request
        if (p.getAction() == CommandActivityParameter.Action.SET) {
            commandActivity.setExecutionTime(p.getCommand());
            // SET replies with null; activity() does not read the result.
            returnValue = null;
        } else {
            // GET replies with the command and its stored time, which is null if it was never set.
            returnValue = new CommandActivityReturn(p.getCommand(), commandActivity.getExecutionTime(p.getCommand()));
        }
        return returnValue;
    }
}
