package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactMessage;
import com.tibco.ep.sb.ads.ArtifactNotifier;

/**
 * Registration of the notifier used for artifact state change notifications,
 * keyed by engine, operator and artifact type.
 */
@KeyList(keys =
{
    @Key(name = ArtifactNotifierRegistration.QUERY_BY_KEY,
	 ordered = false,
	 unique = true,
	 fields =
	 {
	     "m_engineName", "m_operatorName", "m_artifactType"
	 }),

    @Key(name = ArtifactNotifierRegistration.QUERY_BY_OPERATOR_TYPE,
	 ordered = false,
	 unique = false,
	 fields =
	 {
	     "m_operatorName", "m_artifactType"
	 }),

    @Key(name = ArtifactNotifierRegistration.QUERY_BY_ENGINE,
	 ordered = false,
	 unique = false,
	 mutable = true,
	 fields =
	 {
	     "m_engineName"
	 })
})
@Managed
public class ArtifactNotifierRegistration
{
    /** Obtain the notifier registration for the current engine and specified artifact type - the registration is created if
     *  it does not already exist.
     *
     * @param operatorName that requires artifact lifecycle events
     * @param artifactType that is imported and whose life cycle is required
     * @return the registration
     */
    static ArtifactNotifierRegistration getOrCreate(String operatorName, String artifactType)
    {
	// Uses ENGINE_NAME, which is read from the engine name system property once, when the class
	// loads. If that property is unset, null becomes part of the key.
	return getOrCreate(ENGINE_NAME, operatorName, artifactType);

    }

    /** Obtain the notifier registration for the current engine and specified artifact type - the registration is created if
     *  it does not already exist.
     *
     * @param engineName that has the operator that imports the artifact and requires artifact lifecycle events
     * @param operatorName that requires artifact lifecycle events
     * @param artifactType that is imported and whose life cycle is required
     * @return the registration
     *
     */
    static ArtifactNotifierRegistration getOrCreate(String engineName, String operatorName, String artifactType)
    {
	KeyManager<ArtifactNotifierRegistration> km = new KeyManager<ArtifactNotifierRegistration>();
	KeyQuery<ArtifactNotifierRegistration> kq = km.createKeyQuery(ArtifactNotifierRegistration.class, QUERY_BY_KEY);
	KeyFieldValueList fvl = new KeyFieldValueList();
	fvl.add("m_engineName", engineName);
	fvl.add("m_operatorName", operatorName);
	fvl.add("m_artifactType", artifactType);
	kq.defineQuery(fvl);

	// If no registration matches the unique key, one is created through the @KeyField constructor
	// from these three values. The result is write locked whether it was found or created.
	return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /** Obtain the registration
     *
     * @param lockMode
     * @return the registration
     */
    static ArtifactNotifierRegistration get(String engineName, String operatorName, String artifactType, LockMode lockMode)
    {
	KeyManager<ArtifactNotifierRegistration> km = new KeyManager<ArtifactNotifierRegistration>();
	KeyQuery<ArtifactNotifierRegistration> kq = km.createKeyQuery(ArtifactNotifierRegistration.class, QUERY_BY_KEY);
	KeyFieldValueList fvl = new KeyFieldValueList();
	fvl.add("m_engineName", engineName);
	fvl.add("m_operatorName", operatorName);
	fvl.add("m_artifactType", artifactType);
	kq.defineQuery(fvl);

	// Unlike getOrCreate, this only looks the registration up and never creates one, so callers
	// must handle its absence.
	return kq.getSingleResult(lockMode);
    }

    /** Return the registrations for specified engine
     *
     * @param engineName
     * @param lockMode
     * @return the registrations
     */
    static Iterable<ArtifactNotifierRegistration> getForEngine(String engineName, LockMode lockMode)
    {
	KeyManager<ArtifactNotifierRegistration> km = new KeyManager<ArtifactNotifierRegistration>();
	KeyQuery<ArtifactNotifierRegistration> kq = km.createKeyQuery(ArtifactNotifierRegistration.class, QUERY_BY_ENGINE);
	KeyFieldValueList fvl = new KeyFieldValueList();
	fvl.add("m_engineName", engineName);
	kq.defineQuery(fvl);

	// ByEngine is non-unique, so every operator and artifact type registered for the engine is
	// returned.
	return kq.getResults(lockMode);
    }

    /** Return the registrations for the specified operator and type
     * @param operator
     * @param artifactType
     * @param lockMode
     * @return the registrations
     */
    static Iterable<ArtifactNotifierRegistration> getForOperatorType(String operator,
							    String artifactType,
							    LockMode lockMode)
    {
	KeyManager<ArtifactNotifierRegistration> km = new KeyManager<ArtifactNotifierRegistration>();
	KeyQuery<ArtifactNotifierRegistration> kq = km.createKeyQuery(ArtifactNotifierRegistration.class, QUERY_BY_OPERATOR_TYPE);
	KeyFieldValueList fvl = new KeyFieldValueList();

	fvl.add("m_operatorName", operator);
	fvl.add("m_artifactType", artifactType);
	kq.defineQuery(fvl);


	// This key does not include the engine, so registrations from every engine that has this
	// operator and type are returned.
	return kq.getResults(lockMode);
    }

    /** Construct an instance
     *
     * @param engineName registration
     * @param operatorName the operator that requires notifications
     * @param artifactType the artifact type for which notifications are reqired.
     */
    ArtifactNotifierRegistration(@KeyField(fieldName = "m_engineName")
    String engineName, @KeyField(fieldName = "m_operatorName")
    String operatorName, @KeyField(fieldName = "m_artifactType")
    String artifactType)
    {
	m_engineName = engineName;
	m_operatorName = operatorName;
	m_artifactType = artifactType;
	// Records the node that constructed the registration. It is not part of any key.
	m_nodeName = System.getProperty("com.kabira.platform.node.name");
    }

    /** Return the engine for which there is a registration
     *
     * @return the engine name
     */
    String getEngineName()
    {
	return m_engineName;
    }

    /** Return the operator requiring the notifications
     *
     * @return the operator
     */
    String getOperatorName()
    {
	return m_operatorName;
    }

    /** Get the artifact type for which notifications are required.
     *
     * @return the artifact type
     */
    String getArtifactType()
    {
	return m_artifactType;
    }

    String getNodeName()
    {
	return m_nodeName;
    }

    /** Return the notifier
     *
     * @return the notifier
     */
    ArtifactNotifier getNotifier()
    {
	// Stays null until setNotifier is called. The delegating methods below dereference it
	// unchecked, so setNotifier must come first.
	return m_notifier;
    }

    /** Set the notifier
     *
     * @param notifier the notifier
     */
    void setNotifier(ArtifactNotifier notifier)
    {
	m_notifier = notifier;
    }

    /** Obsolete - no longer used.
     *
     * @param oldArtifact - the prior ArtifactManaged
     * @param newArtifact - the new ArtifactManaged
     */
    protected void activated(ArtifactManaged oldArtifact, ArtifactManaged newArtifact)
    {
	// With assertions disabled this returns silently and does nothing.
	assert false : "obsolete method - this method is no longer used";
    }

    /** Obsolete - no longer used.
     *
     * @param currentArtifact - the current ArtifactManaged
     * @param newArtifact - the new ArtifactManaged
     * @throws ArtifactException
     */
    protected void validateActivation(ArtifactManaged currentArtifact, ArtifactManaged newArtifact)
	throws ArtifactException
    {
	assert false : "obsolete method - this method is no longer used";
    }

    /** Obsolete - no longer used.
     *
     * @param artifact - the deactivated ArtifactManaged
     */
    protected void deactivated(ArtifactManaged artifact)
    {
	assert false : "obsolete method - this method is no longer used";
    }

    /** Obsolete - no longer used.
     *
     * @param artifact - the current ArtifactManaged
     * @throws ArtifactException
     */
    protected void validateDeactivation(ArtifactManaged artifact)
	throws ArtifactException
    {
	assert false : "obsolete method - this method is no longer used";
    }

    protected void activated(Artifact oldArtifactPOJO, Artifact newArtifactPOJO)
    {
	// Throws NullPointerException if no notifier has been set.
	m_notifier.activated(newArtifactPOJO, oldArtifactPOJO);
    }

    protected void validateActivation(Artifact currentArtifactPOJO, Artifact newArtifactPOJO)
    throws ArtifactException
    {
	// Any ArtifactException from the notifier propagates unchanged to the caller.
	m_notifier.validateActivation(currentArtifactPOJO, newArtifactPOJO);
    }

    protected void deactivated(Artifact artifactPOJO)
    {
	m_notifier.deactivated(artifactPOJO);
    }

    protected void validateDeactivation(Artifact artifactPOJO)
    throws ArtifactException
    {
	m_notifier.validateDeactivation(artifactPOJO);
    }

    protected void message(ArtifactMessage artifactMessage)
    {
	m_notifier.message(artifactMessage);

    }
    /** Obsolete - no longer used.
     */
    private Artifact getArtifactPOJO(ArtifactManaged artifactManaged)
    {
	assert false : "obsolete method - this method is no longer used";
	// Reached only when assertions are disabled, in which case it yields null.
	return null;
    }

    private final String m_engineName;
    private final String m_operatorName;
    private final String m_artifactType;
    @ByReference
    private ArtifactNotifier m_notifier = null;
    private String m_nodeName;
    
    // Initialised once per class load and shared by every getOrCreate call that takes no engine
    // name.
    private final static String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");


    // These names are used both in @KeyList and in createKeyQuery, so changing one changes both
    // together.
    static final String QUERY_BY_KEY = "PrimaryKey";
    static final String QUERY_BY_OPERATOR_TYPE = "ByOperatorType";
    static final String QUERY_BY_ENGINE = "ByEngine";
}
