package com.tibco.ep.sb.ads;

import com.streambase.sb.StreamBaseRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code Artifact} defines a dynamically configured artifact.
 * <p>
 * A record of the exact data passed to the dynamic configuration application for this artifact can be found in the
 * module <i>ADS_Node_</i><b>node-name</b> in the partition specified by <b>distributedServiceName</b> at
 * (for example) <b>/ADS_Node_node1.example/dcs/dynamic.artifact.config.<b>num</b></b>
 * <b>num</b> in this example will be a sequential unique artifact id.
 * </p>
 * <p>
 * The record corresponds to an instance of <b>com.tibco.ep.sb.ads.internal.ConfiguredArtifact</b>
 * </p>
 */
public class Artifact
{
    /**
     * Artifact constructor.
     * @param type Artifact type.
     * @param name Artifact name.
     * @param version Artifact version.
     * @param latest {@code true} if latest.
     * @param data Artifact data
     * @param metadata Artifact metadata.
     * @param encoding Artifact data encoding.
     */
    public Artifact(String type,
                    String name,
                    String version,
                    boolean latest,
                    String data,
                    String metadata,
                    String encoding)
    {
        m_type = type;
        m_name = name;
        m_version = version;
        m_data = data;
        m_metadata = metadata;
        m_latest = latest;
        m_encoding = encoding;
        // The stream and file path stay null until setInputStream is called, so getData returns
        // only the string passed in until then.
        m_inputStream = null;
        m_filePath = null;
    }
    /**
     * Records a content file for this artifact. getData reads the file at this path when no data
     * string was given, and getInputStream returns the stream as passed. Neither is opened or
     * closed here.
     */
    public void setInputStream(String filePath, InputStream is)
    {
        m_logger.debug("Artifact.setInputStream() filepath={}",filePath);
        m_filePath = filePath;
        m_inputStream = is;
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
     * Call if the latest version of the artifact is needed.
     * @return {@code true} if this is a request for the latest version.
     */
    public boolean getLatest()
    {
        return m_latest;
    }

    /**
     * Call to get the artifact data.
     * @return The artifact data associated with the artifact type, name and version.
     */
    public String getData()
    {
        // Data is read lazily from the artifact file when not set directly.
        if (isEmpty(m_data) && !isEmpty(m_filePath)) {
            // The file contents are kept in m_data, so later calls skip the read. An empty file
            // leaves m_data empty, so every later call reads the file again.
            m_data = readDataFromArtifactFile();
        }
        return m_data;
    }

    /**
     * Call to get the artifact metadata.
     * @return The artifact metadata associated with the artifact type, name and version.
     */
    public String getMetadata()
    {
        return m_metadata;
    }

    /**
     * Call to get the artifact encoding.
     * @return The artifact encoding.
     */
    public String getEncoding()
    {
        return m_encoding;
    }

    /**
     * Call to get the input stream to a content file.
     * @return The inputstream to the content file.
     */
    public InputStream getInputStream()
    {
        return m_inputStream;
    }

    /**
     * Null and the empty string both count as unset.
     */
    private boolean isEmpty(String value) { return (value ==null || value.isEmpty()); }
    private String readDataFromArtifactFile() {
        m_logger.debug("Artifact.readDataFromArtifactFile filepath={}",m_filePath);
        assert(m_filePath!=null);
        String data = null;
        try {
            // The whole file is read into memory and decoded as UTF-8, whatever m_encoding says.
            byte[] bytes = Files.readAllBytes(Paths.get(m_filePath));
            data = new String(bytes, "UTF-8");
        } catch (IOException|RuntimeException e) {
            // The exception is the last array element, so SLF4J logs it as the throwable rather
            // than as a format argument.
            m_logger.debug("Artifact.readDataFromArtifactFile: unable to resad artifact data file {}: {}",
                         new Object[] {m_filePath, e.getMessage(), e });
            throw new StreamBaseRuntimeException("Unable to read artifact file " + m_filePath, e);
        }
        return data;
    }

    private final String m_type;
    private final String m_name;
    private final String m_version;
    private boolean m_latest = false;
    private String  m_data;
    private String  m_metadata;
    private String  m_encoding;
    private InputStream m_inputStream;
    private String m_filePath;

    private static final Logger m_logger = LoggerFactory.getLogger(Artifact.class);

}
