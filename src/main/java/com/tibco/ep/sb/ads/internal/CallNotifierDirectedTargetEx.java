package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.streambase.sb.StreamBaseRuntimeException;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.internal.ArtifactTarget.NotifierKind;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

/**
 * A directed target to call the client notifier methods.
 *
 */
class CallNotifierDirectedTargetEx extends DirectedTarget {

    private final static org.slf4j.Logger m_logger = org.slf4j.LoggerFactory.getLogger(CallNotifierDirectedTargetEx.class);
    /**
     * Passed to the DirectedTarget constructor; whoever invokes this target must address it by
     * this exact string.
     */
    static final String TARGET_NAME = "com.tibco.ep.sb.ads.CallNotifierDirectedTargetEx";

    /**
     * Both names are read once when the class loads and are null if the property is unset.
     * ENGINE_NAME picks which engine's notifier registration is looked up.
     */
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");
    /**
     * The placeholders {0} to {4} are filled with type, name, version, node name and file path, in
     * that order, by getFileInputStream.
     */
    private static final String FILE_NOT_FOUND_MESSAGE = "Data for aritfact type={0}, name={1} , and version={2} was not found on node {3}: {4}";

    CallNotifierDirectedTargetEx() {
        super(TARGET_NAME);
    }

    @Override
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameter) throws Exception {

        // Only CallNotifierParameterEx may be sent here; any other type fails with a
        // ClassCastException that the catch below does not handle.
        CallNotifierParameterEx p = (CallNotifierParameterEx)parameter;

        String operator = p.getOperatorName();
        String type = p.getArtifactType();
        NotifierKind notifierKind = p.getNotifierKind();

        // Setup Artifact(s) POJO - Could be null if not set
        Artifact artifact = getArtifactPOJO(p);
        // This is null unless the parameter carries latest data, and then the notifiers receive
        // null as the old artifact.
        Artifact oldArtifact = getLatestArtifactPOJO(p);

        // Default to failure result
        Node.NotifierResult.Status status = Node.NotifierResult.Status.FAIL;
        // The returned message stays empty on success and holds the exception message on failure.
        String errorMessage = "";

        // Invoke the client notifier method
        try
            (InputStream artifactInputStream = getArtifactInputStream(p);
                    InputStream latestArtifactInputStream = getLatestArtifactInputStream(p)) {

            // Add the input streams if setup - NOTE: the input streams are closed at the end of the try() block
            if (artifact != null) {
                // Both streams are opened before the try body runs. A missing file raises
                // ArtifactException into the catch, so no notifier is called and FAIL is returned.
                // The streams close when the try block exits, so a notifier must read the data
                // during its call.
                setInputStream(artifact, artifactInputStream, p.m_artifactChecksum);
            }

            if (oldArtifact != null) {
                // The latest stream and the old artifact both depend on m_latestDataSet, so they
                // are null together.
                setInputStream(oldArtifact, latestArtifactInputStream, p.m_latestArtifactChecksum);
            }

            // Find the notifier definition
            final ArtifactNotifierRegistration notifier = ArtifactNotifierRegistration.get(ENGINE_NAME, operator, type, LockMode.READLOCK);

            // It should always exist, but let's make sure we got something
            assert notifier != null;

            // Invoke the notifier
            if (m_logger.isDebugEnabled()) {
                // The artifact ID strings are built only when debug logging is enabled.
                logInvokeNotifierDebug(notifierKind, operator, artifact, oldArtifact);
            }

            // Each branch sets PASS only after the notifier returns. ArtifactException or
            // StreamBaseRuntimeException leaves FAIL, and any other exception propagates out of
            // directedMethod.
            if (notifierKind == NotifierKind.VALIDATE_ACTIVATE) {

                // Don't need to do anything special for a successful validate activation
                notifier.validateActivation(oldArtifact, artifact);
                status = Node.NotifierResult.Status.PASS;
                errorMessage = "";

            } else if (notifierKind == NotifierKind.ACTIVATE) {

                // Don't need to do anything special for a successful activate
                notifier.activated(oldArtifact, artifact);
                status = Node.NotifierResult.Status.PASS;
                errorMessage = "";
                logArtifactActivatedForOperator(operator, artifact, oldArtifact);

            } else if (notifierKind == NotifierKind.VALIDATE_DEACTIVATE) {

                // The deactivation kinds pass only the new artifact; any latest data is not handed
                // to the notifier.
                notifier.validateDeactivation(artifact);
                status = Node.NotifierResult.Status.PASS;
                errorMessage = "";

            } else {

                // Don't need to do anything special for a successful deactivate
                assert (notifierKind == NotifierKind.DEACTIVATE);
                // Every kind not matched above lands here; with assertions disabled such a kind is
                // handled as a deactivate.
                notifier.deactivated(artifact);
                status = Node.NotifierResult.Status.PASS;
                errorMessage = "";
                logArtifactDeactivatedForOperator(operator, artifact);
            }
            if (m_logger.isDebugEnabled()) {
                logInvokeNotifierCompleteDebug(notifierKind, operator, artifact);
            }

        } catch (ArtifactException|StreamBaseRuntimeException e) {

            status = Node.NotifierResult.Status.FAIL;
            errorMessage = e.getMessage();
            // The failure is logged at info level and not rethrown; the caller learns of it only
            // through the returned status and message.
            logInvokeNotifierFailure(notifierKind, operator, artifact, e);
        }

        // Return result processing
        return new CallNotifierReturn(status, errorMessage);
    }

    /**
     * Obtain artifact ID string.
     *
     * @param artifact Artifact whose ID is to be retrieved.
     * @return Artifact ID.
     */
    private String getArtifactId(Artifact artifact) {

        // A null artifact yields "[]"; otherwise the result looks like
        // "[type=T,name=N,version=1]".
        StringBuilder sb = new StringBuilder("[");
        if (artifact != null) {
            sb.append("type=");
            sb.append(artifact.getType());
            sb.append(",name=");
            sb.append(artifact.getName());
            sb.append(",version=");
            sb.append(artifact.getVersion());
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Log debug information before the notifier is invoked.
     */
    private void logInvokeNotifierDebug(NotifierKind notifierKind, String operatorName, Artifact newArtifact, Artifact oldArtifact) {

        String newArtifactId = getArtifactId(newArtifact);

        if (oldArtifact == null) {
            m_logger.debug("Delivering {} notification to operator {} for artifact {}.", new Object[]{notifierKind, operatorName, newArtifactId});

        } else {

            String oldArtifactId = getArtifactId(oldArtifact);
            m_logger.debug("Delivering {} notification to operator {} for artifact {} to replace artifact {}",
                    new Object[]{notifierKind, operatorName, newArtifactId, oldArtifactId});
        }
    }

    /**
     * Log debug information that the notifier is invoked.
     */
    private void logInvokeNotifierCompleteDebug(NotifierKind notifierKind, String operatorName, Artifact newArtifact) {

        String newArtifactId = getArtifactId(newArtifact);

        m_logger.debug("Done delivering {} notification to operator {} for artifact {}.", new Object[]{notifierKind, operatorName, newArtifactId});
    }

    /**
     * Log information that the notifier failed to be invoked.
     */
    private void logInvokeNotifierFailure(NotifierKind notifierKind, String operatorName, Artifact newArtifact, Exception e) {

        String newArtifactId = getArtifactId(newArtifact);

        m_logger.info("Failure occurred delivering {} notification to operator {} for artifact {}: {}.",
                new Object[]{notifierKind, operatorName, newArtifactId, e.getMessage()});
    }

    /**
     * Logs a message that an artifact has been activated for an operator.
     */
    private void logArtifactActivatedForOperator(String operatorName, Artifact newArtifact, Artifact oldArtifact) {

        String newArtifactId = getArtifactId(newArtifact);

        if (oldArtifact == null) {
            m_logger.info("Artifact {} delivered to operator {}", newArtifactId, operatorName);

        } else {

            String oldArtifactId = getArtifactId(oldArtifact);
            m_logger.info("Artifact {} delivered to operator {} to replace artifact {}", newArtifactId, operatorName, oldArtifactId);
        }
    }

    /**
     * Logs a message that an artifact has been deactivated for an operator.
     */
    private void logArtifactDeactivatedForOperator(String operatorName, Artifact newArtifact) {

        String newArtifactId = getArtifactId(newArtifact);

        m_logger.info("Artifact {} has been deactivated for operator {}", newArtifactId, operatorName);
    }

    /**
     * Extract the artifact data from the activation request.
     *
     * @param param Activation request.
     * @return Artifact data.
     * @throws ArtifactException If it raises.
     */
    private InputStream getArtifactInputStream(CallNotifierParameterEx param) throws ArtifactException {

        // Handle based on whether we use a data buffer or a file
        InputStream artifactInputStream;
        // A non-empty checksum means the data was delivered as a file on this node. Null and empty
        // checksums are treated alike, and then the inline m_artifactData string is used.
        if ((param.m_artifactChecksum != null) && (!param.m_artifactChecksum.isEmpty())) {
            artifactInputStream = getFileInputStream(param.getArtifactType(), param.getArtifactName(), param.getArtifactVersion());
        } else {
            assert (param.m_artifactData != null);
            artifactInputStream = getByteInputStream(param.m_artifactData);
        }

        return artifactInputStream;
    }

    /**
     * Extract the latest (a.k.a. old) artifact data (if any) from the activation request.
     *
     * @param param Activation request.
     * @return Artifact data.
     * @throws ArtifactException If it raises.
     */
    private InputStream getLatestArtifactInputStream(CallNotifierParameterEx param) throws ArtifactException {

        // There may not be an latest artifact data
        if (!param.m_latestDataSet) {
            // Returning null is allowed because try-with-resources skips closing null resources.
            return null;
        }

        // Handle based on whether we use a data buffer or a file
        InputStream artifactInputStream;
        // The same rule applies as for the main artifact, using the latest checksum and latest
        // identity fields.
        if ((param.m_latestArtifactChecksum != null) && (!param.m_latestArtifactChecksum.isEmpty())) {
            artifactInputStream = getFileInputStream(param.m_latestArtifactType, param.m_latestArtifactName, param.m_latestArtifactVersion);
        } else {
            assert (param.m_latestArtifactData != null);
            artifactInputStream = getByteInputStream(param.m_latestArtifactData);
        }

        return artifactInputStream;
    }

    /**
     * Open a file input stream on an artifact file.
     *
     * @param type Artifact type.
     * @param name Artifact name.
     * @param version Artifact version.
     * @return Artifact file.
     * @throws ArtifactException If it raises.
     */
    static InputStream getFileInputStream(String type, String name, String version) throws ArtifactException {

        // Formulate the file name
        ArtifactFile artifactFile = new ArtifactFile(type, name, version);
        String filePath = artifactFile.getFileSystemPath().toString();

        InputStream artifactInputStream;
        try {
            // The assert is checked only with -ea. Without it, a missing file shows up as
            // FileNotFoundException and is rethrown with the node name and path.
            assert (artifactFile.exists()) : filePath;
            artifactInputStream = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {

            // Throw a relevant message
            String errorMessage = MessageFormat.format(FILE_NOT_FOUND_MESSAGE, type, name, version, NODE_NAME, filePath);
            // Throwing ArtifactException lets directedMethod report FAIL instead of propagating an
            // I/O exception.
            throw new ArtifactException(errorMessage);
        }
        return artifactInputStream;
    }

    /**
     * Bind the byte array input stream.
     *
     * @param artifactData Artifact data.
     * @return Byte input stream.
     */
    static InputStream getByteInputStream(String artifactData) {

        // Bind the byte array for the load
        return new ByteArrayInputStream(artifactData.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Build the artifact POJO purely from activation request data.
     *
     * @param parameter Parameter to test with.
     * @return POJO artifact or null if not yet set.
     */
    private Artifact getArtifactPOJO(CallNotifierParameterEx parameter) {

        Artifact artifact = null;
        // This returns null for a null parameter or one for which ManagedObject.isEmpty is true.
        if ((parameter != null) && (!ManagedObject.isEmpty(parameter))) {
            // The inline data string is passed even for file-backed artifacts; the file stream is
            // attached afterwards by setInputStream.
            artifact = new Artifact(parameter.getArtifactType(),
                    parameter.getArtifactName(),
                    parameter.getArtifactVersion(),
                    parameter.m_artifactLatest,
                    parameter.m_artifactData,
                    parameter.m_artifactMetadata,
                    parameter.m_artifactEncoding);
        }

        return artifact;
    }

    /**
     * Build the latest artifact POJO purely from activation request data.
     *
     * @param parameter Parameter to test with.
     * @return POJO artifact or null if not yet set.
     */
    private Artifact getLatestArtifactPOJO(CallNotifierParameterEx parameter) {

        Artifact artifact = null;
        // This also requires m_latestDataSet, the same condition getLatestArtifactInputStream
        // uses, so the old artifact and its stream exist together.
        if ((parameter != null) && (!ManagedObject.isEmpty(parameter)) && parameter.m_latestDataSet) {
            artifact = new Artifact(parameter.m_latestArtifactType,
                    parameter.m_latestArtifactName,
                    parameter.m_latestArtifactVersion,
                    parameter.m_latestArtifactLatest,
                    parameter.m_latestArtifactData,
                    parameter.m_latestArtifactMetadata,
                    parameter.m_latestArtifactEncoding);
        }

        return artifact;
    }

    /**
     * Set the input stream data.
     *
     * @param artifactPOJO Artifact to test with.
     * @param artifactInputStream Input stream to test with.
     * @param checksum determine if the file or byte array was used.
     */
    private void setInputStream(Artifact artifactPOJO, InputStream artifactInputStream, String checksum) {

        // Get the file path  - It should only be set for artifact data sent as a file and not if if sent directly
        String artifactFilePath = null;
        // The same checksum test that chose file versus bytes decides here; the path is set only
        // for file-backed data and is null otherwise.
        if ((checksum != null) && (!checksum.isEmpty())) {
            artifactFilePath = getArtifactFilePath(artifactPOJO.getType(), artifactPOJO.getName(), artifactPOJO.getVersion());
        }
        artifactPOJO.setInputStream(artifactFilePath, artifactInputStream);
    }

    /**
     * Get artifact file.
     *
     * @param type Artifact type.
     * @param name Artifact name.
     * @param version Artifact version.
     * @return Artifact file.
     */
    private String getArtifactFilePath(String type, String name, String version) {
        // The same type/name/version gives the same ArtifactFile path that getFileInputStream
        // opened.
        ArtifactFile artifactFile = new ArtifactFile(type, name, version);
        return artifactFile.getFileSystemPath().toString();
    }
}
