package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * Result returned from a client notifier call.
 *
 */
class CallNotifierReturn extends DirectedTargetParameter {

    /**
     * Result status
     */
    private final Node.NotifierResult.Status m_status;

    /**
     * Error message - Empty '' string if none occurred
     */
    private final String m_errorMessage;

    /**
     * Constructor for the result status. The error message is empty if the result was successful.
     *
     * @param status Result status.
     * @param errorMessage Error message or empty '' string.
     */
    CallNotifierReturn(Node.NotifierResult.Status status, String errorMessage) {
        // directedMethod passes PASS with an empty message, or FAIL with the exception's message.
        m_status = status;
        m_errorMessage = errorMessage;
    }

    /**
     * @return the m_status
     */
    Node.NotifierResult.Status getStatus() {
        return m_status;
    }

    /**
     * @return the m_errorMessage
     */
    String getErrorMessage() {
        return m_errorMessage;
    }
}
