package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.QueryScope;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactMessage;

import java.util.Date;

/**
 * The artifact registration managed object defines an operator registration for
 * a particular artifact.
 */

@SuppressWarnings("nls")
@KeyList(keys =
{
    @Key(name = ArtifactRegistration.QUERY_BY_KEY,
	 ordered = false,
	 unique = true,
	 fields =
	 {
	     "m_engineName", "m_operatorName", "m_type", "m_name", "m_version"
	 }),

    @Key(name = ArtifactRegistration.QUERY_BY_ARTIFACT,
	 ordered = false,
	 unique = false,
	 fields =
	 {
	     "m_type", "m_name", "m_version"
	 }),

    @Key(name = ArtifactRegistration.QUERY_BY_ARTIFACT_NAME,
	 ordered = false,
	 unique = false,
	 fields =
	 {
	     "m_type", "m_name"
	 }),

    @Key(name = ArtifactRegistration.QUERY_BY_ARTIFACT_TYPE,
	 ordered = false,
	 unique = false,
	 fields =
	 {
	     "m_type"
	 }),

    @Key(name = ArtifactRegistration.QUERY_BY_OPERATOR,
	 ordered = false,
	 unique = false,
	 fields =
	 {
	     "m_operatorName"
	 }),

    @Key(name = ArtifactRegistration.QUERY_BY_OPERATOR_TYPE,
	 ordered = false,
	 unique = false,
	 fields =
	 {
	     "m_operatorName", "m_type"
	 }),

    @Key(name = ArtifactRegistration.QUERY_BY_STATE,
	 ordered = true,
	 unique = false,
	 mutable = true,
	 fields =
	 {
	     "m_state", "m_type", "m_name", "m_version", "m_nodeName"
	 }),

    @Key(name = ArtifactRegistration.QUERY_BY_ENGINE_NAME,
	 ordered = false,
	 unique = false,
	 mutable = true,
	 fields =
	 {
	      "m_engineName"
	 })

})
@Managed
public class ArtifactRegistration
{

    // a registration can be queried by artifact type name and version.
    private final String m_engineName;
    // These final fields, together with m_engineName, form the unique PrimaryKey, so they cannot
    // change after creation.
    private final String m_operatorName;
    private final String m_type;
    private final String m_name;
    private final String m_version;
    // Only the descriptor constructor copies this from the descriptor. The @KeyField constructor
    // leaves it false.
    private boolean m_requiredAtStartup; // set true if this Artifact is required at startup.

    // the state of the an artifact registration.
    public enum State
    {
	/** Registered but not created */
	PENDING,
	/** Created */
	ACTIVE;
    }

    // Part of the mutable ordered ByState key, so every change must be followed by
    // KeyManager.updateIndexes, as setState does.
    private State m_state;
    private Date m_stateChangeTime;

    /** Indicates who created the imported and registered artifact.
     */
    public enum Creator
    {
	/** The imported artifact hasn't been created. */
	NO_VALUE,
	/** The operator created the artifact. */
	OPERATOR,
	/** The adminstrator imported the artifact. */
	ADMINISTRATOR
    }
    // Starts as NO_VALUE in both constructors until setCreator is called.
    private Creator m_creator;

    /** This is set false after value is first read. */
    private boolean m_created;

    /** The node name on which the registration was created. */
    private String m_nodeName;

    // Empty while PENDING. When ACTIVE it holds a non-empty version.
    private String m_activeVersion; // the version of the artifact that is active

    /** Obtain the artifact registration for the versioned artifact.
     *
     * @param engineName
     * @param operatorName
     * @param artifactDescriptor identifier of the artifact for which the registration is to be returned.
     * @return the registration for the artifact.
     */
    static ArtifactRegistration getOrCreate(String engineName, String operatorName, ArtifactDescriptor artifactDescriptor)
    {
	KeyManager<ArtifactRegistration> km = new KeyManager<>();
	KeyQuery<ArtifactRegistration> kq = km.createKeyQuery(ArtifactRegistration.class, QUERY_BY_KEY);

	// The engine name must be non-empty, but this is checked only when assertions are enabled.
	assert engineName != null && engineName.length() > 0;
	KeyFieldValueList fvl = new KeyFieldValueList();
	fvl.add("m_engineName", engineName);
	fvl.add("m_operatorName", operatorName);
	fvl.add("m_type", artifactDescriptor.getType());
	fvl.add("m_name", artifactDescriptor.getName());
	fvl.add("m_version", artifactDescriptor.getVersion());
	kq.defineQuery(fvl);

	// A new registration is built by the @KeyField constructor, so it starts PENDING with
	// m_created true, m_requiredAtStartup false, and the current node name.
	return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    public static ArtifactRegistration get(String engineName, String operatorName, ArtifactDescriptor artifactDescriptor, LockMode lockMode)
    {
	KeyManager<ArtifactRegistration> km = new KeyManager<>();
	KeyQuery<ArtifactRegistration> kq = km.createKeyQuery(ArtifactRegistration.class, QUERY_BY_KEY);

	assert engineName != null && engineName.length() > 0;
	KeyFieldValueList fvl = new KeyFieldValueList();
	fvl.add("m_engineName", engineName);
	fvl.add("m_operatorName", operatorName);
	fvl.add("m_type", artifactDescriptor.getType());
	fvl.add("m_name", artifactDescriptor.getName());
	fvl.add("m_version", artifactDescriptor.getVersion());
	kq.defineQuery(fvl);

	// Never creates a registration, and applies the caller's lock mode.
	return kq.getSingleResult(lockMode);
    }

    /** Get the registrations for the specified versioned artifact.
     * @param type
     * @param name
     * @param version
     * @param lockMode
     * @return the selected artifacts
     */
    static Iterable<ArtifactRegistration> getForArtifact(String type, String name, String version, LockMode lockMode)
    {

	KeyManager<ArtifactRegistration> km = new KeyManager<>();
	KeyQuery<ArtifactRegistration> kq = km.createKeyQuery(ArtifactRegistration.class, QUERY_BY_ARTIFACT);
	KeyFieldValueList fvl = new KeyFieldValueList();

	fvl.add("m_type", type);
	fvl.add("m_name", name);
	fvl.add("m_version", version);
	kq.defineQuery(fvl);

	return kq.getResults(lockMode);

    }

    /** Get the registrations for the specified artifact type and name.
     * @param type
     * @param name
     * @param lockMode
     * @return the selected artifacts
     */
    static Iterable<ArtifactRegistration> getForArtifactName(String type, String name, LockMode lockMode)
    {

	KeyManager<ArtifactRegistration> km = new KeyManager<>();
	KeyQuery<ArtifactRegistration> kq = km.createKeyQuery(ArtifactRegistration.class, QUERY_BY_ARTIFACT_NAME);
	KeyFieldValueList fvl = new KeyFieldValueList();

	fvl.add("m_type", type);
	fvl.add("m_name", name);
	kq.defineQuery(fvl);

	return kq.getResults(lockMode);

    }

    /** Get the registrations for the specified artifact type
     *
     * @param type the type of artifact
     * @param lockMode the lock mode
     * @return the selected artifacts
     */
    static Iterable<ArtifactRegistration> getForArtifactType(String type, LockMode lockMode)
    {
	KeyManager<ArtifactRegistration> km = new KeyManager<>();
	KeyQuery<ArtifactRegistration> kq = km.createKeyQuery(ArtifactRegistration.class, QUERY_BY_ARTIFACT_TYPE);
	KeyFieldValueList fvl = new KeyFieldValueList();
	fvl.add("m_type", type);
	kq.defineQuery(fvl);

	return kq.getResults(lockMode);
    }

    /** Get the registrations for the specified versioned artifact.  This overload can restrict the query to a set of
     *  queryScopes (e.g. local, distributed remote, etc).
     * @param type
     * @param name
     * @param version
     * @param queryScope the scopes for which results will be returned
     * @param lockMode
     * @return the selected artifacts
     */
    static Iterable<ArtifactRegistration> getForArtifact(String type, String name, String version, QueryScope queryScope, LockMode lockMode)
    {
	KeyManager<ArtifactRegistration> km = new KeyManager<>();
	KeyQuery<ArtifactRegistration> kq = km.createKeyQuery(ArtifactRegistration.class, QUERY_BY_ARTIFACT);
	KeyFieldValueList fvl = new KeyFieldValueList();

	fvl.add("m_type", type);
	fvl.add("m_name", name);
	fvl.add("m_version", version);
	// The scope must be set before the query is defined and run. Otherwise results from every
	// scope are returned.
	kq.setQueryScope(queryScope);
	kq.defineQuery(fvl);

	return kq.getResults(lockMode);
    }

    /** Get the pending registrations, optionally restricted to an artifact type and name.
     * @param type may be null or empty to match all types
     * @param name may be null or empty to match all names
     * @return the selected artifacts
     */
    static Iterable<ArtifactRegistration> getPending(String type, String name)
    {
	KeyManager<ArtifactRegistration> km = new KeyManager<>();
	KeyQuery<ArtifactRegistration> kq = km.createKeyQuery(ArtifactRegistration.class, QUERY_BY_STATE);
	KeyFieldValueList fvl = new KeyFieldValueList();

	// A null or empty type or name adds no constraint. For example, getPending(null, null) returns
	// every PENDING registration.
	fvl.add("m_state", State.PENDING);
	if (type != null && type.length() > 0)
	{
	    fvl.add("m_type", type);
	}
	if (name != null && name.length() > 0)
	{
	    fvl.add("m_name", name);
	}
	kq.defineQuery(fvl);

	// Always read locks, so callers cannot request a write lock here.
	return kq.getResults(LockMode.READLOCK);
    }

    /** Get the pending registrations, optionally restricted to an artifact type and name.  This overload can restrict the
     *  query to a set of queryScopes (e.g. local, distributed remote, etc).
     * @param type may be null or empty to match all types
     * @param name may be null or empty to match all names
     * @param queryScope the scopes for which results will be returned
     * @return the selected artifacts
     */
    static Iterable<ArtifactRegistration> getPending(String type, String name, QueryScope queryScope)
    {
	KeyManager<ArtifactRegistration> km = new KeyManager<>();
	KeyQuery<ArtifactRegistration> kq = km.createKeyQuery(ArtifactRegistration.class, QUERY_BY_STATE);
	KeyFieldValueList fvl = new KeyFieldValueList();

	fvl.add("m_state", State.PENDING);
	if (type != null && type.length() > 0)
	{
	    fvl.add("m_type", type);
	}
	if (name != null && name.length() > 0)
	{
	    fvl.add("m_name", name);
	}
	kq.setQueryScope(queryScope);
	kq.defineQuery(fvl);

	return kq.getResults(LockMode.READLOCK);
    }

    /** Obtain all of the registration for the specified operator and artifact type.
     *
     * @param operatorName specifies the operator to which the registration pertains
     * @param artifactType specifies the artifact to which the registration pertains.
     * @param lockMode
     * @return the operators registered for the specified artifact type.
     */
    public static Iterable<ArtifactRegistration> getForOperatorAndType(String operatorName,
								String artifactType,
								LockMode lockMode)
    {
	KeyManager<ArtifactRegistration> km = new KeyManager<>();
	KeyQuery<ArtifactRegistration> kq = km.createKeyQuery(ArtifactRegistration.class, QUERY_BY_OPERATOR_TYPE);
	KeyFieldValueList fvl = new KeyFieldValueList();

	fvl.add("m_operatorName", operatorName);
	fvl.add("m_type", artifactType);
	kq.defineQuery(fvl);

	return kq.getResults(lockMode);
    }

    /** Obtain all of the registration for the specifie engine.
     *
     * @param engineName specifies the engine to which the registrations pertain
     * @param lockMode
     * @return the artifact registrations for the engine
     */
    static Iterable<ArtifactRegistration> getForEngine(String engineName, LockMode lockMode)
    {
	KeyManager<ArtifactRegistration> km = new KeyManager<>();
	KeyQuery<ArtifactRegistration> kq = km.createKeyQuery(ArtifactRegistration.class, QUERY_BY_ENGINE_NAME);
	KeyFieldValueList fvl = new KeyFieldValueList();

	fvl.add("m_engineName", engineName);
	kq.defineQuery(fvl);

	return kq.getResults(lockMode);
    }

    /** Construct an instance of this managed object from an artifact descriptor.
     *
     * @param engineName
     * @param operatorName
     * @param artifactDescriptor
     */
    ArtifactRegistration(String engineName,
			 String operatorName,
			 ArtifactDescriptor artifactDescriptor)
    {
	// Unlike the @KeyField constructor, this leaves m_state, m_stateChangeTime and m_nodeName null
	// and m_created false.
	m_type = artifactDescriptor.getType();
	m_name = artifactDescriptor.getName();
	m_version = artifactDescriptor.getVersion();
	m_requiredAtStartup = artifactDescriptor.getRequiredAtStartup();
	m_operatorName = operatorName;
	m_engineName = engineName;
	m_creator = Creator.NO_VALUE;
    }

    /** Create an instance of the registratio with the supplied fields
     *
     * @param engineName the engine on which the registration occurs
     * @param operatorName the operator name
     * @param artifactType the artifact type
     * @param artifactName the artifact name
     * @param artifactVersion the artifact version
     */
    ArtifactRegistration(@KeyField(fieldName = "m_engineName") String engineName,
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

	m_creator = Creator.NO_VALUE;
	// m_state is still null at this point, so no ArtifactWaitSprite deletion happens. The empty
	// active version satisfies the PENDING assertion.
	setState(State.PENDING, "");
	m_nodeName = System.getProperty("com.kabira.platform.node.name");
	// Lets getCreatedFlag report true exactly once for a registration made by this constructor.
	m_created = true;
    }

    @Override
    public String toString()
    {
	return "ArtifactRegistration{ m_nodeName=" + m_nodeName
	    + ", m_engineName=" + m_engineName
	    + ", m_operatorName=" + m_operatorName
	    + ", m_type=" + m_type
	    + ", m_name=" + m_name
	    + ", m_version=" + m_version
	    + ", m_creator=" + m_creator
	    + ", m_state=" + m_state
	    + "}";
    }


    /** Obtain the type of the registered artifact
     * @return artifactType
     */
    public String getArtifactType()
    {
	return m_type;
    }

    /** Obtain the name of the registered artifact
     *
     * @return artifactName
     */
    public String getArtifactName()
    {
	return m_name;
    }

    /** Return the version to which this registration is bound
     * @return the artifactVersion
     */
    public String getArtifactVersion()
    {
	return m_version;
    }

    /** Returns true if this Artifact is required at startup.
     * @return the requiredAtStartup
     */
    public boolean getRequiredAtStartup()
    {
	return m_requiredAtStartup;
    }

    /**
     * @param requiredAtStartup the requiredAtStartup to set
     */
    void setRequiredAtStartup(boolean requiredAtStartup)
    {
	m_requiredAtStartup = requiredAtStartup;
    }

    /** Set who created the imported artifact that corresponds to this registration.
     *
     * @param creator the creator
     */
    void setCreator(Creator creator)
    {
	m_creator = creator;

    }

    /** Obtain the operator to which this registration pertains
     *
     * @return operatorName
     */
    public String getOperatorName()
    {
	return m_operatorName;
    }

    /** Get the state of the artifact registration
     *
     * @return the state
     */
    public State getState()
    {
	return m_state;
    }

    public Date getLastStateChangeTime()
    {
	return m_stateChangeTime;
    }

    /** The version of the artifact that has been activated.
     *
     * @return the active version
     */
    public String getActiveVersion()
    {
	return m_activeVersion;
    }

    public Creator getCreator()
    {
	return m_creator;
    }

    /** Set the active version and state.  If transitioning to
     *  PENDING, then the active version must be empty.  If
     *  transitioning to ACTIVE, then the active version must
     *  be non-empty and, unless the registered version is empty,
     *  the same as the version being registered.
     *
     * @param newState - the State
     * @param activeVersion version of artifact that is active
     */
    public void setState(State newState, String activeVersion)
    {
	/* On a transition from PENDING to ACTIVE delete any references held by ArtifactWaitSprites. */
	if (m_state == State.PENDING && newState == State.ACTIVE)
	{
	    // Runs only on a PENDING to ACTIVE transition. ACTIVE to ACTIVE and an initial null to
	    // ACTIVE skip it.
	    ArtifactWaitSprite.delete(this);
	}

	m_state = newState;
	// The time is restamped on every call, even when the state does not change.
	m_stateChangeTime = new Date();

	if (newState == State.PENDING)
	{
	    // With assertions disabled, any activeVersion passed alongside PENDING is ignored and
	    // replaced by an empty string.
	    assert activeVersion.equals("");
	    m_activeVersion = "";
	}
	else
	{
	    // An empty registered version accepts any active version; for example, "" accepts "2.1". A
	    // registered "1.0" accepts only "1.0". These checks run only when assertions are enabled.
	    assert m_version.equals("") || m_version.equals(activeVersion);
	    assert activeVersion.length() > 0;
	    m_activeVersion = activeVersion;
	}

	// m_state is in the mutable ByState key. Without this update, getPending would miss newly
	// PENDING registrations or keep returning activated ones.
	KeyManager.updateIndexes(this);
    }

    /** Return the engine to which this registration relates.
     * @return the engine to which this registration relates.
     */
    public String getEngineName()
    {
	return m_engineName;
    }

    boolean getCreatedFlag()
    {
	// Read-and-clear: the first call returns the stored value and every later call returns false.
	boolean value = m_created;
	m_created = false;
	return value;
    }

    String getNodeName()
    {
	return m_nodeName;
    }

    /** Send an asynchronous message to the operator being notified.
     *
     * @param type
     * @param name
     * @param version
     * @param messagecode
     * @param severity
     * @param message
     * @param source
     */
    @Asynchronous
    void invokeMessageNotifier(String type, String name, String version, String messagecode, ArtifactMessage.Severity severity, String message, String source)
    {
	// Marked @Asynchronous, so the caller does not wait for the notifier to handle the message.
	ArtifactMessage artifactMessage = new ArtifactMessage(type, name, version, messagecode, severity, message, source);
	ArtifactTarget.invokeMessageNotifier(m_engineName, m_operatorName, artifactMessage);
    }



    static final String QUERY_BY_KEY = "PrimaryKey";
    static final String QUERY_BY_ARTIFACT = "ByArtifact";
    static final String QUERY_BY_ARTIFACT_TYPE = "ByArtifactType";
    static final String QUERY_BY_ARTIFACT_NAME = "ByArtifactName";
    static final String QUERY_BY_OPERATOR = "ByOperator";
    // The value "ByEngineName" must match the @Key name used for the m_engineName index.
    static final String QUERY_BY_ENGINE_NAME = "ByEngineName";
    static final String QUERY_BY_OPERATOR_TYPE = "ByOperatorAndType";
    static final String QUERY_BY_STATE = "ByState";
}
