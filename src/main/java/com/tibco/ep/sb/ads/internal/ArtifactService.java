package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.CacheManager;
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
import com.streambase.sb.util.Util;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TIBCO StreamBase Artifact Distribution Service (ADS). Manages artifact notifiers, artifact
 * registrations, configured artifacts and the service discovery records used by artifact servers,
 * and waits for the artifacts required at engine or container startup.
 * <p>
 * Container methods work on the registrations whose operator names start with the container name
 * followed by a '.'.
 */
public class ArtifactService {
    public static final String SERVICE_NAME = "Artifact Distribution Service";
    /**
     * The poll interval of both startup waits. It is also the amount taken off the remaining time
     * on each pass.
     */
    private static final int SLEEP_INTERVAL_MS = 100;
    public static final String ARTIFACT_SERVICE_TYPE = "artifact";
    public static final String ARTIFACT_NODENAME_PROPERTY = "nodename";
    /**
     * Read once when the class loads, and shared by every instance.
     */
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");
    /**
     * Used when no engine state exists and as the initial timeout of every new engine state.
     */
    private static final long DEFAULT_ARTIFACT_WAIT_TIMEOUT_MILLISECONDS = 20 * 1000;  // 20 seconds in milliseconds
    private static final String CANNOT_CREATE_CONTAINER_SERVICE_MESSAGE = "Unable to create artifact service discovery record for ";
    static final String NO_CONTACT_WITH_ARTIFACT_SERVER = "An artifact server did not contact this node to retrieve the list of artifacts needed by this fragment. If this fragment expected to receive its artifacts from an artifact server then this might be the reason for the fragment start up failure.";
    /** The last time an artifact service client requested the models that are needed by this run time */
    public static final String SERVICE_PROPERTY_NAME = "Last Model Request Time";
    /** The date format for the service property defined in {@link #SERVICE_PROPERTY_NAME} */
    private static final String SERVICE_PROPERTY_DATE_FORMAT = "yyyy-MM-dd'T'HH_mm_ss.SSS";
    private final String m_engineName;
    private String m_engineServiceName;

    /**
     * Create an ArtifactService instance for the current engine.
     * @return A new ArtifactService instance associated with the current engine.
     */
    public static ArtifactService getArtifactService() {
        return new ArtifactService();
    }

    /**
     * Return a string containing the cause list that is associated with an exception.
     * @param e The exception.
     * @return A string visually representing the cause list associated with an exception.
     */
    public static String getExceptionCauseString(Exception e) {
        // A null message is appended as "null". For an exception with message "m" whose cause is
        // an IOException with message "x", the result is "m Caused by: java.io.IOException: x."
        StringBuilder sb = new StringBuilder();
        sb.append(e.getMessage());
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            sb.append(" Caused by: ");
            sb.append(cause.toString());
            sb.append(".");
        }
        return sb.toString();
    }

    /**
     * Create an ArtifactService instance.
     */
    private ArtifactService() {
        m_engineName = System.getProperty("com.kabira.platform.engine.name");
        // The service name starts with the engine name until setEngineSectionOfServiceName changes
        // it.
        m_engineServiceName = m_engineName;
    }

    /**
     * This method must be called in the context of an open transaction.
     * @throws ArtifactException
     */
    void initialize() throws ArtifactException {
        // The cache directory is created before the engine state. A failure there is wrapped as an
        // ArtifactException, and no engine state is created.
        try {
            // Make sure that the artifact directory exists
            new ArtifactCacheDirectory(Paths.get(getArtifactCacheDirectory())).createArtifactDirectory();
        } catch (IOException e) {
            throw new ArtifactException(getExceptionCauseString(e), e);
        }
        EngineState.initialize(m_engineName);
    }

    /**
     * Return whether the artifact service has started for this engine.
     * This method must be called in the context of an open transaction.
     * @return true if the engine state exists and is marked as started else false.
     */
    boolean isStarted() {
        EngineState state = EngineState.get(m_engineName);
        return state != null && state.isStarted();
    }

    /**
     * Register an artifact notifier for an operator and artifact type.
     * This method must be called in the context of an open transaction.
     * @param operatorName Name of the operator
     * @param artifactType Artifact type
     * @param notifier the artifact notifier
     * @return The previously installed artifact notifier or null if no artifact notifier was previously installed.
     */
    public ArtifactNotifier registerArtifactNotifier(String operatorName, String artifactType, ArtifactNotifier notifier) {
        // Uses the engine name read from the system property when the class loaded, not the
        // instance field.
        return this.registerArtifactNotifier(ENGINE_NAME,operatorName,artifactType,notifier);
    }

    /**
     * Register an artifact notifier for an operator and artifact type.
     * It can be called to specify an engine name other than the default
     * to which the artifact notifier will be associated.
     * This method must be called in the context of an open transaction.
     * @param engineName Name of the engine to which the notifier will belong
     * @param operatorName Name of the operator
     * @param artifactType Artifact type
     * @param notifier the artifact notifier
     * @return The previously installed artifact notifier or null if no artifact notifier was previously installed.
     */
    ArtifactNotifier registerArtifactNotifier(String engineName, String operatorName, String artifactType, ArtifactNotifier notifier) {
        logger.debug("Operator {} registered artifact notifier {} for artifact type={}.",operatorName,(notifier == null ? "null" : notifier.getClass().getName()),artifactType);

        // Registering again for the same operator and type replaces the previous notifier, which
        // is returned. A null notifier is stored as given.
        ArtifactNotifierRegistration reg = ArtifactNotifierRegistration.getOrCreate(engineName,operatorName,artifactType);
        ArtifactNotifier oldNotifier = reg.getNotifier();
        reg.setNotifier(notifier);
        return oldNotifier;
    }

    /**
     * Unregister the artifact notifier installed for an operator and artifact type.
     * This method must be called in the context of an open transaction.
     * @param operatorName Name of the operator
     * @param artifactType Artifact type
     * @return The artifact notifier installed for the operator and artifact type. Returns null if no artifact notifier was installed.
     */
    public ArtifactNotifier unregisterArtifactNotifier(String operatorName, String artifactType) {
        return this.unregisterArtifactNotifier(m_engineName,operatorName,artifactType);
    }

    /**
     * Unregister the artifact notifier installed for an operator and artifact type.
     * It can be called to specify an engine name other than the default
     * to which the artifact notifier is associated.
     * This method must be called in the context of an open transaction.
     * @param engineName Name of the engine to which the notifier belongs
     * @param operatorName Name of the operator
     * @param artifactType Artifact type
     * @return The artifact notifier installed for the operator and artifact type. Returns null if no artifact notifier was installed.
     */
    ArtifactNotifier unregisterArtifactNotifier(String engineName, String operatorName, String artifactType) {
        logger.debug("Operator {} unregistered artifact notifier for artifact type {}.",operatorName,artifactType);

        ArtifactNotifier notifier = null;
        ArtifactNotifierRegistration reg = ArtifactNotifierRegistration.get(engineName,operatorName,artifactType,LockMode.WRITELOCK);
        // Write locked because the registration may be deleted. A registration already deleted in
        // this transaction is left alone, and null is returned.
        if (reg != null && !ManagedObject.isEmpty(reg)) {
            notifier = reg.getNotifier();
            ManagedObject.delete(reg);
        }
        return notifier;
    }

    /**
     * Get the artifact notifier installed for an operator and artifact type.
     * This method must be called in the context of an open transaction.
     * @param operatorName Name of the operator
     * @param artifactType Artifact type
     * @return The registered artifact notifier or null if no artifact notifier was registered.
     */
    public ArtifactNotifier getArtifactNotifier(String operatorName, String artifactType) {
        ArtifactNotifier notifier = null;
        ArtifactNotifierRegistration reg = ArtifactNotifierRegistration.get(m_engineName,operatorName,artifactType,LockMode.READLOCK);
        if (reg != null) {
            notifier = reg.getNotifier();
        }
        return notifier;
    }

    /**
     * Cancel an artifact notifier registration.
     * This method must be called in the context of an open transaction.
     * @param notifierReg Artifact notifier registration.
     */
    void cancelNotifierRegistration(ArtifactNotifierRegistration notifierReg) {
        // Null and already deleted registrations are ignored, so repeated cancellation does no
        // harm.
        if (notifierReg != null && !ManagedObject.isEmpty(notifierReg)) {
            ManagedObject.delete(notifierReg);
        }
    }

    /**
     * Register to receive an artifact.
     * This method must be called in the context of an open transaction.
     * @param operatorName Name of the operator
     * @param artifactDescriptor the artifact descriptor that specifies which artifact to get
     * @throws ArtifactException if the type, name or version is not set or if this operator did not install an artifact notifier
     */
    public void registerForArtifact(String operatorName, ArtifactDescriptor artifactDescriptor) throws ArtifactException {
        String type = artifactDescriptor.getType();
        String name = artifactDescriptor.getName();
        String version = artifactDescriptor.getVersion();

        if (type == null || type.length() == 0) {
            throw new ArtifactException("The type attribute must be set to a non-empty value when registering for an artifact.");
        }

        if (name == null || name.length() == 0) {
            throw new ArtifactException("The name attribute must be set to a non-empty value when registering for an artifact.");
        }

        // The version may be empty; only null is rejected. Type and name must also be non-empty.
        if (version == null) {
            throw new ArtifactException("The version attribute cannot be null registering for an artifact.");
        }

        // The operator must have installed a notifier for this type before registering. Otherwise
        // nothing would receive the artifact.
        ArtifactNotifierRegistration notifierReg = ArtifactNotifierRegistration.get(m_engineName,operatorName,type,LockMode.READLOCK);
        if (notifierReg == null) {
            throw new ArtifactException("Operator " + operatorName +
                    " does not have an artifact notifier installed for artifact type " + artifactDescriptor.getType());
        }

        // Before the engine has started, a registration created by the administrator for the
        // same artifact name and version takes precedence over the operator's registration

        EngineState engineState = EngineState.get(ENGINE_NAME);
        boolean isStarted = engineState != null && engineState.isStarted();
        OverriddenRegistration override = OverriddenRegistration.get(m_engineName,operatorName,type);
        // An administrator override blocks this registration only before the engine has started,
        // and only when both the artifact name and version equal the override's. A different
        // version, or a started engine, lets the operator registration through.
        if (isStarted || override == null || !name.equals(override.getArtifactName()) || !version.equals(override.getArtifactVersion())) {
            logger.debug("Operator {} registered for artifact [type={},name={},version={}]",operatorName,type,name,version);

            ArtifactRegistration reg = ArtifactRegistration.getOrCreate(m_engineName,operatorName,artifactDescriptor);
            reg.getCreatedFlag();
            reg.setRequiredAtStartup(artifactDescriptor.getRequiredAtStartup());
            reg.setCreator(ArtifactRegistration.Creator.OPERATOR);
            // Every call puts the registration back into PENDING, including one that already
            // existed and was ACTIVE, so it is applied again.
            reg.setState(ArtifactRegistration.State.PENDING,"");
            if (reg.getRequiredAtStartup()) {
                logger.debug("Engine startup will wait for artifact [type={},name={},version={}] to be delivered to operator {}",type,name,version,operatorName);
                // Only registrations required at startup get a wait sprite. The startup waits poll
                // for these sprites.
                ArtifactWaitSprite.create(reg);
            }

            // After startup there is no batch apply step, so the request must be made here. Before
            // startup, artifactWait applies the registration.
            if (isStarted) {
                // The engine has already started, so request the artifact right away
                logger.debug("Fragment has already started so process the request for artifact [type={},name={},version={}] immediately.", type,name,version);
                EngineArtifactRequester.getOrCreate(ENGINE_NAME, LockMode.READLOCK).requestArtifact(reg);
            }
        } else {
            logger.info(MessageFormat.format("Operator {0} not registered for artifact type={1},name={2},version={3}. Registration created by administrator takes precedence.",operatorName,type,name,version));
        }
    }

    /**
     * Unregister for an artifact.
     * This method must be called in the context of an open transaction.
     * @param operatorName Name of the operator
     * @param artifactDescriptor the artifact descriptor that specifies which artifact to get
     */
    public void unregisterForArtifact(String operatorName, ArtifactDescriptor artifactDescriptor) {
        // Use a write lock since the registration is going to be deleted
        ArtifactRegistration reg = ArtifactRegistration.get(m_engineName,operatorName,artifactDescriptor,LockMode.WRITELOCK);
        cancelRegistration(reg);

    }

    /**
     * Unregister for an artifact type.
     * This method must be called in the context of an open transaction.
     * @param operatorName Name of the operator
     * @param artifactType the artifact type
     */
    void unregisterForArtifactType(String operatorName, String artifactType) {
        // Use a write lock since registrations will be deleted
        for (ArtifactRegistration reg: ArtifactRegistration.getForOperatorAndType(operatorName,artifactType,LockMode.WRITELOCK)) {
            cancelRegistration(reg);
        }
    }

    /**
     * Cancel an artifact registration.
     * This method must be called in the context of an open transaction.
     * @param reg Artifact registration.
     */
    void cancelRegistration(ArtifactRegistration reg) {
        if (reg != null && !ManagedObject.isEmpty(reg)) {
            logger.debug("Operator {} cancelled registration for artifact [type={},name={},version={}]",reg.getOperatorName(),reg.getArtifactType(),reg.getArtifactName(),reg.getActiveVersion());

            // The wait sprite is removed before the registration is deleted, so startup waits stop
            // counting it and it is never left behind.
            ArtifactWaitSprite.delete(reg);
            ManagedObject.delete(reg);

        }
    }

    /**
     * Get the artifact registration for the specified parameters.
     * This method must be called in the context of an open transaction.
     * @param operatorName Name of the operator.
     * @param artifactDescriptor the artifact descriptor that specifies which artifacts to get
     * @return The ArtifactRegistration instance, null if none exist.
     */
    public ArtifactRegistration getArtifactRegistration(String operatorName, ArtifactDescriptor artifactDescriptor) {
        return ArtifactRegistration.get(m_engineName,operatorName,artifactDescriptor,LockMode.READLOCK);
    }

    /**
     * Calculate the checksum of an artifact.
     * This method must be called in the context of an open transaction.
     * @param resourcePath The resource path to the artifact.
     * @param inputStream The input stream over which to calculate the checksum.
     * @return The checksum of an artifact.
     * @throws ArtifactException
     */
    public String calculateChecksum(String resourcePath, InputStream inputStream) throws ArtifactException {
        return ArtifactFile.calculateChecksum(resourcePath,inputStream);
    }

    /**
     * Set the node pattern that will be used for replicating artifacts.
     * This method must be called in the context of an open transaction.
     * @param nodePattern The node pattern that will be used for replicating artifacts.
     */
    public void setReplicationNodePattern(String nodePattern) {
        ArtifactReplication.get().setReplicationNodePattern(nodePattern);
    }

    /**
     * Get the node pattern that is used for replicating artifacts.  This method must be called in the context of an open transaction.
     * @return The node pattern that is used for replicating artifacts.
     */
    public String getReplicationNodePattern() {
        return ArtifactReplication.get().getReplicationNodePattern();
    }

    /**
     * Get the default node pattern that is used for replicating artifacts.  This method must be called in the context of an open transaction.
     * @return The default node pattern that is used for replicating artifacts.
     */
    public String getDefaultReplicationNodePattern() {
        return ArtifactReplication.get().getDefaultReplicationNodePattern();
    }

    /**
     * Set the current directory used to hold cached artifacts.  This method must be called in the context of an open transaction.
     * @param artifactCacheDirectory The directory used to hold cached artifacts.
     */
    public void setArtifactCacheDirectory(String artifactCacheDirectory) {
        ServiceProperties.getOrCreate(LockMode.WRITELOCK).setArtifactCacheDirectory(artifactCacheDirectory);
    }

    /**
     * Get the current directory used to hold cached artifacts.  This method must be called in the context of an open transaction.
     * @return The directory used to hold cached artifacts.
     */
    public String getArtifactCacheDirectory() {
        return ServiceProperties.getOrCreate(LockMode.READLOCK).getArtifactCacheDirectory();
    }

    /**
     * Get the default directory used to hold cached artifacts.  This method must be called in the context of an open transaction.
     * @return The directory used to hold cached artifacts.
     */
    public String getDefaultArtifactCacheDirectory() {
        return ArtifactCacheDirectory.getDefaultArtifactCacheDirectory();
    }

    /**
     * Audit the artifact cache directory.
     * @param artifactCacheDirectory The directory used to hold cached artifacts.
     * @throws ArtifactException Thrown if the audit fails.
     */
    public void auditArtifactCacheDirectory(String artifactCacheDirectory) throws ArtifactException {
        new ArtifactCacheDirectory(Paths.get(artifactCacheDirectory)).auditArtifactCacheDirectory();
    }

    /**
     * Set the number of replicas nodes to try before failing a resource replication.  This method must be called in the context of an open transaction.
     * @param numberOfReplicaNodes The number of replicas nodes to try before failing a resource replication.
     */
    public void setNumberOfReplicaNodes(long numberOfReplicaNodes) {
        ArtifactReplication.get().setNumberOfReplicaNodes(numberOfReplicaNodes);
    }

    /**
     * Get the maximum number of replicas nodes to try before throwing an exception.  This method must be called in the context of an open transaction.
     * @return the maximum number of replicas nodes to try before throwing an exception.
     */
    public long getNumberOfReplicaNodes() {
        return ArtifactReplication.get().getNumberOfReplicaNodes();
    }

    /**
     * Get default the maximum number of replicas nodes to try before throwing an exception.  This method must be called in the context of an open transaction.
     * @return the default maximum number of replicas nodes to try before throwing an exception.
     */
    public long getDefaultNumberOfReplicaNodes() {
        return ArtifactReplication.get().getDefaultNumberOfReplicaNodes();
    }

    /**
     * Wait until the artifact service is ready.  If the artifact service is not ready by
     * the time the timeout expires, an exception is thrown.
     * @param waitDuration Amount of time to wait in units of <code>unit.</code>
     * @param unit Time unit in which to interpret <code>waitDuration</code>.
     * @throws ArtifactException Thrown if the timeout expires and the artifact service is not ready.
     */
    public void artifactWait(long waitDuration, TimeUnit unit) throws ArtifactException {
        artifactWait(waitDuration,unit,false);
    }

    /**
     * Wait until the artifact service is ready.  If the artifact service is not ready by
     * the time the timeout expires, an exception is thrown.
     * @param waitDuration Amount of time to wait in units of <code>unit.</code>
     * @param unit Time unit in which to interpret <code>waitDuration</code>.
     * @param waitForConfiguredArtifacts If true, also wait for the configured artifacts registered by
     *  operators that are not required at startup.
     * @throws ArtifactException Thrown if the timeout expires and the artifact service is not ready.
     */
    public void artifactWait(long waitDuration, TimeUnit unit, boolean waitForConfiguredArtifacts) throws ArtifactException {

        // The engine state must hold the caller's timeout before anything else, since the
        // container waits read it through getEngineArtifactWaitTimeout.
        initializeEngineState(waitDuration,unit);

        // An engine with no artifact notifier is still marked started, but no discovery record is
        // published and nothing is waited for.
        if (!engineUsesArtifacts()) {
            logger.debug("Fragment does not use artifacts.");
            setADSStarted();
             return;
        }

        // Replication is set up before the configured artifacts are loaded and the registrations
        // are applied.
        if (m_replicationEnabled) {
            ArtifactReplication.initializeAndWait(waitDuration,unit);
        }

        // Load any artifacts defined for this engine by a configuration.  Load
        // failures are only logged.
        loadConfiguredArtifacts();

        // Marked started before the registrations are read. From here on registerForArtifact
        // ignores administrator overrides and requests each new registration right away, so
        // registrations made during the wait are not missed.
        setADSStarted();

        // The array is read in its own transaction with NOLOCK. The apply steps below each open a
        // separate transaction per registration.
        ArtifactRegistration[] engineRegistrations = getEngineRegistrations();

        // Apply the operator registrations first, then the administrator registrations
        for (ArtifactRegistration reg: engineRegistrations) {
            applyOperatorRegistration(reg,waitForConfiguredArtifacts);
        }
        for (ArtifactRegistration reg: engineRegistrations) {
            applyAdministratorRegistration(reg);
        }

        // Publish the service discovery record now that the applicable artifact requests have been fired off.
        publishServiceDiscoveryRecord();

        Date artifactWaitStartTime = new Date();
        // For example, 20 SECONDS becomes 20000 ms, and each pass below subtracts 100.
        long waitDurationMilliseconds = TimeUnit.MILLISECONDS.convert(waitDuration, unit);
        for (;;) {
            if (!missingArtifacts()) {
                logger.debug("Done waiting for 'required at startup' artifacts");
                break;
            }

            try {
                Thread.sleep(SLEEP_INTERVAL_MS);
                waitDurationMilliseconds -= SLEEP_INTERVAL_MS;
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout does, and the thread keeps its status.
                Thread.currentThread().interrupt();
                waitDurationMilliseconds = 0;
            }

            // The discovery record is removed before failing, so artifact servers no longer find a
            // fragment that has given up waiting.
            if (waitDurationMilliseconds <= 0) {
                // Remove the service discovery record before failing the wait
                removeServiceDiscoveryRecord();

                logStartupFailure(artifactWaitStartTime);

                // The message reports the full requested timeout in milliseconds, not the time
                // remaining.
                throw new ArtifactException(getMissingArtifactsMessage(TimeUnit.MILLISECONDS.convert(waitDuration, unit)));
            }
        }
    }

    /**
     * Set the ADS state for this engine to started.
     */
    private void setADSStarted() {
        new Transaction() {

            protected void run() throws Rollback {
                EngineState.getOrCreate(m_engineName).setStarted(true);
            }
        }.execute();
    }

    /**
     * Log a startup failure due to a missing artifact server contact
     * @param artifactStartTime The time the wait for artifacts started
     */
    private void logStartupFailure(Date artifactStartTime) {

        Transaction trans = new Transaction("ArtifactService.logStartupFailure") {

            @Override
            protected void run() throws Rollback {
                CommandActivity commandActivity = CommandActivity.get();
                try {
                    // No warning is logged when no CommandActivity exists. One is logged when no
                    // DISPLAY_REQUIRED command was seen after the wait began.
                    if (commandActivity != null && !commandActivity.hasActivityAfter(CommandActivity.Command.DISPLAY_REQUIRED, artifactStartTime)) {
                        logger.warn(NO_CONTACT_WITH_ARTIFACT_SERVER);
                    }
                } catch (ArtifactException e) {
                    logger.info("Unable to determine if an artifact server contacted the node",e);

                }

            }
        };
        // Runs with READ_COMMITTED_SNAPSHOT isolation, since it only reads the command activity.
        trans.execute(new Transaction.Properties(Transaction.IsolationLevel.READ_COMMITTED_SNAPSHOT));


    }

    /**
     * Create and initialize the engine state.
     * @param waitDuration Amount of time to wait in units of <code>unit.</code>
     * @param unit Time unit in which to interpret <code>waitDuration</code>.
     */
    public void initializeEngineState(long waitDuration, TimeUnit unit) {
        new Transaction("ArtifactService.initializeEngineState") {

            @Override
            protected void run() throws Rollback {
                EngineState engineState = EngineState.getOrCreate(m_engineName);
                engineState.setArtifactWaitTimeoutMilliseconds(waitDuration, unit);
            }
        }.execute();
    }

    /**
     * Wait until the artifact service is ready to for the container.  If the artifact service is not ready by
     * the time the timeout expires, an exception is thrown.
     * This method must not be called in the context of an open transaction.
     * @param containerName Container name
     * @throws ArtifactException Thrown if the timeout expires and the artifact service is not ready.
     */
    public void containerArtifactWait(final String containerName) throws ArtifactException {

        // This method opens its own transactions and sleeps between polls, so it must not run
        // inside a caller's transaction.
        assert !Transaction.isActive();

        // Nothing to wait for unless an operator of the container installed an artifact notifier
        if (!containerUsesArtifacts(m_engineName,containerName)) {
            return;
        }

        if (m_replicationEnabled) {
            new Transaction("Create file replication delta notifier") {

                @Override
                protected void run() throws Rollback {
                    ArtifactReplication.get().createDeltaNotifier();
                }
            }.execute();
        }

        long waitTimeoutMilliseconds = new Transaction("Request artifacts for container " + containerName) {

            // run may only throw Rollback, so an ArtifactException is stored in a field and
            // rethrown here, after the transaction has finished.
            long requestArtifacts() throws ArtifactException {
                execute();
                if (m_exception != null) {
                    throw m_exception;
                }
                return m_artifactWaitTimeoutMilliseconds;
            }

            @Override
            protected void run() throws Rollback {
                // Cleared at the start of run so that only the outcome of the last execution of
                // run is reported.
                m_exception = null;
                try {

                    if (m_replicationEnabled) {
                        ArtifactReplication.get().initialize(m_engineName);
                    }
                    containerRequestArtifacts(m_engineName,containerName);
                    // The timeout is read in the same transaction that requests the artifacts. An
                    // engine without an engine state waits the 20000 ms default.
                    m_artifactWaitTimeoutMilliseconds = getEngineArtifactWaitTimeout(m_engineName);

                } catch (ArtifactException e) {
                    m_exception = e;
                }
            }

            ArtifactException m_exception = null;
            long m_artifactWaitTimeoutMilliseconds;
        }.requestArtifacts();

        long remainingTimeMilliseconds = waitTimeoutMilliseconds;
        for(;;) {
            if (!containerMissingArtifacts(m_engineName, containerName)) {
                logger.debug("No artifacts to wait for for container " + containerName);
                break;
            }

            try {
                Thread.sleep(SLEEP_INTERVAL_MS);
                remainingTimeMilliseconds -= SLEEP_INTERVAL_MS;
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout does, and the thread keeps its status.
                Thread.currentThread().interrupt();
                remainingTimeMilliseconds = 0;
            }

            // The wait is counted in 100 ms sleep steps, not by the clock. Time spent in the
            // polling transactions is not counted. With the 20000 ms default this allows 200
            // sleeps.
            if (remainingTimeMilliseconds <= 0) {
                // Clean up the container's service discovery record and registrations, then fail
                new Transaction("Handle artifact wait timeout for container " + containerName) {

                    // The exception is thrown only after execute returns, so the cleanup done in
                    // run is committed before the caller sees the failure.
                    String handleWaitTimeout() throws ArtifactException {
                        execute();
                        throw new ArtifactException(m_errorMessage);
                    }

                    @Override
                    protected void run() throws Rollback {
                        // The message is built before the cleanup because the cleanup cancels the
                        // container's registrations, and that deletes the wait sprites the message
                        // lists.
                        m_errorMessage = containerMissingArtifactsMessage(m_engineName,containerName,waitTimeoutMilliseconds);
                        containerCleanupActiveTransaction(m_engineName,containerName);
                    }

                    String m_errorMessage;
               }.handleWaitTimeout();
            }
        }
    }

    /**
     * Signal the artifact service to request artifacts for the given engines and container.
     * @param containerName The name of the container
     * @param engineNames The names of the engines
     * @throws ArtifactException If an artifact service error occurred.
     */
    public void containerRequestArtifacts(String containerName, String[] engineNames) throws ArtifactException {
        // Engines whose operators in this container installed no notifier are skipped entirely,
        // including replication setup.
        for (String engineName: engineNames) {

            if (containerUsesArtifacts(engineName, containerName)) {

                if (m_replicationEnabled) {
                    ArtifactReplication.get().initialize(engineName);
                }
                containerRequestArtifacts(engineName, containerName);
            }
        }
    }

    /**
     * Signal the artifact service to request artifacts for the given engine and container.
     * @param engineName The name of the engine
     * @param containerName The name of the container
     * @throws ArtifactException If an artifact service error occurred.
     */
    private void containerRequestArtifacts(String engineName, String containerName) throws ArtifactException {
        String serviceName = containerGetServiceName(engineName,containerName);
        try {
            // Any existing record under this name is removed first, and removal errors are
            // ignored, so the add starts from no record.
            removeServiceDiscoveryRecord(serviceName);
            HashMap<String,String> properties = new HashMap<String,String>();
            properties.put(ARTIFACT_NODENAME_PROPERTY, System.getProperty("com.kabira.platform.node.name"));
            new Publish().add(serviceName, ARTIFACT_SERVICE_TYPE, Optional.empty(),Optional.of(properties));

            // Update the node property to signal that there are new models
            // that have been requested by a client
            SimpleDateFormat dateFormat = new SimpleDateFormat(SERVICE_PROPERTY_DATE_FORMAT);
            // The node property is changed to the current time so artifact servers can see that a
            // client needs models. The same property is set by updateModelRequestTimeProperty.
            new Publish().setProperty(NODE_NAME, SERVICE_PROPERTY_NAME, dateFormat.format(new Date()));
            logger.debug("Updated the node's {} service property to signal that container {} might need artifacts from an artifact server",SERVICE_PROPERTY_NAME,containerName);
        } catch (DiscoveryException e) {
            throw new ArtifactException(CANNOT_CREATE_CONTAINER_SERVICE_MESSAGE + serviceName + ": " + e.getMessage(),e);
        }

        // The container state is created here so that engineCleanup can find the container later
        // through ByEngineName.
        ContainerState.getOrCreate(engineName, containerName);
        ArtifactRegistration[] registrations = containerRegistrations(engineName,containerName);
        // Apply the operator registrations first, then the administrator registrations
        for (ArtifactRegistration reg: registrations) {
            // Operator registrations are applied in a first pass and administrator registrations
            // in a second.
            if (reg.getCreator() == ArtifactRegistration.Creator.OPERATOR) {
                applyRegistrationInTransaction(reg);
            }
        }
        for (ArtifactRegistration reg: registrations) {
           if (reg.getCreator() == ArtifactRegistration.Creator.ADMINISTRATOR) {
                applyRegistrationInTransaction(reg);
            }
        }
    }

    /**
     * An engine with no state uses the 20000 ms default.
     */
    private long getEngineArtifactWaitTimeout(String engineName) {
        EngineState engineState = EngineState.get(engineName);
        return (engineState == null ? DEFAULT_ARTIFACT_WAIT_TIMEOUT_MILLISECONDS : engineState.getArtifactWaitTimeoutMilliseconds() );
    }

    private ArtifactRegistration[] containerRegistrations(String engineName, String containerName) {
        List<ArtifactRegistration> registrations = new ArrayList<ArtifactRegistration>();
        for (ArtifactRegistration reg: ArtifactRegistration.getForEngine(engineName, LockMode.READLOCK)) {
            if (containerMatch(containerName,reg.getOperatorName())) {
                registrations.add(reg);
            }
        }
        return registrations.toArray(new ArtifactRegistration[]{});
    }

    private boolean containerMatch(String containerName, String operatorName) {
        // The dot stops one container from matching another whose name it prefixes. For container
        // "c1", operator "c1.op" matches, while "c10.op" and "c1" alone do not.
        return operatorName.startsWith(containerName + ".");
    }

    private void removeServiceDiscoveryRecord(String serviceName) {
        try {
            new Publish().remove(serviceName);
        } catch (DiscoveryException e) {
            // Do nothing in this case.
        }
    }

    /**
     * Check if all of the artifacts required by the specified container are available
     * @param containerName Container name
     * @param engineNames The name of the engines
     * @param elapsedWaitTimeMilliseconds Total amount of time spent waiting for all artifacts for all specified containers.
     * @throws ArtifactException an artifact exception was reported while waiting for the required artifact(s)
     * @return true if no artifacts are required by containers, else false
     */
    public boolean containerPollRequiredArtifacts(String containerName, String[] engineNames, long elapsedWaitTimeMilliseconds) throws ArtifactException {

        int missingCount = 0;
        List<String> timeoutMessages = new ArrayList<String>();
        for (String engineName: engineNames) {
            long maximumWaitTimeMilliseconds = getEngineArtifactWaitTimeout(engineName);
            if (ArtifactWaitSprite.spritesExist(engineName,containerName)) {
                missingCount++;
                // Each engine is measured against its own timeout. An engine that still has
                // sprites but is within its timeout only counts as missing.
                if (elapsedWaitTimeMilliseconds >= maximumWaitTimeMilliseconds) {
                    timeoutMessages.add(containerMissingArtifactsMessage(engineName,containerName,maximumWaitTimeMilliseconds));
                }
            }
        }

        // If any engine has timed out, one exception carries the messages of all engines that
        // timed out.
        if (timeoutMessages.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Timeout waiting for the artifacts required for container startup");
            sb.append(". ");
            for (String errorMessage: timeoutMessages) {
                sb.append(errorMessage);
                sb.append(". ");
            }
            throw new ArtifactException(sb.toString());
        }

        // Returns true only when no listed engine has outstanding wait sprites. An empty engine
        // list returns true.
        return (missingCount == 0);
    }

    /**
     * Cleanup all aspects of the Artifact Distribution Service that are
     * associated with this engine for this container.
     *
     * @param containerName Container name
     */
    public void containerCleanup(String containerName) {
        containerCleanup(m_engineName,containerName);
    }

    /**
     * Cleanup all aspects of the Artifact Distribution Service that are
     * associated with the specified engine for this container.
     * Opens a transaction if none is active.
     *
     * @param engineName Engine name
     * @param containerName Container name
     */
    public void containerCleanup(String engineName, String containerName) {
        // Joins the caller's transaction if there is one. Otherwise it opens its own.
        if (Transaction.isActive()) {
            containerCleanupActiveTransaction(engineName,containerName);
        } else {
            new Transaction("containerCleanup(" + containerName + ")") {
                @Override
                protected void run() throws Rollback {
                    containerCleanupActiveTransaction(engineName,containerName);
                }
            }.execute();
        }
    }

    /**
     * Cleanup all aspects of the Artifact Distribution Service that are
     * associated with the specified engines for this container.
     * This method must be called in the context of an open transaction.
     *
     * @param containerName Container name
     * @param engineNames Engine names
     */
    public void containerCleanup(String containerName, String[] engineNames) {
        // Opens no transaction. The caller must already be inside one.
        for (String engineName: engineNames) {
            containerCleanupActiveTransaction(engineName,containerName);
        }
    }

    /**
     * Cleanup all aspects of the Artifact Distribution Service that are
     * associated with the specified engine for this container.
     * This method must be called in the context of an open transaction.
     * @param engineName Engine name
     * @param containerName Container name
     */
    private void containerCleanupActiveTransaction(String engineName, String containerName) {
        try {
            // A missing record or a discovery failure is ignored, so cleanup still reaches the
            // registrations and the container state.
            new Publish().remove(containerGetServiceName(engineName,containerName));
        } catch (DiscoveryException e) {
            // Do nothing in this case.
        }

        registrationCleanup(engineName,containerName);

        // getOrCreate followed by delete means no container state remains afterwards, whether or
        // not one existed before.
        ContainerState containerState = ContainerState.getOrCreate(engineName, containerName);
        if (containerState != null && !ManagedObject.isEmpty(containerState)) {
            ManagedObject.delete(containerState);
        }

    }

    /**
     * Get the artifact service discovery record service name that can be used to find
     * the artifact server for a container on a node.
     * @param engineName Engine name
     * @param containerName Container name
     * @return The artifact server discovery record service name that can be used to find
     *         the artifact server for a container on a node.
     */
    public String containerGetServiceName(String engineName, String containerName) {
        return containerGetServiceName(NODE_NAME,engineName,containerName);
    }

    /**
     * Get the artifact service discovery record service name that can be used to find
     * the artifact server for a container on a node.
     * @param nodeName Node name
     * @param engineName Engine name
     * @param containerName Container name
     * @return The artifact server discovery record service name that can be used to find
     *         the artifact server for a container on a node.
     */
    String containerGetServiceName(String nodeName, String engineName, String containerName) {
        String serviceName;
        String defaultServiceName = buildContainerServiceName(containerName,engineName,nodeName);
        // Service names are kept to at most 255 characters. A name within the limit is used as
        // built, so short names on every node stay readable and never depend on the hash.
        if (defaultServiceName.length() <= 255) {
            serviceName = defaultServiceName;
        } else {
            serviceName = defaultServiceName;
            try {
                // The service name must be shortened.  The engine name is hashed first, then the node name and finally the container name.
                String containerNamePart = containerName;
                String engineNamePart = engineName;
                String nodeNamePart = nodeName;

                // Parts are shortened in a fixed order: engine first, then node, then container.
                // Each later part is hashed only if the name is still over 255 after the earlier
                // step, so a reader of the name should expect any combination of hashed and plain
                // parts.
                String engineNameHash = getHashOfName(engineName);
                // A part is replaced by its hash only when the hash is shorter than the part, so
                // shortening never makes a part longer.
                if (engineName.length() > engineNameHash.length()) {
                    engineNamePart = engineNameHash;
                    serviceName = buildContainerServiceName(containerNamePart,engineNamePart,nodeNamePart);
                }
                // The node part is hashed only if hashing the engine part was not enough, or was
                // skipped because the engine name was already shorter than its hash.
                if (serviceName.length() > 255) {
                    String nodeNameHash = getHashOfName(nodeName);
                    if (nodeName.length() > nodeNameHash.length()) {
                        nodeNamePart = nodeNameHash;
                        serviceName = buildContainerServiceName(containerNamePart,engineNamePart,nodeNamePart);
                    }
                }
                // The container part is hashed last, so it stays readable whenever hashing the
                // engine and node parts is enough.
                if (serviceName.length() > 255) {

                    // At this point the service name is still too long so shorten
                    // the container name.
                    String containerNameHash = getHashOfName(containerName);
                    if (containerName.length() > containerNameHash.length()) {
                        containerNamePart = containerNameHash;
                        serviceName = buildContainerServiceName(containerNamePart,engineNamePart,nodeNamePart);
                    }
                }
                // This holds only as long as every part is either its hash or shorter than its
                // hash, which the three steps above ensure for every input.
                assert serviceName.length() <= 255;
            } catch (NoSuchAlgorithmException e) {
                // Without an MD5 digest the full name is returned, even though it is longer than
                // 255 characters.
                logger.warn("Unable to create an MD5 hash when trying to shorten the artifact service name.", e);
                serviceName = defaultServiceName;
            }
        }
        return serviceName;
    }

    /**
     * For container c1, engine e1 and node n1 this gives "artifact.c1.e1.n1".
     */
    private String buildContainerServiceName(String containerPart, String enginePart, String nodePart) {
        return ARTIFACT_SERVICE_TYPE + "." + containerPart + "." + enginePart + "." + nodePart;
    }

    /**
     * Determine if the specified container uses artifacts.
     * This method may be called in the context of an open transaction or outside
     * of a transaction.
     * @param engineName Engine name
     * @param containerName Container name
     * @return true if an operator of the container installed an artifact notifier, else false
     */
    public boolean containerUsesArtifacts(String engineName, String containerName) {
        // Opens a transaction only if none is active, so it works from either context.
        if (Transaction.isActive()) {
            return notifierRegistrationExists(engineName,containerName);
        } else {
            return new Transaction("Check if container users artifacts") {

                boolean m_usesArtifacts;

                boolean usesArtifacts() {
                    execute();
                    return m_usesArtifacts;
                }

            @Override
            protected void run() throws Rollback {
                m_usesArtifacts = notifierRegistrationExists(engineName,containerName);
            }
            }.usesArtifacts();
        }
    }

    private boolean notifierRegistrationExists(String engineName, String containerName) {
        // NOLOCK is enough because only existence is checked. The loop stops at the first matching
        // operator.
        for (ArtifactNotifierRegistration reg: ArtifactNotifierRegistration.getForEngine(engineName,LockMode.NOLOCK)) {
            if (containerMatch(containerName,reg.getOperatorName())) {
                return true;
            }
        }
        return false;
    }

    private String containerMissingArtifactsMessage(String engineName, String containerName, long artifactWaitTimeoutMilliseconds) {
        StringBuilder sb = new StringBuilder();
        sb.append("Artifacts required by container ");
        sb.append(containerName);
        sb.append(" on engine ");
        sb.append(engineName);
        sb.append(" were not received within ");
        sb.append(artifactWaitTimeoutMilliseconds);
        sb.append(" milliseconds. The missing artifacts are:");
        boolean firstEntry = true;
        // Only sprites of operators in this container are listed, separated by commas.
        for (ArtifactWaitSprite sprite: ArtifactWaitSprite.getForEngine(engineName)) {
            if (containerMatch(containerName,sprite.getOperatorName())) {
                if (!firstEntry) {
                    sb.append(", ");
                }
                firstEntry = false;
                sb.append(" artifact ");
                sb.append(sprite.getArtifactIdentifier());
                sb.append(" requested by operator ");
                sb.append(sprite.getOperatorName());
            }
        }
        return sb.toString();
    }

    public void testCleanup() {

        // Shutdown replication

        ArtifactReplication.shutdown();

        // Flush the cached Node objects of all remote active nodes
        for (String nodeName: ActiveNode.getAll()) {
            // Only cached objects of remote nodes are flushed. The local node is left alone.
            if (!nodeName.equals(NODE_NAME)) {
                Node remoteNode = Node.get(nodeName);
                if (remoteNode != null && !ManagedObject.isEmpty(remoteNode)) {
                    CacheManager.CacheFlusher.flush(remoteNode);
                }
            }
        }
    }

    private boolean missingArtifacts() {
        return new Transaction("Check for missing artifacts") {
            boolean m_missingArtifacts;

            public boolean missingArtifacts() {
                execute();
                return m_missingArtifacts;
            }

            @Override
            protected void run() throws Rollback {
                // A new transaction on each poll lets sprites deleted by other transactions become
                // visible to this loop.
                m_missingArtifacts = ArtifactWaitSprite.spritesExist(m_engineName);
            }
        }.missingArtifacts();
    }

    private boolean containerMissingArtifacts(String engineName, String containerName) {
        return new Transaction("Check for missing artifacts for container " + containerName) {
            boolean m_missingArtifacts;

            public boolean missingArtifacts() {
                execute();
                return m_missingArtifacts;
            }

            @Override
            protected void run() throws Rollback {
                m_missingArtifacts = ArtifactWaitSprite.spritesExist(engineName,containerName);
            }
        }.missingArtifacts();
    }

    /**
     * Load all artifacts defined for this engine by a configuration, each in its own transaction.
     */
    private void loadConfiguredArtifacts() {

        // The configured artifacts are read once, in a separate transaction, before any load
        // begins.
        ConfiguredArtifact[] configuredArtifacts = getConfiguredArtifacts();
        for (ConfiguredArtifact ca: configuredArtifacts) {
            // Each artifact is loaded in its own transaction, so the result of one load does not
            // depend on the others.
            new Transaction("Load configured artifact") {

                ConfiguredArtifact m_configuredArtifact;

                void doLoad(ConfiguredArtifact configuredArtifact) {
                    m_configuredArtifact = configuredArtifact;
                    execute();
                }

                @Override
                protected void run() throws Rollback {
                    loadConfiguredArtifact(m_configuredArtifact);

                }
            }.doLoad(ca);
        }
    }

    /**
     * Load the artifacts from the given configuration.
     */
    public void loadConfiguredArtifacts(
            final String configType, final String configName, final String configVersion) {
        new Transaction("Load configured artifacts ") {

            @Override
            protected void run() throws Rollback {
                for (ConfiguredArtifact ca: ManagedObject.extent(ConfiguredArtifact.class, LockMode.READLOCK)) {
                    // An artifact is loaded only when its configuration type, name and version all
                    // match.
                    if (ca.getConfigurationType().equals(configType) &&
                            ca.getConfigurationName().equals(configName) &&
                            ca.getConfigurationVersion().equals(configVersion)) {
                        loadConfiguredArtifact(ca);
                    }
                }
            }

        }.execute();
    }

    /**
     * Load the artifact from the given configuration. Load errors are logged.
     */
    public void loadConfiguredArtifact(ConfiguredArtifact configuredArtifact) {

        String type = configuredArtifact.getArtifactType();
        String name = configuredArtifact.getArtifactName();
        String version = configuredArtifact.getArtifactVersion();

        String artifactId = ArtifactTarget.getArtifactId(type, name, version);
        logger.info(MessageFormat.format("Loading artifact {0} from configuration {1}:{2}:{3}", artifactId,
                configuredArtifact.getConfigurationType(),
                configuredArtifact.getConfigurationName(),
                configuredArtifact.getConfigurationVersion() ));

        ArtifactData artifactData = null;
        try {
            // Route the load of the configured artifact to the artifact's target node
            Node artifactNode = ArtifactTarget.getTargetNode(type, name, version);
            String tempFilePath = copyArtifactToNodeTempFile(artifactNode, configuredArtifact);
            logger.debug("Routing the load of configured artifact [{}] to node {}",artifactId,artifactNode.nodeName);
            artifactData = new ArtifactData(configuredArtifact,tempFilePath);
            String errorMessage = artifactNode.loadConfiguredArtifact(artifactData);
            assert errorMessage != null;
            // An empty string means the load succeeded; any other text is an error message. Load
            // errors are only logged, never thrown.
            if (errorMessage.length() > 0) {
                // There was an error loading the configured artifact. Just inform the user.
                logLoadError(artifactId, configuredArtifact, errorMessage);
            }
            logger.debug("Artifact load completed on node {}.  Error={}",artifactNode.nodeName,errorMessage);
        }
        catch (ResourceUnavailableException e) {
            logLoadError(artifactId, configuredArtifact, e.getMessage());
        }
        catch (ArtifactException e) {
            logLoadError(artifactId, configuredArtifact, e.getMessage());
        }
        finally {
            // The ArtifactData object is deleted on both success and failure, so it never outlives
            // this load.
            if (artifactData != null) {
                ManagedObject.delete(artifactData);
            }
        }
    }

    /**
     * Copy an artifact to a temporary file on the given node.
     * @param node The node that receives the temporary file
     * @param configuredArtifact The configured artifact whose resource is copied
     * @return The path of the temporary file on the node
     * @throws ArtifactException If the resource could not be copied
     */
    private String copyArtifactToNodeTempFile(Node node, ConfiguredArtifact configuredArtifact) throws ArtifactException {

        String type = configuredArtifact.getArtifactType();
        String name = configuredArtifact.getArtifactName();
        String version = configuredArtifact.getArtifactVersion();
        String resourcePath = configuredArtifact.getResourcePath();

        // The resource is read from the class path, and try-with-resources closes the stream on
        // every path out.
        try (InputStream dataStream = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (dataStream == null) {
                throw new IOException("resource not found");
            }
            String tempFilePath;
            // For the local node the resource is written to a local temporary file. For any other
            // node it is pushed to a temporary file on that node. Either way the returned path is
            // valid on the target node.
            if (NODE_NAME.equals(node.nodeName)) {
                ArtifactFile tempArtifactFile = ArtifactFile.createTempFile(dataStream);
                tempFilePath = tempArtifactFile.getArtifactFile();
                logger.debug("Data for configured artifact [type={},name={},version={}] copied from {} to temporary file {}",
                        type,name,version,resourcePath,tempFilePath);
            } else {
                logger.debug("Transferring data for configured artifact [type={},name={},version={}] from {} to node {}",
                        type,name,version,resourcePath,node.nodeName);
                RemoteArtifactFile remoteArtifactFile = new RemoteArtifactFile(type,name,version);
                tempFilePath = remoteArtifactFile.pushNewArtifactToTempFile(node,dataStream);
                logger.debug("Data for configured artifact copied to temporary file {} on node {}",tempFilePath,node.nodeName);
            }
            return tempFilePath;
        }
        catch (IOException e) {
            throw new ArtifactException(
                    MessageFormat.format(
                            "unable to copy resource {0} to node {1}: {2} ",
                            resourcePath, node.nodeName,e.getMessage())
                    );
        }
    }

    void logLoadError(
            String artifactId, ConfiguredArtifact configuredArtifact, String errorMessage) {
        logger.warn(MessageFormat.format("Could not load artifact {0} from configuration {1}:{2}:{3}: {4}",
                artifactId,
                configuredArtifact.getConfigurationType(),
                configuredArtifact.getConfigurationName(),
                configuredArtifact.getConfigurationVersion(),
                errorMessage));
    }

    /**
     * Remove the given configured artifact on its target node.
     */
    public void removeConfiguredArtifact(String artifactType, String artifactName, String artifactVersion) {
        String artifactId = ArtifactTarget.getArtifactId(artifactType, artifactName, artifactVersion);
        logger.debug("remove artifact loaded from configuration: " + artifactId);
        try {
            Node artifactNode = ArtifactTarget.getTargetNode(artifactType, artifactName, artifactVersion);
            artifactNode.removeConfiguredArtifact(artifactType, artifactName, artifactVersion);
        } catch (ResourceUnavailableException e) {
            // An unreachable target node is only logged, and the artifact is not removed.
            logger.info(MessageFormat.format("Could not remove artifact {0}: {1}",artifactId,e.getMessage()));
        }

    }

    private ConfiguredArtifact[] getConfiguredArtifacts() {
        return new Transaction("get configured artifacts") {
            ConfiguredArtifact[] m_configuredArtifacts;

            ConfiguredArtifact[] getConfiguredArtifacts() {
                execute();
                return m_configuredArtifacts;
            }

            @Override
            protected void run() throws Rollback {
                List<ConfiguredArtifact> artifacts = new ArrayList<ConfiguredArtifact>();
                for (ConfiguredArtifact ca: ConfiguredArtifact.getForEngine(m_engineName,LockMode.NOLOCK)) {
                    artifacts.add(ca);
                }
                m_configuredArtifacts = artifacts.toArray(new ConfiguredArtifact[]{});
            }
        }.getConfiguredArtifacts();
    }

    private ArtifactRegistration[] getEngineRegistrations() {
        return new Transaction("get engine registrations") {
            ArtifactRegistration[] m_engineRegistrations;

            ArtifactRegistration[] getRegistrations() {
                execute();
                return m_engineRegistrations;
            }

            @Override
            protected void run() throws Rollback {
                List<ArtifactRegistration> registrations = new ArrayList<ArtifactRegistration>();
                for (ArtifactRegistration reg: ArtifactRegistration.getForEngine(m_engineName,LockMode.NOLOCK)) {
                    registrations.add(reg);
                }
                m_engineRegistrations = registrations.toArray(new ArtifactRegistration[]{});
            }
        }.getRegistrations();
    }

    private void applyOperatorRegistration(ArtifactRegistration reg,final boolean waitForConfiguredArtifacts) {

        new Transaction("Apply artifact registration") {

            void applyRegistration() {
                execute();
            }

            @Override
            protected void run() throws Rollback {

                // Only operator-created registrations are handled here
                if (reg.getCreator() != ArtifactRegistration.Creator.OPERATOR) {
                    // Each registration is passed to both apply methods. Each method skips the
                    // creators it does not handle, so every registration is applied exactly once.
                    return;
                }
                // ACTIVE registrations are not sent again, as in applyRegistrationInTransaction.
                if (reg.getState() == ArtifactRegistration.State.ACTIVE) {
                    return;
                }

                logger.debug("Checking if the artifact exists for " + reg);

                String type = reg.getArtifactType();
                String name = reg.getArtifactName();
                String version = reg.getArtifactVersion();
                String artifactId = ArtifactTarget.getArtifactId(type, name, version);

                try {
                    // Route the registration to the artifact's target node
                    Node artifactNode = ArtifactTarget.getTargetNode(type,name,version);
                    logger.debug("Routing to node {} the processing of artifact registration [{}]",artifactNode.nodeName,reg);
                    artifactNode.ping(Node.Command.APPLY);

                    // Artifacts not required at startup get a wait sprite only when the caller
                    // asked to wait for configured artifacts, and only if a configured artifact
                    // with the same type, name and version exists for this engine.
                    if (waitForConfiguredArtifacts && !reg.getRequiredAtStartup()) {
                        // Check if the artifact is configured. If so, create a wait sprite to wait for the
                        // load or to check the result of the load.
                        if (ConfiguredArtifact.configuredArtifactExists(m_engineName, type, name, version)) {
                            // The sprite is created before applyRegistration, so it already exists
                            // when the target node processes the registration.
                            ArtifactWaitSprite.create(reg);
                        }
                    }

                    artifactNode.applyRegistration(reg.getNodeName(),reg.getEngineName(),reg.getOperatorName(),type,name,version);
                } catch (ResourceUnavailableException e) {
                    // Failure to reach the target node is only logged. The registration stays
                    // PENDING, and a required artifact keeps the startup wait going.
                    logger.info(MessageFormat.format("Could not check for the existence of artifact {0} for operator {1}: {2}",artifactId,reg.getOperatorName(),e.getMessage()));
                }
            }
        }.applyRegistration();
    }

    private void applyAdministratorRegistration(ArtifactRegistration reg) {
        new Transaction("Apply administrator-created artifact registration") {

            void applyRegistration() {
                execute();
            }

            @Override
            protected void run() throws Rollback {

                // Only administrator-created registrations are handled here
                if (reg.getCreator() != ArtifactRegistration.Creator.ADMINISTRATOR) {
                    // Administrator registrations are applied only after all operator
                    // registrations have been applied.
                    return;
                }

                logger.debug("Checking if the artifact exists for " + reg);

                String type = reg.getArtifactType();
                String name = reg.getArtifactName();
                String version = reg.getArtifactVersion();
                String artifactId = ArtifactTarget.getArtifactId(type, name, version);

                try {
                    // Route the registration to the artifact's target node
                    Node artifactNode = ArtifactTarget.getTargetNode(type,name,version);
                    logger.debug("Routing to node {} the processing of artifact registration [{}]",artifactNode.nodeName,reg);
                    artifactNode.ping(Node.Command.APPLY);
                    artifactNode.applyRegistration(reg.getNodeName(),reg.getEngineName(),reg.getOperatorName(),type,name,version);
                } catch (ResourceUnavailableException e) {
                    logger.info(MessageFormat.format("Could not check for the existence of artifact {0} for operator {1}: {2}",artifactId,reg.getOperatorName(),e.getMessage()));
                }
            }
        }.applyRegistration();
    }

    void applyRegistrationInTransaction(ArtifactRegistration reg) {
        // Must run inside a transaction opened by the caller. This method opens none.
        assert Transaction.isActive();

        // A registration deleted after the caller collected it is skipped.
        if (ManagedObject.isEmpty(reg)) {
            // The registration has been deleted
            return;

        }

        // ACTIVE registrations are not sent again. Only PENDING ones reach the target node.
        if (reg.getState() == ArtifactRegistration.State.ACTIVE) {
            // Registration is already active
            return;
        }
        else {
            assert reg.getState() == ArtifactRegistration.State.PENDING;  // should be pending at this point

            logger.debug("Checking if the artifact exists for " + reg);

            String type = reg.getArtifactType();
            String name = reg.getArtifactName();
            String version = reg.getArtifactVersion();
            String artifactId = ArtifactTarget.getArtifactId(type, name, version);

            try {
                // Route the registration to the artifact's target node
                Node artifactNode = ArtifactTarget.getTargetNode(type,name,version);
                logger.debug("Routing to node {} the processing of artifact registration [{}]",artifactNode.nodeName,reg);
                artifactNode.ping(Node.Command.APPLY);
                artifactNode.applyRegistration(reg.getNodeName(),reg.getEngineName(),reg.getOperatorName(),type,name,version);
            } catch (ResourceUnavailableException e) {
                logger.info(MessageFormat.format("Could not check for the existence of artifact {0} for operator {1}: {2}",artifactId,reg.getOperatorName(),e.getMessage()));
            }
        }
    }

    private boolean engineUsesArtifacts() {
        return new Transaction("Check if the engine uses artifacts") {
            boolean m_usesArtifacts;

            public boolean usesArtifacts() {
                execute();
                return m_usesArtifacts;
            }

            @Override
            protected void run() throws Rollback {
                m_usesArtifacts = false;
                for (ArtifactNotifierRegistration reg: ArtifactNotifierRegistration.getForEngine(m_engineName,LockMode.NOLOCK)) {
                    m_usesArtifacts = true;
                    break;
                }
                // The flag is only ever set to true here, never cleared, and it is set only when a
                // notifier exists. removeServiceDiscoveryRecord depends on this flag.
                if (m_usesArtifacts) {
                    EngineState.getOrCreate(m_engineName).setUsesADS(m_usesArtifacts);
                }
            }
        }.usesArtifacts();
    }

    /**
     * Determine if this node will be using the artifact service or not.
     * This method must be called in the context of an open transaction.
     * @return true if any artifact notifier is registered on the node, else false
     */
    static boolean nodeUsesArtifacts() {
        boolean usesArtifacts = false;
        // Looks at notifiers of every engine on the node, not only this engine.
        for (ArtifactNotifierRegistration reg: ManagedObject.extent(ArtifactNotifierRegistration.class,LockMode.NOLOCK)) {
            usesArtifacts = true;
            break;
        }
        return usesArtifacts;
    }

    /**
     * Return whether the given engine has invoked the Artifact Distribution Service.
     * This method must be called in the context of an open transaction.
     * @param engineName The name of the engine.
     * @return true if the engine has completed invoking the Artifact Distribution Service else false.
     */
    public static boolean isStarted(String engineName) {
        return EngineState.isStarted(engineName);
    }

    /**
     * Get a missing artifacts exception message given a wait duration.
     * @param waitDurationMilliseconds Expired wait duration in milliseconds.
     * @return A constructed message containing expired wait time in milliseconds and missing artifacts list.
     */
    private String getMissingArtifactsMessage(long waitDurationMilliseconds) {
        return new Transaction("Construct missing artifacts error message") {
            private String m_missingArtifactsMessage;

            String getMissingArtifactsMessage() {
                execute();
                return m_missingArtifactsMessage;
            }

            @Override
            protected void run() throws Rollback {
                StringBuilder sb = new StringBuilder();
                sb.append("Artifacts required by the fragment were not received within ");
                sb.append(waitDurationMilliseconds);
                sb.append(" milliseconds. The missing artifacts are:");
                boolean firstEntry = true;
                for (ArtifactWaitSprite sprite: ArtifactWaitSprite.getForEngine(m_engineName)) {
                    if (!firstEntry) {
                        sb.append(", ");
                    }
                    firstEntry = false;
                    sb.append(" artifact ");
                    sb.append(sprite.getArtifactIdentifier());
                    sb.append(" requested by operator ");
                    sb.append(sprite.getOperatorName());
                }
                m_missingArtifactsMessage = sb.toString();
            }

        }.getMissingArtifactsMessage();
    }

    /**
     * Cleanup all aspects of the Artifact Distribution Service.
     * This method must be called in the context of an open transaction.
     */
    public void engineCleanup() {

        // This must run before EngineState.cleanup at the end of the method. The removal only
        // happens while the engine state still exists and is marked as using ADS.
        removeServiceDiscoveryRecord();

        if (attachedDeployment()) {
            //  Remove all of the overridden artifact names - applies only to attached deployment
            for (OverriddenRegistration override: OverriddenRegistration.getForEngine(m_engineName,LockMode.WRITELOCK)) {
                ManagedObject.delete(override);
            }
        }

        for (ArtifactRegistration reg: ArtifactRegistration.getForEngine(m_engineName,LockMode.WRITELOCK)) {
            // In an attached deployment every registration is cancelled. In a detached deployment
            // only administrator registrations survive, and they are set back to PENDING so the
            // next start applies them again. applyRegistrationInTransaction skips ACTIVE
            // registrations.
            if (attachedDeployment() || reg.getCreator() != ArtifactRegistration.Creator.ADMINISTRATOR) {
                cancelRegistration(reg);
            } else {
                // Keep administrator registrations of a detached deployment, reset to pending
                reg.setState(ArtifactRegistration.State.PENDING,"");
            }
        }

        for (ArtifactNotifierRegistration notifierReg: ArtifactNotifierRegistration.getForEngine(m_engineName,LockMode.WRITELOCK)) {
            cancelNotifierRegistration(notifierReg);
        }

        for (ContainerState containerState: ContainerState.getForEngine(m_engineName,LockMode.WRITELOCK)) {
            containerCleanupActiveTransaction(containerState.m_engineName,containerState.m_containerName);
        }

        // Deleted last, because the discovery record removal and the container cleanups above
        // still read the engine state.
        EngineState.cleanup(m_engineName);
    }

    /**
     * Cleanup all artifact registrations for an engine or a specified container.
     * This method must be called in the context of an open transaction.
     * @param engineName Name of the engine to cleanup.
     * @param containerName Name of the container to cleanup. If empty string then cleanup applies to all registrations of the engine.
     */
    private void registrationCleanup(String engineName, String containerName) {
        if (attachedDeployment()) {

            //  Remove all of the overridden artifact names - applies only to attached deployment

            for (OverriddenRegistration override: OverriddenRegistration.getForEngine(engineName,LockMode.WRITELOCK)) {
                // An empty container name selects every override, registration and notifier of the
                // engine. Otherwise only those whose operator name starts with the container name
                // and a dot are selected.
                if (containerName.length() == 0 || containerMatch(containerName,override.getOperatorName())) {
                    ManagedObject.delete(override);
                }
            }
        }

        for (ArtifactRegistration reg: ArtifactRegistration.getForEngine(engineName,LockMode.WRITELOCK)) {
            if (attachedDeployment() || reg.getCreator() != ArtifactRegistration.Creator.ADMINISTRATOR) {
                if (containerName.length() == 0 || containerMatch(containerName,reg.getOperatorName())) {
                    cancelRegistration(reg);
                }
            } else {
                // Keep administrator registrations of a detached deployment, reset to pending
                reg.setState(ArtifactRegistration.State.PENDING,"");
            }
        }

        for (ArtifactNotifierRegistration notifierReg: ArtifactNotifierRegistration.getForEngine(engineName,LockMode.WRITELOCK)) {
            if (containerName.length() == 0 || containerMatch(containerName,notifierReg.getOperatorName())) {
                cancelNotifierRegistration(notifierReg);
            }
        }
    }

    /**
     * Return whether this is an attached deployment.
     * @return true if this is an attached deployment else false
     */
    private boolean attachedDeployment() {
        boolean attached = false;
        String detachProperty = System.getProperty("com.kabira.application.detach");
        if (detachProperty != null) {
            // If the property is absent the deployment counts as detached. The value "true" (any
            // case) means detached. Any other value, such as "false" or "yes", means attached.
            attached = !Boolean.parseBoolean(detachProperty);
        }
        return attached;
    }

    /**
     * Publish the engine discovery record to signal to artifact service clients
     * that this engine uses the artifact service.
     * The record is published in its own transaction.
     */
    private void publishServiceDiscoveryRecord() throws ArtifactException {

        new Transaction("Publish service discovery record") {
            void publish() throws ArtifactException {
                execute();
                // The DiscoveryException is carried out of run and rethrown here as an
                // ArtifactException, after the transaction has finished.
                if (m_exception != null) {
                    StringBuilder message = new StringBuilder();
                    message.append("Unable to create service discovery record for service ");
                    message.append(getServiceName());
                    if (m_exception.getMessage() != null) {
                    	message.append(": ");
                    	message.append(m_exception.getMessage());
                    }
                    throw new ArtifactException(message.toString(),m_exception);
                }
            }

            DiscoveryException m_exception = null;

            @Override
            protected void run() throws Rollback {
                 // Cleared at the start of run so that only the outcome of the last execution of
                 // run is reported.
                 m_exception = null;
                 try {
                     String serviceName = getServiceName();
                     // Any earlier record under the same name is removed first, and removal errors
                     // are ignored.
                     removeServiceDiscoveryRecord(serviceName);
                     HashMap<String,String> properties = new HashMap<String,String>();
                     properties.put(ARTIFACT_NODENAME_PROPERTY, System.getProperty("com.kabira.platform.node.name"));
                     new Publish().add(serviceName, ARTIFACT_SERVICE_TYPE, Optional.empty(),Optional.of(properties));
                     logger.debug("Added service discovery record {}",serviceName);
                     // Set after the record is added, so a server that reacts to the property
                     // change can already find the record.
                     updateModelRequestTimeProperty();

                 } catch (DiscoveryException e) {
                     m_exception = e;
                 }
            }
        }.publish();
    }

    /**
     * Update the model request time node property to signal that this fragment
     * might need artifacts from an artifact server.
     *
     * @throws DiscoveryException Thrown if an error happens updating the property.
     */
     void updateModelRequestTimeProperty() throws DiscoveryException {

        SimpleDateFormat dateFormat = new SimpleDateFormat(SERVICE_PROPERTY_DATE_FORMAT);
        new Publish().setProperty(NODE_NAME, SERVICE_PROPERTY_NAME, dateFormat.format(new Date()));
        logger.debug("Updated the node's {} service property to signal that this fragment might need artifacts from an artifact server",SERVICE_PROPERTY_NAME);
    }

    /**
     * Remove the discovery record for the Artifact Distribution Service.
     * Opens a transaction if none is active.
     */
    public void removeServiceDiscoveryRecord() {
        // Runs in the caller's transaction when there is one. Otherwise it opens its own
        // transaction.
        if (Transaction.isActive()) {
            try {
                EngineState engineState = EngineState.get(System.getProperty("com.kabira.platform.engine.name"));
                // Only engines marked as using ADS published a record, so the removal is skipped
                // for all others. A missing record is ignored.
                if (engineState != null && !ManagedObject.isEmpty(engineState) && engineState.usesADS()) {
                    String serviceName = getServiceName();
                    new Publish().remove(serviceName);
                    logger.debug("Removed service discovery record {}",serviceName);
                }
            } catch (DiscoveryException e) {
                // Do nothing in this case.
            }
        } else {
            Transaction trans = new Transaction("ArtifactService.removeServiceDiscoveryRecord") {
                @Override
                protected void run() throws Rollback {
                    try {
                        EngineState engineState = EngineState.get(System.getProperty("com.kabira.platform.engine.name"));
                        if (engineState != null && !ManagedObject.isEmpty(engineState) && engineState.usesADS()) {
                            String serviceName = getServiceName();
                            new Publish().remove(serviceName);
                            logger.debug("Removed service discovery record {}",serviceName);
                        }
                    } catch (DiscoveryException e) {
                        // Do nothing in this case.
                    }
                }
            };
            trans.execute();
        }
    }

    /**
     * Get the fragment/application artifact service discovery record service name that can be used to find
     * the artifact server.
     * @return The artifact server discovery record service name that can be used to find
     *         the artifact server.
     */
    public String getServiceName() {
        // The engine part comes from m_engineServiceName, which setEngineSectionOfServiceName can
        // make differ from the engine name.
        return getServiceName(m_engineServiceName,NODE_NAME);
    }

    /**
     * Get the fragment/application artifact service discovery record name that can be used to find
     * the artifact server.
     * @param engineName Engine name
     * @param nodeName Node name
     * @return The artifact server discovery record service name that can be used to find
     *         the artifact server.
     */
    String getServiceName(String engineName, String nodeName) {
        String serviceName;
        String defaultServiceName = buildServiceName(engineName,nodeName);
        // Same 255 character rule as the container service name, but with two parts. The engine
        // part is hashed first, then the node part.
        if (defaultServiceName.length() <= 255) {
            serviceName = defaultServiceName;
        } else {
            serviceName = defaultServiceName;
            try {
                String engineNamePart = engineName;
                String nodeNamePart = nodeName;

                String engineNameHash = getHashOfName(engineName);
                if (engineName.length() > engineNameHash.length()) {
                    engineNamePart = engineNameHash;
                    serviceName = buildServiceName(engineNamePart,nodeNamePart);
                }
                if (serviceName.length() > 255) {
                    String nodeNameHash = getHashOfName(nodeName);
                    if (nodeName.length() > nodeNameHash.length()) {
                        nodeNamePart = nodeNameHash;
                        serviceName = buildServiceName(engineNamePart,nodeNamePart);
                    }
                }
                // Holds because both parts end up either hashed or already shorter than their
                // hash.
                assert serviceName.length() <= 255;
            } catch (NoSuchAlgorithmException e) {
                // Falls back to the full name, even though it exceeds 255 characters.
                logger.warn("Unable to create an MD5 hash when trying to shorten the artifact service name.", e);
                serviceName = defaultServiceName;
            }
        }
        return serviceName;
    }

    /**
     * For engine e1 and node n1 this gives "artifact.e1.n1". It differs from the container form,
     * which puts the container name after "artifact.".
     */
    private String buildServiceName(String enginePart, String nodePart) {
        return ARTIFACT_SERVICE_TYPE + "." + enginePart + "." + nodePart;
    }

    /**
     * The hash is the MD5 digest of the name's bytes in the platform default charset, written as
     * hex. The same name gives the same hash, so every caller derives the same shortened service
     * name.
     */
    private String getHashOfName(String name) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(name.getBytes());
        return Util.toHexString(messageDigest.digest());
    }

    public void setEngineSectionOfServiceName(String engineServiceName) {
        // This changes the names used when the engine record is published and removed. Change it
        // before publishing, or the later removal targets a different name.
        m_engineServiceName = engineServiceName;
    }

    public void useReplication(boolean enabled) {
        m_replicationEnabled = enabled;
    }

    boolean replicationEnabled() {
        return m_replicationEnabled;
    }

    /**
     * Replication is used unless useReplication(false) is called before the waits.
     */
    private boolean m_replicationEnabled = true;

	/** Slf4j logger instance */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Per-engine artifact service state.
     */
    @Managed
    @Key(name="PrimaryKey",ordered=false,unique=true,fields={"m_engineName"})
    static class EngineState {
        private final String m_engineName;
        private boolean m_started;
        private boolean m_usesADS;
        private long m_artifactWaitTimeoutMilliseconds;
        private boolean m_initializedReplication;

        /**
         * Create the engine state and the engine artifact requester if they do not exist.
         * This method must be called in the context of an open transaction.
         * @param name Name of the engine.
         */
        static void initialize(String name) {
        	// Creates the engine artifact requester together with the state. registerForArtifact
        	// later looks it up with the same engine name.
        	getOrCreate(name);
        	EngineArtifactRequester.getOrCreate(name,LockMode.READLOCK);
        }

        /**
         * Get or create the engine state for the specified engine name.
         * This method must be called in the context of an open transaction.
         *
         * @param name Name of the engine.
         * @return The engine state instance associated with the engine
         */
        static EngineState getOrCreate(String name) {
            // EngineState is unique on m_engineName, so this returns the single state of the
            // engine, creating it and write locking it.
            KeyManager<EngineState> km = new KeyManager<EngineState>();
            KeyQuery<EngineState> kq = km.createKeyQuery(EngineState.class, "PrimaryKey");
            KeyFieldValueList fvl = new KeyFieldValueList();

            fvl.add("m_engineName", name);
            kq.defineQuery(fvl);
            return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        }

        /**
         * Get the engine state
         * This method must be called in the context of an open transaction.
         *
         * @param name Name of the engine.
         *
         * @return The engine state instance associated with the engine, or null
         */
        static EngineState get(String name) {
            KeyManager<EngineState> km = new KeyManager<EngineState>();
            KeyQuery<EngineState> kq = km.createKeyQuery(EngineState.class, "PrimaryKey");
            KeyFieldValueList fvl = new KeyFieldValueList();

            fvl.add("m_engineName", name);
            kq.defineQuery(fvl);
            // Read locked, and null when the engine has no state.
            return kq.getSingleResult(LockMode.READLOCK);
        }

        /**
         * Cleanup the engine state
         * This method must be called in the context of an open transaction.
         *
         * @param name Name of the engine.
         */
        static void cleanup(String name) {
            KeyManager<EngineState> km = new KeyManager<EngineState>();
            KeyQuery<EngineState> kq = km.createKeyQuery(EngineState.class, "PrimaryKey");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_engineName", name);
            kq.defineQuery(fvl);
            // Deletes the engine state and the engine artifact requester. Either one may already
            // be missing.
            EngineState engineState = kq.getSingleResult(LockMode.WRITELOCK);
            if (engineState != null) {
                ManagedObject.delete(engineState);
            }
            EngineArtifactRequester engineArtifactRequester = EngineArtifactRequester.get(name);
            if (engineArtifactRequester != null) {
                ManagedObject.delete(engineArtifactRequester);
            }
        }

        /**
         * Return whether the specified engine has started its artifact service.
         * This method must be called in the context of an open transaction.
         * @param engineName The name of the engine.
         * @return true if the engine state exists and is marked as started else false.
         */
        static boolean isStarted(String engineName) {
            EngineState engineState = EngineState.get(engineName);
            return engineState != null && engineState.isStarted();
        }

        // New states are not started, not marked as using ADS, and wait 20000 ms.
        private EngineState(@KeyField(fieldName="m_engineName")String name) {
            m_engineName = name;
            m_started = false;
            m_usesADS = false;
            m_artifactWaitTimeoutMilliseconds = DEFAULT_ARTIFACT_WAIT_TIMEOUT_MILLISECONDS;  // 20 seconds default in milliseconds
            m_initializedReplication = false;
        }

        void setStarted(boolean started) {
            m_started = started;
        }

        void setUsesADS(boolean usesADS) {
            m_usesADS = usesADS;
        }

        void setArtifactWaitTimeoutMilliseconds(long waitDuration, TimeUnit unit) {
            // TimeUnit.convert saturates at Long.MAX_VALUE instead of overflowing. For example, 30
            // SECONDS becomes 30000.
            m_artifactWaitTimeoutMilliseconds = TimeUnit.MILLISECONDS.convert(waitDuration,unit);  // Convert to milliseconds
        }

        void setInitializedReplication(boolean value) {
            m_initializedReplication = value;
        }

        boolean isStarted() {
            return m_started;
        }

        boolean usesADS() {
            return m_usesADS;
        }

        boolean initializedReplication() {
            return m_initializedReplication;
        }

        String getName() {
            return m_engineName;
        }

        long getArtifactWaitTimeoutMilliseconds() {
            return m_artifactWaitTimeoutMilliseconds;
        }
    }

    /**
     * Container-level state information for an engine in the artifact service.
     */
    @Managed
    @KeyList(keys = {@Key(name = "PrimaryKey", ordered = false, unique = true,
                 fields={"m_engineName","m_containerName"}),
                   @Key(name = "ByEngineName", ordered = false, unique = false, mutable = true,
                           fields={"m_engineName"})})
    static class ContainerState {
        private final String m_engineName;
        private final String m_containerName;

        /**
         * Get or create the container state stored in the node cache.
         * @param engineName Engine name.
         * @param containerName Container name.
         * @return Return the container state.
         */
        static ContainerState getOrCreate(String engineName, String containerName) {
            KeyManager<ContainerState> km = new KeyManager<ContainerState>();
            KeyQuery<ContainerState> kq = km.createKeyQuery(ContainerState.class, "PrimaryKey");
            KeyFieldValueList fvl = new KeyFieldValueList();

            fvl.add("m_engineName", engineName);
            fvl.add("m_containerName", containerName);
            kq.defineQuery(fvl);
            // The container state is unique on the engine and container names, so repeated calls
            // return the same object.
            return kq.getOrCreateSingleResult(LockMode.WRITELOCK,null);
        }

        /**
         * Get the list of all container states stored under an engine.
         * @param engineName Engine name.
         * @param lockMode The requested lock mode
         *
         * @return The container states stored for the specified engine.
         */
        static Iterable<ContainerState> getForEngine(String engineName, LockMode lockMode) {
            KeyManager<ContainerState> km = new KeyManager<ContainerState>();
            // Uses the non-unique ByEngineName key, so every container state of one engine is
            // returned.
            KeyQuery<ContainerState> kq = km.createKeyQuery(ContainerState.class, "ByEngineName");
            KeyFieldValueList fvl = new KeyFieldValueList();

            fvl.add("m_engineName", engineName);
            kq.defineQuery(fvl);
            return kq.getResults(lockMode);
        }

        private ContainerState(@KeyField(fieldName="m_engineName")String engineName,
                               @KeyField(fieldName="m_containerName")String containerName) {
            m_engineName = engineName;
            m_containerName = containerName;
        }
    }
}
