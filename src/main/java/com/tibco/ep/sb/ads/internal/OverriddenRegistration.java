package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

/**
 * Managed object used to track overridden artifact versions per engine,
 * operator and artifact type.
 *
 */
@Managed
@KeyList(keys = {
@Key(name = "PrimaryKey",
ordered = false,
unique = true,
fields = {"m_engineName", "m_operatorName", "m_type"}),
@Key(name = "ByEngineName",
ordered = false,
unique = false,
mutable = true,
fields = "m_engineName")})
class OverriddenRegistration {
    // The three final fields form the unique PrimaryKey, so there is at most one registration per
    // engine, operator and artifact type. They are set only through the @KeyField constructor.
    private final String m_engineName;
    private final String m_operatorName;
    private final String m_type;

    // Non-key state stays null or false until a caller sets it, and it can change without
    // affecting the key.
    private String m_name;
    private String m_version;
    private boolean m_requiredAtStartup;
    
    /**
     * Get (or create) an OverriddenRegistration of the given engine, operator, artifact type.
     *
     * @param engineName engine name
     * @param operatorName operator name
     * @param artifactType the artifact type
     * @return a OverriddenRegistration object for the specified engine, operator and artifact type
     */
    static OverriddenRegistration getOrCreate(String engineName,
            String operatorName,
            String artifactType)
    {
        // Looks up the registration by the full PrimaryKey. If none matches, one is created
        // through the @KeyField constructor from these three values. The result is write-locked so
        // the caller can update it within the same transaction.
        KeyManager<OverriddenRegistration> km = new KeyManager<>();
        KeyQuery<OverriddenRegistration> kq = km.createKeyQuery(OverriddenRegistration.class, "PrimaryKey");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        fvl.add("m_operatorName", operatorName);
        fvl.add("m_type", artifactType);
        kq.defineQuery(fvl);
        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }
   
    /**
     * Get an OverriddenRegistration of the given engine, operator, artifact type.
     *
     * @param engineName engine name
     * @param operatorName operator name
     * @param artifactType the artifact type
     * @return a OverriddenRegistration object for the specified engine, operator and artifact type
     */
    static OverriddenRegistration get(String engineName, 
            String operatorName,
            String artifactType)
    {
        // Same lookup as getOrCreate, but nothing is created when no registration matches.
        KeyManager<OverriddenRegistration> km = new KeyManager<>();
        KeyQuery<OverriddenRegistration> kq = km.createKeyQuery(OverriddenRegistration.class, "PrimaryKey");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        fvl.add("m_operatorName", operatorName);
        fvl.add("m_type", artifactType);
        kq.defineQuery(fvl);
        return kq.getSingleResult(LockMode.WRITELOCK);
    }
   
    /**
     * Get all overrides for the specified engine. 
     * 
     * @param engineName the engine name
     * @param lockMode the lock mode
     * @return all overrides for the specified engine.
     */
    static Iterable<OverriddenRegistration> getForEngine(String engineName, LockMode lockMode) {
        // ByEngineName is non-unique, so the results can hold zero, one or many registrations. The
        // caller chooses the lock taken on each one.
        KeyManager<OverriddenRegistration> km = new KeyManager<>();
        KeyQuery<OverriddenRegistration> kq = km.createKeyQuery(OverriddenRegistration.class, "ByEngineName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }
    
    // The @KeyField annotations bind each parameter to its key field, which lets the key query
    // construct the object on a miss.
    OverriddenRegistration(@KeyField(fieldName="m_engineName") String engineName,
            @KeyField(fieldName="m_operatorName") String operatorName,
            @KeyField(fieldName="m_type") String artifactType)
    {
        m_engineName = engineName;
        m_operatorName = operatorName;
        m_type = artifactType;
        
        // A new registration carries no artifact until the setters are called.
        m_name = null;
        m_version = null;
        m_requiredAtStartup = false;
    }

    /**
     * Get the operator name.
     *
     * @return operator name.
     */
    String getOperatorName() {
        return m_operatorName;
    }
 
    /**
     * Get the artifact type.
     *
     * @return artifact type.
     */
    String getArtifactType() {
        return m_type;
    }
    
    /**
     * Set the artifact name.
     *
     * @param name the artifact name
     */
    void setArtifactName(String name) {
        m_name = name;
    }
 
    /**
     * Get the artifact name.
     *
     * @return the artifact name.
     */
    String getArtifactName() {
        return m_name;
    }
 
    /**
     * Set the artifact version.
     *
     * @param version the artifact version
     */
    void setArtifactVersion(String version) {
        m_version = version;
    }
 
    /**
     * Get the artifact version.
     *
     * @return the artifact version.
     */
    String getArtifactVersion() {
        return m_version;
    }
    
    /**
     * Set if the artifact is required for the operator deployment. 
     * 
     * @param requiredAtStartup is the artifact required for the operator deployment.
     */
    void setRequiredAtStartup(boolean requiredAtStartup) {
        m_requiredAtStartup = requiredAtStartup;
    }
    
    /**
     * Check if the artifact is required for the operator deployment.
     * 
     * @return isRequiredAtStartup true, if yes; false, otherwise.
     */
    boolean getRequiredAtStartup() {
        return m_requiredAtStartup;
    }
    
    /**
     * Get the engine name.
     *
     * @return the engine name.
     */
    String getEngineName() {
        return m_engineName;
    }
}
