package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.QueryScope;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.sb.ads.ArtifactException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The key is unique, so there is at most one requester per engine name.
 */
@Managed
@Key(name = "ByEngineName", ordered = false, unique = true, fields = { "m_engineName" })
public class EngineArtifactRequester
{
    private static final Logger m_logger = LoggerFactory.getLogger(EngineArtifactRequester.class);

    /*
     * Wait for rebalancing to finish: at most 20 tries,
     * sleeping 1 second between tries by default.
     */
    private static final int MAX_PARTITION_REBALANCE_TRIES = 20;
    private static final int DEFAULT_REBALANCE_SLEEP_INTERVAL_MILLISECONDS = 1000;

    static EngineArtifactRequester getOrCreate(String engineName, LockMode lockMode)
    {
        @SuppressWarnings("deprecation")
        KeyManager<EngineArtifactRequester> km = new KeyManager<>();
        KeyQuery<EngineArtifactRequester> kq = km.createKeyQuery(EngineArtifactRequester.class, "ByEngineName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        // QUERY_LOCAL limits both the lookup and any creation to this node.
        kq.setQueryScope(QueryScope.QUERY_LOCAL);
        kq.defineQuery(fvl);

        return kq.getOrCreateSingleResult(lockMode, null);
    }

    static EngineArtifactRequester get(String engineName)
    {
        @SuppressWarnings("deprecation")
        KeyManager<EngineArtifactRequester> km = new KeyManager<>();
        KeyQuery<EngineArtifactRequester> kq = km.createKeyQuery(EngineArtifactRequester.class, "ByEngineName");
        KeyFieldValueList fvl = new KeyFieldValueList();
       fvl.add("m_engineName", engineName);
       kq.setQueryScope(QueryScope.QUERY_LOCAL);
       kq.defineQuery(fvl);
       return kq.getSingleResult(LockMode.READLOCK);
   }

    private EngineArtifactRequester(@KeyField(fieldName = "m_engineName") String engineName)
    {
        m_engineName = engineName;

        // These 2 properties are used to test that engine
        // initialization is delayed when rebalancing is in
        // progress. We can simulate the rebalance using these properties.
        m_whiteboxRebalancingCount = 0;
        m_sleepIntervalMilliseconds = DEFAULT_REBALANCE_SLEEP_INTERVAL_MILLISECONDS;
    }

    void setWhiteboxRebalancingCount(int count)
    {
        m_whiteboxRebalancingCount = count;
    }

    void setWhiteboxRebalanceSleepInterval(int sleepIntervalMilliseconds)
    {
        m_sleepIntervalMilliseconds = sleepIntervalMilliseconds;
    }

    /**
     * Request that all ready ADS artifacts be sent to this engine
     * based on the ArtifactRegistration passed in.
     *
     * @param reg The ArtifactRegistration to apply to the model.
     */
    void requestArtifact(final ArtifactRegistration reg)
    {
        // Returns at once. All of the work below runs in later asynchronous calls.
        asyncInitializeReplication(reg);
    }

    // Order matters: the delta notifier is created before the availability zone, so no deltas are
    // lost.
    @Asynchronous
    private void asyncInitializeReplication(ArtifactRegistration reg)
    {
        // Create the ADS delta notifier before initializing replication
        ArtifactReplication.get().createDeltaNotifier();

        // Now create the ADS Availability Zone  *after* the delta notifier exists so we don't miss
        // any ADS deltas coming from ADS
        asyncInitializeAvailabilityZone(reg);
    }

    @Asynchronous
    private void asyncInitializeAvailabilityZone(ArtifactRegistration reg)
    {
        try
        {
            ArtifactReplication.get().initialize(m_engineName);
            // The rebalance check always starts at retry count 0.
            asyncWaitForADSReady(reg, 0);
        }
        catch (ArtifactException exception)
        {
            // On failure this only logs. No wait, delivery or ping follows, so artifacts are not
            // requested for this engine.
            m_logger.warn("Unable to initialize artifact replication: {}", exception.getMessage());
        }
    }

    @Asynchronous
    private void asyncWaitForADSReady(ArtifactRegistration reg, int retryCount)
    {
        // Each retry queues a sleep and then another check with retryCount + 1. There is no loop
        // on this thread.
        if (partitionsRebalancing(retryCount))
        {
            asyncDoSleep();
            asyncWaitForADSReady(reg, retryCount + 1);
        }
        else
        {
            asyncDoNotification(reg);
        }
    }

    @Asynchronous
    private void asyncDoSleep()
    {
        try
        {
            // Interruption is ignored, and the next check runs anyway.
            Thread.sleep(m_sleepIntervalMilliseconds);
        }
        catch (InterruptedException ex)
        {
            // nothing to do
        }
    }

    @Asynchronous
    private void asyncDoNotification(ArtifactRegistration reg)
    {
        // Existing artifacts are queued for delivery before the server is signalled that the
        // engine is ready.
        asyncDeliverExistingArtifact(reg);
        asyncPingArtifactServer(0);
    }

    @Asynchronous
    private void asyncDeliverExistingArtifact(ArtifactRegistration reg)
    {
        // The artifacts that are ready in the model should still be delivered to this
        // engine.
        ArtifactService.getArtifactService().applyRegistrationInTransaction(reg);
    }

    @Asynchronous
    private void asyncPingArtifactServer(int retryCount)
    {
        /*
         * The ModelRequestTime property update is a signal to the artifact
         * server that the engine is ready to receive artifacts.
         */
        try
        {
            ArtifactService.getArtifactService().updateModelRequestTimeProperty();
        }
        catch (DiscoveryException e)
        {
            // A failed ping is only logged. There is no retry.
            m_logger.warn("Unable to notify the artifact server that artifacts were requested. Reason: {}", e.getMessage(), e);
        }
    }

    /*
     * Returns true if partitions are rebalancing. Caps the number of times
     * to call the returned predicate.
     */
    private boolean partitionsRebalancing(int retryCount)
    {
        // Checks run at counts 0 through 20: at most 21 checks and 20 sleeps, about 20 s at 1000
        // ms. After that, delivery proceeds even if rebalancing continues.
        if (retryCount > MAX_PARTITION_REBALANCE_TRIES)
        {
            return false;
        }

        // for whitebox testing
        if (m_whiteboxRebalancingCount > 0)
        {
            --m_whiteboxRebalancingCount;
            return true;
        }

        return ArtifactReplication.get().isRebalancing();
    }

    // Used by whitebox tests to verify rebalance functionality
    private int m_whiteboxRebalancingCount;
    private int m_sleepIntervalMilliseconds;
    private final String m_engineName;
}
