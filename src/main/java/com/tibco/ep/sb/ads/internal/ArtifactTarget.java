/*
 * Runs the artifact management commands on the node that received them and reports results through
 * the Target result-set and completion calls. load, remove and export pick one node with
 * getTargetNode, call it synchronously and finish before returning. activate, deactivate and
 * register build a CommandRequest that carries this target's object reference as the command id,
 * queue it on the chosen node, and finish later in the matching *Complete callback. display and
 * notify send work to each active node, record which nodes were sent work in m_pendingNodes and
 * m_pendingNodeCount through setPendingNodes, and complete when removePendingNode has brought the
 * count to zero. The nested managed classes hold per-command rows keyed by that same command id,
 * and both the final callback and uponDelete delete them.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.DeleteTrigger;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.OutputData;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactMessage;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ArtifactTarget is the entry point for the
 * Artifact Distribution Service management commands.
 */
@ManagementTarget(
        name = ArtifactTarget.TARGET_NAME,
        description = "Artifact Distribution Service management.",
        managedEntities = ManagedEntity.MODELS
)
public class ArtifactTarget extends Target implements DeleteTrigger {

    /**
     * Read once when the class loads. load compares it with the chosen Node's name to choose
     * between a local and a remote temporary file, and requests record it as their originating
     * node.
     */
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");

    // @formatter:off
    public static final String TARGET_NAME = "artifact";
    /**
     * Each command name below matches the name of the annotated command method that handles it.
     */
    public static final String LOAD_COMMAND = "load";
    public static final String ACTIVATE_COMMAND = "activate";
    public static final String DEACTIVATE_COMMAND = "deactivate";
    public static final String REMOVE_COMMAND = "remove";
    public static final String DISPLAY_COMMAND = "display";
    public static final String REGISTER_COMMAND = "register";
    public static final String EXPORT_COMMAND = "export";
    public static final String NOTIFY_COMMAND = "notify";

    /**
     * Column headers shared by the display tables. The node, engine and operator headers are also
     * reused in the notifier-result tables of activate, deactivate and register.
     */
    static final String DISPLAY_COLUMN_TYPE = "Type";
    static final String DISPLAY_COLUMN_NAME = "Name";
    static final String DISPLAY_COLUMN_VERSION = "Version";
    static final String DISPLAY_COLUMN_ENCODING = "Encoding";
    static final String DISPLAY_COLUMN_STATE = "State";
    static final String DISPLAY_COLUMN_LATEST = "Latest";
    static final String DISPLAY_COLUMN_STATECHANGE = "State Change Time";
    static final String DISPLAY_COLUMN_ARTIFACT_FILE = "Artifact File";
    static final String DISPLAY_COLUMN_NODE = "Node Name";
    static final String DISPLAY_COLUMN_ENGINE = "Engine";
    static final String DISPLAY_COLUMN_OPERATOR = "Operator";

    /**
     * getEncodingForDisplay shows this text in place of an empty encoding.
     */
    public static final String NO_VALUE_FOR_COLUMN = "Not Specified";
    /**
     * getLocalArtifactFilePath appends this node's name to this prefix when the artifact file is
     * not present on this node.
     */
    public static final String FILE_NOT_CACHED_LOCALLY = "Not cached on node ";

    /**
     * MessageFormat pattern where {0} is the text from getArtifactId and {1} is the exception
     * message. Both catch branches of load use it.
     */
    static final String LOAD_ARTIFACT_FAILED = "Artifact {0} could not be loaded: {1}";
    // @formatter:on

    /**
     * Command id for the currently executing command.
     */
    private String m_commandId = null;
    /**
     * Nodes that should return a result before then
     * command is complete.
     */
    private String[] m_commandNodes = null;
    /**
     * List of nodes that have not yet completed.
     */
    private String[] m_pendingNodes;

    /**
     * Count of the number of nodes that are pending a result
     * for this command.
     */
    private int m_pendingNodeCount;

    /**
     * Name of the command in progress for this target.
     */
    Node.Command m_pendingCommand;

    /**
     * Artifact type parameter saved for the duration of a command.
     */
    private String m_type;

    /**
     * @see #m_type
     */
    private String m_name;

    /**
     * @see #m_type
     */
    private String m_version;

    /**
     * Whether to run with verbose=true
     */
    private boolean m_verbose = false;

    /**
     * The node that a command has been routed to (activate, deactivate, register).
     */
    private String m_targetNode;

    /**
     * Request of the activate, deactivate or register command in progress. It is deleted and
     * cleared when routing fails or when the completion callback runs.
     */
    private CommandRequest m_commandRequest = null;
    /**
     * DisplayLoadedRequest objects queued by queueDisplayLoadedRequest. They are kept so
     * deleteCommandRequests can delete them once displayLoadedComplete has heard from the last
     * node, or when this target is deleted.
     */
    private CommandRequest[] m_commandRequestList = null;

    /**
     * Counts DisplayLoadedData results received across all nodes for a display with filter=loaded.
     * When the count is zero and a version was requested, the command fails instead of returning
     * an empty table.
     */
    private int m_numRows = 0;

    private static final Logger m_logger = LoggerFactory.getLogger(ArtifactTarget.class);

    /**
     * Enum parameters specific to this target.
     */
    enum DisplayFilterParameter {
        /**
         * Selects which branch of display runs. The default parameter value is loaded.
         */
        loaded, required, operator
    }

    /**
     * enum parameters specific to this target.
     */
    enum RegisterActionParameter {
        /**
         * Values accepted by the action parameter of register. register maps them onto
         * RegisterAction before building the request.
         */
        register, restore
    }

    /**
     * Used internally to determine which notifier method is invoked.
     */
    enum NotifierKind {
        /**
         * Passed to CallNotifierParameterEx so the engine side knows which of the four notifier
         * calls to make.
         */
        VALIDATE_ACTIVATE, ACTIVATE, VALIDATE_DEACTIVATE, DEACTIVATE
    }

    /**
     * Internal form of the register action stored in RegisterRequest. RESTORE is only reached when
     * neither name nor version is given.
     */
    enum RegisterAction {
        REGISTER, RESTORE
    }

    /**
     * Checks the parameters, resolves the metadata text, then sends the load to the node chosen by
     * getTargetNode. Nodes without file-system artifact support receive the data as a string.
     * Other nodes receive the path of a temporary file holding the data, which is written locally
     * or pushed to the remote node. An empty error string from the node completes the command, and
     * any other text fails it.
     */
    @Command(description = "Load an artifact. "
            + "If the artifact being loaded exists then:" + "\n\n"
            + "- If the artifact data, metadata, and encoding are the same, no action is taken." + "\n\n"
            + "- If the artifact data, metadata, or encoding are different, and force=false, the load fails." + "\n\n"
            + "- If the artifact data, metadata, or encoding are different, and force=true, the artifact is reloaded."
    )
    public void load(
            @Parameter(name = "type", description = "Artifact type.", required = true) String type,
            @Parameter(name = "name", description = "Artifact name.", required = true) String name,
            @Parameter(name = "version", description = "Artifact version.", required = true) String version,
            @Parameter(name = "metadata", description =
                    "Artifact metadata. At most one of the metadata and metadatafile parameters can be specified.",
                    required = false
            ) String metadata,
            @Parameter(name = "metadatafile", description =
                    "Path to artifact metadata file. At most one of the metadata and metadatafile parameters can be specified.",
                    required = false
            ) InputStream metadataAsStream,
            @Parameter(name = "source", description = "Artifact data. Exactly one of the source and sourcefile "
                    + "parameters must be specified.", required = false) String source,
            @Parameter(name = "sourcefile", description =
                    "Path to the artifact file. Exactly one of the source and sourcefile parameters must be specified.",
                    required = false
            ) InputStream sourceAsStream,
            @Parameter(name = "encoding", description = "Artifact encoding.",
                    required = false, defaultValue = @Default("")
            ) String encoding,
            @Parameter(name = "force", description =
                    "Force reload if artifact data, metadata, or encoding is different than an already loaded artifact.",
                    required = false, defaultValue = @Default("false")
            ) Boolean force) {

        // Each required identifier must be non-null and non-empty. A failing check reports
        // commandFailed and returns before any node is contacted.
        if (isEmpty(type)) {
            commandFailed("A value for the type parameter must be specified.");
            return;
        }

        if (isEmpty(name)) {
            commandFailed("A value for the name parameter must be specified.");
            return;
        }

        if (isEmpty(version)) {
            commandFailed("A value for the version parameter must be specified.");
            return;
        }

        // Exactly one data source is allowed: both missing and both present are rejected.
        if (source == null && sourceAsStream == null) {
            commandFailed("One of the source and sourcefile parameters must be specified");
            return;
        } else if (source != null && sourceAsStream != null) {
            commandFailed("Only one of the source and sourcefile parameters can be specified");
            return;
        }

        // Metadata is optional, but inline text and a metadata file cannot both be given.
        if (metadata != null && metadataAsStream != null) {
            commandFailed("Only one of the metadata and metadatafile parameters can be specified");
            return;
        }

        // Inline metadata wins; otherwise the metadata stream is read whole. When neither is
        // given, the line below turns the null into "", so the nodes never receive null metadata.
        String metadataString = null;
        if (metadata != null) {
            metadataString = metadata;
        } else if (metadataAsStream != null) {
            metadataString = loadArtifactDataFromStream(metadataAsStream);
        }
        metadataString = (metadataString == null ? "" : metadataString);

        m_logger.debug("Executing load artifact type={} name={} version={} force={}", type, name, version, force);

        // Left null until getTargetNode returns, so the catch block can tell whether a node had
        // been chosen before the failure.
        Node nodeExecutor = null;
        // Set only on the file-system path. It is tracked so the finally block can close a stream
        // that was built here.
        InputStream dataStream = null;
        String errorMessage;
        try {
            // Get the node that will handle this 'load'.
            nodeExecutor = getTargetNode(type, name, version);

            // Older nodes take the artifact content as a string instead of a file path.
            if (!Node.nodeSupportsArtifactsInFileSystem(nodeExecutor)) {
                // The node does not keep artifacts in the file system.  Use the legacy 'load'.
                m_logger.debug("Loading artifact {} to older node {} with Node.version={}",
                        getArtifactId(type, name, version), nodeExecutor.nodeName, nodeExecutor.version);
                // The whole source stream is read into memory as text here. A missing value
                // becomes "" before it is sent.
                String data;
                if (sourceAsStream == null) {
                    data = source;
                } else {
                    data = loadArtifactDataFromStream(sourceAsStream);
                }
                data = (data == null ? "" : data);
                // Call the old Node.loadArtifact method that passes the artifact content & metadata as strings.
                errorMessage = nodeExecutor.loadArtifact(type, name, version, data, metadataString, encoding, force);
            } else {
                // The artifact data is first copied to a temporary file on the node that executes the load,
                // then the load is invoked on that node with the path of the temporary file.
                if (sourceAsStream == null) {
                    assert source != null;
                    // Inline source text is sent as UTF-8 bytes, so the temporary file holds the
                    // text in that encoding.
                    dataStream = new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
                } else {
                    dataStream = sourceAsStream;
                }
                String tempFilePath;
                // When the chosen node is this node, the temporary file is created directly.
                // Otherwise RemoteArtifactFile pushes the stream to the other node and returns the
                // path that exists there.
                if (NODE_NAME.equals(nodeExecutor.nodeName)) {
                    // The instance of Node that will handle the load command is on this node.
                    ArtifactFile tempArtifactFile = ArtifactFile.createTempFile(dataStream);
                    tempFilePath = tempArtifactFile.getArtifactFile();
                    m_logger.debug("Artifact data copied to temporary file {}", tempFilePath);
                } else {
                    // The instance of the Node that owns the artifact's data will be on a different node from
                    // the node that received the 'load' command.
                    m_logger.debug("Transferring artifact data to node {}", nodeExecutor.nodeName);
                    RemoteArtifactFile remoteArtifactFile = new RemoteArtifactFile(type, name, version);
                    tempFilePath = remoteArtifactFile.pushNewArtifactToTempFile(nodeExecutor, dataStream);
                    m_logger.debug("Artifact data copied to temporary file {} on node {}", tempFilePath,
                            nodeExecutor.nodeName);
                }

                // Now execute the load command on the node that owns the data file and the MO instance that represents the artifact.
                m_logger.debug("Routing the load command to node {}", nodeExecutor.nodeName);
                // Only the temporary file path crosses to the node, not the content. The node
                // loads from that path together with the metadata, encoding and force flag.
                errorMessage = nodeExecutor.loadArtifact_v2(type, name, version, tempFilePath, metadataString, encoding, force);
                m_logger.debug("Artifact load completed on node {}.  Error={}", nodeExecutor.nodeName, errorMessage);
            }
        } catch (ResourceUnavailableException e) {
            // getTargetNode itself can throw before nodeExecutor is set. In that case there is no
            // node name to report as unavailable.
            if (nodeExecutor != null) {
                handleResourceUnavailableException(nodeExecutor.nodeName);
            }
            errorMessage = MessageFormat
                    .format(LOAD_ARTIFACT_FAILED, getArtifactId(type, name, version), e.getMessage());
        } catch (ArtifactException e) {
            errorMessage = MessageFormat
                    .format(LOAD_ARTIFACT_FAILED, getArtifactId(type, name, version), e.getMessage());
        } finally {
            // Close the data stream only if it was created here; the caller's sourceAsStream is left open.
            if (dataStream != null && dataStream != sourceAsStream) {
                // Only the ByteArrayInputStream built from inline source is closed here. A failure
                // to close it is ignored because the load outcome is already known.
                try {
                    dataStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Each path above sets errorMessage. An empty string means success, and any other text
        // becomes the failure message.
        if (errorMessage.length() > 0) {
            commandFailed(errorMessage);
            return;
        }

        commandComplete();
    }

    /**
     * Gives getTargetNode a non-negative value to take modulo the active node count.
     */
    private static int getArtifactHash(String type) {
        // Only the type feeds the hash, so every name and version of one type routes to the same
        // node. For example, a type whose hash is 10, with three active nodes, goes to
        // availableNodes[10 % 3], which is availableNodes[1]. Integer.MIN_VALUE has no positive
        // absolute value, so that one hash goes to availableNodes[0].
        int hash = type.hashCode();
        return (hash == Integer.MIN_VALUE) ? 0 : Math.abs(hash);
    }

    /**
     * The delimiter \A matches only at the start of input, so next() returns the entire stream as
     * one token, and an empty stream yields "". The Scanner decodes with the platform default
     * charset. Closing it in try-with-resources also closes the stream passed in.
     */
    public static String loadArtifactDataFromStream(InputStream sourceAsStream) {
        String data;
        try (Scanner scanner = new Scanner(sourceAsStream)) {
            // Read the whole stream as a single token.
            scanner.useDelimiter("\\A");
            data = scanner.hasNext() ? scanner.next() : "";
        }
        return data;
    }

    /**
     * Obsolete; no longer used.
     */
    static boolean sameArtifact(ArtifactManaged artifact, String data, String metadata, String encoding) {
        assert false : "obsolete method - this method is no longer used";
        return false;
    }

    /**
     * Picks the node that owns an artifact's work. When ArtifactReplication is active, it chooses
     * from the type. Otherwise the type hash indexes the list from ActiveNode.getAll, so name and
     * version do not affect the choice. A node name without a Node instance raises
     * ResourceUnavailableException, which every caller in this class catches.
     */
    static Node getTargetNode(String type, String name, String version) {

        if (ArtifactReplication.isActive()) {
            // Use the replication service to get a target node.
            return ArtifactReplication.getActiveNode(type);
        }

        // There is no replication service, so select the node using a hash function.
        // Get the nodes currently running an active node.
        final String[] availableNodes = ActiveNode.getAll();
        // Determine the node that will be used for activate and deactivate
        int artifactHash = getArtifactHash(type);
        assert artifactHash >= 0;
        // availableNodes must be non-empty because its length is the modulus. For example, hash 7
        // with nodes [A, B, C] gives 7 % 3 = 1, which is B.
        int nodeIndex = artifactHash % availableNodes.length;
        String targetNodeName = availableNodes[nodeIndex];
        Node targetNode = Node.get(targetNodeName);
        // The chosen node has no Node instance, so the caller gets an exception and no fallback
        // node is tried.
        if (targetNode == null) {
            String errorMessage = MessageFormat.format("Node {0} is not available.", targetNodeName);
            throw new ResourceUnavailableException(errorMessage);
        }
        return targetNode;
    }

    /**
     * Set the displayed columns shown when the command is complete.
     */
    void setNotifierResultSetColumns() {
        // Five string columns, in the same order as the five values deactivateComplete adds for
        // each NotifierResult. Changing either order alone misaligns the table.
        List<String> columnNames = new ArrayList<>();
        columnNames.add(DISPLAY_COLUMN_NODE);
        columnNames.add(DISPLAY_COLUMN_ENGINE);
        columnNames.add(DISPLAY_COLUMN_OPERATOR);
        columnNames.add("Status");
        columnNames.add("Error Message");

        List<ColumnType> columnTypes = new ArrayList<>();
        columnTypes.add(ColumnType.STRING);
        columnTypes.add(ColumnType.STRING);
        columnTypes.add(ColumnType.STRING);
        columnTypes.add(ColumnType.STRING);
        columnTypes.add(ColumnType.STRING);

        setColumns(columnNames, columnTypes);
    }

    /**
     * Activate the specified artifact.
     */
    @Command(description = "Activate an artifact.")
    public void activate(
            @Parameter(name = "type", description = "Artifact type.", required = true) String type,
            @Parameter(name = "name", description = "Artifact name.", required = true) String name,
            @Parameter(name = "version", description = "Artifact version.", required = true) String version,
            @Parameter(name = "latest", description = "Tag artifact as latest version.",
                    required = false, defaultValue = @Default("false")
            ) Boolean latest) {

        m_logger.debug("Executing activate artifact type={} name={} version={} latest={}", type, name, version, latest);

        // This target's own object reference serves as the command id. The target node echoes it
        // back to activateComplete, which asserts that it matches.
        m_commandId = ManagedObject.objectToReference(this);
        // The request carries the originating node and command id so the asynchronous result can
        // find its way back to this target.
        ActivateRequest request = new ActivateRequest(NODE_NAME, m_commandId);
        request.setType(type);
        request.setName(name);
        request.setVersion(version);
        request.setLatest(latest);
        m_commandRequest = request;

        // A ResourceUnavailableException from getTargetNode, ping or activate ends in the catch
        // below.
        try {
            Node targetNode = getTargetNode(type, name, version);
            assert targetNode != null;
            m_logger.debug("Routing (asynchronously) the activate command {} to node {}", m_commandId, targetNode.nodeName);
            targetNode.ping(Node.Command.ACTIVATE);
            targetNode.activate(request);
            // Recorded only after the activate call returns. activateComplete asserts that its
            // result comes from this node.
            m_targetNode = targetNode.nodeName;
            // Asynchronous command processing -- completion is reported in 'activateComplete'.
        } catch (ResourceUnavailableException e) {
            // Routing failed, so the request object is deleted and the field cleared before the
            // command fails. No completion callback is relied on to clean it up.
            ManagedObject.delete(m_commandRequest);
            m_commandRequest = null;
            commandFailed(MessageFormat.format("Artifact {0} could not be activated: {1}",
                    getArtifactId(type, name, version), e.getMessage()));
        }
    }

    /**
     * Called with the result of the activate command.
     */
    void activateComplete(String targetNode, String commandId, CommandRequest.Status status,
                          String statusMessage, Node.NotifierResult[] results) {
        // The callback must match the node and command id saved by activate.
        assert m_targetNode.equals(targetNode);
        assert m_commandId.equals(commandId);

        assert results != null;
        m_logger.debug("Received the result of activate command {} from node {}, status={}, statusMessage={}",
                commandId, targetNode,status,statusMessage);
        // On PASS, the table gets one row per NotifierResult using the five columns also defined
        // in setNotifierResultSetColumns. On FAIL, only statusMessage is reported and the results
        // are not shown.
        if (status == CommandRequest.Status.PASS) {
            List<String> columnNames = new ArrayList<>();
            columnNames.add(DISPLAY_COLUMN_NODE);
            columnNames.add(DISPLAY_COLUMN_ENGINE);
            columnNames.add(DISPLAY_COLUMN_OPERATOR);
            columnNames.add("Status");
            columnNames.add("Error Message");

            List<ColumnType> columnTypes = new ArrayList<>();
            columnTypes.add(ColumnType.STRING);
            columnTypes.add(ColumnType.STRING);
            columnTypes.add(ColumnType.STRING);
            columnTypes.add(ColumnType.STRING);
            columnTypes.add(ColumnType.STRING);

            setColumns(columnNames, columnTypes);
            for (Node.NotifierResult result : results) {
                addRow( new String[]{
                        result.getNodeName(),
                        result.getEngineName(),
                        result.getOperatorName(),
                        result.getStatus().toString(),
                        result.getErrorMessage()
                });
            }
            commandComplete();
        } else {
            assert status == CommandRequest.Status.FAIL;
            commandFailed(statusMessage);
        }

        // The request is deleted after either outcome. The check skips a field that is already
        // null or a request that ManagedObject.isEmpty reports as empty.
        if (m_commandRequest != null && !ManagedObject.isEmpty(m_commandRequest)) {
            ManagedObject.delete(m_commandRequest);
            m_commandRequest = null;
        }
    }

    /**
     * Get a displayable artifact id for use in error messages.
     */
    static String getArtifactId(String type, String name, String version) {
        // For example, type "t", name "n" and version "1" give "type=t name=n version=1", the text
        // embedded in every failure message in this class.
        return MessageFormat.format("type={0} name={1} version={2}", type, name, version);
    }

    /**
     * Builds the parameter with the useLatest flag, invokes the notifier directed target on the
     * named engine, and converts the reply into a NotifierResult stamped with this node's name. A
     * ReflectiveOperationException becomes a FAIL result carrying the exception message, not a
     * thrown error.
     */
    static Node.NotifierResult invokeNotifier(NotifierKind notifierKind, String engineName,
                                              String operatorName, ArtifactData activateData,
                                              boolean useLatest) {

        CallNotifierParameterEx parameter = new CallNotifierParameterEx(operatorName, notifierKind, activateData, useLatest);

        CallNotifierReturn returnValue = null;
        Node.NotifierResult.Status status;
        String errorMessage;

        try {
            returnValue =
                    (CallNotifierReturn) DirectedTarget
                            .invoke(CallNotifierDirectedTargetEx.TARGET_NAME, engineName, parameter);
            // Status and error text are copied out before the finally block deletes the returned
            // object.
            status = returnValue.getStatus();
            errorMessage = returnValue.getErrorMessage();
        } catch (ReflectiveOperationException e1) {
            status = Node.NotifierResult.Status.FAIL;
            errorMessage = e1.getMessage();
        } finally {
            // The parameter and any reply are managed objects. They are deleted on both the
            // success and failure paths so none remain after the call.
            ManagedObject.delete(parameter);
            if (returnValue != null) {
                ManagedObject.delete(returnValue);
            }
        }
        // Same system property as NODE_NAME, so results name the node where the notifier was
        // invoked.
        String nodeName = System.getProperty("com.kabira.platform.node.name");
        return new Node.NotifierResult(nodeName, engineName, operatorName, status, errorMessage);
    }

    /**
     * Call the validate/activate notifier for the specified operator and engine.
     */
    static Node.NotifierResult invokeNotifier(NotifierKind notifierKind, String engineName,
                                              String operatorName, ArtifactData activateData,
                                              ArtifactData oldArtifact) {

        // Builds a parameter that carries both the new and the old artifact data, then hands it to
        // the overload below, which takes ownership of it.
        CallNotifierParameterEx parameter =
                new CallNotifierParameterEx(operatorName, notifierKind, activateData, oldArtifact);
        return invokeNotifier(notifierKind, engineName, operatorName, parameter);
    }

    /**
     * Call the validate/activate notifier for the specified operator and engine.
     */
    static Node.NotifierResult invokeNotifier(NotifierKind notifierKind, String engineName,
                                              String operatorName, CallNotifierParameterEx parameter) {

        // The caller's parameter is deleted in the finally block below, so callers must not use it
        // after this returns. The result handling matches the useLatest overload.
        CallNotifierReturn returnValue = null;
        Node.NotifierResult.Status status;
        String errorMessage;

        try {
            returnValue =
                    (CallNotifierReturn) DirectedTarget
                            .invoke(CallNotifierDirectedTargetEx.TARGET_NAME, engineName, parameter);
            status = returnValue.getStatus();
            errorMessage = returnValue.getErrorMessage();
        } catch (ReflectiveOperationException e1) {
            status = Node.NotifierResult.Status.FAIL;
            errorMessage = e1.getMessage();
        } finally {
            // Deleted whether or not the invoke succeeded. The reply is deleted only when one was
            // returned.
            ManagedObject.delete(parameter);
            if (returnValue != null) {
                ManagedObject.delete(returnValue);
            }
        }
        String nodeName = System.getProperty("com.kabira.platform.node.name");
        return new Node.NotifierResult(nodeName, engineName, operatorName, status, errorMessage);
    }

    /**
     * Call the message notifier for the specified operator and engine.
     */
    static void invokeMessageNotifier(String engineName, String operatorName,
                                      ArtifactMessage artifactMessage) {
        // Delivers a message to one operator and returns nothing. A ReflectiveOperationException
        // is only logged at debug level, so a failed delivery does not stop a caller that loops
        // over operators.
        CallMessageNotifierParameter parameter =
                new CallMessageNotifierParameter(operatorName, artifactMessage);

        DirectedTargetParameter returnValue = null;

        try {
            returnValue =
                    DirectedTarget.invoke(CallMessageNotifierDirectedTarget.TARGET_NAME, engineName,
                            parameter
                    );
        } catch (ReflectiveOperationException e1) {
            m_logger.debug("Unable to deliver " + artifactMessage.getSeverity() + " " + artifactMessage
                    .getMessageCode() + " message to operator " + operatorName);
            return;
        } finally {
            // Both managed objects are deleted even on the early return from the catch block.
            ManagedObject.delete(parameter);
            if (returnValue != null) {
                ManagedObject.delete(returnValue);
            }
        }
    }

    /**
     * Process an 'artifact deactivate' command.
     */
    @Command(description = "Deactivate an artifact.")
    public void deactivate(
            @Parameter(name = "type", description = "Artifact type.", required = true) String type,
            @Parameter(name = "name", description = "Artifact name.", required = true) String name,
            @Parameter(name = "version", description = "Artifact version.", required = true) String version) {

        m_logger.debug("Executing deactivate artifact type={} name={} version={}", type, name, version);

        // As in activate, this target's object reference becomes the command id that
        // deactivateComplete checks.
        m_commandId = ManagedObject.objectToReference(this);
        DeactivateRequest request = new DeactivateRequest(NODE_NAME, m_commandId);
        request.setType(type);
        request.setName(name);
        request.setVersion(version);
        m_commandRequest = request;

        // Routing follows the same type-based choice as activate. A failure deletes the request
        // and fails the command immediately.
        try {
            Node targetNode = getTargetNode(type, name, version);
            assert targetNode != null;
            m_logger.debug("Routing (asynchronously) the deactivate command {} to node {}", m_commandId, targetNode.nodeName);
            targetNode.ping(Node.Command.DEACTIVATE);
            targetNode.deactivate(request);
            m_targetNode = targetNode.nodeName;
        } catch (ResourceUnavailableException e) {
            ManagedObject.delete(m_commandRequest);
            m_commandRequest = null;
            commandFailed(MessageFormat.format("Artifact {0} could not be deactivated: {1}",
                    getArtifactId(type, name, version), e.getMessage()));
            return;
        }
    }

    /**
     * Called with the result of the deactivate command.
     */
    void deactivateComplete(String targetNode, String commandId, CommandRequest.Status status,String statusMessage,
                            Node.NotifierResult[] results) {
        // Both asserts tie this result to the node and command id recorded by deactivate.
        assert m_targetNode.equals(targetNode);
        assert m_commandId.equals(commandId);

        assert results != null;

        m_logger.debug("Received the result of deactivate command {} from node {}, status={}, statusMessage={}",
                commandId, targetNode,status,statusMessage);
        // PASS fills the five shared notifier columns with one row per result. FAIL reports only
        // statusMessage.
        if (status == CommandRequest.Status.PASS) {
            setNotifierResultSetColumns();
            for (Node.NotifierResult result : results) {
                addRow(new String[]{result.getNodeName(),
                        result.getEngineName(),
                        result.getOperatorName(),
                        result.getStatus().toString(),
                        result.getErrorMessage()});
            }
            commandComplete();
        } else {
            assert status == CommandRequest.Status.FAIL;
            commandFailed(statusMessage);
        }

        // The request is deleted once the result has been recorded, whichever status arrived.
        if (m_commandRequest != null && !ManagedObject.isEmpty(m_commandRequest)) {
            ManagedObject.delete(m_commandRequest);
            m_commandRequest = null;
        }
    }

    /**
     * Process an 'artifact register' command.
     */
    @Command(description = "Update an operator's artifact registration. "
            + "The operator must have already registered for the artifact type.")
    public void register(
            @Parameter(name = "operator", description = "Fully-qualified operator path. The default container may be omitted.",
                    required = true) String operator,
            @Parameter(name = "engine", description = "Target engine name.  Default is all engines.",
                    required = false, defaultValue = @Default("")) String engine,
            @Parameter(name = "type", description = "Artifact type.", required = true) String type,
            @Parameter(name = "name", description = "Artifact name.", required = false) String name,
            @Parameter(name = "version", description = "Artifact version."
                    + "  Default is latest version.", required = false) String version,
            @Parameter(name = "action", description =
                    "The action this command should take.  Possible values are 'register' to update (or create) " +
                            "the operators' artifact registration or 'restore' to restore the operator's original " +
                            "artifact registration.  If action is 'restore' then the name and version parameters " +
                            "cannot be specified.", required = false, defaultValue = @Default("register")
            ) RegisterActionParameter action) {


        // Write-locks this target for the rest of the transaction before validation and before any
        // of its fields are changed.
        Transaction.writeLockObject(this);

        m_logger.debug("Executing register artifact operator={}, engine={}, type={} name={} version={} action={}",
                operator, engine, type, (name == null ? "" : name), (version == null ? "" : version), action);

        RegisterAction registerAction;
        // restore rejects a name or a version. register requires a name, and version stays
        // optional.
        if (action == RegisterActionParameter.restore) {
            registerAction = RegisterAction.RESTORE;
            if (isSet(name)) {
                commandFailed("the name parameter cannot be set when action=restore");
                return;
            }
            if (isSet(version)) {
                commandFailed("the version parameter cannot be set when action=restore");
                return;
            }
        } else {
            assert action == RegisterActionParameter.register;
            registerAction = RegisterAction.REGISTER;
            if (isEmpty(name)) {
                commandFailed("the name parameter must be set");
                return;
            }
        }

        // A missing name or version is sent as "". An empty version is what the request carries
        // when none is given, which the parameter documents as the latest version.
        String artifactName = isEmpty(name) ? "" : name;
        String artifactVersion = isEmpty(version) ? "" : version;

        // As in activate, the object reference becomes the command id echoed back to
        // registerComplete.
        m_commandId = ManagedObject.objectToReference(this);
        RegisterRequest request = new RegisterRequest(NODE_NAME, m_commandId);
        request.setOperator(operator);
        request.setEngine(engine);
        request.setType(type);
        request.setName(artifactName);
        request.setVersion(artifactVersion);
        request.setAction(registerAction);
        m_commandRequest = request;

        try {
            // The raw name and version are passed along, but node selection depends only on type,
            // so register reaches the same node as activate for that type.
            Node targetNode = getTargetNode(type, name, version);
            assert targetNode != null;
            m_logger.debug("Routing (asynchronously) the register command {} to node {}", m_commandId, targetNode.nodeName);
            targetNode.ping(Node.Command.REGISTER);
            targetNode.register(request);
            m_targetNode = targetNode.nodeName;
        } catch (ResourceUnavailableException e) {
            // On a routing failure the request is deleted here and the command fails at once.
            ManagedObject.delete(m_commandRequest);
            m_commandRequest = null;
            commandFailed(MessageFormat.format("Artifact {0} could not be registered: {1}",
                    getArtifactId(type, name, version), e.getMessage()));
            return;
        }
    }

    /**
     * Called with the result of the register command.
     */
    void registerComplete(String targetNode, String commandId, CommandRequest.Status status,
                          String statusMessage, Node.NotifierResult[] results) {
        // The result must come from the node and command recorded by register.
        assert m_targetNode.equals(targetNode);
        assert m_commandId.equals(commandId);
        m_logger.debug("Received the result of register command {} from node {}, status={}, statusMessage={}",
                commandId, targetNode,status,statusMessage);
        // The PASS table uses the same five columns as activate and deactivate, with one row per
        // NotifierResult.
        if (status == CommandRequest.Status.PASS) {
            List<String> columnNames = new ArrayList<>();
            columnNames.add(DISPLAY_COLUMN_NODE);
            columnNames.add(DISPLAY_COLUMN_ENGINE);
            columnNames.add(DISPLAY_COLUMN_OPERATOR);
            columnNames.add("Status");
            columnNames.add("Error Message");

            List<ColumnType> columnTypes = new ArrayList<>();
            columnTypes.add(ColumnType.STRING);
            columnTypes.add(ColumnType.STRING);
            columnTypes.add(ColumnType.STRING);
            columnTypes.add(ColumnType.STRING);
            columnTypes.add(ColumnType.STRING);

            setColumns(columnNames, columnTypes);
            for (Node.NotifierResult result : results) {
                addRow( new String[]{
                        result.getNodeName(),
                        result.getEngineName(),
                        result.getOperatorName(),
                        result.getStatus().toString(),
                        result.getErrorMessage()
                });
            }
            commandComplete();
        } else {
            assert status == CommandRequest.Status.FAIL;
            commandFailed(statusMessage);
        }
        // The request is cleaned up after either outcome, as in the other completion callbacks.
        if (m_commandRequest != null && !ManagedObject.isEmpty(m_commandRequest)) {
            ManagedObject.delete(m_commandRequest);
            m_commandRequest = null;
        }
    }

    /**
     * Process an 'artifact remove' command.
     */
    @Command(description = "Remove an artifact.")
    public void remove(
            @Parameter(name = "type", description = "Artifact type.", required = true) String type,
            @Parameter(name = "name", description = "Artifact name.", required = true) String name,
            @Parameter(name = "version", description = "Artifact version.", required = true) String version) {
        m_logger.debug("Executing remove artifact type={} name={} version={}", type, name, version);

        // Stays null if getTargetNode throws, so only a node that was actually chosen is reported
        // unavailable.
        Node nodeExecutor = null;
        String errorMessage;
        try {
            // Get the node that will handle this 'remove'.
            nodeExecutor = getTargetNode(type, name, version);
            m_logger.debug("Routing the remove command to node {}", nodeExecutor.nodeName);
            // A synchronous call on the owning node. It returns "" on success or the failure text.
            errorMessage = nodeExecutor.removeArtifact(type, name, version);
            m_logger.debug("Artifact remove completed on node {}.  Error={}", nodeExecutor.nodeName, errorMessage);
        } catch (ResourceUnavailableException e) {
            if (nodeExecutor != null) {
                handleResourceUnavailableException(nodeExecutor.nodeName);
            }
            errorMessage = MessageFormat
                    .format("Artifact {0} could not be removed: {1}", getArtifactId(type, name, version),
                            e.getMessage()
                    );
        }

        // An empty message completes the command, and any other text becomes the failure message.
        if (errorMessage.length() > 0) {
            commandFailed(errorMessage);
            return;
        }

        commandComplete();
    }

    /**
     * Export the data or metadata file of an artifact.
     */
    @Command(description = "Export an artifact.")
    public void export(
            @Parameter(name = "type", description = "Artifact type.", required = true) String type,
            @Parameter(name = "name", description = "Artifact name.", required = true) String name,
            @Parameter(name = "version", description = "Artifact version.", required = true) String version,
            @Parameter(name = "metadata", description =
                    "Export artifact metadata, instead of data if true.", required = false, defaultValue = @Default("false")
            ) Boolean metadata,
            @Parameter(name = "file", description =
                    "Client-side file for the exported data. File is overwritten if it already exists.",
                    required = true
            ) OutputData file) {
        Node nodeExecutor = null;
        // The request is tagged with this target's reference. The finally block below deletes it
        // on every exit, including the early returns.
        ExportRequest request = new ExportRequest(NODE_NAME, ManagedObject.objectToReference(this));
        request.setType(type);
        request.setName(name);
        request.setVersion(version);
        request.setMetadata(metadata);

        try {
            nodeExecutor = getTargetNode(type, name, version);
            // A synchronous call to the owning node. The returned ExportData holds either the
            // exported content or the failure text.
            Node.ExportData result = nodeExecutor.exportArtifact(request);

            // On FAIL, getData() carries the error message, not artifact content.
            if (result.getStatus() != Node.ExportData.Status.PASS) {
                assert result.getStatus() == Node.ExportData.Status.FAIL;
                commandFailed(result.getData());
                return;
            }

            // For metadata, getData() is the metadata text itself. It is written as bytes in the
            // platform default charset, and the command completes here.
            if (metadata) {
                try {
                    file.outputStream().write(result.getData().getBytes());
                } catch (IOException ex) {
                    commandFailed("Error writing to output file: " + ex.getMessage());
                    return;
                }
                commandComplete();
                return;
            }
            // Otherwise getData() identifies the artifact's data file. It is opened through
            // ArtifactFile's file-system path and copied to the client file.
            ArtifactFile artifactFile = new ArtifactFile(result.getData());
            try (InputStream fileInputStream = new FileInputStream(artifactFile.getFileSystemPath().toString())) {
                // Copies in 8192-byte chunks, so the whole file is never held in memory.
                byte[] buffer = new byte[8192];
                int length;
                while ((length = fileInputStream.read(buffer)) != -1) {
                    file.outputStream().write(buffer, 0, length);
                }
            } catch (IOException | RuntimeException e) {
                commandFailed("Unable to export the artifact's data file: " + e.getMessage());
                return;
            }
        } catch (ResourceUnavailableException e) {
            // Reported only when the node had been chosen before the exception.
            if (nodeExecutor != null) {
                handleResourceUnavailableException(nodeExecutor.nodeName);
            }
            commandFailed(MessageFormat.format("Artifact {0} could not be exported: {1}",
                    getArtifactId(type, name, version), e.getMessage()));
            return;
        } finally {
            ManagedObject.delete(request);
        }
        // Reached only after the data file has been fully copied. The metadata branch completes
        // and returns earlier.
        commandComplete();
    }

    /**
     * Display loaded or missing artifacts.
     */
    @Command(description = "Display loaded or missing artifacts.")
    public void display(
            @Parameter(name = "type", description = "Artifact type.",
                    required = false, defaultValue = @Default("")) String type,
            @Parameter(name = "name", description = "Artifact name.",
                    required = false, defaultValue = @Default("")) String name,
            @Parameter(name = "version", description = "Artifact version.  Cannot be specified if "
                    + "filter=required.", required = false, defaultValue = @Default("")) String version,
            @Parameter(name = "filter", description = "Type of information to display.",
                    required = false, defaultValue = @Default("loaded")
            ) DisplayFilterParameter filter,
            @Parameter(name = "verbose", description = "Whether or not to display detailed output.",
                    required = false, defaultValue = @Default("false")) Boolean verbose) {

        // Every display parameter defaults to "", so null never arrives here.
        assert type != null;
        assert name != null;
        assert version != null;

        // For filter=loaded, verbose runs the two-phase flow that first gathers operator
        // registrations. The non-verbose form queries loaded artifacts directly.
        if (filter == DisplayFilterParameter.loaded) {
            // Valid parameter combinations:
            // 1. No parameters.  Displays all loaded artifacts on every node.
            // 2. type only.  Displays all loaded artifacts of type on every node.
            // 3. type + name.  Displays all loaded versions of the named artifacts of type on every node.
            // 4. type + name + version.  Displays the specific version of artifacts of type on every node.
            // Invalid parameter combinations:
            // 1. name only.
            // 2. version only.
            // 3. name + version.
            if (!isEmpty(name) && isEmpty(type)) {
                commandFailed("the name parameter can be specified only if the type parameter is specified");
                return;
            }

            // A version is accepted only when both type and name are also given. For example,
            // type=t name= version=1 is rejected.
            if (!isEmpty(version) && (isEmpty(name) || isEmpty(type))) {
                commandFailed("the version parameter can be specified only if both the type and name parameters are specified");
                return;
            }

            if (verbose) {
                displayFilterLoadedVerbose(type, name, version);
            } else {
                displayFilterLoadedPerNode(type, name, version);
            }
        } else if (filter == DisplayFilterParameter.required) {
            // Valid parameter combinations:
            // 1. No parameters.  Displays all required artifacts for every node.
            // 2. type only.  Displays all required artifacts for every node.
            // 3. type + name.  Displays all required versions of the named artifacts for every node
            // Invalid parameter combinations:
            // 1. name only.
            // 2. When version is specified.
            if (!isEmpty(name) && isEmpty(type)) {
                // filter=required uses the same type-before-name rule as filter=loaded but never
                // accepts a version.
                commandFailed("the name parameter can be specified only if the type parameter is specified");
                return;
            }

            if (!isEmpty(version)) {
                commandFailed("the version parameter cannot be specified when filter=required");
                return;
            }

            displayFilterRequired(type, name, verbose);
        } else {
            // filter=operator allows only an optional type. Name and version are both rejected.
            assert filter == DisplayFilterParameter.operator;
            if (!isEmpty(name)) {
                commandFailed("the name parameter cannot be specified when filter=operator");
                return;
            }

            if (!isEmpty(version)) {
                commandFailed("the version parameter cannot be specified when filter=operator");
                return;
            }

            displayFilterOperator(type, verbose);
        }
    }

    /**
     * send notify
     */
    @Command(description = "Send a message to operators registered for an artifact." )
    public void notify(@Parameter(name = "type", description = "Artifact type.", required = true) String type,
                       @Parameter(name = "name", description = "Artifact name.", required = true) String name,
                       @Parameter(name = "version", description = "Artifact version. Default is latest version.",
                               required = false, defaultValue = @Default("")) String version,

                       @Parameter(name = "messagecode", description = "Message code", required = false,
                       defaultValue = @Default("")) String messagecode,

                      @Parameter(name = "severity", description = "Message severity", required = true)
                              ArtifactMessage.Severity severity,
                      @Parameter(name = "message", description = "Message text", required = true) String message,
                      @Parameter(name = "source", description = "Identifier for the sender of the error message.",
                              defaultValue=@Default(""), required = false) String source) {

        // Write-locks this target before the pending-node state it tracks is reset.
        Transaction.writeLockObject(this);

        String originatingNode = System.getProperty("com.kabira.platform.node.name");
        List<String> pendingNodes = new ArrayList<>();
        // Each active node is asked to notify. Nodes without a Node instance are skipped and not
        // awaited. Unavailable nodes are reported through handleResourceUnavailableException and
        // also not awaited.
        for (String nodeName : ActiveNode.getAll()) {
            try {
                Node nodeExecutor = Node.get(nodeName);
                if (nodeExecutor == null) {
                    m_logger.debug("notify: Node instance not available for " + nodeName + ". Skipping.");
                } else {
                    nodeExecutor.ping(Node.Command.NOTIFY);
                    // The object reference is passed as the command id, and each node answers
                    // through reportNotifyComplete.
                    nodeExecutor.notify(originatingNode, ManagedObject.objectToReference(this), type, name,
                            version, messagecode, severity,message,source);
                    m_logger.debug("Queued notify on node " + nodeName);
                    pendingNodes.add(nodeName);
                }
            } catch (ResourceUnavailableException e) {
                m_logger.debug("Node " + nodeName
                        + " is not available. Skipping notify for "
                        + "artifact type=" + type + " name=" + name + " version=" + version + " on that node.",
                        e
                );
                handleResourceUnavailableException(nodeName);
            }
        }
        // Starts waiting on the nodes that accepted the request. With none, the command completes
        // right away.
        setPendingNodes(Node.Command.NOTIFY, pendingNodes);
    }

    /**
     * Call this from each complete/failed notify action done on each node.
     */
    @SuppressWarnings("unused")
    void reportNotifyComplete(String executingNode) {
        // Runs once per node that accepted the notify. The command completes when the last one
        // reports.
        m_logger.debug("reportNotifyComplete");

        // Removal comes before the count check, so the call from the last node sees zero.
        removePendingNode(executingNode);

        assert m_pendingCommand == Node.Command.NOTIFY;
        // Complete the command when all nodes are complete.  A 'notify' command always succeeds.
        if (m_pendingNodeCount == 0) {
            commandComplete();
        }
    }

    /**
     * Initialize the pending detection for a message
     */
    private void setPendingNodes(Node.Command command, List<String> pendingNodes) {
        // m_commandNodes keeps the full list, while m_pendingNodes is a separate copy that
        // removePendingNode blanks out entry by entry.
        m_pendingCommand = command;
        m_commandNodes = pendingNodes.toArray(new String[0]);
        m_pendingNodes = pendingNodes.toArray(new String[0]);
        // Invariant from here on: the count equals the number of non-empty entries in
        // m_pendingNodes, which removePendingNode asserts.
        m_pendingNodeCount = m_pendingNodes.length;
        m_logger.debug("Pending command " + command + " nodecount=" + m_pendingNodeCount);
        // With no node to wait for, no completion callback arrives, so the command completes here.
        if (m_pendingNodeCount == 0) {
            commandComplete();
        }
    }

    /**
     * Remove a node from the expected list on which the command is waiting to get results.
     */
    private void removePendingNode(String nodeName) {
        // Write-locks this target so callbacks from different nodes update the pending state one
        // at a time.
        Transaction.writeLockObject(this);
        assert m_pendingNodeCount == getNumberNodesInPendingList();
        // Only the first entry matching the node is blanked per call. A name not in the list
        // leaves the count unchanged. For example, [A, B] with B removed becomes [A, ""] with a
        // count of 1.
        for (int i = 0; i < m_pendingNodes.length; i++) {
            if (m_pendingNodes[i].equals(nodeName)) {
                m_pendingNodeCount--;
                // Blanking instead of removing keeps the array length fixed, and
                // getNumberNodesInPendingList counts only non-empty entries.
                m_pendingNodes[i] = "";
                break;
            }
        }
        assert m_pendingNodeCount == getNumberNodesInPendingList();

    }

    /**
     * Return the number of non-empty values in the pending node list.
     */
    @SuppressWarnings("unused")
    int getNumberNodesInPendingList() {
        // Counts entries not yet blanked by removePendingNode. Within this class it is used only
        // in asserts.
        int count = 0;
        for (int i = 0; i < m_pendingNodes.length; i++) {
            if (!m_pendingNodes[i].equals("")) {
                count++;
            }
        }
        return count;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Private 
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Return true if the value is either null or empty.
     */
    static boolean isEmpty(String value) {
        // Treats null and "" alike, so optional parameters that were left out and defaults of ""
        // are both rejected or skipped the same way.
        return (value == null || value.length() == 0);
    }

    /**
     * The exact negation of isEmpty.
     */
    private boolean isSet(String value) {
        return (value != null && value.length() > 0);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// DISPLAY
    ////////////////////////////////////////////////////////////////////////////////////////////////   

    /**
     * Supports the case where the caller wants to know everything about every registered operator
     * for an artifact.
     */
    private void displayFilterLoadedVerbose(String type, String name, String version) {
        // Phase one of display with filter=loaded and verbose=true sets the eleven columns, then
        // asks each active node for its operator registrations. reportDisplayLoadedVerboseComplete
        // stores them as sprites and, after the last node reports, starts phase two with
        // queueDisplayLoadedRequest.
        setFilterLoadedVerboseColumns();
        Transaction.writeLockObject(this);

        // Null becomes "" so the values saved below for phase two are never null.
        String artifactType = (type == null ? "" : type);
        String artifactName = (name == null ? "" : name);
        String artifactVersion = (version == null ? "" : version);

        // The command id set here keys the sprites written in phase one and read in phase two.
        m_commandId = ManagedObject.objectToReference(this);

        String originatingNode = System.getProperty("com.kabira.platform.node.name");
        List<String> pendingNodes = new ArrayList<>();
        // Nodes without a Node instance, or that are unavailable, are skipped and not added to the
        // pending list.
        for (String nodeName : ActiveNode.getAll()) {
            try {
                Node nodeExecutor = Node.get(nodeName);
                if (nodeExecutor == null) {
                    m_logger.debug("display: Node instance not available for " + nodeName + ". Skipping.");
                } else {
                    nodeExecutor.ping(Node.Command.DISPLAY_LOADED_VERBOSE);
                    nodeExecutor.displayLoadedVerbose(originatingNode,
                            m_commandId,
                            artifactType, artifactName, artifactVersion
                    );

                    m_logger.debug("Queued displayLoadedVerbose on node " + nodeName);
                    pendingNodes.add(nodeName);
                }
            } catch (ResourceUnavailableException e) {
                m_logger.debug("Node " + nodeName
                        + " is not available. Skipping  'display artifact verbose=true' on that node.",
                        e
                );
                handleResourceUnavailableException(nodeName);
            }
        }

        // Saved for the display loaded request queued once all nodes have reported.
        m_type = artifactType;
        m_name = artifactName;
        m_version = artifactVersion;
        // m_verbose makes displayLoadedComplete call addDisplayLoadedVerboseRows instead of adding
        // a single row per artifact.
        m_verbose = true;

        // With no pending node, setPendingNodes completes the command immediately, and phase two
        // never runs.
        setPendingNodes(Node.Command.DISPLAY_LOADED_VERBOSE, pendingNodes);
    }

    /**
     * Called to set columns for 'artifact display', filter = loaded, verbose = true
     */
    private void setFilterLoadedVerboseColumns() {
        // Defines eleven columns in the exact order of the eleven values each row in
        // addDisplayLoadedVerboseRows supplies. The first three are tied to the type, name and
        // version parameters through withUniqueIdentifierParameter.
        List<ColumnInfo> columns = new ArrayList<>();
        ColumnInfo.Builder builder = new ColumnInfo.Builder();
        columns.add(builder.withName(DISPLAY_COLUMN_TYPE).withType(ColumnType.STRING)
                .withUniqueIdentifierParameter("type").build());
        columns.add(builder.withName(DISPLAY_COLUMN_NAME).withType(ColumnType.STRING)
                .withUniqueIdentifierParameter("name").build());
        columns.add(builder.withName(DISPLAY_COLUMN_VERSION).withType(ColumnType.STRING)
                .withUniqueIdentifierParameter("version").build());
        columns.add(builder.withName(DISPLAY_COLUMN_ENCODING).withType(ColumnType.STRING).build());
        columns.add(builder.withName(DISPLAY_COLUMN_STATE).withType(ColumnType.STRING).build());
        columns.add(builder.withName(DISPLAY_COLUMN_LATEST).withType(ColumnType.BOOLEAN).build());
        columns.add(builder.withName(DISPLAY_COLUMN_STATECHANGE).withType(ColumnType.TIMESTAMP).build());
        columns.add(builder.withName(DISPLAY_COLUMN_NODE).withType(ColumnType.STRING).build());
        columns.add(builder.withName(DISPLAY_COLUMN_ENGINE).withType(ColumnType.STRING).build());
        columns.add(builder.withName(DISPLAY_COLUMN_OPERATOR).withType(ColumnType.STRING).build());
        columns.add(builder.withName(DISPLAY_COLUMN_ARTIFACT_FILE).withType(ColumnType.STRING).build());
        setColumns(columns);
    }

    /**
     * Add rows for display verbose to the display for the artifact.
     * 1. There is a row for each node/engine/operator/artifact combination.  When the artifact is 'latest', the
     * rows include all combinations for the full artifact id and the (artifact id - version).
     * 2. If there are no such combinations, one row containing only the artifact data is added.
     */
    private void addDisplayLoadedVerboseRows(Node.DisplayLoadedData artifactData) {
        // Should be the same type, name, and version as the loaded artifact
        String type = artifactData.getType();
        // Type, name and version come from the loaded-artifact result and are matched against the
        // registration sprites stored in phase one under m_commandId.
        String name = artifactData.getName();
        String version = artifactData.getVersion();
        // An empty encoding is shown as the "Not Specified" text.
        final String encoding = getEncodingForDisplay(artifactData.getEncoding());
        final String state = artifactData.getState();
        final String latest = artifactData.getLatest();
        final String timestamp = artifactData.getStateChangeTime();
        // The file path reflects this node's file system, not the node that reported the artifact.
        final String artifactFile = getLocalArtifactFilePath(artifactData);

        // Add rows for the operators registered for this exact artifact type, name and version.
        boolean found = false;
        // One row per operator registered for this exact type, name and version.
        for (DisplayLoadedVerboseDataSprite reg : DisplayLoadedVerboseDataSprite
                .getRegistrationsForArtifact(m_commandId, type, name, version)) {
            found = true;
            // Add a row for this node, engine, operator, artifact, verbose = true
            addRow(new String[]{type, name, version, encoding, state, latest, timestamp, reg.getNodeName(),
                    reg.getEngineName(), reg.getOperator(), artifactFile
            });
        }
        // If the artifact is 'latest', then also add rows for the more generic artifact with
        // a version of ''
        if (artifactData.getLatest().equalsIgnoreCase("true")) {
            for (DisplayLoadedVerboseDataSprite reg : DisplayLoadedVerboseDataSprite
                    .getRegistrationsForArtifact(m_commandId, type, name, "")) {
                found = true;
                addRow(new String[]{type, name, version, encoding, state, latest, timestamp, reg.getNodeName(),
                        reg.getEngineName(), reg.getOperator(), artifactFile
                });
            }
        }
        // Add the artifact information if there were no corresponding operator entries.
        if (!found) {
            // With no matching registration, one row still shows the artifact, with node, engine
            // and operator left blank.
            addRow(new String[]{type, name, version, encoding, state, latest, timestamp, "", "", "", artifactFile});
        }
    }

    /**
     * Get the encoding value as the parameter value for display purposes.
     */
    private String getEncodingForDisplay(String encoding) {
        // Only "" is replaced with the "Not Specified" text. Other values, null included, pass
        // through unchanged.
        return ("".equals(encoding) ? NO_VALUE_FOR_COLUMN : encoding);
    }

    /**
     * Executes the display artifact filter=required case
     */
    private void displayFilterRequired(String type, String name, Boolean verbose) {
        // Write-locks this target before it records the command id and pending nodes.
        Transaction.writeLockObject(this);

        List<ColumnInfo> columns = new ArrayList<>();
        ColumnInfo.Builder builder = new ColumnInfo.Builder();
        columns.add(builder.withName(DISPLAY_COLUMN_TYPE).withType(ColumnType.STRING)
                .withUniqueIdentifierParameter("type").build());
        columns.add(builder.withName(DISPLAY_COLUMN_NAME).withType(ColumnType.STRING)
                .withUniqueIdentifierParameter("name").build());
        columns.add(builder.withName(DISPLAY_COLUMN_VERSION).withType(ColumnType.STRING)
                .withUniqueIdentifierParameter("version").build());
        // Verbose adds node, engine and operator, matching the six values per row in
        // reportDisplayRequiredVerboseComplete. The non-verbose table has the three values used by
        // reportDisplayRequiredComplete.
        if (verbose) {
            columns.add(builder.withName(DISPLAY_COLUMN_NODE).withType(ColumnType.STRING).build());
            columns.add(builder.withName(DISPLAY_COLUMN_ENGINE).withType(ColumnType.STRING).build());
            columns.add(builder.withName(DISPLAY_COLUMN_OPERATOR).withType(ColumnType.STRING).build());
        }
        setColumns(columns);

        // Null becomes "" before being sent to the nodes.
        String artifactType = (type == null ? "" : type);
        String artifactName = (name == null ? "" : name);

        m_commandId = ManagedObject.objectToReference(this);

        String originatingNode = System.getProperty("com.kabira.platform.node.name");
        List<String> pendingNodes = new ArrayList<>();
        // Each available node gets the verbose or plain required query. Skipped nodes are not
        // added to the pending list.
        for (String nodeName : ActiveNode.getAll()) {
            try {
                Node nodeExecutor = Node.get(nodeName);
                if (nodeExecutor == null) {
                    m_logger.debug("activate: Node instance not available for " + nodeName + ". Skipping.");
                } else {
                    nodeExecutor.ping(Node.Command.DISPLAY_REQUIRED);
                    if (verbose) {
                        nodeExecutor.displayRequiredVerbose(originatingNode, m_commandId, artifactType,
                                artifactName);
                    } else {
                        nodeExecutor.displayRequired(originatingNode, m_commandId, artifactType,
                                artifactName);
                    }

                    m_logger.debug("Queued display required verbose on node " + nodeName);
                    pendingNodes.add(nodeName);
                }
            } catch (ResourceUnavailableException e) {
                m_logger.debug("Node " + nodeName
                        + " is not available. Skipping  'display artifact filter=required verbose=true' on that node.",
                        e
                );
                handleResourceUnavailableException(nodeName);
            }
        }
        // The pending command recorded here is what the matching report callback asserts, so it
        // must follow the verbose flag.
        setPendingNodes((verbose ? Node.Command.DISPLAY_REQUIRED_VERBOSE : Node.Command.DISPLAY_REQUIRED),
                pendingNodes);
    }

    /**
     * Supports case where user wants every loaded artifact on every node.  Shows the encoding and
     * type on each node
     */
    private void displayFilterLoadedPerNode(String type, String name, String version) {
        // Write-locks this target, defines eight columns matching the eight values per row added
        // in displayLoadedComplete when verbose is false, then queues the query.
        Transaction.writeLockObject(this);

        List<ColumnInfo> columns = new ArrayList<>();
        ColumnInfo.Builder builder = new ColumnInfo.Builder();
        columns.add(builder.withName(DISPLAY_COLUMN_TYPE).withType(ColumnType.STRING)
                .withUniqueIdentifierParameter("type").build());
        columns.add(builder.withName(DISPLAY_COLUMN_NAME).withType(ColumnType.STRING)
                .withUniqueIdentifierParameter("name").build());
        columns.add(builder.withName(DISPLAY_COLUMN_VERSION).withType(ColumnType.STRING)
                .withUniqueIdentifierParameter("version").build());
        columns.add(builder.withName(DISPLAY_COLUMN_ENCODING).withType(ColumnType.STRING).build());
        columns.add(builder.withName(DISPLAY_COLUMN_STATE).withType(ColumnType.STRING).build());
        columns.add(builder.withName(DISPLAY_COLUMN_LATEST).withType(ColumnType.BOOLEAN).build());
        columns.add(builder.withName(DISPLAY_COLUMN_STATECHANGE).withType(ColumnType.TIMESTAMP).build());
        columns.add(builder.withName(DISPLAY_COLUMN_ARTIFACT_FILE).withType(ColumnType.STRING).build());
        setColumns(columns);

        m_commandId = ManagedObject.objectToReference(this);
        // Saved for displayLoadedComplete, which uses them in its "does not exist" message when a
        // requested version matched nothing.
        m_type = type;
        m_name = name;
        m_version = version;
        m_verbose = false;

        // Single-phase path, so the verbose flag is false and no registration sprites are
        // involved.
        queueDisplayLoadedRequest(type, name, version, false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////// Callback Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Completion method for when this is the 'artifact display' node executing
     * filter=loaded.
     * This method is called once for each node the request was queued on.
     * The result set will include all currently loaded artifacts or all versions
     * of a type name, or all versions of a type.
     */
    void displayLoadedComplete(String targetNode, String commandId,
                               CommandRequest.Status status, String statusMessage, Node.DisplayLoadedData[] results) {

        // Each reply must belong to this target's current command and carry PASS.
        assert m_commandId.equals(commandId);
        assert results != null;
        assert status == CommandRequest.Status.PASS;

        // The node is removed first, so the reply from the last node sees a pending count of zero
        // below.
        removePendingNode(targetNode);

        for (Node.DisplayLoadedData result : results) {
            // Counts results, not table rows; in verbose mode one result can add several rows.
            m_numRows++; // having a row we consider as a match for display
            if (m_verbose) {
                addDisplayLoadedVerboseRows(result);
            } else {
                addRow(new String[]{result.getType(),
                        result.getName(),
                        result.getVersion(),
                        getEncodingForDisplay(result.getEncoding()),
                        result.getState(),
                        result.getLatest(),
                        result.getStateChangeTime(),
                        getLocalArtifactFilePath(result)
                });
            }
        }
        // Only after the last node has replied is the outcome decided and the per-command objects
        // deleted.
        if (m_pendingNodeCount == 0) {
            // A requested version that no node reported fails the command. For example, version=3
            // with every node returning nothing fails. The same query without a version completes
            // with an empty table.
            if (m_numRows == 0 && isSet(m_version) ) {
                // special case, check if there were not matches for a given version
                commandFailed("Artifact does not exist with type=" + m_type +
                        ", name=" + m_name + ", and version=" + m_version);
            } else {
                commandComplete();
            }
            // Delete the display verbose information kept during the course of the command.
            DisplayLoadedVerboseDataSprite.deleteAll(m_commandId);
            // Deletes the DisplayLoadedRequest objects recorded in m_commandRequestList, plus any
            // pending single request.
            deleteCommandRequests();
        }
    }

    /**
     * Looks up the artifact file on the node running the display. It returns the absolute path, or
     * "Not cached on node " followed by this node's name when the file is absent.
     */
    private String getLocalArtifactFilePath(Node.DisplayLoadedData artifact) {
        String artifactFilePath;
        ArtifactFile artifactFile = new ArtifactFile(artifact.getType(), artifact.getName(), artifact.getVersion());
        if (artifactFile.exists()) {
            artifactFilePath = artifactFile.getFileSystemPath().toFile().getAbsolutePath();
        } else {
            artifactFilePath = FILE_NOT_CACHED_LOCALLY + NODE_NAME;
        }
        return artifactFilePath;

    }

    /**
     * With a name, one request goes to the node that owns the type. Without a name, a request goes
     * to each active node that has a Node instance. Every queued request is remembered for later
     * deletion.
     */
    private void queueDisplayLoadedRequest(String type, String name, String version, boolean verbose) {
        List<String> pendingNodes = new ArrayList<>();
        List<DisplayLoadedRequest> pendingRequests = new ArrayList<>();
        assert m_commandId != null;
        // Every path that reaches this method has already required a type whenever a name is set.
        if (isSet(name)) {
            assert isSet(type);
            // Command is targeted to an instance of Node handling the type+name+version
            DisplayLoadedRequest request = new DisplayLoadedRequest(NODE_NAME, m_commandId);
            request.setType(type);
            request.setName(name);
            request.setVersion(version);
            request.setVerbose(verbose);
            try {
                Node targetNode = getTargetNode(type, name, version);
                assert targetNode != null;
                targetNode.ping(Node.Command.DISPLAY_LOADED);
                targetNode.displayLoaded(request);
                m_logger.debug("Queued display loaded on target node " + targetNode.nodeName);
                pendingNodes.add(targetNode.nodeName);
                pendingRequests.add(request);
            } catch (ResourceUnavailableException e) {
                // The single request is deleted and the command fails. The pending state is not
                // set, so no reply is awaited.
                ManagedObject.delete(request);
                commandFailed(MessageFormat.format("Artifact(s) {0} could not be displayed: {1}",
                        getArtifactId(type, name, version), e.getMessage()));
                return;
            }
        } else {
            // Command is sent to every instance of Node
            for (String nodeName : ActiveNode.getAll()) {
                DisplayLoadedRequest request = null;
                try {
                    Node nodeExecutor = Node.get(nodeName);
                    if (nodeExecutor == null) {
                        m_logger.debug("display: Node instance not available for " + nodeName + ". Skipping.");
                    } else {
                        request = new DisplayLoadedRequest(NODE_NAME, m_commandId);
                        request.setType(type);
                        request.setName(name);
                        request.setVersion(version);
                        nodeExecutor.ping(Node.Command.DISPLAY_LOADED);
                        nodeExecutor.displayLoaded(request);
                        m_logger.debug("Queued display loaded on node " + nodeName);
                        pendingNodes.add(nodeName);
                        pendingRequests.add(request);
                    }
                } catch (ResourceUnavailableException e) {
                    m_logger.debug("Node " + nodeName
                            + " is not available. Skipping  'display artifact filter=required verbose=true' on that node.",
                            e
                    );
                    handleResourceUnavailableException(nodeName);
                    // A request exists only if the exception came after it was built. It is
                    // deleted because it will not be awaited.
                    if (request != null) {
                        ManagedObject.delete(request);
                    }
                }
            }
        }
        // Runs after the last DisplayLoadedRequest is queued. With no pending node the command
        // completes at once, though the request list is still saved below.
        setPendingNodes(Node.Command.DISPLAY_LOADED, pendingNodes);
        m_commandRequestList = pendingRequests.toArray(new CommandRequest[0]);
    }

    /**
     * Completion method for when this is the 'artifact display' node executing
     * filter=required and verbose=true.
     * This method is called once for each node in the system.
     */
    void reportDisplayRequiredVerboseComplete(String executingNode, Node.DisplayRequiredVerboseRow[] results) {

        // Removed first, so the reply from the last node sees a count of zero.
        removePendingNode(executingNode);

        assert m_pendingCommand == Node.Command.DISPLAY_REQUIRED_VERBOSE;
        // Rows are appended as received and not deduplicated; each row already names its node,
        // engine and operator.
        for (Node.DisplayRequiredVerboseRow result : results) {
            addRow(new String[]{result.getType(),
                    result.getName(),
                    result.getVersion(),
                    result.getNodeName(),
                    result.getEngineName(),
                    result.getOperatorName()
            });
        }

        // The command completes only after every node that was sent work has replied.
        if (m_pendingNodeCount == 0) {
            commandComplete();
        }
    }

    /**
     * This method is called once on each node with the whole result set for that node for display
     * artifact, filter=loaded, verbose=true.
     * Each row is kept in a managed DisplayLoadedVerboseDataSprite instance.
     * <p>
     * Note that if the 'verbose' version of command is executed, there are multiple iterations over the
     * ActiveNodes
     */
    @SuppressWarnings("unused")
    void reportDisplayLoadedVerboseComplete(String executingNode, Node.DisplayLoadedVerboseData[] results) {

        // Removed first, so the final check below sees zero after the last node.
        removePendingNode(executingNode);

        assert m_pendingCommand == Node.Command.DISPLAY_LOADED_VERBOSE;
        // Identical rows from the same command collapse into one sprite, because the primary key
        // covers all seven fields.
        for (Node.DisplayLoadedVerboseData result : results) {
            DisplayLoadedVerboseDataSprite.getOrCreate(m_commandId,
                    result.getType(),
                    result.getName(),
                    result.getVersion(),
                    result.getOperatorName(),
                    result.getEngineName(),
                    result.getNodeName()
            );

        }
        // When the last node completes, request the loaded artifacts.
        if (m_pendingNodeCount == 0) {
            // Reuses setPendingNodes
            queueDisplayLoadedRequest(m_type, m_name, m_version, true);
        }
    }

    /**
     * Completion method for when this is the 'artifact display' node executing
     * filter=required and verbose=false.
     * <p>
     * This method is called once for each node in the system.
     * Each artifact is added to the result set only once.
     */
    void reportDisplayRequiredComplete(String executingNode, Node.DisplayRequiredRow[] results) {
        // Removed first so the final check below sees the updated count.
        removePendingNode(executingNode);
        assert m_pendingCommand == Node.Command.DISPLAY_REQUIRED;
        for (Node.DisplayRequiredRow result : results) {
            // Each result uniquely identifies an artifact
            DisplayRequiredRowSprite row = DisplayRequiredRowSprite.getOrCreate( m_commandId,
                                                                                result.getType(), result.getName(),
                                                                                result.getVersion());
            // Add a row to the result set table only if this result was not yet added for the artifact.
            if (row.getCreatedFlag()) {
                // getCreatedFlag is true only the first time a newly created sprite is read. If
                // two nodes both report type t, name n, version 1, only the first adds a row.
                addRow(new String[]{result.getType(), result.getName(), result.getVersion()});
            }
        }

        // When the last node completes the command, display the result set.
        if (m_pendingNodeCount == 0) {
            // Remove the required artifact info data created by this command.
            DisplayRequiredRowSprite.deleteAll(m_commandId);
            commandComplete();
        }
    }

    /**
     * Completion method for when this is the 'artifact display' node executing
     * filter=operator.
     * <p>
     * This method is called once for each node in the system.
     */
    void reportDisplayOperatorComplete(String executingNode, Node.DisplayOperatorRow[] results) {
        // Logs the number of rows this node returned before they are merged into the table.
        m_logger.debug("reportDisplayOperatorComplete rows=" + results.length);
        removePendingNode(executingNode);
        assert m_pendingCommand == Node.Command.DISPLAY_OPERATOR;
        for (Node.DisplayOperatorRow result : results) {
            // Four values per row, in the order of the columns set by displayFilterOperator.
            addRow(new String[]{
                    result.getNodeName(),
                    result.getEngineName(),
                    result.getOperatorName(),
                    result.getType()
            });
        }

        if (m_pendingNodeCount == 0) {
            commandComplete();
        }
    }

    /**
     * Executes the display artifact filter=operator case.
     */
    private void displayFilterOperator(String type, Boolean verbose) {
        // Write-locks this target, sets four string columns, then asks each active node for its
        // operator registrations, optionally limited to one type.
        Transaction.writeLockObject(this);
        // Set the displayed columns
        List<String> columnNames = new ArrayList<>();
        List<ColumnType> columnTypes = new ArrayList<>();

        columnNames.add(DISPLAY_COLUMN_NODE);
        columnNames.add(DISPLAY_COLUMN_ENGINE);
        columnNames.add(DISPLAY_COLUMN_OPERATOR);
        columnNames.add(DISPLAY_COLUMN_TYPE);
        columnTypes.add(ColumnType.STRING);
        columnTypes.add(ColumnType.STRING);
        columnTypes.add(ColumnType.STRING);
        columnTypes.add(ColumnType.STRING);
        setColumns(columnNames, columnTypes);

        // Null becomes "", which is what the nodes receive when no type filter was given.
        String artifactType = (type == null ? "" : type);

        m_commandId = ManagedObject.objectToReference(this);

        String originatingNode = System.getProperty("com.kabira.platform.node.name");
        List<String> pendingNodes = new ArrayList<>();
        // Nodes without a Node instance, or that are unavailable, are skipped and not awaited.
        for (String nodeName : ActiveNode.getAll()) {
            try {
                Node nodeExecutor = Node.get(nodeName);
                if (nodeExecutor == null) {
                    m_logger.debug("activate: Node instance not available for " + nodeName + ". Skipping.");
                } else {
                    nodeExecutor.ping(Node.Command.DISPLAY_OPERATOR);
                    nodeExecutor.displayOperator(originatingNode, m_commandId, artifactType);

                    m_logger.debug("Queued display operator on node " + nodeName);
                    pendingNodes.add(nodeName);
                }
            } catch (ResourceUnavailableException e) {
                m_logger.debug("Node " + nodeName
                        + " is not available. Skipping  'display artifact filter=operator' on that node.",
                        e
                );
                handleResourceUnavailableException(nodeName);
            }
        }
        // With no node accepting the request, the command completes immediately with an empty
        // table.
        setPendingNodes(Node.Command.DISPLAY_OPERATOR, pendingNodes);
    }

    /**
     * Every catch in this class that knows the node name routes the unavailable node through here
     * to NodeNotifier.
     */
    private void handleResourceUnavailableException(String nodeName) {
        NodeNotifier.get().unavailable(nodeName);
    }

    /**
     * Safe to call repeatedly because fields are cleared and deleted requests are skipped. Both
     * displayLoadedComplete and uponDelete rely on this.
     */
    private void deleteCommandRequests() {
        if (m_commandRequest != null && !ManagedObject.isEmpty(m_commandRequest)) {
            ManagedObject.delete(m_commandRequest);
            m_commandRequest = null;
        }
        if (m_commandRequestList != null) {
            for (CommandRequest request : m_commandRequestList) {
                if (request != null && !ManagedObject.isEmpty(request)) {
                    ManagedObject.delete(request);
                }
            }
            m_commandRequestList = null;
        }
    }

    /**
     * Called when the ArtifactTarget instance is deleted.
     */
    public void uponDelete() {
        // Recomputes the command id the same way the commands do, so rows and sprites left by an
        // unfinished command are removed along with this target.
        String commandId = ManagedObject.objectToReference(this);
        CommandRow.delete(commandId);
        DisplayRequiredRowSprite.deleteAll(commandId);
        DisplayLoadedVerboseDataSprite.deleteAll(commandId);
        deleteCommandRequests();
    }

    /**
     * Contains the per node artifact command results.
     * The command results are stored in managed objects so that they can be part of a transaction.
     */
    @Managed
    @KeyList(keys = {
            @Key(name = "ByCommand", unique = false, ordered = false, fields = "commandId"),
            @Key(name = "ByCommandNode", unique = false, ordered = true, fields = {"commandId", "nodeName"})})
    private static class CommandRow {
        // Instances can be looked up by commandId alone or by commandId plus nodeName. Fields are
        // final and set once from a NotifierResult.
        final String commandId;
        final String nodeName;
        final String engineName;
        final String operatorName;
        final Node.NotifierResult.Status status;
        final String errorMessage;
        // Carried through so getRows can restore it on the rebuilt NotifierResult.
        final String requestedVersion;

        /**
         * Add a row to the collection of rows per command.
         */
        static void add(String command, Node.NotifierResult result) {
            //noinspection InstantiationOfUtilityClass
            new CommandRow(command, result);
        }

        /**
         * Get the results for a specified command.
         */
        static Node.NotifierResult[] getRows(final String command) {
            // Reading consumes the rows: each row is converted and then deleted, so a second call
            // for the same command returns an empty array.
            List<Node.NotifierResult> results = new ArrayList<>();
            KeyManager<CommandRow> km = new KeyManager<>();
            KeyQuery<CommandRow> kq = km.createKeyQuery(CommandRow.class, "ByCommandNode");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("commandId", command);
            kq.defineQuery(fvl);

            for (CommandRow row : kq.getResults(LockMode.WRITELOCK)) {
                Node.NotifierResult result =
                        new Node.NotifierResult(row.nodeName, row.engineName, row.operatorName, row.status,
                                row.errorMessage
                        );
                result.setRequestedVersion(row.requestedVersion);
                results.add(result);
                ManagedObject.delete(row);
            }
            return results.toArray(new Node.NotifierResult[0]);
        }

        /**
         * Get the results for a specified command and node name.
         */
        @SuppressWarnings("SameParameterValue")
        static Node.NotifierResult[] getRows(final String command, final String nodeName) {
            // Same as the one-argument getRows, but only for one node's rows. Those rows are
            // deleted as they are read.
            List<Node.NotifierResult> results = new ArrayList<>();
            KeyManager<CommandRow> km = new KeyManager<>();
            KeyQuery<CommandRow> kq = km.createKeyQuery(CommandRow.class, "ByCommandNode");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("commandId", command);
            fvl.add("nodeName", nodeName);
            kq.defineQuery(fvl);

            for (CommandRow row : kq.getResults(LockMode.WRITELOCK)) {
                Node.NotifierResult result =
                        new Node.NotifierResult(row.nodeName, row.engineName, row.operatorName, row.status,
                                row.errorMessage
                        );
                result.setRequestedVersion(row.requestedVersion);
                results.add(result);
                ManagedObject.delete(row);
            }
            return results.toArray(new Node.NotifierResult[0]);
        }

        /**
         * Delete the rows by command Id.
         */
        static void delete(String command) {
            // Deletes every row of the command without building results. uponDelete uses it.
            KeyManager<CommandRow> km = new KeyManager<>();
            KeyQuery<CommandRow> kq = km.createKeyQuery(CommandRow.class, "ByCommandNode");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("commandId", command);
            kq.defineQuery(fvl);

            for (CommandRow row : kq.getResults(LockMode.WRITELOCK)) {
                ManagedObject.delete(row);
            }
        }

        // Copies each field of the result so the row stays meaningful after the NotifierResult
        // object is gone.
        private CommandRow(String command, Node.NotifierResult result) {
            commandId = command;
            nodeName = result.getNodeName();
            engineName = result.getEngineName();
            operatorName = result.getOperatorName();
            status = result.getStatus();
            errorMessage = result.getErrorMessage();
            requestedVersion = result.getRequestedVersion();
        }
    }

    /**
     * The DisplayRequiredRowSprite uniquely identifies the a row in
     * the result set of an 'artifact display' command with
     * filter=required and verbose=false.
     * <p>
     * The sprite is used to ensure that unique rows are added to the
     * result set.
     */
    @Managed
    @KeyList(keys = {
            @Key(name = "ByCommand", unique = false, ordered = false, fields = {"m_commandId"}),
            @Key(name = "PrimaryKey", unique = true, ordered = false,
                    fields = {"m_commandId", "m_type", "m_name", "m_version"})})
    private static class DisplayRequiredRowSprite {
        // Unique per command, type, name and version under the PrimaryKey index. The ByCommand
        // index lets deleteAll find every sprite of one command.
        private final String m_commandId;
        private final String m_type;
        private final String m_name;
        private final String m_version;

        // True only until the first call to getCreatedFlag after the instance is created.
        boolean m_created;

        /**
         * Get the DisplayRequiredRowSprite instance for an artifact.
         */
        static DisplayRequiredRowSprite getOrCreate(String commandId,
                                                    String type, String name, String version) {
            // getOrCreateSingleResult returns the existing sprite for these four key values or
            // creates one, and only a new sprite starts with m_created set.
            KeyManager<DisplayRequiredRowSprite> km = new KeyManager<>();
            KeyQuery<DisplayRequiredRowSprite> kq = km.createKeyQuery(DisplayRequiredRowSprite.class,
                    "PrimaryKey"
            );
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_commandId", commandId);
            fvl.add("m_type", type);
            fvl.add("m_name", name);
            fvl.add("m_version", version);
            kq.defineQuery(fvl);
            return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        }

        /**
         * Delete all DisplayRequiredRowSprite instances installed by a display artifact
         * filter=required and verbose = false command.
         */
        static void deleteAll(String command) {
            // Called when the last node has replied and from uponDelete, so sprites of one command
            // do not outlive it.
            KeyManager<DisplayRequiredRowSprite> km = new KeyManager<>();
            KeyQuery<DisplayRequiredRowSprite> kq = km.createKeyQuery(DisplayRequiredRowSprite.class,
                    "ByCommand"
            );
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_commandId", command);
            kq.defineQuery(fvl);

            for (DisplayRequiredRowSprite row : kq.getResults(LockMode.WRITELOCK)) {
                ManagedObject.delete(row);
            }
        }

        // The @KeyField annotations bind each argument to its key field so getOrCreateSingleResult
        // can construct the instance from the query values.
        private DisplayRequiredRowSprite(@KeyField(fieldName = "m_commandId") String commandId,
                                         @KeyField(fieldName = "m_type") String type,
                                         @KeyField(fieldName = "m_name") String name,
                                         @KeyField(fieldName = "m_version") String version) {
            m_commandId = commandId;
            m_type = type;
            m_name = name;
            m_version = version;
            m_created = true;
        }

        // Read-and-clear: the first call after creation returns true, and every later call returns
        // false.
        boolean getCreatedFlag() {
            boolean value = m_created;
            m_created = false;
            return value;
        }
    }

    /**
     * Contains verbose=true result data that has been added to the result
     * set from all nodes.
     * <p>
     * NOTE: It is possible that there would be a 'long' set of results, i.e., a giant # of
     * artifacts are loaded on each node.
     */
    @Managed
    @KeyList(keys = {@Key(name = "ByCommand", unique = false, ordered = false, fields = {"m_commandId"}),
            @Key(name = "PrimaryKey", unique = true, ordered = false,
                    fields = {"m_commandId", "m_type", "m_name", "m_version", "m_operator",
                            "m_engineName", "m_nodeName"
                    }
            ),
            @Key(name = "ByCommandArtifact", unique = false, ordered = false,
                    fields = {"m_commandId", "m_type", "m_name", "m_version"})})
    private static class DisplayLoadedVerboseDataSprite {
        // One sprite per command, artifact, operator, engine and node. ByCommandArtifact finds all
        // registrations for one artifact within a command.
        private final String m_commandId;
        private final String m_type;
        private final String m_name;
        private final String m_version;
        private final String m_operator;
        private final String m_engineName;
        private final String m_nodeName;

        static DisplayLoadedVerboseDataSprite getOrCreate(String commandId,
                                                          String type, String name, String version,
                                                          String operator, String engineName, String nodeName) {
            // Looks up by all seven primary key fields, so a repeated registration returns the
            // existing sprite instead of adding a duplicate.
            KeyManager<DisplayLoadedVerboseDataSprite> km = new KeyManager<>();
            KeyQuery<DisplayLoadedVerboseDataSprite> kq =
                    km.createKeyQuery(DisplayLoadedVerboseDataSprite.class, "PrimaryKey");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_commandId", commandId);
            fvl.add("m_type", type);
            fvl.add("m_name", name);
            fvl.add("m_version", version);
            fvl.add("m_operator", operator);
            fvl.add("m_engineName", engineName);
            fvl.add("m_nodeName", nodeName);
            kq.defineQuery(fvl);
            return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        }

        // Deletes all sprites of the command once displayLoadedComplete has heard from every node,
        // and again in uponDelete.
        static void deleteAll(String command) {
            KeyManager<DisplayLoadedVerboseDataSprite> km = new KeyManager<>();
            KeyQuery<DisplayLoadedVerboseDataSprite> kq =
                    km.createKeyQuery(DisplayLoadedVerboseDataSprite.class, "ByCommand");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_commandId", command);
            kq.defineQuery(fvl);

            for (DisplayLoadedVerboseDataSprite row : kq.getResults(LockMode.WRITELOCK)) {
                ManagedObject.delete(row);
            }
        }

        /**
         * Get all DisplayLoadedVerboseDataSprite instances that capture what is registered
         * for an artifact.
         */
        static Iterable<DisplayLoadedVerboseDataSprite> getRegistrationsForArtifact(String commandId,
                                                                                    String type, String name,
                                                                                    String version) {
            // Read-locked query on the command and artifact. Passing "" as version finds
            // registrations made without a version, which addDisplayLoadedVerboseRows uses for the
            // latest artifact.
            KeyManager<DisplayLoadedVerboseDataSprite> km = new KeyManager<>();
            KeyFieldValueList fvl = new KeyFieldValueList();

            KeyQuery<DisplayLoadedVerboseDataSprite> kq =
                    km.createKeyQuery(DisplayLoadedVerboseDataSprite.class, "ByCommandArtifact");
            fvl.add("m_commandId", commandId);
            fvl.add("m_type", type);
            fvl.add("m_name", name);
            fvl.add("m_version", version);
            kq.defineQuery(fvl);
            return kq.getResults(LockMode.READLOCK);
        }


        // Key-field bindings let getOrCreateSingleResult build a sprite from the seven query
        // values.
        private DisplayLoadedVerboseDataSprite(@KeyField(fieldName = "m_commandId") String commandId,
                                               @KeyField(fieldName = "m_type") String type,
                                               @KeyField(fieldName = "m_name") String name,
                                               @KeyField(fieldName = "m_version") String version,
                                               @KeyField(fieldName = "m_operator") String operator,
                                               @KeyField(fieldName = "m_engineName") String engineName,
                                               @KeyField(fieldName = "m_nodeName") String nodeName
        ) {
            m_commandId = commandId;
            m_type = type;
            m_name = name;
            m_version = version;
            m_operator = operator;
            m_engineName = engineName;
            m_nodeName = nodeName;
        }

        String getOperator() {
            return m_operator;
        }

        String getNodeName() {
            return m_nodeName;
        }

        String getEngineName() {
            return m_engineName;
        }
    }
}
