/*
 * Checked exception type for the artifact service, with constructors for a message, a message and
 * a cause, or a cause alone. Each constructor passes its arguments straight to Exception, so
 * getMessage and getCause behave as they do for any exception.
 */
package com.tibco.ep.sb.ads;

/**
 * Checked exception of the artifact distribution service.
 * <p>
 * An operator's {@link ArtifactNotifier} throws it to veto a validation. Inside the service it
 * carries I/O, discovery and replication failures, with the original failure as its cause.
 * </p>
 */
public class ArtifactException extends Exception
{
    /**
     * Fixed serial version, so the serialized form stays compatible while the class keeps its
     * shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create an exception with a message.
     *
     * @param message the detail message
     */
    public ArtifactException(String message)
    {
        super(message);
    }

    /**
     * Create an exception with a message and the failure that caused it.
     *
     * @param message the detail message
     * @param cause the underlying failure
     */
    public ArtifactException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Create an exception that wraps another failure; the message is the cause's.
     *
     * @param cause the underlying failure
     */
    public ArtifactException(Throwable cause)
    {
        super(cause);
    }
}
