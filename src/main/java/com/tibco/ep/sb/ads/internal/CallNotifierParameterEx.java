package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.sb.ads.internal.ArtifactTarget.NotifierKind;

/**
 * Parameters passed to the directed target that calls a client notifier.
 *
 */
class CallNotifierParameterEx extends DirectedTargetParameter {

    /**
     * Operator name
     */
    private final String m_operatorName;

    /**
     * Artifact type
     */
    private final String m_artifactType;

    /**
     * Artifact name
     */
    private final String m_artifactName;

    /**
     * Artifact version
     */
    final String m_artifactVersion;

    /**
     * Artifact latest flag
     */
    final boolean m_artifactLatest;

    /**
     * Artifact data
     */
    final String m_artifactData;

    /**
     * Artifact checksum
     */
    final String m_artifactChecksum;

    /**
     * Artifact metadata
     */
    final String m_artifactMetadata;

    /**
     * Artifact encoding
     */
    final String m_artifactEncoding;

    /**
     * Latest artifact data set flag - Set this to true when an old artifact is being set during activation
     */
    final boolean m_latestDataSet;

    /**
     * Latest artifact type
     */
    final String m_latestArtifactType;

    /**
     * Latest artifact name
     */
    final String m_latestArtifactName;

    /**
     * Latest artifact version
     */
    final String m_latestArtifactVersion;

    /**
     * Latest artifact latest flag
     */
    final boolean m_latestArtifactLatest;

    /**
     * Latest artifact data
     */
    final String m_latestArtifactData;

    /**
     * Latest artifact checksum
     */
    final String m_latestArtifactChecksum;

    /**
     * Latest artifact metadata
     */
    final String m_latestArtifactMetadata;

    /**
     * Latest artifact encoding
     */
    final String m_latestArtifactEncoding;

    // Notifier kind
    private final NotifierKind m_notifierKind;

    /**
     * Constructor using activation data. The latest artifact data is only set when requested and present in the
     * activation data, otherwise it is null.
     *
     * @param operatorName Operator name.
     * @param notifierKind Either activate or deactivate value.
     * @param activateData Activation data.
     * @param useLatest Should latest data be used.
     */
    CallNotifierParameterEx(String operatorName, NotifierKind notifierKind, ArtifactData activateData, boolean useLatest) {

        // Set the invariants
        m_operatorName = operatorName;
        // Every final field must be assigned on each path of both constructors.
        m_notifierKind = notifierKind;

        // Set the artifact fields - The data contains either an activate or deactivate request
        m_artifactType = activateData.m_type;
        m_artifactName = activateData.m_name;
        m_artifactVersion = activateData.m_version;
        m_artifactLatest = activateData.m_latest;
        // Data and checksum are copied as a pair. Readers treat a non-empty checksum as "data in a
        // file" and otherwise require m_data to be non-null.
        m_artifactData = activateData.m_data;
        m_artifactChecksum = activateData.m_checksum;
        m_artifactMetadata = activateData.m_metadata;
        m_artifactEncoding = activateData.m_encoding;

        // Set the latest fields if supplied
        if (useLatest && activateData.m_latestDataSet) {

            // The latest fields are copied only when useLatest is true and the activation data
            // itself has latest data; either condition being false clears them.
            m_latestDataSet = true;
            m_latestArtifactType = activateData.m_latestType;
            m_latestArtifactName = activateData.m_latestName;
            m_latestArtifactVersion = activateData.m_latestVersion;
            // The latest flag of the old artifact comes from m_latestLatestFlag, not from
            // m_latest, which belongs to the new artifact.
            m_latestArtifactLatest = activateData.m_latestLatestFlag;
            m_latestArtifactData = activateData.m_latestData;
            m_latestArtifactChecksum = activateData.m_latestChecksum;
            m_latestArtifactMetadata = activateData.m_latestMetadata;
            m_latestArtifactEncoding = activateData.m_latestEncoding;

        } else {

            // False here makes the directed target skip the old artifact; the other fields are
            // null or false so nothing stale is exposed.
            m_latestDataSet = false;
            m_latestArtifactType = null;
            m_latestArtifactName = null;
            m_latestArtifactVersion = null;
            m_latestArtifactLatest = false;
            m_latestArtifactData = null;
            m_latestArtifactChecksum = null;
            m_latestArtifactMetadata = null;
            m_latestArtifactEncoding = null;
        }
    }

    /**
     * Constructor used when there is latest or old version of an artifact to replace an active version.
     *
     * @param operatorName Opertor name.
     * @param notifierKind Either activate or deactivate value.
     * @param artifact New artifact data.
     * @param oldArtifact Old artifact (may be null is none exists).
     */
    CallNotifierParameterEx(String operatorName, NotifierKind notifierKind, ArtifactData artifact, ArtifactData oldArtifact) {

        // Set the invariants
        m_operatorName = operatorName;
        m_notifierKind = notifierKind;

        // Set the artifact fields
        assert (artifact != null);
        // With assertions disabled, a null artifact fails with a NullPointerException on this
        // line.
        m_artifactType = artifact.m_type;
        m_artifactName = artifact.m_name;
        m_artifactVersion = artifact.m_version;
        m_artifactLatest = artifact.m_latest;
        m_artifactData = artifact.m_data;
        m_artifactChecksum = artifact.m_checksum;
        m_artifactMetadata = artifact.m_metadata;
        m_artifactEncoding = artifact.m_encoding;

        // If we have latest or old / new data fill them in
        if (oldArtifact != null) {

            // A non-null oldArtifact always fills the latest fields; unlike the other constructor
            // there is no useLatest switch. Its regular fields, not its m_latest* fields, are
            // copied.
            m_latestDataSet = true;
            m_latestArtifactType = oldArtifact.m_type;
            m_latestArtifactName = oldArtifact.m_name;
            m_latestArtifactVersion = oldArtifact.m_version;
            m_latestArtifactLatest = oldArtifact.m_latest;
            m_latestArtifactData = oldArtifact.m_data;
            m_latestArtifactChecksum = oldArtifact.m_checksum;
            m_latestArtifactMetadata = oldArtifact.m_metadata;
            m_latestArtifactEncoding = oldArtifact.m_encoding;

        } else {

            // This is the same cleared state as in the other constructor.
            m_latestDataSet = false;
            m_latestArtifactType = null;
            m_latestArtifactName = null;
            m_latestArtifactVersion = null;
            m_latestArtifactLatest = false;
            m_latestArtifactData = null;
            m_latestArtifactChecksum = null;
            m_latestArtifactMetadata = null;
            m_latestArtifactEncoding = null;
        }
    }

    /**
     * @return the operatorName
     */
    String getOperatorName() {
        return m_operatorName;
    }

    /**
     * @return the artifactType
     */
    String getArtifactType() {
        return m_artifactType;
    }

    /**
     * @return the artifactName
     */
    String getArtifactName() {
        return m_artifactName;
    }

    /**
     * @return the artifactVersion
     */
    String getArtifactVersion() {
        return m_artifactVersion;
    }

    /**
     * @return the notifierKind
     */
    NotifierKind getNotifierKind() {
        return m_notifierKind;
    }

    /**
     * @return the artifactLatest
     */
    boolean getArtifactLatest() {
        return m_artifactLatest;
    }

    /**
     * @return the artifactData
     */
    String getArtifactData() {
        return m_artifactData;
    }

    /**
     * @return the artifactChecksum
     */
    String getArtifactChecksum() {
        return m_artifactChecksum;
    }

    /**
     * @return the artifactMetadata
     */
    String getArtifactMetadata() {
        return m_artifactMetadata;
    }

    /**
     * @return the artifactEncoding
     */
    String getArtifactEncoding() {
        return m_artifactEncoding;
    }

    /**
     * 
     * @return the latestDataSet
     */
    boolean isLatestDataSet() {
        return m_latestDataSet;
    }

    /**
     * 
     * @return the latestType
     */
    public String getLatestType() {
        // The latest getters return null, or false, whenever isLatestDataSet is false.
        return m_latestArtifactType;
    }

    /**
     * 
     * @return the latestName
     */
    public String getLatestName() {
        return m_latestArtifactName;
    }

    /**
     * 
     * @return the latestVersion
     */
    public String getLatestVersion() {
        return m_latestArtifactVersion;
    }

    /**
     * 
     * @return the latestLatestFlag
     */
    public boolean getLatestLatestFlag() {
        return m_latestArtifactLatest;
    }

    /**
     * 
     * @return the latestData
     */
    public String getLatestData() {
        return m_latestArtifactData;
    }

    /**
     * 
     * @return the latestChecksum
     */
    public String getLatestChecksum() {
        return m_latestArtifactChecksum;
    }

    /**
     * 
     * @return the latestMetadata
     */
    public String getLatestMetadata() {
        return m_latestArtifactMetadata;
    }

    /**
     * 
     * @return the latestEncoding
     */
    public String getLatestEncoding() {
        return m_latestArtifactEncoding;
    }
}
