package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

/**
 * The unique ByName key on the service name allows at most one instance per name.
 */
@Managed
@Key(name = "ByName", fields = "m_serviceName", unique = true)
public class ServiceProperties {
    
    private final String m_serviceName;
    
    private String m_artifactCacheDirectory;
    
    /** Get (or create) service properties with the specified lock mode.
    *
    * @param lockMode lock mode for the returned service properties.
    * @return the service properties instance
    */
    static ServiceProperties getOrCreate(LockMode lockMode)
    {
       // The name is always the same fixed string, so every call resolves to one shared instance,
       // created on the first call.
       final KeyManager<ServiceProperties> keyManager = new KeyManager<>();
       final KeyQuery<ServiceProperties> keyQuery = keyManager.createKeyQuery(ServiceProperties.class, "ByName");
       final KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
       keyFieldValueList.add("m_serviceName", "Artifact Distribution Service");
       keyQuery.defineQuery(keyFieldValueList);
       return keyQuery.getOrCreateSingleResult(lockMode, null);
    }
    
    ServiceProperties(@KeyField(fieldName="m_serviceName") String serviceName) {
        m_serviceName = serviceName;
        
        // A newly created instance starts with the default cache directory instead of leaving it
        // unset.
        setArtifactCacheDirectory(ArtifactCacheDirectory.getDefaultArtifactCacheDirectory());
    }

    /** Gets the service name.
     * 
     * @return the service name.
     */
    public String getServiceName() {
        return m_serviceName;
    }
    
    /** Gets the artifact cache directory.
     * 
     * @return the artifact cache directory.
     */
    public String getArtifactCacheDirectory() {
        return m_artifactCacheDirectory;
    }
    
    /** Sets artifact cache directory.
     * 
     * @param artifactCacheDirectory artifact cache directory.
     */
    public void setArtifactCacheDirectory(String artifactCacheDirectory) {
        m_artifactCacheDirectory = artifactCacheDirectory;
    }
}
