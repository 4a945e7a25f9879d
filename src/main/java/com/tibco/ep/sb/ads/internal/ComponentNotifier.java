package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.CacheManager;
import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.Target;
import com.tibco.ep.sb.ads.ArtifactException;

import java.text.MessageFormat;

class ComponentNotifier
    extends Notifier
{
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");

    protected void preConfigurationInitialize()
        throws ComponentException
    {
        // The target is registered first, so it is already in place when the service initializes
        // below.
        Target.register(ArtifactTarget.class);

        // Cache holding the remote node references used by ADS.
        CacheManager.Cache nodeCache = CacheManager.getOrCreateCache("ADS Remote Node References");
        // Classes are added and the cache is enabled before the singletons are created, so the
        // singletons live in this cache.
        nodeCache.setSizePercent(100);
        nodeCache.addClass(Node.class);
        nodeCache.addClass(NodeFileCopy.class);
        nodeCache.enable();
        Node.createSingleton();
        NodeFileCopy.createSingleton();

        try
        {
            ArtifactService.getArtifactService().initialize();
        }
        catch (ArtifactException exception)
        {
            // Wrapping the error makes component startup fail, and the listeners below are then
            // never registered.
            throw new ComponentException(
                MessageFormat.format("Artifact Distribution Service initialization error: {0}", exception.getMessage()), exception);
        }

        // register for callbacks:
        new CallNotifierDirectedTargetEx();
        new CallMessageNotifierDirectedTarget();
        // Register directed target to queue data and return activity information
        // for a command.
        new CommandActivityDirectedTarget();
        new DisableReplicationDirectedTarget();
        new PartitionNotifier();

        /*
         * Get ready to receive ADS state notifications by creating NodeNotifier.
         */
        NodeNotifier.getOrCreate();

        /*
         * Record the local node name as the active node.
         */
        ActiveNode.getOrCreate(NODE_NAME);

        // This must match the check in postConfigurationTerminate, so that command activity is
        // initialized and deleted on the same engine.
        if ("System::administration".equals(ENGINE_NAME))
        {
            CommandActivity.initialize();
        }
    }

    protected void postConfigurationTerminate()
    {
        // Unregister the target by its name.
        Target.unregister(ArtifactTarget.TARGET_NAME);
        // Runs after the target is unregistered, so no new artifact requests reach an engine that
        // is being cleaned up.
        ArtifactService.getArtifactService().engineCleanup();

        if ("System::administration".equals(ENGINE_NAME))
        {
            CommandActivity.delete();
        }
    }

    protected void preConfigurationTerminate()
    {
        // nothing to do
    }

    protected void preApplicationConfigurationTerminate()
    {
        /*
         * The application configuration is being terminated so we're going to
         * stop listening for ADS state notifications.
         */
        NodeNotifier.get().asyncFlushAllDistributedNodeReferences();
    }
}
