package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotFound;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactMessage;

import java.io.Serializable;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-node object used both to respond and to process commands.
 *
 */
@Managed
@Key(name = "primary", fields = "nodeName", unique = true, ordered = false)
class Node
{
    /**
     * The node name is read once at class load. Replies use it to identify the executing node.
     */
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");

    
	enum Command {
		VALIDATE, ACTIVATE, VALIDATE_DEACTIVATE, DEACTIVATE, VALIDATE_REGISTER, REGISTER, 
		DISPLAY_REQUIRED, DISPLAY_REQUIRED_VERBOSE, DISPLAY_OPERATOR, DISPLAY_LOADED, DISPLAY_LOADED_VERBOSE, 
		NOTIFY, APPLY, EXPORT
	}
	
	private final static int VERSION_1 = 1;
	private final static int VERSION_2 = 2;
	private final static int VERSION = VERSION_2;

	/**
	 * File-system artifact transfer begins with VERSION_2.
	 */
	static final int VERSION_ARTIFACTS_IN_FILESYSTEM = VERSION_2;

	private static final Logger m_logger = LoggerFactory.getLogger(Node.class);
	 
    /**
     * Key used for indexing
     */
    final String nodeName;
    final int version;

    /**
     * No-op ping.
     *
     * @param command The command to ping to the Node
     */
    protected void ping(Command command) {
    	
    }


    static final String OBSOLETE_METHOD_ASSERTION = "obsolete method - this method is no longer used";

    /**
     * The arguments are operator, engine, artifact id and the ambiguous scope, in that order.
     */
    final static String REGISTER_ARTIFACT_AMBIGUOUS = "Cannot update operator {0} on engine {1} with a registration for artifact {2}. The operator has more than one artifact registration for {3} and it is ambiguous which registration should be updated to use the new artifact.";
    /**
     * The arguments are operator, type, name and version.
     */
    final static String STATUS_ALREADY_DELIVERED = "operator {0} has already received artifact type={1} name={2} version={3}";

    /**
     * The unique "primary" key on nodeName guarantees at most one object per node. It gets or
     * creates the object under a write lock, keyed by the same property as NODE_NAME.
     */
    static Node createSingleton() {
        KeyManager<Node> km = new KeyManager<>();
        KeyQuery<Node> kq = km.createKeyQuery(Node.class, "primary");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("nodeName", System.getProperty("com.kabira.platform.node.name"));
        kq.defineQuery(fvl);
        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * Helper routine for getting a reference to the per-node object
     *
     * @param nodeName the node name
     * @return per-node object
     */
    static Node get(String nodeName) {
        KeyManager<Node> km = new KeyManager<>();
        KeyQuery<Node> kq = km.createKeyQuery(Node.class, "primary");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("nodeName", nodeName);
        kq.defineQuery(fvl);
        // Cluster scope lets one node reach another node's object to send replies. A null result
        // means no object exists for that name, and callers check for it.
        kq.setQueryScope(QueryScope.QUERY_CLUSTER);
        return kq.getSingleResult(LockMode.READLOCK);
    }

    /**
     * Helper routine for getting a local reference to the per-node object,
     * differs from {@link #get(String)} which queries the whole cluster.
     * This method will only query the local node.
     *
     * @param nodeName the node name
     * @param lockMode
     * @return per-node object
     */
    static Node getLocalReference(String nodeName, LockMode lockMode) {
        KeyManager<Node> km = new KeyManager<>();
        KeyQuery<Node> kq = km.createKeyQuery(Node.class, "primary");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("nodeName", nodeName);
        kq.defineQuery(fvl);
        // Local scope finds only the object held on this node.
        kq.setQueryScope(QueryScope.QUERY_LOCAL);
        return kq.getSingleResult(lockMode);
    }

    static boolean nodeSupportsArtifactsInFileSystem(Node node) {
		// A Node object created with VERSION_1 reports 1 < 2, so peers treat it as unable to take
		// artifacts through the file system.
		return node.version >= VERSION_ARTIFACTS_IN_FILESYSTEM;
	}

	 static int getVersion() {
		return VERSION;
	}

	/**
     * constructor for the per-node object
     *
     * @param nodeName node name
     */
    Node(@KeyField(fieldName = "nodeName") String nodeName) {
        this.nodeName = nodeName;
        // The version is fixed when the object is created, so other nodes read the version of the
        // code that created it.
        this.version = VERSION;
    }



	boolean artifactFileExists(String type, String name, String version) {
		ArtifactFile artifactFile = new ArtifactFile(type,name,version);
		return artifactFile.exists();
	}

	boolean artifactFileExists(String type, String name, String version, int fileLength, String checkSumHex) throws ArtifactException {

		// Only the checksum is compared; callers must pass -1 for the length.
		assert fileLength == -1;
		ArtifactFile artifactFile = new ArtifactFile(type,name,version);
		return artifactFile.exists(checkSumHex);
	}

	ArtifactStreamResult streamTempFile(ArtifactFile.StreamMode mode, String tempFilePath, String data) {
		ArtifactFile attachedFile = ArtifactFile.attachTempFileForStream(mode, tempFilePath);
		return streamFile(mode, attachedFile, data);
	}

	ArtifactStreamResult streamFile(ArtifactFile.StreamMode mode, String type, String name, String version, String data) {
		ArtifactFile artifactFile = new ArtifactFile(type,name,version);
		return streamFile(mode, artifactFile, data);
	}

	/**
	 * Any ArtifactException is logged and passed on as a FAIL status with its error message. An
	 * empty message means the stream call returned normally.
	 */
	private ArtifactStreamResult streamFile(ArtifactFile.StreamMode mode, ArtifactFile artifactFile, String data) {
    	ArtifactStreamResult.Status status;
    	String errorMessage = "";
    	status = ArtifactStreamResult.Status.PASS;
		try {
			artifactFile.streamFile(mode, data);
		} catch (ArtifactException e) {
			e.printStackTrace();
			status = ArtifactStreamResult.Status.FAIL;
			errorMessage = e.getMessage();
		}
		String filePath = artifactFile.getArtifactFile();
		return new ArtifactStreamResult(filePath, status, errorMessage);
	}

	void removeArtifactFile(String type, String name, String version, String checkSumHex) {
    	ArtifactFile artifactFile = new ArtifactFile(type, name, version);

		// A file whose checksum does not match is left in place. A failed removal is only logged.
		if (artifactFile.exists(checkSumHex)) {
			try {
				artifactFile.removeFile();
			} catch (ArtifactException e) {
				m_logger.info("Unable to remove the data file for artifact {}", ArtifactTarget
						.getArtifactId(type, name, version), e);
			}
		}
	}

	void removeArtifactFileOnCommit(String type, String name, String version, String checkSumHex) {
    	ArtifactFile artifactFile = new ArtifactFile(type, name, version);

		// Unlike removeArtifactFile, nothing is removed inside this call; removal is handed to
		// removeOnCommit and happens only if the file's checksum matches.
		if (artifactFile.exists(checkSumHex)) {
			artifactFile.removeOnCommit();
		}
	}

	/**
	 * This runs asynchronously, so the caller gets no result and no exception from the removal.
	 */
	@Asynchronous
	void asyncRemoveArtifactFile(String type, String name, String version, String checkSumHex) {
    	removeArtifactFileOnCommit(type, name, version, checkSumHex);
	}

	boolean transferArtifactFile(String requestingNode, String type, String name, String version, String checkSumHex) throws ArtifactException {
		ArtifactFile artifactFile = new ArtifactFile(type, name, version);

		// false means only that this node lacks a file with a matching checksum.
		if (!artifactFile.exists(checkSumHex)) {
			return false;
		}

		Node nodeExecutor = Node.get(requestingNode);

		// With no Node object for the requesting node, nothing is pushed, yet the method still
		// returns true.
		if (nodeExecutor != null) {
			try {
				RemoteArtifactFile remoteArtifactFile = new RemoteArtifactFile(type, name, version);
				remoteArtifactFile.pushArtifactFile(nodeExecutor);
			} catch (ArtifactException e) {
				m_logger.info(e.getMessage(), e);
				throw e;
			}
		}
		return true;
	}

	/**
	 * Load a new artifact.
	 *
	 * @param type artifact type
	 * @param name artifact name
	 * @param version artifact version
	 * @param data The artifact data
	 * @param metadata metadata used for artifact configuration
	 * @param encoding encoding format for data
	 */
	protected String loadArtifact(String type, String name, String version, String data,
			String metadata, String encoding, Boolean force) {

		// A loaded artifact starts INACTIVE and not latest.
		return ArtifactManaged.loadArtifact(type, name, version, data, metadata, encoding,
						ArtifactManaged.State.INACTIVE, false, force, true);
	}

	/**
	 * Load an artifact from a temporary file.
	 */

	protected String loadArtifact_v2(String type, String name, String version, String tempFilePath,
									 String metadata, String encoding, Boolean force) {
		return ArtifactManaged.loadArtifact_v2(type, name, version, metadata, encoding,
						ArtifactManaged.State.INACTIVE, false, force, true, tempFilePath);
	}

	/**
	 * Load a configured artifact.
	 *
	 * @param artifactData object containing all the data for the artifact
	 *
	 * @return error message if load fails, an empty string if load succeeds
	 */
	String loadConfiguredArtifact(ArtifactData artifactData) {

		String errorMessage;
		String tempFilePath = artifactData.m_tempFilePath;

    	// A null or empty temp path selects the inline-data load. Otherwise the v2 load reads from
    	// the temp file and m_data is not passed.
    	if (tempFilePath == null || tempFilePath.isEmpty()) {
			// Configured loads pass false for the last two flags, where loadArtifact passes force
			// and true.
			errorMessage = ArtifactManaged.loadArtifact(artifactData.m_type, artifactData.m_name,
					artifactData.m_version, artifactData.m_data, artifactData.m_metadata,
					artifactData.m_encoding, artifactData.m_state, artifactData.m_latest, false,
					false);
		}
    	else {
			errorMessage = ArtifactManaged.loadArtifact_v2(artifactData.m_type, artifactData.m_name,
					artifactData.m_version, artifactData.m_metadata, artifactData.m_encoding,
					artifactData.m_state, artifactData.m_latest, false, false, tempFilePath);
		}
    	return errorMessage;
	}

	/**
	 * Remove an artifact.
	 *
	 * @param type artifact type
	 * @param name artifact name
	 * @param version artifact version
	 */
	String removeArtifact(String type, String name, String version) {
		String errorMessage;
        ArtifactManaged artifact = ArtifactManaged.get(type, name, version,
                QueryScope.QUERY_LOCAL, LockMode.WRITELOCK);

        if (artifact == null) {
    		errorMessage = "Artifact does not exist with type=" + type
    				+ ", name=" + name
    				+ ", and version=" + version;
        } else if (artifact.getState() == ArtifactManaged.State.ACTIVE) {
        	errorMessage = "Artifact must be deactivated before it can be removed";
        } else {
        	artifact.removeArtifact();
        	errorMessage = "";
        }
		return errorMessage;
	}

	/**
	 * remove a configured artifact.  This decrements a reference count
	 * which is incremented when the artifact is loaded during configuration.
	 * The artifact object is only deleted when the reference count
	 * reaches zero.
	 *
	 * @param type artifact type
	 * @param name artifact name
	 * @param version artifact version
	 */
	void removeConfiguredArtifact(String type, String name, String version) {
		ArtifactManaged artifact = ArtifactManaged.get(type, name, version, QueryScope.QUERY_LOCAL,
				LockMode.WRITELOCK);

		if (artifact != null) {
			// The object is deleted only when the count says no configuration still refers to it.
			// A missing artifact is ignored.
			boolean shouldDelete = artifact.decrementConfigurationReferenceCount();
			if (shouldDelete) {
				ManagedObject.delete(artifact);
			}
		}
	}

	/**
	 * Export the data for an artifact.
	 *
	 * @param request
	 */
	ExportData exportArtifact(ExportRequest request) {

        String type = request.m_type;
        String name = request.m_name;
        String version = request.m_version;
        String errorMessage;
        ExportData exportData;
		ArtifactManaged artifact = ArtifactManaged.get(type, name, version,
				QueryScope.QUERY_LOCAL, LockMode.READLOCK);

        // A reference whose object has been deleted is treated as missing.
        if (artifact == null || ManagedObject.isEmpty(artifact)) {
    		errorMessage = "Artifact does not exist with type=" + type
    				+ ", name=" + name
    				+ ", and version=" + version;
    		exportData = new ExportData(ExportData.Status.FAIL, errorMessage);
        } else {
        	exportData = artifact.export(request);
        }
		return exportData;
	}

	/**
	 * Obsolete; this method is no longer used.
	 *
	 * @param type artifact type
	 * @param name artifact name
	 * @param version artifact version
	 * @param data artifact data
	 * @param metadata metadata used for artifact configuration
	 * @param encoding encoding format for data
	 *
	 * @return always an empty string
	 */
	public String checkForArtifactConflict(String type, String name,
			 String version, String data, String metadata,
			 String encoding) {
		assert false : OBSOLETE_METHOD_ASSERTION;
		return "";
	}

	/**
	 * Apply registration for an artifact on a node asynchronously.
	 *
	 * @param nodeName
	 * @param engineName
	 * @param operatorName
	 * @param type artifact type
	 * @param name artifact name
	 * @param version artifact version
	 */
	@Asynchronous
	void applyRegistration(String nodeName, String engineName, String operatorName, String type,
			String name, String version) {

		ArtifactManaged.applyRegistration(nodeName, engineName, operatorName, type, name, version);

	}

	/**
	 * Apply previously cached registration for a single artifact on the
	 * registration node.
	 * 
	 * @param request
	 * @param artifactData
	 */

	void applyRegistrationOnRegistrationNode(RegisterRequest request, ArtifactData artifactData) {

		// The caller must supply artifact data that is set and ACTIVE.
		assert artifactData.m_artifactDataSet;
		assert artifactData.m_state == ArtifactManaged.State.ACTIVE;

		String engineName = request.m_engine;
		String operator = request.m_operator;
		String artifactType = request.m_type;
		String artifactName = request.m_name;
		String artifactVersion = request.m_version;

		ArtifactDescriptor artifactDescriptor = new ArtifactDescriptor(artifactType, artifactName,
				artifactVersion);

		m_logger.debug("applyRegistrationOnRegistrationNode for " + operator);

		NotifierResult result;
		boolean useLatest;

		ArtifactTarget.NotifierKind operation = ArtifactTarget.NotifierKind.VALIDATE_ACTIVATE;
		// A cached registration is delivered by exact version, not through the name-only path.
		useLatest = false;

		result = ArtifactTarget.invokeNotifier(operation, engineName, operator, artifactData, useLatest);

		// Activation is attempted only after the operator passes validation.
		if (result.getStatus() == NotifierResult.Status.PASS) {
			operation = ArtifactTarget.NotifierKind.ACTIVATE;
			result = ArtifactTarget.invokeNotifier(operation, engineName, operator, artifactData, useLatest);

			if (result.getStatus() == NotifierResult.Status.PASS) {
				// update the registration state only if the operator accepts the
				// artifact

                ArtifactRegistration reg = ArtifactRegistration.get(engineName, operator,
                        artifactDescriptor, LockMode.WRITELOCK);

				reg.setState(ArtifactRegistration.State.ACTIVE,
						artifactData.m_version);
			}

			m_logger.info(MessageFormat.format("Operator {0} received cached artifact [type={1},name={2},version={3}].",
					operator, artifactType, artifactName, artifactVersion));

		} else {
			m_logger.info(MessageFormat.format("Operator {0} rejected cached artifact [type={1},name={2},version={3}]. Reason: {4}",
					operator, artifactType, artifactName, artifactVersion, result.getErrorMessage()));
                    }
                }

	/**
	 * This builds the command-level failure text from per-operator results. A FAIL counts only
	 * when its message ends with the "data file was not found in the cluster" suffix. Other FAIL
	 * results still reach the caller in the results array, but they do not fail the command. Each
	 * matched message is followed by one space, so two matches give "msgA msgB ". Any non-empty
	 * return means FAIL.
	 */
	private String checkCommandFailure(NotifierResult[] results) {

		String statusMessage = "";
		for (NotifierResult result : results) {
			NotifierResult.Status status = result.getStatus();
			String resultMessage = result.getErrorMessage();
			if (status != NotifierResult.Status.PASS) {
				assert status == NotifierResult.Status.FAIL;

				// Only failures where the artifact's data file was not found
				// in the cluster are reported as a command failure.
				if (resultMessage.endsWith(ArtifactManaged.ARTIFACT_FILE_NOT_FOUND_MESSAGE)) {
					statusMessage += resultMessage;
					statusMessage = statusMessage + " ";
				}
			}
		}
		return(statusMessage);
	}

	/**
	 * Asynchronous command invocation to activate the artifact on the node.
	 *   @param request
	 */
	@Asynchronous
	void activate(ActivateRequest request) {
		CommandRequest.Status status;
		String statusMessage;
		// The reply carries an empty array, never null, when the artifact is missing.
		NotifierResult[] results = new NotifierResult[0];

		String type = request.m_type;
		String name = request.m_name;
		String version = request.m_version;

		m_logger.debug("Processing activate artifact type={} name={} version={} " +
				"latest={} commandId={} received from node {}",
				type, name, version, request.m_latest, request.m_commandId, request.m_commandNode);

		ArtifactManaged artifact = ArtifactManaged.get(type, name, version,
				QueryScope.QUERY_LOCAL, LockMode.WRITELOCK);

		if (artifact == null) {
			String artifactId = ArtifactTarget.getArtifactId(type, name, version);
			status = CommandRequest.Status.FAIL;
			statusMessage = "Artifact " + artifactId + " does not exist on node " + nodeName;
		}
		else {
			results = artifact.activate(request);
			statusMessage = checkCommandFailure(results);
			// An empty status message means PASS.
			status = "".equals(statusMessage) ? CommandRequest.Status.PASS : CommandRequest.Status.FAIL;

		}
		// The reply goes to the commanding node's object through a cluster query. If that object
		// is missing, only a log line records it and no reply is sent.
		Node responseNode = Node.get(request.m_commandNode);
		if (responseNode == null) {
			m_logger.info("Unable to return activate response to node " + request.m_commandNode);
		}
		else {
			m_logger.debug("Sending to node {} the results of activate command {}, status={}, statusMessage={}",
					request.m_commandNode, request.m_commandId, status, statusMessage);
			responseNode.activateComplete(NODE_NAME, request.m_commandId, status, statusMessage, results);
		}
	}

	/**
	 * Asynchronous reply-command invocation used to report activate results.
	 *
	 * @param executingNode
	 * @param commandId
	 * @param status
	 * @param statusMessage
	 * @param results
	 */
	@Asynchronous
	void activateComplete(String executingNode, String commandId, CommandRequest.Status status,
						  String statusMessage, NotifierResult[] results) {
		// commandId is an object reference string for the ArtifactTarget that issued the command,
		// turned back into that object here.
		ArtifactTarget target = (ArtifactTarget) ManagedObject.referenceToObject(commandId);
		target.activateComplete(executingNode, commandId, status, statusMessage, results);
	}

	/**
	 * Synchronous invocation of the validate phase of ACTIVATE command.
	 *
	 * @param activateRequest activate command request object
	 * @param artifactData artifact object
	 * @return an array of validate results
	 */
	NotifierResult[] validateActivateSync(ActivateRequest activateRequest, ArtifactData artifactData) {

		List<NotifierResult> validateResults = new ArrayList<>();
		NotifierResult result = null;

		String type = artifactData.m_type;
		String name = artifactData.m_name;
		String version = artifactData.m_version;

		ArtifactTarget.NotifierKind operation;
		boolean latest = activateRequest.m_latest;
		m_logger.debug("validateActivateSync() validating artifact [type={},name={},version={}].",
				type, name, version);

		// registrations for this version that are already active are skipped
		for (ArtifactRegistration reg : ArtifactRegistration.getForArtifact(type, name, version, LockMode.READLOCK)) {
			if (reg.getState() == ArtifactRegistration.State.ACTIVE) {
				m_logger.debug("validateActivateSync() skipping {}, the registration has already received the artifact.", reg);
				continue;
			}
			operation = ArtifactTarget.NotifierKind.VALIDATE_ACTIVATE;
			result = ArtifactTarget.invokeNotifier(operation, reg.getEngineName(), reg.getOperatorName(), artifactData, false);
			// The requested version tells activateSync which registration to lock. An exact
			// version selects the versioned registration, and "" selects the name-only one.
			result.setRequestedVersion(version);
			validateResults.add(result);
			m_logger.debug("validateActivateSync() validated the artifact with {}: {}", reg, result);
		}

		if (latest) {
			// if the artifact is latest, then also include an output array value for
			// name-only registration
			for (ArtifactRegistration reg : ArtifactRegistration.getForArtifact(type, name, "", LockMode.READLOCK)) {
				// A name-only registration is skipped only if it is already ACTIVE on this same
				// version. One that is active on an older version is validated again so it can
				// move to the new latest.
				if (reg.getState() == ArtifactRegistration.State.ACTIVE
					&& reg.getActiveVersion().equals(artifactData.m_version)) {
					m_logger.debug("validateActivateSync() skipping {}, the registration has already received the artifact.", reg);
					continue;
				}
				operation = ArtifactTarget.NotifierKind.VALIDATE_ACTIVATE;
				// The true flag marks delivery through a name-only registration. It pairs with the
				// empty requested version set below.
				result = ArtifactTarget.invokeNotifier(operation, reg.getEngineName(), reg.getOperatorName(), artifactData, true);
				result.setRequestedVersion("");
				validateResults.add(result);
				m_logger.debug("validateActivateSync() validated the artifact with {}: {}", reg, result);
			}
		}
		m_logger.debug("validateActivateSync() done validating artifact [type={},name={},version={}].",
				type, name, version);
		return validateResults.toArray(new NotifierResult[0]);
	}

	NotifierResult[] activateSync(ActivateRequest request, ArtifactData activateData,
								  NotifierResult[] validatedOperators) {

		List<NotifierResult> results = new ArrayList<>();

		String type = activateData.m_type;
		String name = activateData.m_name;
		String version = activateData.m_version;

		m_logger.debug("activateSync() activating artifact [type={},name={},version={}] on this node.",
				type, name, version);

		ArtifactRegistration reg;
		NotifierResult activateResult;
		ArtifactTarget.NotifierKind operation;
		ArtifactDescriptor artifactDescriptor = new ArtifactDescriptor(type, name, version);
		ArtifactDescriptor latestDescriptor = new ArtifactDescriptor(type, name, ArtifactDescriptor.LATEST_VERSION);

		boolean useLatest;
		for (NotifierResult validateResult : validatedOperators) {
			reg = null;
			activateResult = null;
			String engine = validateResult.getEngineName();
			String operator = validateResult.getOperatorName();

			useLatest = false;

			//get a write lock on the registration object
			if (validateResult.getRequestedVersion().equals("")) {
				// if requested version is empty, it means that the latest registration
				// get invoked, retrieve the matching latest registration and set write lock
				reg = ArtifactRegistration.get(engine, operator, latestDescriptor, LockMode.WRITELOCK);
				useLatest = true;
			}
			else {
				reg = ArtifactRegistration.get(engine, operator, artifactDescriptor, LockMode.WRITELOCK);
				// The exact-version registration is checked again under a write lock. It may have
				// become ACTIVE after validation, which held only read locks. The name-only path
				// is not checked again.
				if (reg != null && reg.getState() == ArtifactRegistration.State.ACTIVE) {
					m_logger.debug("activateSync() skipping  {}, the registration has already received the artifact.", reg);
					continue;
				}
			}
			// A registration deleted since validation gives no result at all. The returned array
			// can therefore be shorter than validatedOperators.
			if (reg != null) {
				operation = ArtifactTarget.NotifierKind.ACTIVATE;
				activateResult = ArtifactTarget.invokeNotifier(operation, reg.getEngineName(), reg.getOperatorName(),
						activateData, useLatest);

				if (activateResult.getStatus() == NotifierResult.Status.PASS) {
					// update the registration state only if the operator accepts the artifact
					reg.setState(ArtifactRegistration.State.ACTIVE, version);
				}
				results.add(activateResult);
				m_logger.debug("activateSync() delivered the artifact to {}: {}", reg, activateResult);
			}
		}
		m_logger.debug("activateSync() done activating artifact [type={},name={},version={}] on this node.",
				type, name, version);

		return results.toArray(new NotifierResult[0]);
	}

	/**
	 * Asynchronous command invocation to deactivate the artifact on the node.
	 *   @param request
	 */
	@Asynchronous
	void deactivate(DeactivateRequest request) {

		CommandRequest.Status status;
		String statusMessage;
		NotifierResult[] results = new NotifierResult[0];

		String type = request.m_type;
		String name = request.m_name;
		String version = request.m_version;

		m_logger.debug("Processing deactivate artifact type={} name={} version={} " +
			"commandId={} received from node {}",
				type, name, version, request.m_commandId, request.m_commandNode);

		ArtifactManaged artifact = ArtifactManaged.get(type, name, version,
				QueryScope.QUERY_LOCAL, LockMode.WRITELOCK);

		if (artifact == null) {
			String artifactId = ArtifactTarget.getArtifactId(type, name, version);
			status = CommandRequest.Status.FAIL;
			statusMessage = "Artifact " + artifactId + " does not exist on node " + nodeName;
		}
		else {
			results = artifact.deactivate(request);
			statusMessage = checkCommandFailure(results);
			status = "".equals(statusMessage) ? CommandRequest.Status.PASS : CommandRequest.Status.FAIL;
		}
		Node responseNode = Node.get(request.m_commandNode);
		if (responseNode == null) {
			m_logger.info("Unable to return deactivate response to node " + request.m_commandNode);
		}
		else {
			m_logger.debug("Sending to node {} the results of deactivate command {}, status={}, statusMessage={}",
					request.m_commandNode, request.m_commandId, status, statusMessage);
			responseNode.deactivateComplete(NODE_NAME, request.m_commandId, status, statusMessage, results);
		}

	}
	
	/**
	 * Asynchronous reply-command invocation used to report deactivate results.
	 * 
	 * @param executingNode
	 * @param commandId
	 * @param status
	 * @param statusMessage
	 * @param results
	 */
	@Asynchronous
	void deactivateComplete(String executingNode, String commandId, CommandRequest.Status status, 
			String statusMessage, NotifierResult[] results) {

        ArtifactTarget target = (ArtifactTarget) ManagedObject.referenceToObject(commandId);
        target.deactivateComplete(executingNode, commandId, status, statusMessage, results);
	}

	/**
	 * Synchronous invocation of the validate phase of DEACTIVATE command.
	 *
	 * @param deactivateRequest deactivate command request object
	 * @param artifactData artifact object
	 * @return results array
	 */
	NotifierResult[] validateDeactivateSync(DeactivateRequest deactivateRequest, ArtifactData artifactData) {

		List<NotifierResult> validateResults = new ArrayList<>();
		NotifierResult result = null;
		String type = artifactData.m_type;
		String name = artifactData.m_name;
		String version = artifactData.m_version;

		ArtifactTarget.NotifierKind operation;

		// if the artifact is the version registered by operator or is latest version for name-only registration
		// validate to deactivate them
		for (ArtifactRegistration reg : ArtifactRegistration.getForArtifact(type, name, version, LockMode.READLOCK)) {
			// Only registrations that have received an artifact are asked to deactivate. PENDING
			// ones never got it.
			if (reg.getState() == ArtifactRegistration.State.PENDING) {
				continue;
			}
			operation = ArtifactTarget.NotifierKind.VALIDATE_DEACTIVATE;
			result = ArtifactTarget.invokeNotifier(operation, reg.getEngineName(), reg.getOperatorName(), artifactData, false);
			result.setRequestedVersion(version);
			validateResults.add(result);
		}

		if (artifactData.m_latest) {
			// if the artifact is latest, then also include an output array value
			// name-only registration
			// validate to deactivate it
			for (ArtifactRegistration reg : ArtifactRegistration.getForArtifact(type, name, "", LockMode.READLOCK)) {
				if (reg.getState() == ArtifactRegistration.State.PENDING) {
					continue;
				}
				operation = ArtifactTarget.NotifierKind.VALIDATE_DEACTIVATE;
				// Unlike activation, name-only registrations are validated for deactivation with
				// useLatest false.
				result = ArtifactTarget.invokeNotifier(operation, reg.getEngineName(), reg.getOperatorName(), artifactData, false);
				result.setRequestedVersion("");
				validateResults.add(result);
			}
		}
		return validateResults.toArray(new NotifierResult[0]);
	}

	NotifierResult[] deactivateSync(DeactivateRequest request, ArtifactData artifactData,
									NotifierResult[] validatedOperators) {

		List<NotifierResult> results = new ArrayList<>();

		String type = artifactData.m_type;
		String name = artifactData.m_name;
		String version = artifactData.m_version;

		ArtifactRegistration reg;
		NotifierResult deactivateResult;
		ArtifactTarget.NotifierKind operation;
		ArtifactDescriptor artifactDescriptor = new ArtifactDescriptor(type, name, version);
		ArtifactDescriptor latestDescriptor = new ArtifactDescriptor(type, name, ArtifactDescriptor.LATEST_VERSION);

		for (NotifierResult validateResult : validatedOperators) {
			reg = null;
			deactivateResult = null;
			String engine = validateResult.getEngineName();
			String operator = validateResult.getOperatorName();

			//get a write lock on the registration object
			if (validateResult.getRequestedVersion().equals("")) {
				// if requested version is empty, it means that the latest registration
				// get invoked, retrieve the matching latest registration and set write lock
				reg = ArtifactRegistration.get(engine, operator, latestDescriptor, LockMode.WRITELOCK);
			}
			else {
				reg = ArtifactRegistration.get(engine, operator, artifactDescriptor, LockMode.WRITELOCK);
				if (reg != null && reg.getState() == ArtifactRegistration.State.PENDING) {
					continue;
				}
			}
			// The PENDING test is repeated here under the write lock, so it also covers the
			// name-only path that skipped the check above.
			if (reg != null && reg.getState() != ArtifactRegistration.State.PENDING) {
				operation = ArtifactTarget.NotifierKind.DEACTIVATE;
				deactivateResult = ArtifactTarget.invokeNotifier(operation, reg.getEngineName(), reg.getOperatorName(),
						artifactData, false);

				if (deactivateResult.getStatus() == NotifierResult.Status.PASS) {
					// update the registration state only if the operator accepts the artifact
					reg.setState(ArtifactRegistration.State.PENDING, "");
				}
				results.add(deactivateResult);
			}
		}
		return results.toArray(new NotifierResult[0]);
	}
	
	/**
	 * determines if any of the engines on this node have an operator of the specified
	 * name that is currently registered to receive an artifact of specified type.
	 * 
	 * @param request
	 * @return true if at least one operator of the specified name is registered for the type
	 */
	boolean isOperatorRegisteredForType(RegisterRequest request) {
		return isOperatorRegisteredForType(request.getOperator(), request);
	}

	/**
	 * determines if any of the engines on this node have an operator of the specified
	 * name that is currently registered to receive an artifact of specified type.
	 * 
	 * @param operatorName Name of operator to be matched
	 * @param request
	 * @return true if at least one operator of the specified name is registered for the type
	 */
	boolean isOperatorRegisteredForType(String operatorName, RegisterRequest request) {
		String engine = request.m_engine;
		String type =  request.m_type;

		List<String> engineList = getRegisterEngineList(engine, operatorName, type);

		// True when the list is non-empty. This checks notifier registrations, not artifact
		// registrations.
		return (engineList.size() > 0);
	}

	/**
	 * returns the list of engine names matching the engine and operator name on this node
	 * on which the operator is registered for the specified artifact type.
	 * 
	 * @param request
	 * @return list of engine names matching the engine and operator name
	 */
	String[] getEngineList(RegisterRequest request) {
		return getEngineList(request.getOperator(), request);
	}

	/**
	 * returns the list of engine names matching the engine and operator name on this node
	 * on which the operator is registered for the specified artifact type.
	 * 
	 * @param operatorName
	 * @param request
	 * @return list of engine names matching the engine and operator name
	 */
	String[] getEngineList(String operatorName, RegisterRequest request) {
		String engine = request.m_engine;
		String type =  request.m_type;

		List<String> engineList = getRegisterEngineList(engine, operatorName, type);

		return engineList.toArray(new String[0]);
	}

	/**
	 * validate command work for a list of engines on this node specified for 
	 * registration of the operator in the request and as well as any other
	 * additional engines and operator combination on this node if registering
	 * this operator results in it being registered for a different artifact on those 
	 * additional engines.
	 * 
	 * @param request
	 * @param artifactData
	 * @param otherArtifacts
	 * @return list of validate results from each of the notifiers invoked as a result of the request
	 */

	NotifierResult[] validateRegisterSync(RegisterRequest request, ArtifactData artifactData, ArtifactData[] otherArtifacts) {
		return validateRegisterSync(request.getOperator(), request, artifactData, otherArtifacts);
	}

	/**
	 * validate command work for a list of engines on this node specified for 
	 * registration of the operator in the request and as well as any other
	 * additional engines and operator combination on this node if registering
	 * this operator results in it being registered for a different artifact on those 
	 * additional engines.
	 * 
	 * @param operatorName Name of operator to be processed
	 * @param request
	 * @param artifactData
	 * @param otherArtifacts
	 * @return list of validate results from each of the notifiers invoked as a result of the request
	 */
	NotifierResult[] validateRegisterSync(String operatorName, RegisterRequest request,
		ArtifactData artifactData, ArtifactData[] otherArtifacts)
	{
		List<NotifierResult> results = new ArrayList<>();
		assert request.m_action == ArtifactTarget.RegisterAction.REGISTER;

		String engine = request.m_engine;
		String type = request.m_type;
		String name = request.m_name;
		String version = request.m_version;
		NotifierResult[] operators = getOperatorInstancesRegisteredForType(type, operatorName, engine);

		for (NotifierResult operatorInstance : operators) {
			NotifierResult result = validateRegisterSingleOperator(operatorInstance.getEngineName(), operatorInstance.getOperatorName(), type, name, version,
				null, null, artifactData, otherArtifacts);
			if (result != null)
				results.add(result);
		}


		return results.toArray(new NotifierResult[0]);
	}

	/**
	 * returns the list of engine names matching the engine and operator name on this node
	 * on which the operator is registered for the specified artifact type.
	 * 
	 * @param engine
	 * @param operator
	 * @param type
	 * @return list of engine names matching the engine and operator name
	 */
	List<String> getRegisterEngineList(String engine, String operator, String type) {
		List<String> engineList = new ArrayList<>();
		NotifierResult[] registeredOperators = getOperatorInstancesRegisteredForType(type, operator, engine);

		for (NotifierResult operatorInstance : registeredOperators) {
			// Engines are deduplicated in first-seen order, because one engine can have several
			// matching operators.
			if (!engineList.contains(operatorInstance.getEngineName())) {
				engineList.add(operatorInstance.getEngineName());
			}
		}
	
		return engineList;
	}

	/**
	 * returns all operators of specified name registered for the artifact types 
	 * on nodes.
	 *
	 * @param type
	 * @param operatorName
	 * @param engineName engine to search, or all engines if empty
	 * @return registered operators
	 */
	NotifierResult[] getOperatorInstancesRegisteredForType(String type, String operatorName,
			String engineName) {

		List<NotifierResult> resultList = new ArrayList<>();

		Iterable<ArtifactNotifierRegistration> notifierRegistrations;

		// A null or empty engine name searches every notifier registration; otherwise only that
		// engine's.
		if (engineName == null || engineName.length() <= 0) {
			notifierRegistrations = ManagedObject.extent(ArtifactNotifierRegistration.class, LockMode.READLOCK);
		} else {
			notifierRegistrations = ArtifactNotifierRegistration.getForEngine(engineName, LockMode.READLOCK);
		}

		// The operator name may contain a '*' wildcard; OperatorNameMatcher applies it.
		OperatorNameMatcher opNameMatcher = new OperatorNameMatcher(operatorName);

		for (ArtifactNotifierRegistration notifierReg : notifierRegistrations) {
			if (type.equals(notifierReg.getArtifactType()) &&
					opNameMatcher.matches(notifierReg.getOperatorName())) {
				// These results are PASS placeholders that carry only engine and operator names,
				// plus the local node stamped by the constructor.
				resultList.add(new NotifierResult(notifierReg.getEngineName(), notifierReg.getOperatorName(),
						NotifierResult.Status.PASS, ""));
			}
		}

		return resultList.toArray(new NotifierResult[0]);
	}

	
	/**
	 * returns the list of all currently active registered artifacts of specified type
	 * on the engines in this node on which the operator is currently registered.
	 * 
	 * @param engine
	 * @param operator
	 * @param type
	 * @return flattened list of type, name and version for each registered artifact
	 */
	String[]  getListOfArtifactsForRegister(String engine, String operator, String type) {
		// The output is flat triples of type, name and version. Example: two ACTIVE registrations
		// give [t,n1,v1,t,n2,v2].
		List<String> requiredArtifacts = new ArrayList<>();
		List<String> engineList = getRegisterEngineList(engine, operator, type);
		OperatorNameMatcher opNameMatcher = new OperatorNameMatcher(operator);

        for (ArtifactRegistration reg : ArtifactRegistration.getForArtifactType(type,
                LockMode.READLOCK)) {
			if (opNameMatcher.matches(reg.getOperatorName())) {
				// The engine list is deduplicated, so each registration is added at most once.
				for (String currentEngine : engineList) {
					if (currentEngine.equals(reg.getEngineName()) && reg.getState() == ArtifactRegistration.State.ACTIVE) {
						requiredArtifacts.add(reg.getArtifactType());
						requiredArtifacts.add(reg.getArtifactName());
						requiredArtifacts.add(reg.getArtifactVersion());
					}
				}
			}
		}

		return requiredArtifacts.toArray(new String[0]);
	}

	/**
	 * Validation for a REGISTER command on a single operator.
	 * 
	 * @param engineName
	 * @param operatorName
	 * @param type
	 * @param name
	 * @param version
	 * @param oldName
	 * @param oldVersion
	 * @param artifactData
	 * @param otherArtifacts
	 * @return validate result 
	 */
	private NotifierResult validateRegisterSingleOperator(String engineName, String operatorName,
		String type, String name, String version, String oldName, String oldVersion,
		ArtifactData artifactData, ArtifactData[] otherArtifacts)
	{
		assert engineName != null;
		// A null version is normalised to "", the name-only form.
		String artifactVersion = (version == null || version.length() == 0) ? "" : version;
		ArtifactDescriptor artifactDescriptor = new ArtifactDescriptor(type, name, artifactVersion);
		// A NOLOCK existence check is enough here. An existing registration needs no validation,
		// and null tells the caller to add no result.
		ArtifactRegistration newReg = ArtifactRegistration.get(engineName, operatorName, artifactDescriptor, LockMode.NOLOCK);
		if (newReg != null){
			//registration already exists, no need to validate
			m_logger.debug("validateRegisterSingleOperator: registration already exists " + newReg);
			return null;
		}

		List<ArtifactRegistration> existingRegistrations = new ArrayList<ArtifactRegistration>();
		Iterable<ArtifactRegistration> registrationsForOperatorAndType = ArtifactRegistration.getForOperatorAndType(operatorName, type, LockMode.READLOCK);
		// Copied into a list because the two searches below each scan it again.
		registrationsForOperatorAndType.forEach(existingRegistrations::add);

		// First look for a registration with the same engine and artifact name.  If a single
		// registration matching both criteria is found, replace the registration.  If more
		// than one of these registrations is found, fail.  If no registration is found, proceed
		// to the next step.
		//
		// Second look for a registration with the same engine name.  If a single registration
		// matching these criteria is found, replace the registration.  If more than one
		// of these registrations is found, fail.
		//
		int count = 0;
		ArtifactRegistration origReg = null;
		for (ArtifactRegistration reg : existingRegistrations) {
			if (engineName.equals(reg.getEngineName()) && name.equals(reg.getArtifactName())) {
				++count;
				origReg = reg;
			}
		}

		// More than one registration on this engine for the same artifact name is ambiguous,
		// because it is not clear which one to replace. The scope text names both type and name.
		if (count > 1) {
			String artifactId = ArtifactTarget.getArtifactId(type, name, version);
			String scope = "type=" + type + " and name=" + name;
			String errorMessage;

			errorMessage = MessageFormat.format(REGISTER_ARTIFACT_AMBIGUOUS, operatorName,
					engineName, artifactId, scope);

			return new NotifierResult(engineName, operatorName, NotifierResult.Status.FAIL,
					errorMessage);
		}

		// The engine-only search runs only when the name search found nothing. Example: engine E
		// holds registrations for names A and B of this type, and the request is for name C. The
		// first pass counts 0, the second counts 2, and the result is FAIL with scope "type=...".
		if (count == 0) {
			for (ArtifactRegistration reg : existingRegistrations) {
				if (engineName.equals(reg.getEngineName())) {
					++count;
					origReg = reg;
				}
			}

			if (count > 1) {
				String artifactId = ArtifactTarget.getArtifactId(type, name, version);
				String scope = "type=" + type;
				String errorMessage;

				errorMessage = MessageFormat.format(REGISTER_ARTIFACT_AMBIGUOUS, operatorName,
						engineName, artifactId, scope);

				return new NotifierResult(engineName, operatorName, NotifierResult.Status.FAIL,
						errorMessage);
			}
		}

		// An ACTIVE registration may only be replaced by artifact data that is set and ACTIVE.
		// Otherwise the operator would lose an artifact it already holds.
		if (origReg != null && origReg.getState() == ArtifactRegistration.State.ACTIVE) {
			if (!artifactData.m_artifactDataSet
					|| artifactData.m_state == ArtifactManaged.State.INACTIVE) {

				final String errorMessage = "Cannot replace an active registration with an inactive registration.";
				return new NotifierResult(engineName, operatorName,
						NotifierResult.Status.FAIL, errorMessage);
			}
		}

		NotifierResult result = null;

		if (artifactData.m_artifactDataSet && artifactData.m_state == ArtifactManaged.State.ACTIVE) {

			String oldArtifactVersion = "";
			ArtifactData oldArtifact = null;
			if (origReg != null && origReg.getState() == ArtifactRegistration.State.ACTIVE) {
				oldArtifact = getArtifactFromArray(otherArtifacts,
						origReg.getArtifactType(), origReg.getArtifactName(), origReg.getArtifactVersion());
				if (oldArtifact != null && !ManagedObject.isEmpty(oldArtifact)
						&& oldArtifact.getName().equals(artifactData.m_name)) {
					oldArtifactVersion = oldArtifact.getVersion();
				}
			}
			// When the operator already holds this name and version through the old registration, no
			// notifier is called and result stays null. The caller then adds nothing for this
			// operator.
			if (!oldArtifactVersion.equals(artifactData.m_version)) {
				// Invoke notifier only if a new artifact is being sent to
				// the operator.
				m_logger.debug("validateRegisterSingleOperator: invoking notifier for " + newReg);
				ArtifactTarget.NotifierKind operation = ArtifactTarget.NotifierKind.VALIDATE_ACTIVATE;
				// The artifact being replaced is passed along, so the notifier can compare old and
				// new.
				result = ArtifactTarget.invokeNotifier(operation, engineName, operatorName, artifactData, oldArtifact);
			}
		}

		return result;
	}

	/**
	 * Asynchronous command invocation to register/update the operator to receive the artifact. 
	 * 
	 * @param request
	 */
	@Asynchronous
	void register(RegisterRequest request) {
		CommandRequest.Status status;
		String statusMessage;
	// Default reply when register or restore throws.
	NotifierResult[] results = new NotifierResult[0];

		assert request != null;

		m_logger.debug("Processing register artifact type={} name={} version={} " +
				"action={} commandId={} received from node {}",
				request.m_type, request.m_name, request.m_version, request.m_action,
				request.m_commandId, request.m_commandNode);

		// Any exception turns into FAIL with its message. The results then keep the empty array.
		try {
			if (request.m_action == ArtifactTarget.RegisterAction.REGISTER) {
				results = ArtifactManaged.register(request);
			} else {
				assert request.m_action == ArtifactTarget.RegisterAction.RESTORE;
				results = ArtifactManaged.restore(request);
			}
			// Same rule as activate: only "data file not found" failures fail the command.
			statusMessage = checkCommandFailure(results);
			status = "".equals(statusMessage) ? CommandRequest.Status.PASS : CommandRequest.Status.FAIL;
		} catch (Exception e) {
			status = CommandRequest.Status.FAIL;
			statusMessage = e.getMessage();
		}

		Node responseNode = Node.get(request.m_commandNode);
		if (responseNode == null) {
			m_logger.info("Unable to return register response to node " + request.m_commandNode);
		}
		else {
			m_logger.debug("Sending to node {} the results of register command {}, status={}, statusMessage={}",
					request.m_commandNode, request.m_commandId, status, statusMessage);
			responseNode.registerComplete(NODE_NAME, request.m_commandId, status, statusMessage, results);
		}
	}

    /**
     * Asynchronous reply-command invocation used to report register results.
     *
     * @param executingNode node that executed the command
     * @param commandId command id allowing the initiating Artifact Processor to
     *                  correlate this response with the corresponding command request.
     * @param status result of command execution
     * @param statusMessage message containing status details (if status of FAIL)
     * @param results per-operator registration activation results (if any).
     */
    @Asynchronous
    void registerComplete(String executingNode, String commandId, CommandRequest.Status status,
					  String statusMessage, NotifierResult[] results) { 
		// nodeName here is this receiving object's key, not the executing node.
		m_logger.debug("Node.registerComplete() from " + nodeName + " and command " + commandId);

        ArtifactTarget target = (ArtifactTarget) ManagedObject.referenceToObject(commandId);
        target.registerComplete(executingNode, commandId, status, statusMessage, results);
    }
	
	/**
	 * Sync version of the register command work  for a register artifact command.
	 * 
	 * @param request
	 * @param artifactData
	 * @param otherArtifacts - other artifact that updated at the same time
	 * @return
	 */
	NotifierResult[] registerSync(RegisterRequest request, ArtifactData artifactData,
			ArtifactData[] otherArtifacts) {
		return registerSync(request.getOperator(), request, artifactData, otherArtifacts);
	}

	/**
	 * Sync version of the register command work  for a register artifact command.
	 *
	 * @param operator
	 * @param request
	 * @param artifactData
	 * @param otherArtifacts - other artifact that updated at the same time
	 * @return
	 */
	NotifierResult[] registerSync(String operator, RegisterRequest request, ArtifactData artifactData,
								  ArtifactData[] otherArtifacts) {

		List<NotifierResult> results = new ArrayList<>();
		assert request.m_action == ArtifactTarget.RegisterAction.REGISTER;

		String engine = request.m_engine;
		String type = request.m_type;
		String name = request.m_name;
		String version = request.m_version;
		NotifierResult[] operators = getOperatorInstancesRegisteredForType(type, operator, engine);

		for (NotifierResult operatorInstance : operators) {
			NotifierResult result = registerSingleOperator(operatorInstance.getEngineName(),
					operatorInstance.getOperatorName(), type, name, version,
					 null, null, artifactData, otherArtifacts);
			if (result != null) {
				results.add(result);
			}
		}
		return results.toArray(new NotifierResult[0]);
	}

	/**
	 * Actions performed directly for a REGISTER command on a single operator.
	 * 
	 * @param engineName
	 * @param operatorName
	 * @param type
	 * @param name
	 * @param version
	 * @param oldName
	 * @param oldVersion
	 * @param artifactData
	 * @param otherArtifacts
	 * @return activate result 
	 */
	private NotifierResult registerSingleOperator(String engineName, String operatorName,
		String type, String name, String version, String oldName, String oldVersion,
		ArtifactData artifactData, ArtifactData[] otherArtifacts)
	{
		assert engineName != null;
		String artifactVersion = ArtifactTarget.isEmpty(version) ? "" : version;
		ArtifactDescriptor artifactDescriptor = new ArtifactDescriptor(type, name, artifactVersion);
		ArtifactRegistration newReg = null;

		List<ArtifactRegistration> existingRegistrations = new ArrayList<ArtifactRegistration>();
		Iterable<ArtifactRegistration> registrationsForOperatorAndType = ArtifactRegistration.getForOperatorAndType(operatorName, type, LockMode.READLOCK);
		// Copied into a list because it is scanned twice below.
		registrationsForOperatorAndType.forEach(existingRegistrations::add);

		// First look for a registration with the same engine and artifact name.
		// If none is found, look for a registration with the same engine name.
		//
        ArtifactRegistration origReg = null;
        // Unlike validation, the first match is taken without counting duplicates, and the name
        // match is again preferred over the engine-only match.
        for (ArtifactRegistration reg : existingRegistrations) {
            if (engineName.equals(reg.getEngineName()) && name.equals(reg.getArtifactName())) {
                origReg = reg;
                break;
            }
        }
        if (origReg == null) {
            for (ArtifactRegistration reg : existingRegistrations) {
                if (engineName.equals(reg.getEngineName())) {
                    origReg = reg;
                    break;
                }
            }
        }

		newReg = ArtifactRegistration.getOrCreate(engineName, operatorName, artifactDescriptor);

		// If the registration already existed, the method returns PASS with an informational
		// message. The state, the override and origReg are all left untouched.
		if (!newReg.getCreatedFlag()) {
			String message = MessageFormat.format("operator {0} is already registered for artifact type={1} name={2} version={3}",
					operatorName, type, name, artifactVersion);
			// This uses the constructor that takes an explicit node, so the result carries this
			// Node's key rather than the system property.
			return new NotifierResult(nodeName, engineName, operatorName, NotifierResult.Status.PASS, message);
		}

		// The ADMINISTRATOR creator is what getAdministratorRegistration and restoreSingleOperator
		// look for when they undo this registration.
		newReg.setCreator(ArtifactRegistration.Creator.ADMINISTRATOR);

		NotifierResult result = null;

		if (artifactData.m_artifactDataSet && artifactData.m_state == ArtifactManaged.State.ACTIVE) {

			String oldArtifactVersion = "";
			ArtifactData oldArtifact = null;

			if (origReg != null && origReg.getState() == ArtifactRegistration.State.ACTIVE) {
				oldArtifact = getArtifactFromArray(otherArtifacts,
						origReg.getArtifactType(), origReg.getArtifactName(), origReg.getArtifactVersion());
				if (oldArtifact != null && !ManagedObject.isEmpty(oldArtifact)
						&& oldArtifact.getName().equals(artifactData.m_name)) {
					oldArtifactVersion = oldArtifact.getVersion();
				}
			}
			if (!oldArtifactVersion.equals(artifactData.m_version)) {
				// Invoke notifier only if a new artifact is being sent to
				// the operator.
				ArtifactTarget.NotifierKind operation = ArtifactTarget.NotifierKind.ACTIVATE;
				result = ArtifactTarget.invokeNotifier(operation, engineName, operatorName, artifactData, oldArtifact);
			}
			else {
				// for case of replace and upgrading artifact, if the old version of the artifact is already the upgraded
				// artifact, do not need to call notifier again
				String message = MessageFormat.format(STATUS_ALREADY_DELIVERED, operatorName, type, name, artifactVersion);
				result = new NotifierResult(nodeName, engineName, operatorName, NotifierResult.Status.PASS, message);
			}

			// The registration becomes ACTIVE only when the notifier accepted the artifact, or
			// when the operator already had that version. If the artifact is not set or not
			// ACTIVE, newReg keeps the state it was created with.
			if (result.getStatus() == NotifierResult.Status.PASS) {
				// update the registration state only if the operator accepts the artifact
				newReg.setState(ArtifactRegistration.State.ACTIVE, artifactData.m_version);
			}
		}

		// An override is recorded only when there was no prior registration or the prior one
		// belonged to the operator. Replacing a registration that an administrator created leaves
		// the existing override untouched.
		if (origReg == null || origReg.getCreator() == ArtifactRegistration.Creator.OPERATOR) {
			// An override registration is recorded when there is no original
			// registration or the original registration was created by the operator.
			//
			OverriddenRegistration override = OverriddenRegistration.getOrCreate(engineName,
					operatorName, type);

			// The override's fields are filled only when this transaction created it. An override
			// that already existed keeps the first registration it recorded, so repeated REGISTER
			// commands never overwrite the operator's own registration. When origReg is null the
			// artifact name stays unset, and the restore paths test getArtifactName() against null
			// for that case.
			if (Transaction.createdInTransaction(override) && origReg != null) {

				override.setArtifactName(origReg.getArtifactName());
				override.setArtifactVersion(origReg.getArtifactVersion());
				override.setRequiredAtStartup(origReg.getRequiredAtStartup());
			}
		}

		if (origReg != null) {
			// The original registration is deleted only after its name, version and
			// required-at-startup flag have been copied into the override. Moving this delete
			// above the override block would lose those values.
			ManagedObject.delete(origReg);
		}

		return result;
	}

	/**
	 * get a list of artifacts required to restore the overridden registrations of an operator
	 * @param engine
	 * @param operator name of operator, which could have a '*' wild card.
	 * @param type
	 * @return flattened list of type, name and version for each required artifact
	 */
	String[] getListOfArtifactsForRestore(String engine, String operator, String type) {
		List<String> requiredArtifacts = new ArrayList<>();
		OperatorNameMatcher opNameMatcher = new OperatorNameMatcher(operator);

        for (OverriddenRegistration override : OverriddenRegistration.getForEngine(engine,
                LockMode.READLOCK)) {

			if (override.getArtifactType().equals(type)
					&& opNameMatcher.matches(override.getOperatorName())) {

				// A null artifact name means no registration existed before the override, so
				// nothing is listed for it.
				if (override.getArtifactName() != null) {
					requiredArtifacts.add(type);
					requiredArtifacts.add(override.getArtifactName());
					requiredArtifacts.add(override.getArtifactVersion());
				}
				// The current administrator registration is listed too, so both artifacts can be
				// supplied for the restore.
				ArtifactRegistration currentReg = getAdministratorRegistration(engine, override.getOperatorName(), type);
				if (currentReg != null && currentReg.getState() == ArtifactRegistration.State.ACTIVE) {
					requiredArtifacts.add(currentReg.getArtifactType());
					requiredArtifacts.add(currentReg.getArtifactName());
					requiredArtifacts.add(currentReg.getArtifactVersion());
				}
			}
		}
		
		return requiredArtifacts.toArray(new String[0]);
	}

	/**
	 * get an administrator registration of the passed in type for the specified operator and engine.
	 * 
	 * @param engine
	 * @param operator
	 * @param type
	 * @return registration
	 */
	private ArtifactRegistration getAdministratorRegistration(String engine, String operator, String type) {

		ArtifactRegistration currentReg = null;
        for (ArtifactRegistration reg : ArtifactRegistration.getForOperatorAndType(operator, type,
                LockMode.READLOCK)) {

			if (engine.equals(reg.getEngineName()) && reg.getCreator() == ArtifactRegistration.Creator.ADMINISTRATOR) {
				currentReg = reg;
				break;
			}
		}
		return currentReg;
	}

	/**
	 * validate a restore of the passed in type/operator combination.
	 *
	 * @param engine
	 * @param operator
	 * @param type
	 * @param artifacts - other artifact that updated at the same time
	 * @return results including any active notifier results
	 */
	NotifierResult[] validateRestoreSync(String engine, String operator, String type, ArtifactData[] artifacts) {

		List<NotifierResult> results = new ArrayList<>();

		NotifierResult[] operators = getOperatorInstancesRegisteredForType(type, operator, engine);

		for (NotifierResult operatorInstance : operators) {
			NotifierResult[] operatorResults = validateRestoreSingleOperator(operatorInstance.getEngineName(), operatorInstance.getOperatorName(),
					type, artifacts);
			for (NotifierResult result : operatorResults) {
				results.add(result);
			}
		}

		return results.toArray(new NotifierResult[0]);
	}

	/**
	 * validate restore for one engine/operator
	 *
	 * @param engine
	 * @param operator
	 * @param type
	 * @param artifacts - other artifact that updated at the same time
	 * @return results including any active notifier results
	 */
	private NotifierResult[] validateRestoreSingleOperator(String engine, String operator,
			String type, ArtifactData[] artifacts) {

		List<NotifierResult> results = new ArrayList<>();

		ArtifactData restoredArtifact = null;
		ArtifactData currentArtifact = null;
		ArtifactRegistration currentReg = null;

        OverriddenRegistration override = OverriddenRegistration.get(engine, operator,
                type);

		// With no override there is nothing to restore, so nothing is validated or done.
		if (override == null) {
			// no override registration, nothing to restore
			return results.toArray(new NotifierResult[0]);
		}

		if (override.getArtifactName() != null) {
			ArtifactDescriptor restoredDesc = new ArtifactDescriptor(type, override.getArtifactName(),
				override.getArtifactVersion());

			// If the operator already has the override registration, no
			// notifier calls will be processed.
			if(ArtifactRegistration.get(engine, operator, restoredDesc, LockMode.NOLOCK) != null)
				return results.toArray(new NotifierResult[0]);

			restoredArtifact = getArtifactFromArray(artifacts, type,
					override.getArtifactName(), override.getArtifactVersion());
		}

		currentReg = getAdministratorRegistration(engine, operator, type);
		if (currentReg != null && currentReg.getState() == ArtifactRegistration.State.ACTIVE) {
			currentArtifact = getArtifactFromArray(artifacts, currentReg.getArtifactType(),
					currentReg.getArtifactName(), currentReg.getArtifactVersion());
		}


		NotifierResult result = null;

		// handle case when the restored artifact does not exist or is not ACTIVE
		ArtifactTarget.NotifierKind operation;
		// The current artifact is validated for removal only when nothing ACTIVE will replace it.
		if (currentReg != null && currentReg.getState() == ArtifactRegistration.State.ACTIVE) {
			if (restoredArtifact == null || restoredArtifact.m_state == ArtifactManaged.State.INACTIVE) {
				operation = ArtifactTarget.NotifierKind.VALIDATE_DEACTIVATE;
				result = ArtifactTarget.invokeNotifier(operation, engine, operator, currentArtifact, null);
				results.add(result);
			}
		}
		// The current artifact is passed alongside the restored one, so the notifier sees both.
		if (restoredArtifact != null && restoredArtifact.m_state == ArtifactManaged.State.ACTIVE) {
			// Since the operator will be given awareness of both artifacts, only
			// the restored artifact needs to be checked.
			operation = ArtifactTarget.NotifierKind.VALIDATE_ACTIVATE;
			result = ArtifactTarget.invokeNotifier(operation, engine, operator,
					restoredArtifact, currentArtifact);
			results.add(result);
		}

		return results.toArray(new NotifierResult[0]);
	}
	
	/**
	 * restore the overridden registrations of matching operators on this node.
	 * 
	 * @param operator
	 * @param engine
	 * @param type
	 * @param artifacts - all artifacts for restore
	 * @return ValidateResults array including any Notifier Results
	 */
	NotifierResult[] restoreSync(String engine, String operator, String type, ArtifactData[] artifacts) {

		List<NotifierResult> results = new ArrayList<>();

		NotifierResult[] operators = getOperatorInstancesRegisteredForType(type, operator, engine);
		for (NotifierResult operatorInstance : operators) {
			NotifierResult[] operatorResults = restoreSingleOperator(operatorInstance.getEngineName(), operatorInstance.getOperatorName(),
					type, artifacts);
			for (NotifierResult result : operatorResults) {
				results.add(result);
			}
		}
		return results.toArray(new NotifierResult[0]);
	}

	/**
	 * restore operator config from its override registration, if one exists.
	 * 
	 * @param engine
	 * @param operator
	 * @param type
	 * @param artifacts - all artifacts for restore
	 */
	private NotifierResult[] restoreSingleOperator(String engine, String operator,
			String type, ArtifactData[] artifacts) {

		List<NotifierResult> results = new ArrayList<>();

		ArtifactRegistration restoredReg = null;
		ArtifactData currentArtifact = null;
		ArtifactData restoredArtifact = null;
		ArtifactRegistration currentReg = null;

        OverriddenRegistration override = OverriddenRegistration.get(engine, operator,
                type);

		if (override == null) {
			// no override registration, nothing to restore
			return results.toArray(new NotifierResult[0]);
		}

		if (override.getArtifactName() != null) {
			ArtifactDescriptor restoredDesc = new ArtifactDescriptor(type, override.getArtifactName(),
				override.getArtifactVersion());

			restoredReg = ArtifactRegistration.getOrCreate(engine, operator,
					restoredDesc);

			// An existing restored registration means the restore already happened. The override
			// is dropped, and the current administrator registration is left in place.
			if (!restoredReg.getCreatedFlag()) {
				ManagedObject.delete(override);  // it was already restored
				return results.toArray(new NotifierResult[0]);
			}

			// The restored registration gets back OPERATOR ownership and the startup flag saved in
			// the override.
			restoredReg.setCreator(ArtifactRegistration.Creator.OPERATOR);
			restoredReg.setRequiredAtStartup(override.getRequiredAtStartup());

			restoredArtifact = getArtifactFromArray(artifacts, type,
					override.getArtifactName(), override.getArtifactVersion());
		}

        // Write lock, because the administrator registration found here is deleted below.
        for (ArtifactRegistration reg : ArtifactRegistration.getForOperatorAndType(operator, type,
                LockMode.WRITELOCK)) {
			if (engine.equals(reg.getEngineName()) && reg.getCreator() == ArtifactRegistration.Creator.ADMINISTRATOR) {
				currentReg = reg;
				break;
			}
		}
		if (currentReg != null && currentReg.getState() == ArtifactRegistration.State.ACTIVE) {
			currentArtifact = getArtifactFromArray(artifacts, currentReg.getArtifactType(),
					currentReg.getArtifactName(), currentReg.getArtifactVersion());
		}


		NotifierResult result = null;

		// handle case when the restored artifact does not exist or is not ACTIVE
		ArtifactTarget.NotifierKind operation;
		// The deactivate and activate branches exclude each other: the first needs the restored
		// artifact missing or INACTIVE, the second needs it ACTIVE. So at most one notifier result
		// is returned.
		if (currentReg != null && currentReg.getState() == ArtifactRegistration.State.ACTIVE) {
			if (restoredArtifact == null || restoredArtifact.m_state == ArtifactManaged.State.INACTIVE) {
				operation = ArtifactTarget.NotifierKind.DEACTIVATE;
				result = ArtifactTarget.invokeNotifier(operation, engine, operator, currentArtifact, null);
			}
		}
		if (restoredArtifact != null && restoredArtifact.m_state == ArtifactManaged.State.ACTIVE) {
			operation = ArtifactTarget.NotifierKind.ACTIVATE;
			result = ArtifactTarget.invokeNotifier(operation, engine, operator, restoredArtifact, currentArtifact);
			if (result.getStatus() == NotifierResult.Status.PASS) {
				// restoredReg is non-null here, because restoredArtifact can only be set when the
				// override carried an artifact name.
				restoredReg.setState(ArtifactRegistration.State.ACTIVE, restoredArtifact.m_version);
			}
		}

		// end of processing, add the result to return to caller
		if (result != null) {
			results.add(result);
		}

		// now make the restored reg the administrator registration
		if (currentReg != null) {
			// The administrator registration is deleted whatever the notifier returned.
			ManagedObject.delete(currentReg);
		}

		// delete the override
		ManagedObject.delete(override);

		return results.toArray(new NotifierResult[0]);
	}

	ArtifactData getArtifactFromArray(ArtifactData[] artifacts, String type,
			String name, String version) {

		// All three keys must be non-null; a null version would throw at the equals call below.
		assert(type != null && name != null && version != null);

		// A "" version matches the entry flagged latest, and any other version must match exactly.
		// The first match wins. Example: for entries (t,n,1,latest=false) and (t,n,2,latest=true),
		// a lookup of (t,n,"") returns version 2 and (t,n,1) returns version 1. Returns null when
		// nothing matches.
		for (ArtifactData a : artifacts) {
			assert(a.m_type != null && a.m_name != null && a.m_version != null);
			if (a.m_type.equals(type) && a.m_name.equals(name)) {
				if (version.equals("")) {
					if (a.m_latest)
						return a;
				} else {
					if (a.m_version.equals(version))
						return a;
				}
			}
		}

		return null;
	}

	/**
	 * Asynchronous command invocation to deliver a notification to the registered operators on this node.
	 * 
	 * @param originatingNode
	 * @param commandReference
	 * @param type artifact type
	 * @param name artifact name
	 * @param version artifact version
	 * @param messagecode The operator defined code that classifies the notification
	 * @param severity The severity of the notification
	 * @param message The message to be delivered.
	 * @param source indicate the source of notification on local node
	 */
	@Asynchronous
	void notify(String originatingNode, String commandReference,String type, 
			String name, String version, String messagecode, 
			ArtifactMessage.Severity severity, String message, String source) {

        for (ArtifactRegistration reg : ArtifactRegistration.getForArtifact(type, name, version,
                LockMode.NOLOCK)) {
			// NOLOCK: notifications are delivered without holding locks on the registrations.
			reg.invokeMessageNotifier(type, name, version, messagecode, severity, message, source);
	    }
		Node node = Node.get(originatingNode);
		if (node != null) {
			node.commandComplete(nodeName, commandReference, Command.NOTIFY);
		}
		else {
			m_logger.debug("Node.notify() node not found: " + originatingNode);
		}
	}

	/**
	 * Asynchronous command invocation returns the artifact data for the
	 * artifacts loaded on this node to the commanding node.
	 *
	 * @param request
	 */
	@Asynchronous
	void displayLoaded(DisplayLoadedRequest request) {
		List<DisplayLoadedData> results = new ArrayList<>();
		CommandRequest.Status status = CommandRequest.Status.PASS;
		String statusMessage = "";

		String type = request.m_type;
		String name = request.m_name;
		String version = request.m_version;
		// A new formatter is made per call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// A version names one artifact. Without one, every local artifact matching type and name
		// is listed.
		if (version != null && version.length() > 0) {
			ArtifactManaged a = ArtifactManaged.get(type, name, version,
					QueryScope.QUERY_LOCAL, LockMode.READLOCK);
			// For a partitioned artifact, only the node that is currently active reports it.
			if (a != null && !ManagedObject.isEmpty(a) && isActiveNode(a)) {
				ArtifactFile artifactFile = new ArtifactFile(a.getType(), a.getName(), a.getVersion());
				results.add(new DisplayLoadedData(a.getType(), a.getName(), a.getVersion(),
						a.getEncoding(), a.getState().toString(), ""+a.getLatest(),
						dateFormat.format(a.getLastStateChangeTime()),
						artifactFile.getFileSystemPath().toFile().getAbsolutePath()));
			}
		} else {
			for (ArtifactManaged a : ArtifactManaged.getExtent(type, name, QueryScope.QUERY_LOCAL)) {
				if (isActiveNode(a)) {
					ArtifactFile artifactFile = new ArtifactFile(a.getType(), a.getName(), a.getVersion());
					results.add(new DisplayLoadedData(a.getType(), a.getName(), a.getVersion(),
							a.getEncoding(), a.getState().toString(), "" + a.getLatest(),
							dateFormat.format(a.getLastStateChangeTime()),
							artifactFile.getFileSystemPath().toFile().getAbsolutePath()));
				}
			}
		}

		Node responseNode = Node.get(request.m_commandNode);
		if (responseNode == null) {
			m_logger.info("Unable to return display response to node " + request.m_commandNode);
		}
		else {
            responseNode.displayLoadedComplete(NODE_NAME, request.m_commandId, status, statusMessage, results.toArray(new DisplayLoadedData[0]));
		}
	}

	/**
	 * This decides which node reports an artifact in displayLoaded.
	 */
	private boolean isActiveNode(ArtifactManaged artifact) {
		try {
			// A PartitionNotFound means the object is not partitioned, so the local copy counts as
			// active.
			Partition partition = PartitionManager.getObjectPartition(artifact);
			return NODE_NAME.equals(partition.getActiveNode());
		} catch (PartitionNotFound ex) {
			// object is not partitioned
			return true;
		} 
	}

	/**
	 * Sends a result of a displayLoaded command request back to the commanding node.
	 *
	 * @param executingNode executing node identifier
	 * @param commandId command identifier
	 * @param status success or fail
	 * @param statusMessage error message for a failed command
	 * @param results string tuples representing results of an operation
	 */
	@Asynchronous
	void displayLoadedComplete(String executingNode, String commandId, CommandRequest.Status status,
			String statusMessage, DisplayLoadedData[] results ) {
		ArtifactTarget target = (ArtifactTarget) ManagedObject.referenceToObject(commandId);
		target.displayLoadedComplete(executingNode, commandId, status, statusMessage, results);
	}

	/**
	 * Asynchronous command invocation used to retrieve artifacts that
	 * are registered but not activated on this node, including the
	 * operator, engine and node of each registration. The results are
	 * sent back to the originating node.
	 *
	 * @param originatingNode
	 * @param commandReference
	 * @param type artifact type
	 * @param name artifact name
	 */
	@Asynchronous
	void displayRequiredVerbose(String originatingNode, String commandReference, String type, String name) {
		List<DisplayRequiredVerboseRow> results = new ArrayList<>();
		CommandActivity commandActivity = CommandActivity.get();
		if (commandActivity != null) {
			// The verbose form records the same DISPLAY_REQUIRED activity as the plain form.
			commandActivity.activity(CommandActivity.Command.DISPLAY_REQUIRED);
		}

		// get all the required artifacts on based on wildcard filter combination.
		for (ArtifactRegistration reg : ArtifactRegistration.getPending(type, name)) {
			// An empty version is listed as "", meaning a name-only registration.
			String version = "".equals(reg.getArtifactVersion()) ? "" : reg.getArtifactVersion();
			results.add(new DisplayRequiredVerboseRow(reg.getArtifactType(), reg.getArtifactName(),
					version, reg.getOperatorName(), reg.getEngineName(), reg.getNodeName()));
		}
		Node node = Node.get(originatingNode);
		if (node != null) {
			node.commandComplete(nodeName, commandReference, Command.DISPLAY_REQUIRED_VERBOSE, 0,
					 results.toArray(new DisplayRequiredVerboseRow[0]));
		} else {
			m_logger.info("unable to send 'display artifact filter=required verbose=true' reponse to node {}" +
					" - corresponding Node object does not exist", originatingNode);
		}
	}

	/**
	 * Asynchronous command invocation used to retrieve artifacts that
	 * are registered but not activated on this node. The results are
	 * sent back to the originating node.
	 *
	 * @param originatingNode
	 * @param commandReference
	 * @param type artifact type
	 * @param name artifact name
	 */
	@Asynchronous
	void displayRequired(String originatingNode, String commandReference, String type, String name) {
		List<DisplayRequiredRow> results = new ArrayList<>();
		CommandActivity commandActivity = CommandActivity.get();
		if (commandActivity != null) {
			commandActivity.activity(CommandActivity.Command.DISPLAY_REQUIRED);
		}

		// get all the required artifacts on based on wildcard filter combination.
		for (ArtifactRegistration reg : ArtifactRegistration.getPending(type, name)) {
			// An empty version is listed as "", meaning a name-only registration.
			String version = "".equals(reg.getArtifactVersion()) ? "" : reg.getArtifactVersion();
			results.add(new DisplayRequiredRow(reg.getArtifactType(), reg.getArtifactName(), version));
		}
		Node node = Node.get(originatingNode);
		if (node != null) {
			node.commandComplete(nodeName, commandReference, Command.DISPLAY_REQUIRED, 0,
					 results.toArray(new DisplayRequiredRow[0]));
		} else {
			m_logger.info("unable to send display artifact filter=required reponse to node {}" +
					" - corresponding Node object does not exist", originatingNode);
		}
	}

	/**
	 * Asynchronous command invocation used to retrieve the operators
	 * that have a notifier registration but no artifact registration
	 * for the same operator name and type. The results are sent back
	 * to the originating node.
	 *
	 * @param originatingNode
	 * @param commandReference
	 * @param type artifact type to filter on (if empty then all types for an unregistered operator returned)
	 */
	@Asynchronous
	void displayOperator(String originatingNode, String commandReference, String type) {
		List<DisplayOperatorRow> results = new ArrayList<>();

		for (ArtifactNotifierRegistration anr : ManagedObject.extent(ArtifactNotifierRegistration.class, LockMode.READLOCK)) {
			// An empty type disables the type filter.
			if (!ArtifactTarget.isEmpty(type) && !type.equals(anr.getArtifactType()))
				continue;
			boolean found = false;
			// Any artifact registration for this operator name and type, on any engine, counts as
			// registered.
			for (ArtifactRegistration ar : ArtifactRegistration.getForOperatorAndType(anr.getOperatorName(), anr.getArtifactType(), LockMode.NOLOCK)) {
				found = true;
				break;
			}
			if (!found) {
				results.add(new DisplayOperatorRow(anr.getOperatorName(), anr.getArtifactType(),
						anr.getEngineName(), anr.getNodeName()));
			}
		}
		Node node = Node.get(originatingNode);
		if (node != null) {
			node.commandComplete(nodeName, commandReference, Command.DISPLAY_OPERATOR, 0,
					results.toArray(new DisplayOperatorRow[0]));
		} else {
			m_logger.info("unable to send 'display artifact filter=operator' reponse to node {}" +
					" - corresponding Node object does not exist", originatingNode);
		}
	}

	/**
	 * Asynchronous command invocation used to retrieve the artifact
	 * registrations matching the filter. The results are sent back
	 * to the originating node.
	 *
	 * @param originatingNode
	 * @param commandReference
	 * @param type artifact type, if empty then do not filter
	 * @param name artifact name, if empty then filter on type only
	 * @param version artifact version, if empty then filter on type and name only
	 */
	@Asynchronous
	void displayLoadedVerbose(String originatingNode, String commandReference, String type, String name, String version) {
		List<DisplayLoadedVerboseData> results = new ArrayList<>();

		// The most specific filter given wins. With a version, name-only registrations of the same
		// name are listed too.
		if (version != null && version.length() > 0) {
			for (ArtifactRegistration reg: ArtifactRegistration.getForArtifact(type, name, version, LockMode.READLOCK)) {
				results.add(new DisplayLoadedVerboseData(reg.getArtifactType(), reg.getArtifactName(),
						reg.getArtifactVersion(), reg.getOperatorName(), reg.getEngineName(), reg.getNodeName()));
			}
			for (ArtifactRegistration reg: ArtifactRegistration.getForArtifact(type, name, "", LockMode.READLOCK)) {
				results.add(new DisplayLoadedVerboseData(reg.getArtifactType(), reg.getArtifactName(),
						reg.getArtifactVersion(), reg.getOperatorName(), reg.getEngineName(), reg.getNodeName()));
			}
		} else if (name != null && name.length() > 0) {
			for (ArtifactRegistration reg: ArtifactRegistration.getForArtifactName(type, name, LockMode.READLOCK)) {
				results.add(new DisplayLoadedVerboseData(reg.getArtifactType(), reg.getArtifactName(),
						reg.getArtifactVersion(), reg.getOperatorName(), reg.getEngineName(), reg.getNodeName()));
			}
		} else if (type != null && type.length() > 0) {
			for (ArtifactRegistration reg: ArtifactRegistration.getForArtifactType(type, LockMode.READLOCK)) {
				results.add(new DisplayLoadedVerboseData(reg.getArtifactType(), reg.getArtifactName(),
						reg.getArtifactVersion(), reg.getOperatorName(), reg.getEngineName(), reg.getNodeName()));
			}
		} else {
			for (ArtifactRegistration reg: ManagedObject.extent(ArtifactRegistration.class,
					LockMode.READLOCK)) {
				results.add(new DisplayLoadedVerboseData(reg.getArtifactType(), reg.getArtifactName(),
						reg.getArtifactVersion(), reg.getOperatorName(), reg.getEngineName(), reg.getNodeName()));
			}
		}

		Node node = Node.get(originatingNode);
		if (node != null) {
			node.commandComplete(nodeName, commandReference, Command.DISPLAY_LOADED_VERBOSE, 0,
					results.toArray(new DisplayLoadedVerboseData[0]));
		} else {
			m_logger.info("unable to send 'display artifact verbose=true' reponse to node {}" +
					" - corresponding Node object does not exist", originatingNode);
		}
	}

	/**
	 * execute common command behavior.
	 * 
	 * @param originatingNode
	 * @param commandReference
	 * @param command
	 * @param type
	 * @param name
	 * @param version
	 */
	@Asynchronous
	void executeCommand(String originatingNode, String commandReference, Command command, String type, String name, String version) {

	}

	/**
	 * complete common command behavior.
	 *
	 * @param executingNode
	 * @param commandReference
	 * @param command
	 * @param status
	 * @param results
	 */
	@Asynchronous
	void commandComplete(String executingNode, String commandReference, Command command, long status, DisplayRequiredVerboseRow[] results) {

		// Overloads are chosen by result array type; the command and status arguments are not
		// read.
		ArtifactTarget target = (ArtifactTarget) ManagedObject.referenceToObject(commandReference);
		target.reportDisplayRequiredVerboseComplete(executingNode, results);
	}

	/**
	 * complete common command behavior.
	 *
	 * @param executingNode
	 * @param commandReference
	 * @param command
	 * @param status
	 * @param results
	 */
	@Asynchronous
	void commandComplete(String executingNode, String commandReference, Command command, long status,
			DisplayRequiredRow[] results) {

		ArtifactTarget target = (ArtifactTarget) ManagedObject.referenceToObject(commandReference);
		target.reportDisplayRequiredComplete(executingNode,  results);
	}

	/**
	 * complete common command behavior.
	 *
	 * @param executingNode
	 * @param commandReference
	 * @param command
	 * @param status
	 * @param results
	 */
	@Asynchronous
	void commandComplete(String executingNode, String commandReference, Command command, long status,
			DisplayOperatorRow[] results) {

		ArtifactTarget target = (ArtifactTarget) ManagedObject.referenceToObject(commandReference);
		target.reportDisplayOperatorComplete(executingNode, results);
	}

	/**
	 * complete common command behavior.
	 *
	 * @param executingNode
	 * @param commandReference
	 * @param command
	 * @param status
	 * @param results
	 */
	@Asynchronous
	void commandComplete(String executingNode, String commandReference, Command command, long status,
			DisplayLoadedVerboseData[] results) {

		ArtifactTarget target = (ArtifactTarget) ManagedObject.referenceToObject(commandReference);
		target.reportDisplayLoadedVerboseComplete(executingNode, results);
	}

	/**
	 * complete common command behavior.
	 * 
	 * @param executingNode
	 * @param commandReference
	 * @param command
	 */
	@Asynchronous
	void commandComplete(String executingNode, String commandReference, Command command) {
		// Only NOTIFY replies carry no result rows.
		assert command == Command.NOTIFY;
		ArtifactTarget target = (ArtifactTarget) ManagedObject.referenceToObject(commandReference);
		target.reportNotifyComplete(executingNode);
	}

	/**
	 * Returned to the calling node, so it must be Serializable.
	 */
	static class ArtifactStreamResult implements Serializable {
		private static final long serialVersionUID = 1L;

    	enum Status { PASS, FAIL }

		private final String m_filePath;
		private final Status m_status;
		private final String m_errorMessage;
		ArtifactStreamResult(String filePath, Status status, String errorMessage) {
			super();
			m_filePath = filePath;
			m_status = status;
			m_errorMessage = errorMessage;
		}

		@Override
		public String toString() {
			return "ArtifactStreamResult{" +
					" m_filePath=" + m_filePath +
					", m_status=" + m_status +
					", m_errorMessage=" + m_errorMessage +
					"}";
		}

		String getFilePath() {
			return m_filePath;
		}
		Status getStatus() {
			return m_status;
		}
		String getErrorMessage() {
			return m_errorMessage;
		}
	}

	/**
	 * a java object that holds all details about a NotifierResult
	 */
	static class NotifierResult implements Serializable {
		private static final long serialVersionUID = 1L;

    	enum Status { PASS, FAIL }

		private final String m_operatorName;
		private final Status m_status;
		private final String m_errorMessage;
		private String m_requestedVersion;
		private final String m_nodeName;
		private final String m_engineName;

		NotifierResult(String engineName, String operatorName, Status status, String errorMessage) {
			super();
			m_engineName = engineName;
			m_operatorName = operatorName;
			m_status = status;
			m_errorMessage = errorMessage;
			// This constructor stamps the local node name. The five-argument one lets the caller
			// name the node.
			m_nodeName = System.getProperty("com.kabira.platform.node.name");
			// The requested version stays null until validateActivateSync or
			// validateDeactivateSync sets it. activateSync and deactivateSync call equals on it.
			m_requestedVersion = null;
		}
		
		NotifierResult(String nodeName, String engineName, String operatorName, Status status, String errorMessage) {
			super();
			m_operatorName = operatorName;
			m_status = status;
			m_errorMessage = errorMessage;
			m_nodeName = nodeName;
			m_engineName = engineName;
			m_requestedVersion = null;
		}
		String getOperatorName() {
			return m_operatorName;
		}
		Status getStatus() {
			return m_status;
		}

		/** Remove newline characters from the error message.
		 *
		 * @return m_errorMessage with new line characters substituted with blank space .
		 */
		String getErrorMessage() {
			// A null message is reported as an empty string, never null.
			String safeErrorMessage = "";
			if (m_errorMessage != null) {
				// "\r\n" is replaced first so a CRLF pair becomes one space rather than two.
				// Example: "a\r\nb" becomes "a b".
				safeErrorMessage = m_errorMessage.replace("\r\n", " ");
				safeErrorMessage = safeErrorMessage.replace("\n", " ");
				safeErrorMessage = safeErrorMessage.replace("\r", " ");
			}
			return safeErrorMessage;
		}
		String getRequestedVersion() {
			return m_requestedVersion;
		}
		void setRequestedVersion(String requestedVersion) {
			m_requestedVersion = requestedVersion;
		}

		String getNodeName() {
			return m_nodeName;
		}

		String getEngineName() {
			return m_engineName;
		}

		@Override
		public String toString() {
			return "NotifierResult{" +
					" m_operatorName=" + m_operatorName +
					", m_status=" + m_status +
					", m_errorMessage=" + m_errorMessage +
					", m_nodeName=" + m_nodeName +
					", m_engineName=" + m_engineName +
					"}";
		}
	}
	
	static class DisplayRequiredVerboseRow implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String m_type ;
		private final String m_name;
		private final String m_version;
		private final String m_operatorName;
		private final String m_engineName;
		private final String m_nodeName;
		
		DisplayRequiredVerboseRow(String type, String name, String version, String operator, String engineName, String nodeName) {
			super();
			m_type = type;
			m_name = name;
			m_version = version;
			m_operatorName = operator;
			m_engineName = engineName;
			m_nodeName = nodeName;
		}
		String getType() {
			return m_type;
		}
		String getName() {
			return m_name;
		}
		String getVersion() {
			return m_version;
		}
		String getNodeName() {
			return m_nodeName;
		}
		String getEngineName() {
			return m_engineName;
		}
		String getOperatorName() {
			return m_operatorName;
		}
	}

	static class DisplayRequiredRow implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String m_type ;
		private final String m_name;
		private final String m_version;

		DisplayRequiredRow(String type, String name, String version) {
			super();
			m_type = type;
			m_name = name;
			m_version = version;
		}
		String getType() {
			return m_type;
		}
		String getName() {
			return m_name;
		}
		String getVersion() {
			return m_version;
		}
	}
	
	static class DisplayOperatorRow implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String m_operatorName;
		private final String m_type ;
		private final String m_nodeName;
		private final String m_engineName;

		DisplayOperatorRow(String operator, String type, String engineName, String nodeName) {
			super();
			m_operatorName = operator;
			m_type = type;
			m_nodeName = nodeName;
			m_engineName = engineName;
		}
		String getType() {
			return m_type;
		}
		String getOperatorName() {
			return m_operatorName;
		}
		String getNodeName() {
			return m_nodeName;
		}
		String getEngineName() {
			return m_engineName;
		}
	}

	static class DisplayLoadedData implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String m_type;
		private final String m_name;
		private final String m_version;
		private final String m_encoding;
		private final String m_state;
		private final String m_latest;
		private final String m_stateChangeTime;
		private final String m_artifactFile;

		DisplayLoadedData(String type, String name, String version, String encoding, String state,
						  String latest, String stateChangeTime, String artifactFile) {
			super();
			m_type = type;
			m_name = name;
			m_version = version;
			m_encoding = encoding;
			m_state = state;
			m_latest = latest;
			m_stateChangeTime = stateChangeTime;
			m_artifactFile = artifactFile;
		}

		String getType() {
			return m_type;
		}
		String getName() {
			return m_name;
		}
		String getVersion() {
			return m_version;
		}
		String getEncoding() {
			return m_encoding;
		}
		String getState() {
			return m_state;
		}
		String getLatest() {
			return m_latest;
		}
		String getStateChangeTime() {
			return m_stateChangeTime;
		}
		String getArtifactFile() {
			return m_artifactFile;
		}
	}
	
	static class DisplayLoadedVerboseData implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String m_type ;
		private final String m_name;
		private final String m_version;
		private final String m_operator;
		private final String m_engineName;
		private final String m_nodeName;
		
		DisplayLoadedVerboseData(String type, String name, String version, String operator, String engineName, String nodeName) {
			super();
			m_type = type;
			m_name = name;
			m_version = version;
			m_operator = operator;
			m_engineName = engineName;
			m_nodeName = nodeName;
		}
		String getType() {
			return m_type;
		}
		String getName() {
			return m_name;
		}
		String getVersion() {
			return m_version;
		}
		String getOperatorName() {
			return m_operator;
		}
		String getEngineName() {
			return m_engineName;
		}

		String getNodeName() {
			return m_nodeName;
		}
	}

	/**
	 * a java object that holds all details about an exported artifact.
	 */
	static class ExportData implements Serializable {
		private static final long serialVersionUID = 1L;

    	enum Status { PASS, FAIL }

		private final Status m_status;
		private final String m_data;
		ExportData(Status status, String data) {
			super();
			m_status = status;
			m_data = data;
		}
		Status getStatus() {
			return m_status;
		}
		String getData() {
			return m_data;
		}
	}
}
