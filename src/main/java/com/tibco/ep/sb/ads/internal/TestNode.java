/*
 * Stands in for a normal node but fails on purpose: ping throws ResourceUnavailableException only
 * for one configured command, and every artifact load throws, so callers' failure handling can be
 * exercised.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.ResourceUnavailableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * White box node where we can inject a failure.
 */
class TestNode extends Node
{
    private final static Logger m_logger = LoggerFactory.getLogger(TestNode.class);

    /**
     * The single command whose ping fails, fixed at construction.
     */
    final Command m_command;

    TestNode(final String name,
             final Command command)
    {
        super(name);
        m_command = command;
        m_logger.debug("Created TestNode " + name + "," + m_command);
    }

    @Override
    protected void ping(final Command command)
    {
        m_logger.debug("TestNode.ping()" + command);
        // Uses reference identity, so only the very instance passed to the constructor fails; if
        // m_command is null, only a null command fails.
        if (command == m_command) {
            throw new ResourceUnavailableException("whitebox exception for command " + m_command);
        }
    }
    @Override
    protected String loadArtifact(final String type,
                                  final String name,
                                  final String version,
                                  final String data,
                                  final String metadata,
                                  final String encoding,
                                  final Boolean force)
    {
        // Fails whatever the arguments, so no load through this node ever succeeds.
        throw new ResourceUnavailableException("whitebox exception for load");
    }


}
