package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Managed;

/**
 * Bean used to pass ArtifactManaged data separately from ArtifactManaged objects.
 */
@Managed
public class ArtifactData {
    /**
     * Both flags are false, so none of the artifact or latest fields carry meaning.
     */
    ArtifactData() {
        // Stamped with the node version at construction time. getNodeVersion exposes it to whoever
        // reads the bean.
        m_nodeVersion = Node.getVersion();
        m_artifactDataSet = false;
        m_latestDataSet = false;
    }

    ArtifactData(final ArtifactManaged artifact,final ArtifactManaged latestArtifact) {
        m_nodeVersion = Node.getVersion();
        // A null or empty managed artifact leaves the artifact fields unset and the flag false.
        // Readers should check isArtifactDataSet before using those fields.
        if (artifact!=null && !ManagedObject.isEmpty(artifact)) {
            m_artifactDataSet = true;
            m_type = artifact.m_type;
            m_name = artifact.m_name;
            m_version = artifact.m_version;
            m_latest = artifact.m_latest;
            m_data = artifact.m_data;
            m_checksum = artifact.m_checksum;
            m_metadata = artifact.m_metadata;
            m_encoding = artifact.m_encoding;
            m_state = artifact.m_state;
            // The data is copied inline, so there is no temporary file to read.
            m_tempFilePath = "";
        } else {
            m_artifactDataSet = false;
        }

        // The latest artifact is copied independently of the first, so either, both or neither set
        // of fields may be filled.
        if (latestArtifact!=null && !ManagedObject.isEmpty(latestArtifact)) {
            m_latestDataSet = true;
            m_latestType = latestArtifact.m_type;
            m_latestName = latestArtifact.m_name;
            m_latestVersion = latestArtifact.m_version;
            m_latestLatestFlag = latestArtifact.m_latest;
            m_latestData = latestArtifact.m_data;
            m_latestChecksum = latestArtifact.m_checksum;
            m_latestMetadata = latestArtifact.m_metadata;
            m_latestEncoding = latestArtifact.m_encoding;
            m_latestState = latestArtifact.m_state;
        } else {
            m_latestDataSet = false;
        }
    }

    ArtifactData(final ConfiguredArtifact configuredArtifact)
    {
        // With assertions enabled, this constructor always fails. Without them, it copies the data
        // inline with an empty checksum.
        assert (false) : "deprecated method";
        assert (configuredArtifact!=null);
        m_nodeVersion = Node.getVersion();
        m_artifactDataSet = true;
        m_type = configuredArtifact.getArtifactType();
        m_name = configuredArtifact.getArtifactName();
        m_version = configuredArtifact.getArtifactVersion();
        m_latest = configuredArtifact.getLatest();
        m_data = configuredArtifact.getData();
        m_checksum = "";
        m_metadata = configuredArtifact.getMetadata();
        m_encoding = configuredArtifact.getEncoding();
        m_state = configuredArtifact.getState();
        m_tempFilePath = "";
    }

    /**
     * The data is not copied. Readers are expected to load it from tempFilePath, so m_data and
     * m_checksum are empty strings.
     */
    ArtifactData(final ConfiguredArtifact configuredArtifact, final String tempFilePath)
    {
        assert (configuredArtifact!=null);
        m_nodeVersion = Node.getVersion();
        m_artifactDataSet = true;
        m_type = configuredArtifact.getArtifactType();
        m_name = configuredArtifact.getArtifactName();
        m_version = configuredArtifact.getArtifactVersion();
        m_latest = configuredArtifact.getLatest();
        m_data = "";
        m_checksum = "";
        m_metadata = configuredArtifact.getMetadata();
        m_encoding = configuredArtifact.getEncoding();
        m_state = configuredArtifact.getState();
        m_tempFilePath = tempFilePath;
    }

    @Override
    public String toString()
    {
        // Both data payloads always print as "[not displayed]", whether they are set or not.
        return "ArtifactData{"+
            " m_nodeVersion="+m_nodeVersion+
            " m_artifactDataSet="+m_artifactDataSet+
            " m_type="+m_type+
            " m_name="+m_name+
            " m_version="+m_version+
            " m_latest="+m_latest+
            " m_data=[not displayed]"+
            " m_checksum="+m_checksum+
            " m_metadata="+m_metadata+
            " m_encoding="+m_encoding+
            " m_state="+m_state+
            " m_tempFilePath="+m_tempFilePath+
            " m_latestDataSet="+m_latestDataSet+
            " m_latestType="+m_latestType+
            " m_latestName="+m_latestName+
            " m_latestVersion="+m_latestVersion+
            " m_latestLatestFlag="+m_latestLatestFlag+
            " m_latestData=[not displayed]"+
            " m_latestChecksum="+m_latestChecksum+
            " m_latestMetadata="+m_latestMetadata+
            " m_latestEncoding="+m_latestEncoding+
            " m_latestState="+m_latestState+
            "}";
    }

    /**
     * Marks this artifact as the latest and, if latest data is set,
     * clears the latest flag of the previous latest artifact.
     */
    void makeLatest() {
        // Changes only this bean's copies. The managed artifacts the values came from are
        // untouched.
        m_latest = true;
        if (m_latestDataSet) {
            // Clearing the previous latest copy's flag leaves only this artifact marked latest.
            // When no latest data is set, there is nothing to clear.
            m_latestLatestFlag = false;
        }
    }

    void clearLatest() {
        m_latest = false;
    }


    /**
     * Method used to change state without invoking set.
     * @param state The new artifact state.
     */
    void setState(final ArtifactManaged.State state) {
        // Only this bean's copy of the state changes.
        m_state = state;
    }

    int getNodeVersion() {
        return m_nodeVersion;
    }

    boolean isArtifactDataSet() {
        return m_artifactDataSet;
    }

    //===========================================
    // artifact data
    //=========================================
    /**
     * Call to get type of artifact.
     * @return The artifact type.
     */
    public String getType() { return m_type; }

    /**
     * Call to get name of artifact.
     * @return The artifact name
     */
    public String getName() { return m_name; }

    /**
     * Call to get version of artifact.
     * @return the artifact version
     */
    public String getVersion() { return m_version; }

    /**
     * Call to get the latest flag.
     * @return true if this is the latest version of the artifact.
     */
    public boolean getLatest() { return m_latest; }

    /**
     * Call to get the artifact data.
     * @return The artifact data, may be null.
     */
    public String  getData() { return m_data; }

    /**
     * Call to get the artifact data checksum.
     * @return The artifact data checksum, may be null.
     */
    public String  getChecksum() { return m_checksum; }

    /**
     * Call to get the artifact meta data.
     * @return The artifact metadata, may be null.
     */
    public String  getMetadata() { return m_metadata; }

    /**
     * Call to get encoding for the artifact data.
     * @return The artifact encoding, may be null.
     */
    public String  getEncoding() { return m_encoding; }

    /**
     * Call to get the current state.
     * @return The current artifact state.
     */
    ArtifactManaged.State getState() { return m_state; }


    /**
     * Call to get the temporary file path where this artifact data is stored.
     * @return the temporary file path, may be empty or null.
     */
    public String getTempFilePath() { return m_tempFilePath; }

    //===========================================
    // artifact data
    //===========================================
    boolean         m_artifactDataSet = false;
    /**
     * These fields are meaningful only when m_artifactDataSet is true. Otherwise they keep their
     * defaults.
     */
    String          m_type;
    String          m_name;
    String          m_version;
    boolean         m_latest          = false;
    String          m_data;
    String          m_checksum;
    String          m_metadata;
    String          m_encoding;
    ArtifactManaged.State   m_state;
    String          m_tempFilePath;

    //===========================================
    // artifact data for latest artifact of a type/name set
    //===========================================
    boolean         m_latestDataSet;
    /**
     * These fields are meaningful only when m_latestDataSet is true. Otherwise they keep their
     * defaults.
     */
    String          m_latestType;
    String          m_latestName;
    String          m_latestVersion;
    boolean         m_latestLatestFlag = false;
    String          m_latestData;
    String          m_latestChecksum;
    String          m_latestMetadata;
    String          m_latestEncoding;
    ArtifactManaged.State   m_latestState;

    //===========================================
    // getters for latest artifact of a type/name set
    //===========================================
    boolean isLatestDataSet() { return m_latestDataSet; }

    public String getLatestType() { return m_latestType; }
    public String getLatestName() { return m_latestName; }
    public String getLatestVersion() { return m_latestVersion; }
    public boolean getLatestLatestFlag() { return m_latestLatestFlag; }
    public String getLatestData() { return m_latestData; }
    public String getLatestChecksum() { return m_latestChecksum; }
    public String getLatestMetadata() { return m_latestMetadata; }
    public String getLatestEncoding() { return m_latestEncoding; }
    ArtifactManaged.State getLatestState() { return m_latestState; }

    // Node version at the time this object was created.
    int m_nodeVersion;
}
