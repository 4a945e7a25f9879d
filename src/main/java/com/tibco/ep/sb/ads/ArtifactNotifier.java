package com.tibco.ep.sb.ads;

/**
 * {@code ArtifactNotifier} interface is implemented to receive changes in data configured at run time.
 * <p>
 * Only {@link #message} has a default, empty implementation.
 * </p>
 * <p>
 * @see com.tibco.ep.sb.ads.OperatorArtifactManager#registerArtifactNotifier(String, ArtifactNotifier)
 * </p>
 */
public interface ArtifactNotifier
{
    /**
     * Called when a new artifact is about to replace the current artifact, which may not exist.
     * If this method throws an exception the activation of the artifact is blocked.
     *
     * @param currentArtifact The artifact being replaced, which is null if there is no active artifact.
     * @param newArtifact The artifact about to be activated.
     * @throws ArtifactException if the notifier rejects an artifact.
     */
    void validateActivation(Artifact currentArtifact, Artifact newArtifact) throws ArtifactException;

    /**
     * Called after a new artifact has been activated.
     *
     * @param activatedArtifact The newly activated artifact.
     * @param archivedArtifact The artifact that was replaced.
     */
    void activated(Artifact activatedArtifact, Artifact archivedArtifact);

    /**
     * Called before a request to deactivate a currently active artifact is processed.
     * If this method throws an exception the deactivation of the artifact is blocked.
     * @param artifact The artifact currently being used.
     * @throws ArtifactException if the deactivation fails.
     */
    void validateDeactivation(Artifact artifact) throws ArtifactException;

    /**
     * Called after an artifact has been deactivated.
     * @param deactivatedArtifact The active artifact being removed.
     */
    void deactivated(Artifact deactivatedArtifact);

    /**
     * Called when a new message is available.
     * The default implementation is no-op.
     * @param artifactMessage The message.
     */
    default void message(ArtifactMessage artifactMessage) {}
}
