package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.PartitionProperties;
import com.tibco.ep.dtm.ha.RegionType;
import com.tibco.ep.sb.ads.ArtifactException;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements automatic replication of the ADS managed artifacts using Fast Replication and controls its initialization and shutdown.
 */
@Managed
@Key(name = "ByName", fields = {"m_name"}, unique = true)
public class ArtifactReplication
{

    /**
     * Used to identify the engine name of this process.
     */
    static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");

    /**
     * Default name of the ArtifactReplication associated with the Artifact Distribution Service,
     */
    static final String ADS_REPLICATION_NAME = "Artifact Distribution Service";

    /**
     * Provide a suffix used to qualify the name of an availability zone associated with the Artifact Distribution Service.
     */
    private static final String ADS_AVAILABILITY_ZONE_SUFFIX   = " Availability Zone";

    /**
     * Provide a suffix used to qualify the name of a data distribution policy associated with the Artifact Distribution Service.
     */
    private static final String ADS_DATA_DISTRIBUTION_POLICY_SUFFIX  = " Data Distribution Policy";

    /**
     * The Name of the Managed Object class on which to perform Hash Keyed Replication.
     */
    private static final String ARTIFACT_MANAGED_OBJECT_CLASS_NAME = "com.tibco.ep.sb.ads.internal.ArtifactManaged";

    /**
     * The name of a field in a Managed Object to be used in hashing the keys to form a hash map for the replication
     * of the instances of the managed object class specified by <code>ARTIFACT_MANAGED_OBJECT_CLASS_NAME</code>
     */
    private static final String ARTIFACT_HASH_MAPPER_FIELD_NAME = "m_type";

    /**
     * Default pattern match for fast replication
     */
    private static final String DEFAULT_ACTIVE_NODE_PATTERN = ".*";

    /**
     * Default number of replica nodes
     */
    private static final long DEFAULT_NUMBER_OF_REPLICA_NODES = 2;

    /**
     * Number of partitions for the fast replication support
     */
    private static final long NUMBER_OF_PARTITIONS = 8;

    /**
     * The time in milliseconds to sleep between rebalancing checks.
     */
    private static final int SLEEP_INTERVAL_MS = 1000;

    /**
     * LoggerFactory for this environment
     */
    private static final Logger m_logger = LoggerFactory.getLogger(ArtifactReplication.class);

    /**
     * Return true if replication is active; false otherwise.
     */
    public static boolean isActive ()
    {
        // Inside a caller's transaction the flag is read directly; a new Transaction is started
        // only when none is active.
        if (Transaction.isActive())
        {
            // get() is a get-or-create under a write lock, so even this read-only check creates
            // the singleton if it is missing and write-locks it.
            ArtifactReplication replication = ArtifactReplication.get();
            return replication.m_initialized;
        }

        // run() returns void, so the result is carried out through a field of the anonymous
        // Transaction and returned after execute().
        return new Transaction("Check if replication is active")
        {
            boolean m_active;

            @Override
            protected void run () throws Rollback
            {
                ArtifactReplication replication = ArtifactReplication.get();
                m_active = replication.m_initialized;
            }

            boolean isReplicationActive ()
            {
                execute();
                return m_active;
            }
        }.isReplicationActive();
    }    


    /**
     * Get the singleton ArtifactReplication
     *
     * @return The ArtifactReplication instance
     */
    static ArtifactReplication get ()
    {
        return get(ADS_REPLICATION_NAME);
    }

    /**
     * Returns the found or newly created instance of the ArtifactReplication with the given name. This also takes
     * care of providing access to the instance across different processes.
     * <p>
     * Only a single instance per unique combination of name is allows.
     * </p>
     *
     * @param name The unique name of the ArtifactReplication
     * @return  The <code>ArtifactReplication</code> instance for the name.
     */
    static ArtifactReplication get (String name)
    {
        KeyManager<ArtifactReplication> keyManager = new KeyManager<>();
        KeyQuery<ArtifactReplication> keyQuery = keyManager.createKeyQuery(ArtifactReplication.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("m_name", name);
        keyQuery.defineQuery(keyFieldValueList);
        // Creates the instance through the private constructor when no match exists. The write
        // lock makes concurrent callers on any engine share one instance per name.
        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * Create the file replication delta notifier if it does not already exist.
     */
    static void initializeFileReplicationDeltaNotifier ()
    {
        // Safe to call repeatedly: createDeltaNotifier() does nothing when a notifier already
        // exists.
        new Transaction("Create file replication delta notifier")
        {
            @Override
            protected void run () throws Rollback
            {
                // Simply create the delta notifier.
                get().createDeltaNotifier();
            }
        }.execute();
    }

    /**
     * Initialize ArtifactReplication.<br/>
     * It explicitly waits for a period of time defined by its parameters for the AvailabilityZone to finish its rebalancing as
     * part of its initialization.
     * <p>
     * If the AvailabilityZone does not rebalance within the specified time, processing will continue.
     *
     * @param waitDuration The amount of time to wait
     * @param unit The units of time to wait
     *
     * @throws ArtifactException
     */
    static void initializeAndWait (long waitDuration, TimeUnit unit) throws ArtifactException
    {
        // (Re)Start delta notification.
        new Transaction("Create file replication delta notifier")
        {
            @Override
            protected void run () throws Rollback
            {
                get().createDeltaNotifier();
            }
        }.execute();

        // run() may only throw Rollback, so the ArtifactException is kept in m_exception. The
        // transaction then commits, and the exception is rethrown after execute() returns.
        new Transaction("Initialize artifact replication")
        {
            @Override
            protected void run () throws Rollback
            {
                // Cleared at the start of each run() so that only the outcome of the last run is
                // reported.
                m_exception = null;
                try
                {
                    get().initialize(ENGINE_NAME);
                }
                catch (ArtifactException e)
                {
                    m_exception = e;
                }
            }

            void initialize () throws ArtifactException
            {
                execute();

                if (m_exception != null)
                    throw m_exception;
            }

            // Holds the failure from run() until initialize() rethrows it outside the transaction.
            ArtifactException m_exception = null;
        }.initialize();

        // For example, 5 SECONDS gives 5000 ms, allowing at most five 1000 ms sleeps. A zero or
        // sub-second wait still sleeps once if rebalancing is seen.
        long waitDurationMilliseconds = TimeUnit.MILLISECONDS.convert(waitDuration, unit);
        m_logger.debug("Waiting up to {} {} for rebalancing to complete ...", waitDuration, unit);
        // Each check runs in its own short transaction, so no lock is held across the sleep and
        // progress from other nodes becomes visible.
        while (true)
        {
            // If the availability zone is no longer rebalancing, then rebalancing has completed and we can return
            if (!availabilityZoneIsRebalancing())
                return;

            // Delay to allow rebalancing any changes
            try
            {
                m_logger.debug("Waiting for availability zone rebalance to complete.");
                // The decrement runs only after a full sleep; an interrupt ends the wait as a
                // timeout does, and the thread keeps its interrupt status.
                Thread.sleep(SLEEP_INTERVAL_MS);
                waitDurationMilliseconds -= SLEEP_INTERVAL_MS;
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                waitDurationMilliseconds = 0;
            }

            // If the maximum duration of time has passed, then return and continue
            if (waitDurationMilliseconds <= 0)
                break;
        }

        // Reached only on timeout. A timeout is logged, not thrown, and startup continues while
        // rebalancing goes on.
        m_logger.info("Partition rebalancing has not completed after {} {}.  Continuing",
                      waitDuration,
                      unit);
    }

    /**
     * Shutdown the ArtifactReplication service.
     */
    public static void shutdown ()
    {
        get().disable(ENGINE_NAME, true);
    }

    /**
     * Return true if the availability zone associated with the ArtifactService is rebalancing.
     *
     * @return   Return true if rebalancing, false otherwise.
     */
    private static boolean availabilityZoneIsRebalancing ()
    {
        // Returns false when replication is not initialized, because isRebalancing() checks the
        // flag first.
        return new Transaction ("Check for missing artifacts")
        {
            boolean m_isRebalancing;

            @Override
            protected void run () throws Rollback
            {
                m_isRebalancing = get().isRebalancing();
                if (!m_isRebalancing)
                {
                    m_logger.debug("Rebalancing of the ADS availablity zone {} has completed.", get().m_availabilityZoneName);
                }
            }

            boolean isRebalancing ()
            {
                execute();
                return m_isRebalancing;
            }
        }.isRebalancing();
    }

    /**
     * Return the <code>Node</code> for the active owner of the partition holding the artifact type.
     *
     * @param type   The artifact type.
     *
     * @return  Returns the Node for a particular lookup.
     */
    static Node getActiveNode (String type)
    {
        // Retrieve the active node for the partition that contains the specified type.
        String activeNode = "";
        // The partition is chosen by hashing the artifact type. This matches the m_type hash
        // mapper set up in initialize(), so all artifacts of one type share a partition.
        Partition p = DataDistributionPolicy.findPartition (ArtifactManaged.class, type);
        // A partition that is not ACTIVE is only logged; its recorded active node is still used.
        if (p.getCurrentState() != Partition.State.ACTIVE) {
            m_logger.debug ("getActiveNode({}) partition {} is in state {}", type, p.getName(), p.getCurrentState());
        }
        activeNode = p.getActiveNode();

        // Return a reference of the node, not the id.
        Node targetNode = Node.get (activeNode);
        // An unknown node name is turned into an unchecked ResourceUnavailableException rather
        // than returned as null.
        if (targetNode == null)
        {
            String errorMessage = MessageFormat.format ("Node {0} is not available.", activeNode);
            throw new ResourceUnavailableException (errorMessage);
        }

        return targetNode;
    }

    /**
     * Initialize the fields of the ArtifactReplication.
     *
     * @param name  The name of the DataDistributionPolicy
     */
    private ArtifactReplication (@KeyField(fieldName = "m_name") String name)
    {
        // Set the name for this data distribution policy.
        this.m_name = name;

        // Provide a name for the availability zone.
        m_availabilityZoneName = this.m_name + ADS_AVAILABILITY_ZONE_SUFFIX;

        // Provide a name for the data distribution policy.
        m_dataDistributionPolicyName = this.m_name + ADS_DATA_DISTRIBUTION_POLICY_SUFFIX;

        // Start out uninitialized.
        m_initialized = false;
        // Starts as "" rather than null so the equals() calls in disable() and
        // resetReplicationFlags() cannot fail.
        m_initializingEngine = "";
    }

    /**
     * Used for white box testing to attempt catch failed initialization.
     *
     * @param engineName The engine name implementing the intialization.
     */
    void whiteboxInitializeReplication (String engineName)
    {
        // Adds only the EngineReference record; m_initializedCount and m_initialized are left
        // unchanged.
        EngineReference.create(engineName);
    }

    /**
     * Used for white box testing to attempt catch failed initialization.
     *
     * @param engineName The engine name implementing the intialization.
     */
    void whiteboxDisableReplication (String engineName)
    {
        // Removes only the EngineReference record; m_initializedCount and m_initialized are left
        // unchanged.
        EngineReference.cleanup(engineName);
    }

    /**
     * Return true if ArtifactReplication is initialized; false otherwise.
     *
     * @return    Has ArtifactReplication been initialized.
     */
    boolean isInitialized ()
    {
        return m_initialized;
    }

    /**
     * Return true if that availability zone associated with the ArtifactReplication is rebalancing.
     *
     * @return   Return true if rebalancing, false otherwise.
     */
    boolean isRebalancing ()
    {
        // Returns before getOrCreate so that an uninitialized instance does not create an empty
        // availability zone.
        if (!m_initialized)
            return false;

        // Check to see if the availability zone is rebalancing.
        AvailabilityZone av = AvailabilityZone.getOrCreate(m_availabilityZoneName);
        return av.isRebalancing();
    }

    /**
     * Create the file replication delta notifier if it does not exist.
     */
    void createDeltaNotifier()
    {
        // Keeps at most one notifier per ArtifactReplication across repeated initialize calls.
        if (m_deltaNotifier == null) {
            m_deltaNotifier = new FileReplicationDeltaNotifier();
        }
    }

    /**
     * Delete the file replication delta notifier
     */
    void deleteDeltaNotifier()
    {
        if (m_deltaNotifier != null)
        {
            // Dropping the reference does not remove a managed object, so it is deleted explicitly
            // before the field is cleared.
            ManagedObject.delete(m_deltaNotifier);
            m_deltaNotifier = null;
        }
    }

    /**
     * Return the FileReplicationDeltaNotifier
     */
    FileReplicationDeltaNotifier getDeltaNotifier()
    {
        return m_deltaNotifier;
    }

    /**
     * Initialize ArtifactReplication for High Availability when the associated service is initialized.
     *
     * @param engineName  The name of the engine that is initializing this ArtifactReplication
     *
     * @throws ArtifactException
     */
    void initialize (String engineName) throws ArtifactException
    {
        m_logger.debug("Initializing ADS replication ...");
        // Only the first call from a given engine name counts. Repeat calls from the same engine
        // return here without changing the count.
        if (!EngineReference.create(engineName))
            return;

        // Counts distinct engines, including those that arrive after another engine has already
        // built the policy.
        m_initializedCount++;
        if (m_initialized)
        { 
            m_logger.debug("ADS replication has already been initalized by engine {}.", m_initializingEngine);
            return;
        }

        try
        {
            // Set up a dynamic data distribution policy.
            DynamicDataDistributionPolicy ddp = DynamicDataDistributionPolicy.getOrCreate(m_dataDistributionPolicyName);
            // Hashing on m_type keeps every artifact of one type in the same partition;
            // getActiveNode relies on this.
            ddp.createHashMapperByField(ARTIFACT_MANAGED_OBJECT_CLASS_NAME, ARTIFACT_HASH_MAPPER_FIELD_NAME);
            // Replica count and node pattern are read here, so later setter calls affect only the
            // next initialization.
            ddp.setNumberOfReplicas(RegionType.PRIMARY, m_numberOfReplicaNodes);
            ddp.setNodePattern(RegionType.PRIMARY, m_replicationNodePattern);
            // The policy is split into 8 partitions.
            ddp.setNumberOfPartitions(NUMBER_OF_PARTITIONS);

            // Set up FileReplicationDeltaNotifier
            createDeltaNotifier();

            // Create the partition property for this data distribution policy.
            PartitionProperties props = new PartitionProperties();
            props.setEnableAction(PartitionManager.EnableAction.JOIN_CLUSTER);
            props.setRemoteEnableAction(Partition.Properties.RemoteEnableAction.ENABLE_PARTITION);

            // Set the partition properties
            ddp.setPartitionProperties(props);

            // Create the artifact availability zone if it does not already exist.
            AvailabilityZone av = AvailabilityZone.getOrCreate(m_availabilityZoneName);
            // Adds this node, named by the platform node-name system property, to the zone with a
            // value of 1.
            av.addNode(System.getProperty("com.kabira.platform.node.name"), 1);

            // Register the data distribution policy with the availability zone.
            av.registerDataDistributionPolicy(ddp);

        }
        catch (HighAvailabilityException e)
        {
            // The notifier created above is removed, and this engine's reference and count are
            // given back, before the failure is reported, so that a retry sets replication up.
            deleteDeltaNotifier();
            EngineReference.cleanup(engineName);
            m_initializedCount--;
            throw new ArtifactException ("Unable to set up Artifact Distribution Service artifacts for replication.", e);
        }

        // Set replicating flag
        m_initialized = true;
        // Records the engine that did the setup; only that engine can later tear it down through
        // disable() or resetReplicationFlags().
        m_initializingEngine = engineName;
        m_logger.debug("ADS replication initialization completed");
    }

    /**
     * Disable ArtifactReplication when the associated Service is stopped.
     */
    void disable ()
    {
        // This variant does no reference counting. It also keeps the data distribution policy and
        // this object, which disable(String, boolean) deletes.
        if (!m_initialized)
        {
            m_logger.debug("ADS replication has already been disabled.");

            // Delete the delta notifier in case it still exists.
            deleteDeltaNotifier();
            return;
        }

        // Any engine other than the initializing one returns without changing state.
        if (!m_initializingEngine.equals(ENGINE_NAME))
        {
            m_logger.debug("Not disabling ADS replication from engine {} because this engine did not initialize ADS replication.",
                           ENGINE_NAME);
            return;
        }

        m_logger.debug("Disabling ADS replication ...");

        // Reset the replication flags.
        resetReplicationFlags();

        // Get the availability zone.
        AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(m_availabilityZoneName);

        // Disable replication but ignore errors.
        try
        {
            // Deactivation failures are only logged, so the zone and notifier are still deleted.
            availabilityZone.deactivatePartitions();
            m_logger.debug("Disabling ADS partitions completed");
        }
        catch (HighAvailabilityException e)
        {
            // Ignore.
            m_logger.warn("Deactiavtion of ADS partitions failed: {}", e.getMessage());
        }

        // Delete the associated availability zone.
        ManagedObject.delete(availabilityZone);

        // Delete the delta notifier
        deleteDeltaNotifier();
    }

    /**
     * Disable ArtifactReplication when the associated Service is stopped.
     *
     * @param engineName   The engine name to use for reference counting.
     * @param deactivatePartitions   Whether to deactivate partitions associated with the availability zone
     */
    void disable (String engineName,
                  boolean deactivatePartitions)
    {
        // Takes the reference-counted teardown path used by shutdown().
        m_logger.debug("ArtifactReplication.disable() initialized={}, count={}", m_initialized, m_initializedCount);

        // When replication is not initialized, only a leftover notifier is removed; reference
        // counts are not touched.
        if (!m_initialized)
        {
            m_logger.debug("ADS replication has already been disabled.");

            // Delete the delta notifier in case it still exists.
            deleteDeltaNotifier();
            return;
        }

        // reference counting on initialize / disable
        if (!EngineReference.cleanup(engineName))
            return;

        // Reached only when this engine held a reference, so each engine decrements the count at
        // most once.
        m_initializedCount--;
        // Teardown order: flags, partitions, policy, zone, notifier, then this object. The next
        // get() then builds a fresh instance with the default pattern and replica count.
        if (m_initializedCount <= 0)
        {
            // Reset the replication flags.
            m_initialized = false;
            // Flags are cleared first so readers in later transactions see replication as
            // inactive.
            m_initializingEngine = "";

            // Get the availability zone.
            AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(m_availabilityZoneName);

            // Disable availability zone partitions, if requested
            try
            {
                // shutdown() passes true. Passing false leaves partitions active, but the zone and
                // policy are still deleted.
                if (deactivatePartitions)
                {
                    availabilityZone.deactivatePartitions();

                    m_logger.debug("Disabling ADS partitions completed");
                }
            }
            catch (HighAvailabilityException e)
            {
                // Ignore.
                m_logger.warn("Deactiavtion of ADS partitions failed: {}", e.getMessage());
            }    

            // Delete the associated DataDistributionPolicy. This may throw an exception.
            ManagedObject.delete(DynamicDataDistributionPolicy.getOrCreate(m_dataDistributionPolicyName));

            // Delete the associated availability zone.
            ManagedObject.delete(availabilityZone);

            // Delete the delta notifier
            deleteDeltaNotifier();

            // Delete this ArtifactReplication.
            ManagedObject.delete(this);
        }
    }

    /**
     * Reset the ArtifactReplication flags.
     */
    void resetReplicationFlags ()
    {
        // Only the engine recorded at initialization clears the flags; calls from any other engine
        // do nothing.
        if (m_initialized && ENGINE_NAME.equals(m_initializingEngine))
        {
            m_logger.debug("Resetting initialized flag to false ...");
            m_initialized = false;
            m_initializingEngine = "";
        }
    }

    /**
     * Set the pattern match for nodes to use in Fast Replication.
     *
     * @param nodePattern Regex of nodes
     */
    void setReplicationNodePattern(String nodePattern)
    {
        // Not validated here; takes effect only when initialize() next configures the policy.
        m_replicationNodePattern = nodePattern;
    }

    /**
     * Get the current node pattern matching string
     *
     * @return The pattern matching nodes string
     */
    String getReplicationNodePattern()
    {
        return m_replicationNodePattern;
    }

    /**
     * Get the default node pattern string
     *
     * @return The pattern matching nodes string
     */
    String getDefaultReplicationNodePattern()
    {
        return DEFAULT_ACTIVE_NODE_PATTERN;
    }

    /**
     * Set the number of replica nodes to use in Fast Replication
     *
     * @param numberOfReplicaNodes The number of replica nodes
     */
    void setNumberOfReplicaNodes(long numberOfReplicaNodes)
    {
        // Not validated here; takes effect only when initialize() next configures the policy.
        m_numberOfReplicaNodes = numberOfReplicaNodes;
    }

    /**
     * Get the number of replica nodes
     *
     * @return The number of replica nodes
     */
    long getNumberOfReplicaNodes()
    {
        return m_numberOfReplicaNodes;
    }

    /**
     * Get the default number of replica nodes
     *
     * @return The default number of replica nodes
     */
    long getDefaultNumberOfReplicaNodes()
    {
        return DEFAULT_NUMBER_OF_REPLICA_NODES;
    }

    /**
     * The name of the ArtifactReplication.
     */
    private final String m_name;

    /**
     * The name of the AvailabilityZone.
     */
    private final String m_availabilityZoneName;

    /**
     * The name of the DataDistributionPolicy.
     */
    private final String m_dataDistributionPolicyName;

    /**
     * Have we been initialized successfully at least once.
     */
    private boolean m_initialized = false;

    /**
     * Number of times we have been initialized.
     */
    private int m_initializedCount = 0;

    /**
     * The name of the engine that initialized this replication.
     */
    private String m_initializingEngine;

    /**
     * Delta Notifier for setting up automatic file replication
     */
    private FileReplicationDeltaNotifier m_deltaNotifier = null;

    /**
     * Pattern specifying nodes for file replication.
     */
    private String m_replicationNodePattern = DEFAULT_ACTIVE_NODE_PATTERN;

    /**
     * Number of replica nodes
     */
    private long m_numberOfReplicaNodes = DEFAULT_NUMBER_OF_REPLICA_NODES;

    /**
     * Simple instance class that keeps track of which engines have initialized fast
     * replication support. Fast replication is not disabled until the initialization count
     * drops to zero, meaning the number of calls to disable() must match the number of calls to initialize().
     * <p>
     * This should not be used outside this class.
     */
    @Managed
    @Key(name = "PrimaryKey", ordered = false, unique = true, fields = {"m_engineName"})
    private static class EngineReference
    {
        /**
         * Get or create the reference for the engine name.
         * @param name Engine name
         */
        private static EngineReference getOrCreate (String name)
        {
           // One reference per engine name, enforced by the unique PrimaryKey.
           KeyManager<EngineReference> km = new KeyManager<>();
           KeyQuery<EngineReference>  kq = km.createKeyQuery (EngineReference.class, "PrimaryKey");
           KeyFieldValueList fvl = new KeyFieldValueList();
           fvl.add ("m_engineName", name);

           kq.defineQuery (fvl);
           // The write lock stops two callers with the same engine name from both seeing a fresh
           // creation.
           return kq.getOrCreateSingleResult (LockMode.WRITELOCK, null);
        }


        /**
         * Try and cleanup an instance.
         * @param name Engine name
         * @return True if the reference existed and was deleted; False otherwise
         */
        static boolean cleanup (String name)
        {
           KeyManager<EngineReference> km = new KeyManager<>();
           KeyQuery<EngineReference>  kq = km.createKeyQuery (EngineReference.class, "PrimaryKey");
           KeyFieldValueList fvl = new KeyFieldValueList();
           fvl.add ("m_engineName", name);

           kq.defineQuery (fvl);
           EngineReference engineReference = kq.getSingleResult (LockMode.WRITELOCK);
           // Nothing to delete when no reference matches; the caller then skips the count
           // decrement.
           if (engineReference == null || ManagedObject.isEmpty(engineReference))
               return false;
           ManagedObject.delete (engineReference);
           return true;
        }

        /**
         * Gets or creates a reference. Will be unique on first creation.
         * @param name Engine name
         * @return True if this is the first instance of "name"
         */
        static boolean create (String name)
        {
           EngineReference reference = getOrCreate(name);
           // True only in the call that created the object, because getCreated() clears the flag
           // on first read.
           return reference.getCreated();
        }

        /** Should never be called outside getOrCreate */
        private EngineReference (@KeyField (fieldName = "m_engineName") String name)
        {
            m_engineName = name;
            // This constructor runs only when getOrCreateSingleResult creates a new object, so the
            // flag is true only for brand-new references.
            m_created = true;
        }

        /**
         * Provides a way to see if the item was new.
         * @return True if this is the initial creation of this managed object
         */
        private boolean getCreated()
        {
            // Read-and-clear: the first call returns true and every later call returns false. The
            // managed field keeps the cleared value.
            boolean value = m_created;
            m_created = false;
            return value;
        }


        /** Flag set to true only after creation. Once read, its false forever */
        private boolean m_created = false;

        /**
         * Name of the engine to replication artifacts
         */
        private final String m_engineName;
    }
}
