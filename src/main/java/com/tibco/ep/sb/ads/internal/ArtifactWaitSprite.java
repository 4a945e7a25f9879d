package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

/**
 * Artifact delivery sprite for the artifact wait wrapper. We need an object on each engine to track any outstanding
 * artifact the operator is waiting on so that it can be recreated on startup of the engine. This is only required on
 * engines running the operator that implements the wait logic.
 */
@Managed
@KeyList(keys = {@Key(name = "PrimaryKey", ordered = false, unique = true, fields = { "m_engineName", "m_operatorName",
                                                                                      "m_type", "m_name",
                                                                                      "m_version"}),
    @Key(name = "ByEngine", ordered = false, unique = false, fields = "m_engineName")})
class ArtifactWaitSprite
{
    /**
     * Create the sprite matching the registration.
     * @param reg Artifact registration object
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void create (ArtifactRegistration reg)
    {
        // The registration is expected to be pending.
        assert reg.getState() == ArtifactRegistration.State.PENDING;

        KeyManager km = new KeyManager();
        KeyQuery<ArtifactWaitSprite> kq = km.createKeyQuery(ArtifactWaitSprite.class, "PrimaryKey");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", reg.getEngineName());
        fvl.add("m_operatorName", reg.getOperatorName());
        fvl.add("m_type", reg.getArtifactType());
        fvl.add("m_name", reg.getArtifactName());
        fvl.add("m_version", reg.getArtifactVersion());
        kq.defineQuery(fvl);
        // Idempotent. The unique PrimaryKey leaves one sprite per engine, operator, type, name and
        // version, even when registered twice.
        kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * Delete the sprite matching the registration
     *
     * @param reg Artifact registration object
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void delete (ArtifactRegistration reg)
    {
        KeyManager km = new KeyManager();
        KeyQuery<ArtifactWaitSprite> kq = km.createKeyQuery(ArtifactWaitSprite.class, "PrimaryKey");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", reg.getEngineName());
        fvl.add("m_operatorName", reg.getOperatorName());
        fvl.add("m_type", reg.getArtifactType());
        fvl.add("m_name", reg.getArtifactName());
        fvl.add("m_version", reg.getArtifactVersion());
        kq.defineQuery(fvl);
        // A missing sprite is not an error; delete does nothing.
        ArtifactWaitSprite sprite = kq.getSingleResult(LockMode.WRITELOCK);
        if (sprite != null)
            ManagedObject.delete(sprite);
    }

    /**
     * Check whether any sprites exist on the specified engine.
     *
     * @param engineName The engine to use for the search
     *
     * @return True if at least one sprite exists for the engine requested
     */
    @SuppressWarnings ({"unchecked", "rawtypes"})
    static boolean spritesExist (String engineName)
    {
        KeyManager km = new KeyManager();
        KeyQuery<ArtifactWaitSprite> kq = km.createKeyQuery(ArtifactWaitSprite.class, "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);
        // NOLOCK is enough here because only existence is tested. The loop returns on the first
        // result.
        for (@SuppressWarnings ("unused") ArtifactWaitSprite sprite : kq.getResults(LockMode.NOLOCK))
            return true;
        return false;
    }

    /**
     * Returns true if there are any outstanding sprites for the container operator on the engine specified by
     * <code>engineName</code>.
     *
     * @param engineName The engine id for the node hosting the operator spawner
     * @param containerName Name of the operator spawner operator
     *
     * @return True if outstanding matching sprites exists
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static boolean spritesExist (String engineName, String containerName)
    {
        KeyManager km = new KeyManager();
        KeyQuery<ArtifactWaitSprite> kq = km.createKeyQuery(ArtifactWaitSprite.class, "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);
        // The "." is appended so a container matches only its own operators. For example,
        // "spawner" matches "spawner.op1" but not "spawner2.op1", nor "spawner" itself.
        for (ArtifactWaitSprite sprite : kq.getResults(LockMode.READLOCK))
            if (sprite.getOperatorName().startsWith(containerName + "."))
                return true;
        return false;
    }

    /**
     * Return all sprites for the engine.
     *
     * @param engineName Name of the engine
     *
     * @return An iterable over the result set of sprites
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Iterable<ArtifactWaitSprite> getForEngine (String engineName)
    {
        KeyManager km = new KeyManager();
        KeyQuery<ArtifactWaitSprite> kq = km.createKeyQuery(ArtifactWaitSprite.class, "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);

        // Sprites are read-locked while the caller iterates; no sprite is modified here.
        return kq.getResults(LockMode.READLOCK);
    }

    /** Create a sprite */
    private ArtifactWaitSprite (@KeyField(fieldName = "m_engineName") String engineName,
                                @KeyField(fieldName = "m_operatorName") String operatorName,
                                @KeyField(fieldName = "m_type") String artifactType,
                                @KeyField(fieldName = "m_name") String artifactName,
                                @KeyField(fieldName = "m_version") String artifactVersion)
    {
        m_engineName = engineName;
        m_operatorName = operatorName;
        m_type = artifactType;
        m_name = artifactName;
        m_version = artifactVersion;
    }

    /**
     * Create a string for the logging notes
     *
     * @return Identifier for artifact
     */
    public String getArtifactIdentifier ()
    {
        // Example: type "t", name "n" and an empty version give "[type=t,name=n,version=]".
        return "[type=" + m_type + ",name=" + m_name + ",version=" + m_version + "]";
    }

    /**
     * Return the operator name to which we are delivering to realize the deferred deploy delivery
     *
     * @return The name of the operator waiting on the artifact
     */
    public String getOperatorName ()
    {
        return m_operatorName;
    }

    /** Owning engine name */
    private final String m_engineName;

    /**
     * Name of the wait wrapper operator for which we are delivering
     */
    private final String m_operatorName;

    /** Artifact type to which we are waiting */
    private final String m_type;

    /** Artifact name to which we are waiting */
    private final String m_name;

    /** Artifact version to which we are waiting. Could be "" or LATEST */
    private final String m_version;
}
