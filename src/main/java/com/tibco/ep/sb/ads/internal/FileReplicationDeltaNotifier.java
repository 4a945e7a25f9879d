package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;

/**
 * Delta Notifier for setting up automatic file replication.
 * <p>
 * An {@link ArtifactReplication} creates at most one in createDeltaNotifier, before its availability zone is
 * set up, and deletes it with ManagedObject.delete in deleteDeltaNotifier. It holds no state.
 * </p>
 */
@Managed
class FileReplicationDeltaNotifier
{
    /**
     * Called by ArtifactReplication.createDeltaNotifier.
     */
    FileReplicationDeltaNotifier()
    {
    }
}
