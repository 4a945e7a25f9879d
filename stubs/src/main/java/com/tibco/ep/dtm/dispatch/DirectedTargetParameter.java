/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.tibco.ep.dtm.dispatch;

import com.kabira.platform.ManagedObject;

/**
 * The parameter and result of a directed call. It is a managed object: the caller deletes it.
 */
public class DirectedTargetParameter
{
    public DirectedTargetParameter()
    {
        ManagedObject.manage(this);
    }
}
