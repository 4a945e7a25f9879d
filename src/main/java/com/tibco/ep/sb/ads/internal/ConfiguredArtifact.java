package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.List;

/**
 * Both keys are non-unique. One configuration version may hold several artifacts, and ByEngine
 * serves per-engine scans.
 */
@Managed
@KeyList(keys = { @Key(name = "ByConfigVersion", ordered = false, unique = false, fields = { "m_engine", "m_configurationType", "m_configurationName", "m_configurationVersion" }),
                  @Key(name = "ByEngine", ordered = false, unique = false, fields = { "m_engine" })
                })
public class ConfiguredArtifact
{
    // Creating the object stores it as a managed record. It stays until removeRecord or
    // removeRecords deletes it.
    public static ConfiguredArtifact addArtifactRecord(
        String engine,
        String type,
        String name,
        String version,
        ArtifactRecord artifact)
    {
        // Create a new record of our own from the passed-in one so the
        // limited lifetime of the passed-in record is not a problem.
        return new ConfiguredArtifact(engine, type, name, version, artifact);
    }

    /**
     * Remove the given configured artifact from the model. If the configured
     * artifact record is managed, it is deleted. If it has already been
     * deleted or is null, this method is a no-op.
     *
     * @param configuredArtifact the artifact configuration to remove
     */
    public static void removeRecord(ConfiguredArtifact configuredArtifact)
    {
        // The isEmpty check skips a record that has already been deleted, for example by
        // removeRecords, so deleting twice is a no-op.
        if (configuredArtifact != null && !ManagedObject.isEmpty(configuredArtifact))
        {
            ManagedObject.delete(configuredArtifact);
        }
    }

    /**
     * Remove all records that match the given engine name, configuration type,
     * configuration name, and configuration version.
     */
    @SuppressWarnings("deprecation")
    public static void removeRecords(
        String engine,
        String type,
        String name,
        String version)
    {
        // All four fields take part in the match; there is no partial match. Results are
        // write-locked so that they can be deleted here.
        KeyManager<ConfiguredArtifact> km = new KeyManager<>();
        KeyQuery<ConfiguredArtifact> kq = km.createKeyQuery(ConfiguredArtifact.class, "ByConfigVersion");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engine", engine);
        fvl.add("m_configurationType", type);
        fvl.add("m_configurationName", name);
        fvl.add("m_configurationVersion", version);

        kq.defineQuery(fvl);
        for (ConfiguredArtifact ca : kq.getResults(LockMode.WRITELOCK))
        {
            // Skips entries that were deleted after the query returned them.
            if (ca != null && !ManagedObject.isEmpty(ca))
            {
                ManagedObject.delete(ca);
            }
        }
    }

    // The caller picks the lock mode, for example READLOCK for read-only scans such as
    // configuredArtifactExists.
    @SuppressWarnings("deprecation")
    static Iterable<ConfiguredArtifact> getForEngine(String engineName, LockMode lockMode)
    {
        KeyManager<ConfiguredArtifact> km = new KeyManager<>();
        KeyQuery<ConfiguredArtifact> kq = km.createKeyQuery(ConfiguredArtifact.class, "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engine", engineName);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }

    // Same key lookup as removeRecords, but the records are returned instead of deleted.
    @SuppressWarnings("deprecation")
    public static Iterable<ConfiguredArtifact> getForConfigVersion(
            String engineName,
            String configType,
            String configName,
            String configVersion,
            LockMode lockMode)
    {
        KeyManager<ConfiguredArtifact> km = new KeyManager<>();
        KeyQuery<ConfiguredArtifact> kq = km.createKeyQuery(ConfiguredArtifact.class, "ByConfigVersion");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engine", engineName);
        fvl.add("m_configurationType", configType);
        fvl.add("m_configurationName", configName);
        fvl.add("m_configurationVersion", configVersion);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }

    /**
     * An extent scan, grab all records with this type/name/version regardless of the engine.
     */
    public static Iterable<ConfiguredArtifact> getForArtifact(String artifactType, String artifactName, String artifactVersion)
    {
        // No key covers the artifact fields, so every record on every engine is visited. Matches
        // are copied into a list, and no lock mode is requested.
        List<ConfiguredArtifact> configuredArtifactList = new ArrayList<>();
        for (@SuppressWarnings("deprecation") ConfiguredArtifact configuredArtifact : ManagedObject.extent(ConfiguredArtifact.class))
        {
            if (configuredArtifact.m_artifactType.equals(artifactType) &&
                configuredArtifact.m_artifactName.equals(artifactName) &&
                configuredArtifact.m_artifactVersion.equals(artifactVersion))
            {
                configuredArtifactList.add(configuredArtifact);
            }
        }

        return configuredArtifactList;
    }

    /**
     * This is a helper method that scans the configured artifact table for the engine
     * and returns true if the artifact version is found.
     * <p>
     *  If a non-empty version value is provided, an exact version match will be attempted; otherwise, just
     *  the artifact type and name will be used for matching.
     * </p>
     *
     * @param engineName The engineName whose configured artifact table will be scanned
     * @param artifactType The type of the artifact
     * @param artifactName The name of the artifact
     * @param artifactVersion The artifact version for comparison; state is implicit (active) and latest is used as a tie breaker if empty
     * @return true when the corresponding configuredArtifact is found given the scan parameters provided
     */
    public static boolean configuredArtifactExists(
        final String engineName,
        final String artifactType,
        final String artifactName,
        final String artifactVersion)
    {
        // artifactVersion must not be null. An empty string means any version, and then only the
        // record flagged latest counts.
        for (ConfiguredArtifact configuredArtifact : getForEngine(engineName, LockMode.READLOCK))
        {
            // Records in any state other than ACTIVE are never reported as existing.
            if (configuredArtifact.m_artifactType.equals(artifactType) &&
                configuredArtifact.m_artifactName.equals(artifactName) &&
                configuredArtifact.m_state == ArtifactManaged.State.ACTIVE)
            {
                // If a version is provided, then we must match against it
                // Otherwise, exact version match is not required; only the latest artifact if more than one exists.
                if (!artifactVersion.equals(""))
                {
                    if (configuredArtifact.m_artifactVersion.equals(artifactVersion))
                    {
                        return true;
                    }
                }
                else if (configuredArtifact.getLatest())
                {
                    // With an empty version, a match on type and name alone is not enough; the
                    // record must also be the latest.
                    return true;
                }
            }
        }

        return false;
    }

    private ConfiguredArtifact(String engine, String type, String name, String version, ArtifactRecord artifact)
    {
        m_engine = engine;
        m_configurationType = type;
        m_configurationName = name;
        m_configurationVersion = version;
        m_artifactType = artifact.getType();
        m_artifactName = artifact.getName();
        m_artifactVersion = artifact.getVersion();
        // The payload is not copied. No setter exists, so getData always returns null.
        m_data = null;
        m_metadata = artifact.getMetadata();
        m_encoding = artifact.getEncoding();
        // Latest and state are snapshots taken at creation. Later changes to the source
        // ArtifactRecord are not reflected here.
        m_latest = artifact.getLatest();
        m_state = artifact.getState();
        m_resourcePath = artifact.getResourcePath();
        m_checksum = artifact.getChecksum();
    }

    public String getConfigurationType()
    {
        return m_configurationType;
    }

    public String getConfigurationName()
    {
        return m_configurationName;
    }

    public String getConfigurationVersion()
    {
        return m_configurationVersion;
    }

    public String getArtifactType()
    {
        return m_artifactType;
    }

    public String getArtifactName()
    {
        return m_artifactName;
    }

    public String getArtifactVersion()
    {
        return m_artifactVersion;
    }

    public boolean getLatest()
    {
        return m_latest;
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

    ArtifactManaged.State getState()
    {
        return m_state;
    }

    public String getResourcePath()
    {
        return m_resourcePath;
    }

    public String getChecksum()
    {
        return m_checksum;
    }

    private final String m_engine;
    private final String m_configurationType;
    private final String m_configurationName;
    private final String m_configurationVersion;
    private final String m_artifactType;
    private final String m_artifactName;
    private final String m_artifactVersion;
    private boolean m_latest = false;
    private String m_data;
    private String m_metadata;
    private String m_encoding;
    private ArtifactManaged.State m_state;
    private String m_resourcePath;
    private String m_checksum;
}
