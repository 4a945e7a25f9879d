/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.tibco.ep.dtm.dispatch;

import com.kabira.platform.Transaction;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A target of directed calls, registered by name on an engine. On one node with one engine a
 * call runs at once, in the caller's transaction.
 */
public abstract class DirectedTarget
{
    private static final Logger m_logger = LoggerFactory.getLogger(DirectedTarget.class);
    private static final String ENGINE_NAME_PROPERTY = "com.kabira.platform.engine.name";

    /**
     * Engine name to target name to target.
     */
    private static final Map<String, Map<String, DirectedTarget>> s_targets = new ConcurrentHashMap<>();

    /**
     * Registers this target under a name on this engine, replacing any target of that name.
     *
     * @param targetName the target name
     */
    protected DirectedTarget(String targetName)
    {
        String engineName = thisEngine();
        s_targets.computeIfAbsent(engineName, e -> new ConcurrentHashMap<>()).put(targetName, this);
        m_logger.debug("Directed target {} registered on engine {}", targetName, engineName);
    }

    /**
     * Runs a directed call; it runs in a transaction.
     *
     * @param parameter the call's parameter
     * @return the call's result, possibly null
     * @throws Exception the call's failure
     */
    public abstract DirectedTargetParameter directedMethod(DirectedTargetParameter parameter) throws Exception;

    /**
     * Calls the target of a name on an engine and returns its result.
     *
     * @param targetName the target name
     * @param engineName the engine name; only this engine runs here
     * @param parameter the parameter
     * @return the target's result
     * @throws ReflectiveOperationException if no target of that name is registered on that engine,
     *         or (as an InvocationTargetException) if the target failed
     */
    public static DirectedTargetParameter invoke(String targetName, String engineName, DirectedTargetParameter parameter)
            throws ReflectiveOperationException
    {
        String thisEngine = thisEngine();
        if (engineName == null || !engineName.equals(thisEngine))
        {
            throw new ReflectiveOperationException("Directed target " + targetName + ": engine " + engineName
                    + " is not available; only engine " + thisEngine + " runs on this node");
        }
        Map<String, DirectedTarget> targets = s_targets.get(thisEngine);
        final DirectedTarget target = targets == null ? null : targets.get(targetName);
        if (target == null)
        {
            throw new ReflectiveOperationException("No directed target " + targetName + " is registered on engine "
                    + engineName);
        }

        final DirectedTargetParameter[] result = new DirectedTargetParameter[1];
        try
        {
            new Transaction("Directed call " + targetName)
            {
                @Override
                protected void run() throws Rollback
                {
                    try
                    {
                        result[0] = target.directedMethod(parameter);
                    }
                    catch (Throwable e)
                    {
                        throw new TargetFailure(e);
                    }
                }
            }.execute();
        }
        catch (TargetFailure e)
        {
            throw new InvocationTargetException(e.getCause(), "Directed target " + targetName + " on engine "
                    + engineName + " failed: " + e.getCause());
        }
        return result[0];
    }

    private static String thisEngine()
    {
        return System.getProperty(ENGINE_NAME_PROPERTY);
    }

    /**
     * Carries a failure of the target out of the transaction.
     */
    private static final class TargetFailure extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        TargetFailure(Throwable cause)
        {
            super(cause);
        }
    }
}
