package com.tibco.ep.sb.ads;

/**
 * {@code ArtifactDescriptor} contains a descriptor for an {@code Artifact}.
 * <p>
 * Descriptors can be used to delegate activation requests to another component.
 * </p>
 *
 */
public class ArtifactDescriptor
{

    /**
     * Constructor.
     * @param type Artifact type.
     * @param name Artifact name.
     * @param version Version of the artifact.
     */
    public ArtifactDescriptor(String type,
                              String name,
                              String version)
    {
        m_type = type;
        m_name = name;
        // Passing LATEST_VERSION as the version places no restriction on it.
        m_version = version;
        // A descriptor is not required at startup unless setRequiredAtStartup(true) is called
        // after construction.
        m_requiredAtStartup = false;
    }

    /**
     * Used to indicate that this artifact is required at Node startup.
     *
     * @param value {@code true} if this artifact should be required at Node startup.
     * Default is {@code false}.
     */
    public void setRequiredAtStartup(boolean value)
    {
        m_requiredAtStartup = value;
    }

    /**
     * Call to get type of artifact.
     * @return The artifact type
     */
    public String getType()
    {
        return m_type;
    }

    /**
     * Call to get name of artifact.
     * @return The artifact name.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Call to get version of artifact.
     * @return The version of the artifact.
     */
    public String getVersion()
    {
        return m_version;
    }

    /**
     * Call to check if this artifact is required at Node startup.
     * @return {@code true} if this artifact is required at Node startup.
     */
    public boolean getRequiredAtStartup() { return m_requiredAtStartup; }

    /**
     * Type, name and version are fixed at construction. Only the startup flag can change.
     */
    private final String m_type;
    private final String m_name;
    private final String m_version;
    private boolean m_requiredAtStartup;

    /** Artifact has no restriction on version.*/
    public static final String LATEST_VERSION = "";
}
