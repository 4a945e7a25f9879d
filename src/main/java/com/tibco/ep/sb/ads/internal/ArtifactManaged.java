package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotFound;
import com.tibco.ep.sb.ads.ArtifactException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal managed object representing an artifact.
 *
 */
@Managed
@KeyList(keys = {
    @Key(name = "PrimaryKey", ordered = false, unique = true, fields = { "m_type", "m_name", "m_version" }),
    @Key(name = "ByType", ordered = false, unique = false, fields = { "m_type" }),
    @Key(name = "ByTypeName", ordered = false, unique = false, fields = { "m_type", "m_name" }),
    @Key(name = "ByTypeNameLatest", ordered = false, unique = false, mutable=true, fields = { "m_type", "m_name", "m_latest" })
    })
public class ArtifactManaged
{
  /**
   * Artifact state.
   */
  public enum State
  {
    INACTIVE, ACTIVE
  }
  private static final Logger m_logger = LoggerFactory.getLogger(ArtifactManaged.class);
  private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");

  // Messages for errors
  static final String COULD_NOT_CREATE_FILE_MESSAGE = "aritfact with type={0}, name={1} , and version={2} could not be loaded because its data could not be saved: {3}";
  static final String ARTIFACT_FILE_NOT_FOUND_MESSAGE = ": the artifact's data file was not found in the cluster.";
  static final String ARTIFACT_CONFLICT_MESSAGE = "aritfact with type={0}, name={1} , and version={2} already exists with different data, metadata, or encoding.";

  // Delimiter used to build composite map keys. Names can be practically any arbitrary text,
  // therefore use a delimiter unlikely to be used as part of those names.
  static final String DELIMITER = ")#axy762@!!b-@(";

  // Default container name
  private static final String DEFAULT_CONTAINER = "default";

  // Key fields
  final String m_type;
  final String m_name;
  final String m_version;

  /**
   * Get or create the artifact with the given type, name and version.
   * @param type artifact type
   * @param name artifact name
   * @param version artifact version
   * @param queryScope query scope
   * @return the existing or newly created artifact
   */
  public static ArtifactManaged getOrCreate(String type, String name, String version, QueryScope queryScope)
  {
    KeyManager<ArtifactManaged> km = new KeyManager<>();
    KeyQuery<ArtifactManaged> kq = km.createKeyQuery(ArtifactManaged.class, "PrimaryKey");
    KeyFieldValueList fvl = new KeyFieldValueList();
    fvl.add("m_type", type);
    fvl.add("m_name", name);
    fvl.add("m_version", version);

    kq.setQueryScope(queryScope);
    kq.defineQuery(fvl);
    // If no artifact matches, one is created through the key-field constructor and returned
    // write-locked. getCreatedFlag tells the two cases apart.
    return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
  }

  public static ArtifactManaged get(String type, String name, String version, QueryScope queryScope, LockMode lockMode)
  {
    KeyManager<ArtifactManaged> km = new KeyManager<>();
    KeyQuery<ArtifactManaged> kq = km.createKeyQuery(ArtifactManaged.class, "PrimaryKey");
    KeyFieldValueList fvl = new KeyFieldValueList();
    fvl.add("m_type", type);
    fvl.add("m_name", name);
    fvl.add("m_version", version);

    kq.setQueryScope(queryScope);
    kq.defineQuery(fvl);
    return kq.getSingleResult(lockMode);
  }

  static Iterable<ArtifactManaged> getExtent(String type, String name, QueryScope queryScope)
  {
    KeyManager<ArtifactManaged> km = new KeyManager<>();
    KeyFieldValueList fvl = new KeyFieldValueList();
    Iterable<ArtifactManaged> artifacts = null;
    // A name is only looked up together with its type, and the type must then be non-empty. A null
    // and an empty string are treated alike. With neither a type nor a name, the whole extent is
    // returned.
    if ((name != null) && (name.length() > 0))
    {
      assert ((type != null) && (type.length() > 0));
      KeyQuery<ArtifactManaged> kq = km.createKeyQuery(ArtifactManaged.class, "ByTypeName");
      fvl.add("m_type", type);
      fvl.add("m_name", name);
      kq.setQueryScope(queryScope);
      kq.defineQuery(fvl);
      artifacts = kq.getResults(LockMode.READLOCK);
    }
    else if ((type != null) && (type.length() > 0))
    {
      KeyQuery<ArtifactManaged> kq = km.createKeyQuery(ArtifactManaged.class, "ByType");
      fvl.add("m_type", type);
      kq.setQueryScope(queryScope);
      kq.defineQuery(fvl);
      artifacts = kq.getResults(LockMode.READLOCK);
    }
    else
    {
      artifacts = ManagedObject.extent(ArtifactManaged.class, queryScope, LockMode.READLOCK);
    }
    return artifacts;
  }

  // At most one artifact per type and name is expected to have m_latest set; the assert checks
  // this. ByTypeNameLatest is not unique, so activate keeps this rule by clearing the old latest
  // artifact. The method returns null when no artifact is marked latest.
  static ArtifactManaged getLatest(String type, String name, QueryScope queryScope, LockMode lockMode)
  {
    assert ((type != null) && (type.length() > 0));
    assert ((name != null) && (name.length() > 0));
    KeyManager<ArtifactManaged> km = new KeyManager<>();
    KeyQuery<ArtifactManaged> kq = km.createKeyQuery(ArtifactManaged.class, "ByTypeNameLatest");
    KeyFieldValueList fvl = new KeyFieldValueList();
    fvl.add("m_type", type);
    fvl.add("m_name", name);
    fvl.add("m_latest", true);

    kq.defineQuery(fvl);
    kq.setQueryScope(queryScope);
    ArtifactManaged artifact = null;
    for (ArtifactManaged candidate : kq.getResults(lockMode))
    {
      assert (artifact == null);
      artifact = candidate;
    }

    return artifact;
  }

  // Only the three key fields come from the caller. A new artifact starts INACTIVE and not latest,
  // with empty strings rather than nulls and a length of -1. The created flag is set so
  // getCreatedFlag reports it once.
  ArtifactManaged(@KeyField(fieldName = "m_type") String type,
                  @KeyField(fieldName = "m_name") String name,
                  @KeyField(fieldName = "m_version") String version)
  {
    m_type = type;
    m_name = name;
    m_version = version;
    m_data = "";
    m_metadata = "";
    setState(State.INACTIVE);
    m_latest = false;
    m_created = true;
    m_encoding = NO_ENCODING;
    m_checksum = "";
    m_length = -1;
  }

  public String getType()
  {
    return m_type;
  }

  public String getName()
  {
    return m_name;
  }

  public String getVersion()
  {
    return m_version;
  }

  public String getData()
  {
    return m_data;
  }

  public String getMetadata()
  {
    return m_metadata;
  }

  public String getEncoding()
  {
    return m_encoding;
  }

  public State getState()
  {
    return m_state;
  }

  public Date getLastStateChangeTime()
  {
    return m_stateChangeTime;
  }

  public String getChecksum()
  {
    return m_checksum;
  }

  public long getLength()
  {
    return m_length;
  }

  public boolean getLatest()
  {
    return m_latest;
  }

  // The state-change time is reset on every call, even when the state does not change.
  public void setState(State newState)
  {
    m_state = newState;
    m_stateChangeTime = new Date();
    KeyManager.updateIndexes(this);
  }

  // m_latest is a field of the mutable ByTypeNameLatest key, so the index must be refreshed.
  // Without the refresh, getLatest would not see the change. Always change the flag through this
  // method.
  public void setLatest(boolean value)
  {
    m_latest = value;
    KeyManager.updateIndexes(this);
  }

  public void setData(String data)
  {
    assert (data != null);
    m_data = data;
  }

  public void setMetadata(String metadata)
  {
    assert (metadata != null);
    m_metadata = metadata;
  }

  public void setEncoding(String encoding)
  {
    assert (encoding != null);
    m_encoding = encoding;
  }

  public void setChecksum(String checksum)
  {
    m_checksum = checksum;
  }

  public void setLength(long length)
  {
    m_length = length;
  }

  // Returns true only on the first call after construction and then clears the flag.
  // loadArtifact_v2 uses this to tell a new artifact from an existing one. Any other caller that
  // reads it first would make the loader treat a new artifact as existing.
  public boolean getCreatedFlag()
  {
    boolean value = m_created;
    m_created = false;
    return value;
  }

  void setManagementCommandReference()
  {
    m_loadedWithManagementCommand = true;
  }

  public void incrementConfigurationReferenceCount()
  {
    m_configurationReferenceCount++;
  }

  // Returns true only when the count reaches exactly zero and no management command loaded the
  // artifact. A count that goes below zero returns false.
  public boolean decrementConfigurationReferenceCount()
  {
    m_configurationReferenceCount--;
    return ((m_configurationReferenceCount == 0) && !m_loadedWithManagementCommand);
  }

  // With no partition, the list is empty and copyArtifactFileToReplicaNodes copies nothing.
  String[] getNodeList()
  {
    try
    {
      Partition partition = PartitionManager.getObjectPartition(this);
      return partition.getNodeList();
    }
    catch (PartitionNotFound ex)
    {
      return new String[0]; // return an empty node list (the artifact is partitionless)
    }
  }

  static String loadArtifact(String type, String name, String version, String data, String metadata, String encoding, State state, boolean latest, boolean force, boolean managementCommand) {
    String tempFilePath;
    try
    {
      InputStream dataStream = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
      ArtifactFile artifactFile = ArtifactFile.createTempFile(dataStream);
      tempFilePath = artifactFile.getArtifactFile();
    }
    catch (ArtifactException e)
    {
      return MessageFormat.format("Artifact {0} could not be loaded: {1}", ArtifactTarget.getArtifactId(type, name, version), e.getMessage());
    }

    return loadArtifact_v2(type, name, version, metadata, encoding, state, latest, force, managementCommand, tempFilePath);
  }


  // Returns an empty string on success and an error message otherwise. The checksum of the
  // supplied file is computed before any lookup, so the conflict check and the stored checksum
  // both use it.
  static String loadArtifact_v2(String type, String name, String version, String metadata, String encoding, State state, boolean latest, boolean force, boolean managementCommand, String artifactFilePath)
  {
    m_logger.debug("Loading artifact [type={},name={},version={}] with encoding={}, state={}, latest={}, force={}", type, name, version, encoding, state, latest, force);

    ArtifactManaged artifact = null;
    ArtifactFile tempCopy = null;
    String checksum = null;


      assert ((artifactFilePath != null) && (artifactFilePath.length() > 0));
      tempCopy = new ArtifactFile(artifactFilePath);
      assert (tempCopy.exists());

      try
      {
        checksum = tempCopy.calculateHexChecksum();
      }
      catch (ArtifactException e)
      {
        return MessageFormat.format(COULD_NOT_CREATE_FILE_MESSAGE, type, name, version, e.getMessage());
     }

    // With force, only an INACTIVE artifact is removed and loaded again. An ACTIVE one is refused,
    // and nothing is changed.
    if (force)
    {
      artifact = get(type, name, version, QueryScope.QUERY_LOCAL, LockMode.WRITELOCK);
      if (artifact != null)
      {
        if (artifact.getState() == State.INACTIVE)
        {
          m_logger.debug("Removing the existing copy of artifact [type={},name={},version={}]", type, name, version);
          artifact.removeArtifact();
        }
        else
        {
          return "Cannot re-load this artifact using the force=true parameter because the artifact is in the active state.";
        }
      }
    }

    artifact = getOrCreate(type, name, version, QueryScope.QUERY_LOCAL);
    // This branch is taken only if getOrCreate created the artifact in this call, including after
    // a forced removal.
    if (artifact.getCreatedFlag())
    {
      m_logger.debug("Creating new artifact [type={},name={},version={}]", type, name, version);
      artifact.setState(state);
      artifact.setLatest(latest);
      artifact.setMetadata(metadata);
      artifact.setEncoding(encoding);

      assert (tempCopy != null);
      assert (checksum != null);
      try
      {
        ArtifactFile artifactFile = new ArtifactFile(type, name, version);
        artifactFile.createFile(tempCopy);
        m_logger.debug("Artifact data copied to {}", artifactFile.getArtifactFile());
      }
      catch (ArtifactException e)
      {
        // Remove the object that was just created, so a later retry creates it again. Otherwise
        // the retry would take the existing-artifact branch with no data file behind it.
        artifact.removeArtifact();
        return MessageFormat.format(COULD_NOT_CREATE_FILE_MESSAGE, type, name, version, e.getMessage());
      }
    }
    else
    {
      // Artifact already exists
      m_logger.debug("Artifact [type={},name={},version={}] already exists", type, name, version);

      // Is it the same?
      if (! sameArtifactUsingChecksum(artifact, checksum, metadata, encoding) && ! force)
      {
        return MessageFormat.format(ARTIFACT_CONFLICT_MESSAGE, type, name, version);
      }

      // Ensure the artifact file exists in the cluster.
      Node.NotifierResult findResult = artifact.findArtifactFileInCluster();
      // The file is restored on this node only when no node in the cluster has a copy matching the
      // stored checksum.
      if ((findResult.getStatus() != Node.NotifierResult.Status.PASS) && (tempCopy != null))
      {
        // Restore the artifact on this node
        ArtifactFile artifactFile = new ArtifactFile(type, name, version);
        try
        {
          artifactFile.createFile(tempCopy);
          m_logger.debug("Restored data for existing artifact [type={},name={},version={}] to {}", type, name, version, artifactFile.getArtifactFile());
        }
        catch (ArtifactException e)
        {
          return MessageFormat.format(COULD_NOT_CREATE_FILE_MESSAGE, type, name, version, e.getMessage());
        }
      }
    }

    // Ensure the artifact exists on all replica nodes.
    artifact.copyArtifactFileToReplicaNodes();

    // Later existence checks, pulls and removals compare files against this stored checksum.
    artifact.setChecksum(checksum);

    // A management-command load sets a flag, and every other load adds one configuration
    // reference. decrementConfigurationReferenceCount uses both.
    if (managementCommand)
      artifact.setManagementCommandReference();
    else
      artifact.incrementConfigurationReferenceCount();

    return "";
  }

  // The file is pushed only if the node lacks a copy with this checksum. A failure becomes a FAIL
  // result that names the node instead of an exception.
  static Node.NotifierResult transferArtifactFileToNode(String type, String name, String version, String checksum, Node nodeExecutor)
  {
    RemoteArtifactFile remoteArtifactFile = new RemoteArtifactFile(type, name, version);
    try
    {
      if (! remoteArtifactFile.exists(nodeExecutor, checksum))
      {
        m_logger.debug("Transferring the data for artifact [type={},name={},version={}] to replica node {}", type, name, version, nodeExecutor.nodeName);
        remoteArtifactFile.pushArtifactFile(nodeExecutor);
        m_logger.debug("Done transferring the data for artifact [type={},name={},version={}] to replica node {}", type, name, version, nodeExecutor.nodeName);
      }
      else
      {
        m_logger.debug("The data for artifact [type={},name={},version={}] already exists on replica node {}", type, name, version, nodeExecutor.nodeName);
      }
    }
    catch (ArtifactException e)
    {
      String artifactId = ArtifactTarget.getArtifactId(type, name, version);
      return new Node.NotifierResult(nodeExecutor.nodeName, "", "", Node.NotifierResult.Status.FAIL, "Unable to transfer data for artifact " + artifactId + " to node " + nodeExecutor.nodeName + ": " + e.getMessage());
    }

    return new Node.NotifierResult(nodeExecutor.nodeName, "", "", Node.NotifierResult.Status.PASS, "");  }

  // The local copy is checked first. Otherwise the file is pulled from the first other active node
  // that has a matching copy. A pull error on one node is only logged, and the search goes on.
  // PASS results always name this node.
  private static Node.NotifierResult findArtifactFileInCluster(String type, String name, String version, String checksum)
  {
    // Does the file already exist on this node?
    ArtifactFile artifactFile = new ArtifactFile(type, name, version);
    if (artifactFile.exists(checksum))
      return passResult();

    // Try to find the file
    RemoteArtifactFile remoteFile = new RemoteArtifactFile(type, name, version);
    boolean found = false;
    for (String nodeName : ActiveNode.getAll())
    {
      try
      {
        // This node's own copy was already checked above.
        if (!NODE_NAME.equals(nodeName))
        {
          Node nodeExecutor = Node.get(nodeName);
          if (nodeExecutor == null)
          {
            m_logger.debug("Node instance not available for " + nodeName + ". Skipping.");
            continue;
          }
          found = remoteFile.pullArtifactFile(nodeExecutor, checksum);
          if (found)
            break;
        }
      }
      catch (ResourceUnavailableException e)
      {
        // An unavailable node is reported to NodeNotifier and skipped. It does not by itself fail
        // the search.
        m_logger.info("Node " + nodeName + " is not available. Skipping activation of artifact type=" + type + " name=" + name + " version=" + version + " on that node.", e);
        NodeNotifier.handleResourceUnavailableException(nodeName);
      }
      catch (ArtifactException e)
      {
        String artifactId = ArtifactTarget.getArtifactId(type, name, version);
        m_logger.debug("Unable to pull artifact {} from node {}: {}", artifactId, nodeName, e.getMessage());
      }
    }

    if (! found)
    {
      String artifactId = ArtifactTarget.getArtifactId(type, name, version);
      return new Node.NotifierResult(NODE_NAME, "", "", Node.NotifierResult.Status.FAIL, "Artifact " + artifactId + ARTIFACT_FILE_NOT_FOUND_MESSAGE);
    }

    return passResult();
  }

  // Copies only to other nodes in this artifact's partition. Failures are logged and do not fail
  // the load that called this.
  private void copyArtifactFileToReplicaNodes()
  {
    String[] nodeList = getNodeList();

    for (String nodeName : nodeList)
    {
      if (! NODE_NAME.equals(nodeName))
      {
        try
        {
          Node nodeExecutor = Node.get(nodeName);
          if (nodeExecutor != null)
          {
            Node.NotifierResult transferResult = transferArtifactFileToNode(nodeExecutor);
            if (transferResult.getStatus() != Node.NotifierResult.Status.PASS)
              m_logger.info("Not able to copy the data file of artifact type=" + m_type + " name=" + m_name + " version=" + m_version + " to replica node " + nodeName + ": " + transferResult.getErrorMessage());
          }
        }
        catch (ResourceUnavailableException e)
        {
          // Don't load the artifact on this node
          m_logger.info("Replica node " + nodeName + " is not available. Not copying the data file of artifact type=" + m_type + " name=" + m_name + " version=" + m_version + " to this replica node.", e);
          NodeNotifier.handleResourceUnavailableException(nodeName);
        }
      }
    }
  }

  /**
   * Determine if the new artifact is the same as the old one.
   *
   * @param artifact
   * @param data
   * @param metadata
   * @param encoding
   * @return
   */
  static boolean sameArtifact(ArtifactManaged artifact, String data, String metadata, String encoding)
  {
    // Obsolete
    assert(false) : "obsolete method - this method is no longer used";
    return false;
  }

  /**
   * Determine if the new artifact is the same as the old one.
   *
   * @param artifact
   * @param checksum
   * @param metadata
   * @param encoding
   * @return
   */
  static boolean sameArtifactUsingChecksum(ArtifactManaged artifact, String checksum, String metadata, String encoding)
  {
    // Compare with the old metadata and encoding. Null is treated as the empty string.
    String oldMetadata = artifact.getMetadata() == null ? "" : artifact.getMetadata();
    String oldEncoding = artifact.getEncoding() == null ? "" : artifact.getEncoding();
    String newMetadata = metadata == null ? "" : metadata;
    String newEncoding = encoding == null ? "" : encoding;
    // Metadata and encoding are compared first and the checksum last. The data itself is only
    // compared through its checksum.
    if (! newMetadata.equals(oldMetadata))
    {
      return false;
    }
    else if (! newEncoding.equals(oldEncoding))
    {
      return false;
    }

    assert (checksum != null);
    return checksum.equals(artifact.getChecksum());
  }

  // The data file is removed on every active node, then the managed object is deleted last. The
  // object is deleted even when removing a file fails or a node is unreachable.
  void removeArtifact()
  {
    for (String nodeName : ActiveNode.getAll())
    {
      if (NODE_NAME.equals(nodeName))
      {
        // Remove the file on this node
        ArtifactFile artifactFile = new ArtifactFile(m_type, m_name, m_version);
        try
        {
          artifactFile.removeFile();
        }
        catch (ArtifactException e)
        {
          m_logger.info("Unable to remove the data file for artifact type=" + m_type + " name=" + m_name + " version=" + m_version, e);
        }
      }
      else
      {
        try
        {
          Node nodeExecutor = Node.get(nodeName);
          if (nodeExecutor == null)
          {
            m_logger.info("removeArtifact: Node instance not available for " + nodeName + ". Skipping artifact file removal on this node.");
            continue;
          }
          RemoteArtifactFile remoteFile = new RemoteArtifactFile(m_type, m_name, m_version);
          remoteFile.remove(nodeExecutor, getChecksum());
        }
        catch (ResourceUnavailableException e)
        {
          m_logger.info("Node " + nodeName + " is not available. Skipping the removal of the data file for artifact type=" + m_type + " name=" + m_name + " version=" + m_version + " on that node.", e);
          NodeNotifier.handleResourceUnavailableException(nodeName);
        }
      }
    }
    ManagedObject.delete(this);
  }

  /**
   * Activate the artifact. Note that this must be a two phase activation processes so that all
   * operators are known to be able to activate or none are activated.
   * @param request  the request associated with the activation
   * @return status indicating if the activation was successful and an error message if not.
   */
  Node.NotifierResult[] activate(ActivateRequest request)
  {
    assert (request != null);
    assert (m_type.equals(request.m_type));
    assert (m_name.equals(request.m_name));
    assert (m_version.equals(request.m_version));
    boolean latestFlag = request.m_latest;
    boolean alreadyActive = false;
    ArtifactManaged oldLatest = null;

    m_logger.debug("Activating artifact [type={},name={},version={}], state={}, current latest={}, new latest={}", m_type, m_name, m_version, m_state, m_latest, request.getLatest());
    List<Node.NotifierResult> results = new ArrayList<>();

    // An artifact that is already ACTIVE with the requested latest flag keeps its state, but
    // operators are still validated and notified.
    if ((m_state == State.ACTIVE) && (m_latest == latestFlag))
    {
      alreadyActive = true;
    }

    // Refresh the previous latest (before activation)
    if (latestFlag && (! alreadyActive))
    {
      // Update the state of the current latest artifact and do not persist that change until we
      // know that all operators have accepted the operation.
      oldLatest = getLatest(m_type, m_name, QueryScope.QUERY_LOCAL, LockMode.WRITELOCK);
    }

    // Check that the activating artifact file exists in the cluster.
    Node.NotifierResult findResult = findArtifactFileInCluster();
    if (findResult.getStatus() == Node.NotifierResult.Status.PASS)
    {
      // ArtifactData carries the old latest artifact as well, so its file must also be present
      // before any node is asked to validate.
      if (oldLatest != null)
        findResult = findArtifactFileInCluster(oldLatest);
    }
    if (findResult.getStatus() != Node.NotifierResult.Status.PASS)
    {
      results.add(findResult);
      return results.toArray(new Node.NotifierResult[0]);
    }

    // This object only lives for the duration of the call. The finally block deletes it whether
    // the call succeeds, fails or throws.
    ArtifactData activateData = new ArtifactData(this, oldLatest);
    boolean validationFailed = false;
    List<Node> validatedNodes = new ArrayList<>();
    Map<String, Node.NotifierResult[]> byNodeResults = new HashMap<>();

    int numNodes = 0;
    try
    {
      for (String nodeName : ActiveNode.getAll())
      {
        try
        {
          Node nodeExecutor = Node.get(nodeName);
          if (nodeExecutor == null)
          {
            m_logger.info("activate: Node instance not available for " + nodeName + ". Skipping.");
            continue;
          }
          m_logger.debug("Validating the activation of artifact [type={},name={},version={}] on node {}", m_type, m_name, m_version, nodeName);

          // Copy the data file of this artifact, and of the old latest artifact if any, to this node.
          Node.NotifierResult transferResult = transferArtifactFileToNode(nodeExecutor);
          if (transferResult.getStatus() == Node.NotifierResult.Status.PASS)
          {
            if (oldLatest != null)
              transferResult = transferArtifactFileToNode(oldLatest, nodeExecutor);
          }
          if (transferResult.getStatus() != Node.NotifierResult.Status.PASS)
          {
            validationFailed = true;
            results.add(transferResult);
            m_logger.debug("Unable to transfer the data file for artifact [type={},name={},version={}] to node {}: {}", m_type, m_name, m_version, nodeName, transferResult);
            // A failed transfer marks the whole activation as failed, but the loop goes on so that
            // results are collected from every node.
            continue;
          }

          Node.NotifierResult[] nodeResults = nodeExecutor.validateActivateSync(request, activateData);
          assert (nodeResults != null);
          for (Node.NotifierResult result : nodeResults)
          {
            if (result.getStatus() != Node.NotifierResult.Status.PASS)
            {
              assert (result.getStatus() == Node.NotifierResult.Status.FAIL);
              validationFailed = true;
              m_logger.debug("Validation of artifact [type={},name={},version={}] failed on node {}: {}", m_type, m_name, m_version, nodeName, result);
            }
            results.add(result);
          }
          // A node is recorded even if some of its operators failed validation. Phase two is not
          // reached in that case.
          validatedNodes.add(nodeExecutor);
          byNodeResults.put(nodeName, nodeResults);
        }
        catch (ResourceUnavailableException e)
        {
          // Don't activate the artifact on this node
          m_logger.info("Node " + nodeName + " is not available. Skipping activation of artifact type=" + m_type + " name=" + m_name + " version=" + m_version + " on that node.", e);
          NodeNotifier.handleResourceUnavailableException(nodeName);
        }
      }

      // Nothing has been changed yet, so a single failure on any node leaves every artifact and
      // operator as it was.
      if (validationFailed)
        return results.toArray(new Node.NotifierResult[0]);

      // State changes only happen after every reachable node has validated. Unavailable nodes were
      // skipped and do not block activation.
      if (! alreadyActive)
      {
        setLatest(latestFlag);
        setState(State.ACTIVE);
      }
      // Clear the flag on the previous latest artifact so that only one artifact per type and name
      // stays latest in ByTypeNameLatest.
      if (latestFlag && (oldLatest != null))
      {
        oldLatest.setLatest(false);
      }
      activateData.makeLatest();
      activateData.setState(State.ACTIVE);
      // Only the phase-two results are returned on success, so the validation results are dropped
      // here.
      results.clear();

      for (Node nodeExecutor : validatedNodes)
      {
        try
        {
          Node.NotifierResult[] validatedOperators = byNodeResults.get(nodeExecutor.nodeName);
          assert (validatedOperators != null);
          m_logger.debug("Activating artifact [type={},name={},version={}] on node {}", m_type, m_name, m_version, nodeExecutor.nodeName);
          Node.NotifierResult[] nodeResults = nodeExecutor.activateSync(request, activateData, validatedOperators);
          assert (nodeResults != null);
          for (Node.NotifierResult result : nodeResults)
            results.add(result);
          numNodes++;
        }
        catch (ResourceUnavailableException e)
        {
          // Don't activate the artifact on this node
          m_logger.info("Node " + nodeExecutor.nodeName + " is not available. Skipping activation of artifact type=" + m_type + " name=" + m_name + " version=" + m_version + " on that node.", e);
          NodeNotifier.handleResourceUnavailableException(nodeExecutor.nodeName);
          continue;
        }
      }
    }
    finally
    {
      // The artifact data is only needed for the duration of this operation.
      if (activateData != null)
        ManagedObject.delete(activateData);
      byNodeResults.clear();
    }

    // The "already active" message is added only when no operator returned a result.
    if (alreadyActive && (results.size() == 0))
    {
      String artifactId = ArtifactTarget.getArtifactId(m_type, m_name, m_version);
      results.add(new Node.NotifierResult("", "", "", Node.NotifierResult.Status.PASS, "Artifact " + artifactId + " is already active"));
    }
    m_logger.debug("Done activating artifact [type={},name={},version={}], state={}, latest={}. {} operators received the artifact across {} nodes",
            m_type, m_name, m_version, m_state, m_latest, results.size(), numNodes);
    return results.toArray(new Node.NotifierResult[0]);
  }

  /**
   * Determine if the file already exists in the cluster. If not, try to locate at least one and
   * make a local copy.
   *
   * @return
   */
  private Node.NotifierResult findArtifactFileInCluster()
  {
    return findArtifactFileInCluster(this);
  }

  private Node.NotifierResult findArtifactFileInCluster(ArtifactManaged artifact)
  {
    return findArtifactFileInCluster(artifact.m_type, artifact.m_name, artifact.m_version, artifact.m_checksum);
  }

  private static Node.NotifierResult passResult()
  {
    return new Node.NotifierResult(NODE_NAME, "", "", Node.NotifierResult.Status.PASS, "");
  }

  Node.NotifierResult transferArtifactFileToNode(Node nodeExecutor)
  {
    return transferArtifactFileToNode(this, nodeExecutor);
  }

  Node.NotifierResult transferArtifactFileToNode(ArtifactManaged artifact, Node nodeExecutor)
  {
    return transferArtifactFileToNode(artifact.m_type, artifact.m_name, artifact.m_version, artifact.m_checksum, nodeExecutor);
  }


  /**
   * Deactivate the artifact. Note that this must be a two phase deactivation process so that all
   * operators are known to be able to deactivate or none are.
   * @param request  the request associated with the deactivation
   * @return status indicating if the deactivation was successful and an error message if not.
   */
  Node.NotifierResult[] deactivate(DeactivateRequest request)
  {
    // Deactivate follows the same two-phase pattern as activate: validate on every reachable node,
    // then change state and notify only if none failed.
    boolean alreadyInactive = false;

    assert (request != null);
    assert (m_type.equals(request.m_type));
    assert (m_name.equals(request.m_name));
    assert (m_version.equals(request.m_version));

    List<Node.NotifierResult> results = new ArrayList<>();

    if (m_state == State.INACTIVE)
    {
      alreadyInactive = true;
    }

    // Check that the artifact file exists in the cluster.
    Node.NotifierResult findResult = findArtifactFileInCluster();
    if (findResult.getStatus() != Node.NotifierResult.Status.PASS)
    {
      results.add(findResult);
      return results.toArray(new Node.NotifierResult[0]);
    }

    ArtifactData artifactData = new ArtifactData(this, null);
    boolean validationFailed = false;
    List<Node> validatedNodes = new ArrayList<>();
    Map<String, Node.NotifierResult[]> byNodeResults = new HashMap<>();

    try
    {
      for (String nodeName : ActiveNode.getAll())
      {
        try
        {
          Node nodeExecutor = Node.get(nodeName);
          if (nodeExecutor == null)
          {
            m_logger.info("deactivate: Node instance not available for " + nodeName + ". Skipping.");
            continue;
          }

          Node.NotifierResult transferResult = transferArtifactFileToNode(nodeExecutor);
          if (transferResult.getStatus() != Node.NotifierResult.Status.PASS)
          {
            validationFailed = true;
            results.add(transferResult);
            continue;
          }

          Node.NotifierResult[] nodeResults = nodeExecutor.validateDeactivateSync(request, artifactData);
          assert (nodeResults != null);
          for (Node.NotifierResult result : nodeResults)
          {
            if (result.getStatus() != Node.NotifierResult.Status.PASS)
            {
              assert (result.getStatus() == Node.NotifierResult.Status.FAIL);
              validationFailed = true;
            }
            results.add(result);
          }
          validatedNodes.add(nodeExecutor);
          byNodeResults.put(nodeName, nodeResults);
        }
        catch (ResourceUnavailableException e)
        {
          // Skip this node
          m_logger.info("Node " + nodeName + " is not available. Skipping activation of artifact type=" + m_type + " name=" + m_name + " version=" + m_version + " on that node.", e);
          NodeNotifier.handleResourceUnavailableException(nodeName);
        }
      }

      if (validationFailed)
        return results.toArray(new Node.NotifierResult[0]);

      if (! alreadyInactive)
      {
        // Deactivation also clears the latest flag, so getLatest no longer returns this artifact.
        setLatest(false);
        setState(State.INACTIVE);
      }
      artifactData.clearLatest();
      artifactData.setState(State.INACTIVE);
      results.clear();

      for (Node nodeExecutor : validatedNodes)
      {
        try
        {
          Node.NotifierResult[] validatedOperators = byNodeResults.get(nodeExecutor.nodeName);
          assert (validatedOperators != null);
          Node.NotifierResult[] nodeResults = nodeExecutor.deactivateSync(request, artifactData, validatedOperators);
          assert (nodeResults != null);
          for (Node.NotifierResult result : nodeResults)
            results.add(result);
        }
        catch (ResourceUnavailableException e)
        {
          // Don't deactivate the artifact on this node
          m_logger.info("Node " + nodeExecutor.nodeName + " is not available. Skipping deactivation of artifact type=" + m_type + " name=" + m_name + " version=" + m_version + " on that node.", e);
          NodeNotifier.handleResourceUnavailableException(nodeExecutor.nodeName);
        }
      }
    }
    finally
    {
      // The artifact data is only needed for the duration of this operation.
      if (artifactData != null)
        ManagedObject.delete(artifactData);
      byNodeResults.clear();
    }

    if (alreadyInactive && (results.size() == 0))
    {
      String artifactId = ArtifactTarget.getArtifactId(m_type, m_name, m_version);
      results.add(new Node.NotifierResult("", "", "", Node.NotifierResult.Status.PASS, "Artifact " + artifactId + " is already inactive"));
    }

    // For deactivate, do not delete the artifact, or remove it from any of the ArtifactManager nodes.
    return results.toArray(new Node.NotifierResult[0]);
  }

  /**
   * Register an artifact for an operator. Note that this must be a two phase registration process
   * so that all operators are able to register the artifact or none are.
   * @param request  register request with the information needed to find the operator
   * @return status indicating if the registration was successful and an error message if not.
   * @throws Exception throw an exception for engines or operators that do not exist
   */
  static Node.NotifierResult[] register(RegisterRequest request) throws Exception
  {
    List<Node.NotifierResult> results = new ArrayList<>();

    m_logger.debug("register artifact request received: " + request);

    String engine = request.m_engine;
    String type = request.m_type;
    String name = request.m_name;
    String version = request.m_version;

    String originalOperatorName = request.m_operator;
    String operatorName = originalOperatorName;
    ArtifactManaged artifact = null;
    boolean validationFailed = false;
    boolean matchFound = false;
    List<Node> validatedNodes = new ArrayList<>();

    // Look up the artifact (either the specified version, or latest)
    if ("".equals(version))
      artifact = getLatest(type, name, QueryScope.QUERY_LOCAL, LockMode.READLOCK);
    else
      artifact = get(type, name, version, QueryScope.QUERY_LOCAL, LockMode.READLOCK);


    ArtifactData artifactData;
    if (artifact != null)
    {
      // Ensure that the artifact file exists in the cluster.
      Node.NotifierResult result = artifact.findArtifactFileInCluster();
      if (result.getStatus() != Node.NotifierResult.Status.PASS)
      {
        results.add(result);
        return results.toArray(new Node.NotifierResult[0]);
      }

      artifactData = new ArtifactData(artifact, null);
    }
    else {
      // If the requested artifact does not exist, an empty ArtifactData is sent, and registration
      // still goes ahead.
      artifactData = new ArtifactData();
    }
    // Both maps only live for this call. The ArtifactData objects in artifactHash are deleted in
    // the finally block.
    Map<String, ArtifactData> artifactHash = new HashMap<>();
    Map<String, ArtifactData[]> nodeArtifactHash = new HashMap<>();
    try  {
      // Distribute the registration command to every active node in the cluster. If the operator
      // is not running on the node, the command has no affect.
      for (String nodeName : ActiveNode.getAll()) {
        try  {
          Node nodeExecutor = Node.get(nodeName);
          if (nodeExecutor == null) {
            m_logger.info("register: Node instance not available for " + nodeName + ". Skipping.");
            continue;
          }

          // Check if the operator is registered.
          if (!nodeExecutor.isOperatorRegisteredForType(operatorName, request)) {
            // Once a node has matched, the operator name is fixed for the rest of the call. Nodes
            // that lack that exact name are then skipped without trying the "default." form.
            if (matchFound)
              continue;

            // Retry with the operator in the default container. For example, "op" becomes
            // "default.op". If that also fails, the name is reset so the next node starts again
            // from the original name.
            operatorName = DEFAULT_CONTAINER + "." + originalOperatorName;
            if (!nodeExecutor.isOperatorRegisteredForType(operatorName, request)) {
              operatorName = originalOperatorName;
              continue;
            }

            // Operator is registered in the "default" container. Leave operatorName set
            // to [default.]<operator name> for all remaining calls in this method, and
            // ignore operators in other containers.
          }
          matchFound = true;

          // Copy the artifact data file to this node.
          if (artifact != null) {
            // The requested artifact's file must reach the node before its operators can validate.
            Node.NotifierResult result = transferArtifactFileToNode(artifact.m_type, artifact.m_name, artifact.m_version, artifact.m_checksum, nodeExecutor);
            if (result.getStatus() != Node.NotifierResult.Status.PASS) {
              validationFailed = true;
              results.add(result);
              continue;
            }
          }

          // Get the list of artifacts on the operator so we can check whether
          // or not they are compatible.
          List<ArtifactData> nodeArtifactList = new ArrayList<>();
          // The node returns flat triples of type, name and version, so the length must be a
          // multiple of three. An empty version stands for the latest artifact.
          String[] artifacts = nodeExecutor.getListOfArtifactsForRegister(engine, operatorName, type);
          assert (artifacts != null);
          assert ((artifacts.length % 3) == 0);
          boolean artifactFileFailure = false;

          for (int i = 0; i < artifacts.length;) {
            String artifactType = artifacts[i++];
            String artifactName = artifacts[i++];
            String artifactVersion = artifacts[i++];
            ArtifactManaged operatorCurrentArtifact = null;
            // An empty version means the latest artifact of that type and name, which may be none.
            if ("".equals(artifactVersion))
              operatorCurrentArtifact = getLatest(artifactType, artifactName, QueryScope.QUERY_LOCAL, LockMode.READLOCK);
            else
              operatorCurrentArtifact = get(artifactType, artifactName, artifactVersion, QueryScope.QUERY_LOCAL, LockMode.READLOCK);

            if (operatorCurrentArtifact != null) {
              // Record the current artifact at this operator.
              ArtifactData ad = getArtifactData(artifactHash, operatorCurrentArtifact);
              if (ad != null)
                nodeArtifactList.add(ad);

              // Copy the artifact file to this node.
              Node.NotifierResult result = operatorCurrentArtifact.findArtifactFileInCluster();
              if (result.getStatus() == Node.NotifierResult.Status.PASS)
                result = operatorCurrentArtifact.transferArtifactFileToNode(nodeExecutor);
              if (result.getStatus() != Node.NotifierResult.Status.PASS) {
                artifactFileFailure = true;
                results.add(result);
              }
            }
          }

          // Convert to an array of ArtifactData and keep it by node name.
          ArtifactData[] otherArtifacts = nodeArtifactList.toArray(new ArtifactData[0]);
          // The list is stored even when a file failed. Phase two only reads it back for nodes
          // that passed validation.
          nodeArtifactHash.put(nodeName, otherArtifacts);

          // A missing file for any current artifact blocks validation on this node and fails the
          // whole registration.
          if (artifactFileFailure) {
            validationFailed = true;
            continue;
          }

          // Perform the validation before actual registration
          Node.NotifierResult[] nodeResults = nodeExecutor.validateRegisterSync(operatorName, request, artifactData, otherArtifacts);
          assert (nodeResults != null);
          for (Node.NotifierResult validateResult : nodeResults) {
            if (validateResult.getStatus() != Node.NotifierResult.Status.PASS) {
              assert (validateResult.getStatus() == Node.NotifierResult.Status.FAIL);
              validationFailed = true;
            }

            results.add(validateResult);
          }

          validatedNodes.add(nodeExecutor);
        }  catch (ResourceUnavailableException e)  {
          // Do not register this artifact on this node
          m_logger.info("Node " + nodeName + " is not available. Skipping registration of artifact type=" + type + " name=" + name + " version=" + version + " for operator " + operatorName + " on that node.", e);
          NodeNotifier.handleResourceUnavailableException(nodeName);
        }
      }

      // If we cannot find a node to register with, then error back to the
      // registration command.
      if (!matchFound)
      {
        // Not even one active node had the operator, in either form. This is raised as an
        // exception rather than returned as a result.
        String errorMessage = "Operator " + operatorName + " does not exist or does not have an artifact notifier installed for artifact type " + type;
        throw new Exception(errorMessage);
      }

      // No node registers anything unless every reachable node validated.
      if (validationFailed)
        return results.toArray(new Node.NotifierResult[0]);

      results.clear();
      for (Node nodeExecutor : validatedNodes)
      {
        try
        {
          ArtifactData[] otherArtifacts = nodeArtifactHash.get(nodeExecutor.nodeName);
          assert (otherArtifacts != null);
          Node.NotifierResult[] nodeResults = nodeExecutor.registerSync(operatorName, request, artifactData, otherArtifacts);
          assert (nodeResults != null);
          for (Node.NotifierResult registerResult : nodeResults)
            results.add(registerResult);
        }
        catch (ResourceUnavailableException e)
        {
          // Do not register this artifact on this node
          m_logger.info("Node " + nodeExecutor.nodeName + " is not available. Skipping registration of artifact type=" + type + " name=" + name + " version=" + version + " for operator " + operatorName + " on that node.", e);
          NodeNotifier.handleResourceUnavailableException(nodeExecutor.nodeName);
        }
      }

      return results.toArray(new Node.NotifierResult[0]);
    }
    finally     {
      // The artifact data is only needed for the duration of this operation.
      if (artifactData != null)
        ManagedObject.delete(artifactData);
      // Delete the artifact data objects created for the operators' current artifacts.
      for (Iterator<Map.Entry<String, ArtifactData>> it = artifactHash.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry<String, ArtifactData> entry = it.next();
        ArtifactData ad = entry.getValue();
        // An entry may already have been deleted, so only objects that still exist are deleted.
        if (ad != null && !ManagedObject.isEmpty(ad))
          ManagedObject.delete(ad);
        it.remove();
      }
    }
  }

  /**
   * Re-register an artifact for an operator. Note that this must be a two phase re-registration process
   * so that all operators are able to register the artifact or none are.
   * @param request  re-register request with the engine, operator, and artifact type to be restored
   * @return status indicating if the re-registration was successful and an error message if not.
   * @throws Exception throw an exception for engines or operators that do not exist
   */
  static Node.NotifierResult[] restore(RegisterRequest request) throws Exception  {
    List<Node.NotifierResult> results = new ArrayList<>();

    assert (request != null);
    assert (request.m_action == ArtifactTarget.RegisterAction.RESTORE);

    String engine = request.m_engine;
    String type = request.m_type;

    String originalOperatorName = request.m_operator;
    String operatorName = originalOperatorName;
    boolean validationFailed = false;
    boolean matchFound = false;
    List<Node> validatedNodes = new ArrayList<>();

    // One shared ArtifactData per artifact across all nodes and engines, deleted in the finally
    // block.
    Map<String, ArtifactData> artifactHash = new HashMap<>();

    // Keys are <nodeName> DELIMITER <engineName>.
    Map<String, ArtifactData[]> engineArtifactHash = new HashMap<>();
    // This holds the engine list per node from phase one. Phase two calls restoreSync for exactly
    // these engines.
    Map<String, String[]> nodeEngineListHash = new HashMap<>();

    try  {
      // Distribute the register command to every active node in the cluster. If the operator
      // is not running on the node, the command has no affect.
      for (String nodeName : ActiveNode.getAll())    {
        try         {
          Node nodeExecutor = Node.get(nodeName);
          if (nodeExecutor == null) {
            m_logger.info("register: Node instance not available for " + nodeName + ". Skipping.");
            continue;
          }
          String[] engineList = nodeExecutor.getEngineList(operatorName, request);
          // An empty engine list means the operator is not present on this node under this name.
          if (engineList.length == 0) {
            // Once a node has matched, the operator name is fixed, and a node with no engines
            // under that name is skipped. Otherwise the "default." form is tried, and the name is
            // reset if that also finds nothing.
            if (matchFound)
              continue;
            else
              operatorName = DEFAULT_CONTAINER + "." + originalOperatorName;
            engineList = nodeExecutor.getEngineList(operatorName, request);
            if (engineList.length == 0) {
              operatorName = originalOperatorName;
              continue;
            }

            // Operator is registered in the "default" container. Leave operatorName set
            // to [default.]<operator name> for all remaining calls in this method, and
            // ignore operators in other containers.
          }
          matchFound = true;
          nodeEngineListHash.put(nodeName, engineList);
          for (String currentEngine : engineList) {
            // Get the list of artifacts on the operator so we can check whether
            // or not they are compatible.
            List<ArtifactData> engineArtifactList = new ArrayList<>();
            // The node returns triples of type, name and version, and an empty version stands for
            // the latest artifact.
            String[] artifacts = nodeExecutor.getListOfArtifactsForRestore(currentEngine, operatorName, type);
            assert (artifacts != null);
            assert ((artifacts.length % 3) == 0);
            boolean artifactFileFailure = false;

            for (int i = 0; i < artifacts.length;) {
              String artifactType = artifacts[i++];
              String artifactName = artifacts[i++];
              String artifactVersion = artifacts[i++];
              ArtifactManaged operatorCurrentArtifact = null;
              if ("".equals(artifactVersion))
                operatorCurrentArtifact = getLatest(artifactType, artifactName, QueryScope.QUERY_LOCAL, LockMode.READLOCK);
              else
                operatorCurrentArtifact = get(artifactType, artifactName, artifactVersion, QueryScope.QUERY_LOCAL, LockMode.READLOCK);

              if (operatorCurrentArtifact != null) {
                // Record the current artifact at this operator.
                ArtifactData ad = getArtifactData(artifactHash, operatorCurrentArtifact);
                if (ad != null)
                  engineArtifactList.add(ad);

                // Copy the artifact file to this node.
                Node.NotifierResult result = operatorCurrentArtifact.findArtifactFileInCluster();
                if (result.getStatus() == Node.NotifierResult.Status.PASS) {
                  result = operatorCurrentArtifact.transferArtifactFileToNode(nodeExecutor);
                }

                // See if we were able to copy the artifact onto this node.
                if (result.getStatus() != Node.NotifierResult.Status.PASS) {
                  artifactFileFailure = true;
                  results.add(result);
                }
               }
            }

            // Convert to an array of ArtifactData and keep it by node name and engine name.
            ArtifactData[] engineArtifacts = engineArtifactList.toArray(new ArtifactData[0]);
            // Restore phase two looks these entries up again with the same node-plus-engine key.
            // For example, node "A" and engine "e1" give "A" + DELIMITER + "e1". Both places must
            // build the key identically.
            engineArtifactHash.put(nodeName + DELIMITER + currentEngine, engineArtifacts);

            // We are missing an artifact, so don't validate or register anything
            if (artifactFileFailure) {
              // A missing artifact file fails the whole restore. Validation is skipped for this
              // engine, but the other engines are still checked.
              validationFailed = true;
              continue;
            }

            // Perform the validation before actual registration
            Node.NotifierResult[] engineResults = nodeExecutor.validateRestoreSync(currentEngine, operatorName, type, engineArtifacts);
            assert (engineResults != null);
            for (Node.NotifierResult result : engineResults) {
              if (result.getStatus() != Node.NotifierResult.Status.PASS) {
                assert (result.getStatus() == Node.NotifierResult.Status.FAIL);
                validationFailed = true;
              }

              results.add(result);
            }
          }
          validatedNodes.add(nodeExecutor);
        }  catch (ResourceUnavailableException e)  {
          // Do not re-register this artifact on this node
          m_logger.info("Node " + nodeName + " is not available. Skipping restore for artifact engine=" + engine + " operator=" + operatorName + " type=" + type + " on that node.", e);
          NodeNotifier.handleResourceUnavailableException(nodeName);
        }
      }

      // If we cannot find a node to register with, then error back to the
      // registration command.
      if (!matchFound)      {
        String errorMessage = "Operator " + operatorName + " does not exist or does not have an artifact notifier installed for artifact type " + type;
        throw new Exception(errorMessage);
      }

      if (validationFailed)
        return results.toArray(new Node.NotifierResult[0]);

      results.clear();
      for (Node nodeExecutor : validatedNodes)
      {
        try
        {
          String[] engineList = nodeEngineListHash.get(nodeExecutor.nodeName);
          // Validated nodes always have an entry, because it is stored before the node is added to
          // the list.
          if (engineList == null)
            continue;
          for (String currentEngine : engineList) {
            ArtifactData[] engineArtifacts = engineArtifactHash.get(nodeExecutor.nodeName + DELIMITER + currentEngine);
            assert (engineArtifacts != null);
            Node.NotifierResult[] engineResults = nodeExecutor.restoreSync(currentEngine, operatorName, type, engineArtifacts);
            assert (engineResults != null);
            for (Node.NotifierResult result : engineResults)
              results.add(result);
          }
        }
        catch (ResourceUnavailableException e)
        {
          // Do not re-register this artifact on this node
          m_logger.info("Node " + nodeExecutor.nodeName + " is not available. Skipping restore for artifact engine=" + engine + " operator=" + operatorName + " type=" + type + " on that node.", e);
          NodeNotifier.handleResourceUnavailableException(nodeExecutor.nodeName);
        }
      }

      return results.toArray(new Node.NotifierResult[0]);
    }
    finally
    {
      // Delete the artifact data objects created for the operators' current artifacts.
      for (Iterator<Map.Entry<String, ArtifactData>> it = artifactHash.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry<String, ArtifactData> entry = it.next();
        ArtifactData artifactData = entry.getValue();
        if (artifactData != null && !ManagedObject.isEmpty(artifactData))
          ManagedObject.delete(artifactData);
        it.remove();
      }
    }
  }

  private static ArtifactData getArtifactData(Map<String, ArtifactData> artifactHash, String type, String name, String version)
  {
    // Obsolete
    assert(false) : "obsolete method - this method is no longer used";
    return null;
  }

  private static ArtifactData getArtifactData(Map<String, ArtifactData> artifactHash, ArtifactManaged artifact)
  {
    // A null or already deleted artifact yields null, and callers then leave it out of the
    // operator's artifact list.
    if (artifact == null || ManagedObject.isEmpty(artifact))
      return null;
    String type = artifact.getType();
    String name = artifact.getName();
    String version = artifact.getVersion();

    // Each artifact gets one shared ArtifactData per operation, keyed by type, name and version
    // joined with DELIMITER. For example, type "t", name "n" and version "1" give the key "t" +
    // DELIMITER + "n" + DELIMITER + "1". Every node and engine that reports the same artifact then
    // gets the same object. The finally blocks of register and restore delete exactly these
    // objects, so an entry must not be created outside this map.
    String artifactId = type + DELIMITER + name + DELIMITER + version;
    ArtifactData artifactData = artifactHash.get(artifactId);
    // A cached entry that has already been deleted is replaced, so the caller never receives an
    // empty managed object.
    if (artifactData == null || ManagedObject.isEmpty(artifactData))
    {
      artifactData = new ArtifactData(artifact, null);
      artifactHash.put(artifactId, artifactData);
    }
    return artifactData;
  }

  /**
   * Apply a registration to an operator on the given node.
   * @param nodeName node on which to apply the registration
   * @param engineName engine name
   * @param operatorName operator name
   * @param type registration type
   * @param name registration name
   * @param version registration version
   */
  static void applyRegistration(String nodeName, String engineName, String operatorName, String type, String name, String version)
  {
    m_logger.debug("applyRegistration {}, {}, {}, {}, {}, {}", nodeName, engineName, operatorName, type, name, version);

    // Verify that the artifact exists (the latest artifact could have changed)
    ArtifactManaged artifact = null;
    if ("".equals(version))
      artifact = getLatest(type, name, QueryScope.QUERY_LOCAL, LockMode.READLOCK);
    else
      artifact = get(type, name, version, QueryScope.QUERY_LOCAL, LockMode.READLOCK);

    // Only an ACTIVE artifact is applied. A missing or inactive one is logged at debug level, and
    // nothing is sent to the node.
    if ((artifact != null) && (artifact.m_state == State.ACTIVE))
    {
      // Check that the artifact file exists in the cluster.
      Node.NotifierResult findResult = findArtifactFileInCluster(type, name, artifact.m_version, artifact.m_checksum);
      if (findResult.getStatus() != Node.NotifierResult.Status.PASS)
      {
        m_logger.info("Unable to apply artifact registration on node " + nodeName + ": " + findResult.getErrorMessage());
        return;
      }

      // Ask the node to apply the artifact registration.
      ArtifactData artifactData = new ArtifactData(artifact, null);
      RegisterRequest request = new RegisterRequest(NODE_NAME, "");
      request.setAction(ArtifactTarget.RegisterAction.REGISTER);
      request.setEngine(engineName);
      request.setOperator(operatorName);
      request.setType(type);
      request.setName(name);
      // The request keeps the version as given, which may be empty for latest. The file transfer
      // uses the version that was resolved above.
      request.setVersion(version);
      try {
        Node registrationNode = Node.get(nodeName);
        if (registrationNode == null)
        {
          m_logger.info("applyRegistration: Node instance not available for " + nodeName + ". Skipping.");
          return;
        }
        // transfer artifact file to the node
        Node.NotifierResult transferResult = transferArtifactFileToNode(type, name, artifact.m_version, artifact.m_checksum, registrationNode);
        if (transferResult.getStatus() != Node.NotifierResult.Status.PASS)
        {
          m_logger.info("Unable to apply artifact registration on node " + nodeName + ": " + transferResult.getErrorMessage());
          return;
        }

        // The file has already reached the node, so the operator can use it when the registration
        // is applied.
        registrationNode.applyRegistrationOnRegistrationNode(request, artifactData);
      }
      catch (ResourceUnavailableException e)
      {
        // Do not apply the registration
        m_logger.info("Node " + nodeName + " is not available. Skipping apply registration for operator" + operatorName, e);
        NodeNotifier.handleResourceUnavailableException(nodeName);
      } finally {
        // The request and the artifact data are managed objects made only for this call, so they
        // are deleted on every path.
        if (artifactData != null)
          ManagedObject.delete(artifactData);
        if (request != null)
          ManagedObject.delete(request);
      }
    }
    else
    {
      m_logger.debug("applyRegistration: artifact does not exist: {}, {}, {}, {}, {}, {}", nodeName, engineName, operatorName, type, name, version);
    }
  }
  /**
   * Export the artifact file to another node. The artifact file to copy is identified by a type, name, and version.
   * @param request The request is identified by a type, name and version. It also contains the name of the node requesting the export and other request parameters.
   * @return status indicating if the export was successful and an error message if not.
   */
  Node.ExportData export(ExportRequest request)
  {
    assert (request != null);
    assert (m_type.equals(request.m_type));
    assert (m_name.equals(request.m_name));
    assert (m_version.equals(request.m_version));
    String type = request.m_type;
    String name = request.m_name;
    String version = request.m_version;
    boolean metadata = request.m_metadata;

    // Return the artifact's metadata.
    if (metadata)
    {
      // A metadata-only export returns the stored metadata and never touches the data file.
      return new Node.ExportData(Node.ExportData.Status.PASS, getMetadata());
    }

    // Check that the artifact file exists in the cluster.
    Node.NotifierResult findResult = findArtifactFileInCluster();
    if (findResult.getStatus() != Node.NotifierResult.Status.PASS)
    {
      return new Node.ExportData(Node.ExportData.Status.FAIL, findResult.getErrorMessage());
    }

    // Copy the artifact file to the command node
    Node.ExportData.Status status = Node.ExportData.Status.PASS;
    String errorMessage = "";
    String remoteTempFilePath = "";
    ArtifactFile artifactFile = new ArtifactFile(type, name, version);
    // The local file is read through try-with-resources, so the stream is closed even when the
    // push fails.
    try (InputStream inputStream = new FileInputStream(artifactFile.getFileSystemPath().toString()))
    {
      // The command node receives the data in a temporary file, and the returned path points to
      // that file on the command node.
      Node nodeExecutor = Node.get(request.m_commandNode);
      if (nodeExecutor != null)
      {
        // Push the data to a temporary file on the command node.
        RemoteArtifactFile remoteArtifactFile = new RemoteArtifactFile(type, name, version);
        remoteTempFilePath = remoteArtifactFile.pushNewArtifactToTempFile(nodeExecutor, inputStream);
      }
      else
      {
        status = Node.ExportData.Status.FAIL;
        errorMessage = "Unable to send artifact data from node " + NODE_NAME + " to " + request.m_commandNode;
      }
    }
    catch (IOException|ArtifactException e)
    {
      status = Node.ExportData.Status.FAIL;
      errorMessage = e.getMessage();
    }

    // On success the payload is the remote temporary file path; on failure it is the error
    // message.
    return new Node.ExportData(status, status == Node.ExportData.Status.PASS ? remoteTempFilePath : errorMessage );
  }

  // Data fields
  boolean m_latest = false;
  String m_data;
  String m_metadata;
  String m_encoding;
  State m_state;
  Date m_stateChangeTime;
  String m_checksum;
  long m_length;

  private boolean m_created = false;
  private int m_configurationReferenceCount = 0;
  private boolean m_loadedWithManagementCommand;

  // This is the same empty string the constructor stores as the default encoding.
  public static final String NO_ENCODING = "";
}
