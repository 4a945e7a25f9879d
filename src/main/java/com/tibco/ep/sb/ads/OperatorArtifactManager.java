package com.tibco.ep.sb.ads;

import com.tibco.ep.sb.ads.internal.ArtifactRegistration;
import com.tibco.ep.sb.ads.internal.ArtifactService;

/**
 * Manages artifact notifications and registrations for an operator. An object of this class is returned by the
 * {@link #getOperatorArtifactManager} method. Using an artifact manager, an operator can:
 * <ul>
 *   <li>Register to receive notifications of changes to the active artifact
 *     <ul>
 *       <li>{@link #registerArtifactNotifier}</li>
 *       <li>{@link #unregisterArtifactNotifier}</li>
 *     </ul>
 *   </li>
 *   <li>Register for an artifact
 *     <ul>
 *       <li>{@link #registerForArtifact}</li>
 *       <li>{@link #unregisterForArtifact}</li>
 *     </ul>
 *   </li>
 * </ul>
 * All calls are delegated to {@link com.tibco.ep.sb.ads.internal.ArtifactService} with the operator name.
 *
 */
public class OperatorArtifactManager
{
    /**
     * Package-private. Callers outside the package obtain a manager through
     * getOperatorArtifactManager.
     */
    OperatorArtifactManager(String operatorName)
    {
        m_operatorName = operatorName;
    }

    /**
     * Registers an artifact notifier for an artifact type.
     *
     * @param artifactType The artifact type, chosen by the application layer, for which events are monitored.
     * @param notifier The implementation of the notifier interface provided for the operator.
     * @return an existing artifact notifier for the artifact type, or null if none exists.
     */
    public ArtifactNotifier registerArtifactNotifier(final String artifactType, final ArtifactNotifier notifier)
    {
        // The service is looked up on every call rather than cached, so each call uses whatever
        // getArtifactService returns at that moment.
        final ArtifactService artifactService = ArtifactService.getArtifactService();
        // Notifiers are keyed by operator name and artifact type. The return value is whatever the
        // service reports for that pair, which may be null.
        return artifactService.registerArtifactNotifier(m_operatorName, artifactType, notifier);
    }

    /**
     * Gets the current artifact listener for type {@code artifactType}, may be {@code null}.
     *
     * @param artifactType The artifact type, chosen by the application layer, for which events are monitored.
     * @return existing artifact notifier for type {@code artifactType} or {@code null}.
     */
    ArtifactNotifier getArtifactNotifier(final String artifactType)
    {
        final ArtifactService artifactService = ArtifactService.getArtifactService();
        return artifactService.getArtifactNotifier(m_operatorName, artifactType);
    }

    /**
     * Unregisters the current artifact listener for type {@code artifactType}, may be {@code null}.
     * @param artifactType The artifact type, chosen by the application layer, for which events are monitored.
     * @return The existing artifact notifier for type {@code artifactType} or {@code null}.
     */
    public ArtifactNotifier unregisterArtifactNotifier(final String artifactType)
    {
        final ArtifactService artifactService = ArtifactService.getArtifactService();
        return artifactService.unregisterArtifactNotifier(m_operatorName, artifactType);
    }

    /**
     * Registers for an artifact using an artifact descriptor.
     *
     * @param artifactDescriptor The descriptor of the artifact the operator registers for.
     * @throws ArtifactException if the registration fails.
     */
    public void registerForArtifact(final ArtifactDescriptor artifactDescriptor) throws ArtifactException
    {
        final ArtifactService artifactService = ArtifactService.getArtifactService();
        // An ArtifactException from the service reaches the caller unchanged.
        artifactService.registerForArtifact(m_operatorName,artifactDescriptor);
    }

    /**
     * Unregisters for a described artifact.
     * @param artifactDescriptor The descriptor of the artifact to unregister for.
     */
    public void unregisterForArtifact(final ArtifactDescriptor artifactDescriptor)
    {
        final ArtifactService artifactService = ArtifactService.getArtifactService();
        // No exception is declared here, so any failure the service reports must be unchecked.
        artifactService.unregisterForArtifact(m_operatorName,artifactDescriptor);
    }

    /**
     * Get the registration for an artifact.
     * @param artifactDescriptor The descriptor of the artifact.
     * @return the artifact registration.
     */
    ArtifactRegistration getArtifactRegistration(final ArtifactDescriptor artifactDescriptor)
    {
        final ArtifactService artifactService = ArtifactService.getArtifactService();
        return artifactService.getArtifactRegistration(m_operatorName,artifactDescriptor);
    }

    /**
     * Get the artifact manager.
     * @param operatorName The name of the operator as it appears in the graph.
     * @return a new artifact manager for the operator.
     */
    public static OperatorArtifactManager getOperatorArtifactManager(String operatorName)
    {
        // Every call creates a new manager. A manager holds only the operator name, so two
        // managers made for the same name pass identical keys to the service.
        return new OperatorArtifactManager(operatorName);
    }

    /**
     * The only state. Every service call is keyed by it.
     */
    private final String m_operatorName;
}
