package com.tibco.ep.sb.ads.internal;

import java.io.Serializable;

/**
 * Serializable record of an imported artifact.
 */
@SuppressWarnings("nls")
public class ArtifactRecord
implements Serializable
{
    /** Construct an instance.
     *
     * @param type the artifact type
     * @param name the artifact name
     * @param version the artifact version
     */
    public ArtifactRecord(String type, String name, String version)
    {
	// Type, name and version are fixed here. The remaining fields stay null, or false for
	// m_latest, until their setters run.
	m_type = type;
	m_name = name;
	m_version = version;
    }

    /** Set the latest flag for this version of the artifact.
     *
     * @param latest is true if this is the latest version.
     */
    public void setLatest(boolean latest)
    {
	m_latest = latest;
    }

    /** Set the meta data
     *
     * @param metadata the meta data
     */
    public void setMetadata(String metadata)
    {
	m_metadata = metadata;
    }

    /** Set the payload encoding of the artifact.
     *
     * @param encoding
     */
    public void setEncoding(String encoding)
    {
	m_encoding = encoding;
    }

    /** Set the state of the imported artifact.
     *
     * @param state the state
     */
    public void setState(ArtifactManaged.State state)
    {
	m_state = state;
    }

    /** Set the resource path for the imported artifacts.
     *
     * @param resourcePath
     */
    public void setResourcePath(String resourcePath)
    {
	m_resourcePath = resourcePath;
    }

    /** Set the check sum for this artifact.
     *
     * @param checksum set the check sum for this artifact.
     */
    public void setChecksum(String checksum)
    {
	m_checksum = checksum;
    }

    /** Return the artifact type
     *
     * @return the artifact type
     */
    public String getType()
    {
	return m_type;
    }

    /** Return the artifact name
     *
     * @return the artifact name
     */
    public String getName()
    {
	return m_name;
    }

    /**
     *
     * @return the artifact version.
     */
    public String getVersion()
    {
	return m_version;
    }

    /**
     *
     * @return the artifact latest
     */
    public boolean getLatest()
    {
	return m_latest;
    }

    /** Return the meta data
     *
     * @return the meta data
     */
    public String getMetadata()
    {
	return m_metadata;
    }

    /** Returns the payload encoding for the artifact.
     *
     * @return the payload encoding
     */
    public String getEncoding()
    {
	return m_encoding;
    }

    /** Get the state of the artifact.
     *
     * @return the state
     */
    ArtifactManaged.State getState()
    {
	// Package-private, unlike the other getters.
	return m_state;
    }

    /** Get the resouce path for the resource
     *
     * @return the resouce path
     */
    public String getResourcePath()
    {
	return m_resourcePath;
    }

    /** Get the check sum for the resource
     *
     * @return the check sum
     */
    public String getChecksum()
    {
	return m_checksum;
    }

    @Override
    public String toString()
    {
	return "ArtifactRecord{ m_type=" + m_type
	    + ", m_name=" + m_name
	    + ", m_version=" + m_version
	    + ", m_encoding=" + m_encoding
	    + ", m_metadata=" + m_metadata
	    + ", m_latest=" + m_latest
	    + ", m_state=" + m_state
	    + ", m_resourcePath=" + m_resourcePath
	    + ", m_checksum=" + m_checksum
	    + "}";
    }

    /**
     * Changing the fields without changing this value can break deserialising records written
     * earlier.
     */
    private static final long serialVersionUID = 1L;
    private final String m_type;
    private final String m_name;
    private final String m_version;
    private boolean m_latest = false; // indicates if the version is the latest.
    private String m_metadata;
    private String m_encoding;
    /**
     * Null until setState is called.
     */
    private ArtifactManaged.State m_state;
    private String m_resourcePath;
    private String m_checksum;
}
