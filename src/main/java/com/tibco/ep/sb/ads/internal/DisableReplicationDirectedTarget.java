/*
 * Directed target that, when dispatched, turns off ADS artifact replication on the receiving
 * engine and answers with an empty parameter. It is registered under its own fully qualified class
 * name.
 */
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisableReplicationDirectedTarget
    extends DirectedTarget
{
    static final String TARGET_NAME = "com.tibco.ep.sb.ads.internal.DisableReplicationDirectedTarget";
    private static final Logger m_logger = LoggerFactory.getLogger(DisableReplicationDirectedTarget.class);

    /**
     * Constructor
     */
    DisableReplicationDirectedTarget()
    {
        super(TARGET_NAME);
    }

    @Override
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameter) throws Exception
    {
        m_logger.info("DisableReplicationDirectedTarget.directedMethod: disabling ADS replication");
        // The incoming parameter is not read, and any exception thrown by disable leaves this
        // method before a reply is built.
        ArtifactReplication.get().disable();

        return new DirectedTargetParameter();
    }
}
