package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.LockMode;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.sb.ads.ArtifactMessage;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this class is to notify an ArtifactNotifier 
 * that a notification message has been broadcast from another node   
 */
class CallMessageNotifierDirectedTarget extends DirectedTarget
{
    /**
     * Target name used for registration
     */
    static final String TARGET_NAME = "com.tibco.ep.sb.ads.CallMessageNotifierDirectedTarget";

    /**
     * Name of the engine.
     */
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");

    /**
     * Convenience name to represent the latest version of an artifact
     */
    static final String LATEST_VERSION = "Latest";

    /**
     * Constructor
     */
    CallMessageNotifierDirectedTarget()
    {
        // Senders must address this same TARGET_NAME for calls to reach this target.
        super(TARGET_NAME);    
    }
    
    /**
     * Directed Target method signature for calling any artifact notifier 
     * The 'directedMethod' is the fixed method name, and the directedMethod's  
     * signature is a single parameter of type DirectedTargetParameter and a  
     * return value of type DirectedTargetParameter. We need to define our own 
     * data structures that extend from the DTF standard types (DirectedTargetParameter)
     * with our own CallMessageNotifierParameter. This does pack this class target
     * to a particular interface. 
     *
     * @param parameter The parameter passed through DTF on the opposite side
     *
     * @return The empty parameter return hook
     *
     * @throws Exception Anything that happens
     */
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameter) throws Exception
    {
        // Any parameter type other than CallMessageNotifierParameter fails here with
        // ClassCastException.
        CallMessageNotifierParameter p = (CallMessageNotifierParameter) parameter;
        String operator = p.getOperatorName();
        String type = p.getArtifactType();
        String name = p.getArtifactName();
        // Only an exactly empty version becomes "Latest"; other values, including null, pass
        // through unchanged.
        String version = "".equals (p.getArtifactVersion()) ? LATEST_VERSION : p.getArtifactVersion(); 
        String messageCode = p.getMessageCode (); 
        ArtifactMessage.Severity severity = p.getSeverity ();
        String message = p.getMessage ();
        String source = p.getSource ();
        ArtifactMessage artifactMessage = new ArtifactMessage(type, name, version, messageCode, severity, message, source);

        // Logged on the receiving node before the lookup, so the message appears in the log even
        // when no notifier is registered locally.
        logMessage(operator, artifactMessage);

        // Look up the local notifier registration
        ArtifactNotifierRegistration notifierReg = ArtifactNotifierRegistration.get(ENGINE_NAME, operator, type, LockMode.READLOCK);

        // Notify the ArtifactNotifier at the other end
        if (notifierReg != null) //could be no notifiers running at the remote site there for the lookup fails
            notifierReg.message(artifactMessage);

        //No return value for this use case so an empty parameter for our dtf invoke caller
        // The caller expects a non-null DirectedTargetParameter, even though there is nothing to
        // return.
        return new DirectedTargetParameter();
    }

    /**
     * Logs the message fired from the ArtifactNotifier.
     *
     * @param operator  The notifier's operator name on which the message originates.
     * @param message   The message.
     */
    void logMessage(String operator, ArtifactMessage message)
    {
        // Example output: "src: operator op artifact (type=t,name=n,version=Latest): C1: text".
        final String ARTIFACT_NOTIFICATION_LOG_MSG_FORMAT = "{0}: operator {1} artifact (type={2},name={3},version={4}): {5}: {6}";

        String formattedMessage = MessageFormat.format(ARTIFACT_NOTIFICATION_LOG_MSG_FORMAT,
                                                       message.getSource(),
                                                       operator,
                                                       message.getType(),
                                                       message.getName(),
                                                       message.getVersion(),
                                                       message.getMessageCode(),
                                                       message.getMessage());

        ArtifactMessage.Severity severity = message.getSeverity();
        // Logged under the ArtifactService logger, so these messages sit with the service's own
        // log output.
        Logger LOGGER = LoggerFactory.getLogger(ArtifactService.class);
        // Any severity not listed below, including null, logs nothing.
        if (severity == ArtifactMessage.Severity.DEBUG)
        {
            LOGGER.debug(formattedMessage);
        }
        else if (severity == ArtifactMessage.Severity.ERROR)
        {
            LOGGER.error(formattedMessage);
        }
        else if (severity == ArtifactMessage.Severity.INFO)
        {
            LOGGER.info(formattedMessage);
        }
        else if (severity == ArtifactMessage.Severity.TRACE)
        {
            LOGGER.trace(formattedMessage);
        }
        else if (severity == ArtifactMessage.Severity.WARN)
        {
            LOGGER.warn(formattedMessage);
        }
    }
}
