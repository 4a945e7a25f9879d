/*
 * Keeps, for each node, a shared record of when each command last ran, with the timestamps held on
 * one owning engine. initialize() creates the record keyed by node name if it is absent, and get()
 * and delete() look it up or remove it by that key. Any engine may call activity() or
 * getLastActivity(). These send a SET or GET request through the directed target to the engine
 * named in m_engineName, and that engine then calls setExecutionTime() or getExecutionTime() on
 * the map.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.sb.ads.ArtifactException;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The unique, unordered primary key on m_name allows at most one record per name, so the
 * single-result queries below return that one record.
 */
@Managed
@Key(name = "primary",
     fields = "m_name",
     unique = true,
     ordered = false)
class CommandActivity {

    enum Command {

        // Artifact display required
        DISPLAY_REQUIRED
    }

    /**
     * SLF4J logger instance.
     */
    private final static org.slf4j.Logger m_logger = org.slf4j.LoggerFactory.getLogger(CommandActivity.class);

    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");

    private final String m_name;
    private final String m_engineName;
    @ByReference private Map<Command, Date> m_activityTimestamps;


    /**
     * The no-argument form keys the record by this node's name and makes the
     * "System::administration" engine its owner.
     */
    static void initialize() {
        initialize(NODE_NAME, "System::administration");
    }

    static void initialize(String name, String engineName) {

        KeyManager<CommandActivity> km = new KeyManager<>();
        KeyQuery<CommandActivity> kq = km.createKeyQuery(CommandActivity.class, "primary");

        // Key field value list for locating existing record
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_name", name);

        // Additional values
        KeyFieldValueList additionalFields = new KeyFieldValueList();
        additionalFields.add("m_engineName", engineName);
        // The engine name and new concurrent map are the extra values used when no record with
        // this name exists yet.
        additionalFields.add("m_activityTimestamps", new ConcurrentHashMap<Command, Date>());

        kq.defineQuery(fvl);
        kq.setQueryScope(QueryScope.QUERY_LOCAL);
        // The result is discarded because the call is made only to ensure the record exists.
        kq.getOrCreateSingleResult(LockMode.NOLOCK, additionalFields);
    }

    /**
     * Removes only the record keyed by this node's name, under a write lock; a missing or already
     * emptied record is left alone.
     */
    static void delete() {

        KeyManager<CommandActivity> km = new KeyManager<>();
        KeyQuery<CommandActivity> kq = km.createKeyQuery(CommandActivity.class, "primary");

        // Key field value list for locating existing record
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_name", NODE_NAME);

        kq.defineQuery(fvl);
        kq.setQueryScope(QueryScope.QUERY_LOCAL);
        CommandActivity commandActivity = kq.getSingleResult(LockMode.WRITELOCK);
        if (commandActivity != null) {
            if (!ManagedObject.isEmpty(commandActivity)) {
                ManagedObject.delete(commandActivity);
            }
        }
    }

    static CommandActivity get() {
        return get(NODE_NAME);
    }

    static CommandActivity get(String name) {
        KeyManager<CommandActivity> km = new KeyManager<>();
        KeyQuery<CommandActivity> kq = km.createKeyQuery(CommandActivity.class, "primary");

        // Key field value list for locating existing record
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_name", name);

        kq.defineQuery(fvl);
        kq.setQueryScope(QueryScope.QUERY_LOCAL);

        return kq.getSingleResult(LockMode.NOLOCK);
    }

    private CommandActivity(@KeyField(fieldName = "m_name") String name,
                            @KeyField(fieldName = "m_engineName") String engineName,
                            @KeyField(fieldName = "m_activityTimestamps") Map<Command, Date> activityTimestamps) {
        this.m_name = name;
        this.m_engineName = engineName;
        this.m_activityTimestamps = activityTimestamps;
    }

    /**
     * Record the execution time of a command on the owning engine.
     *
     * @param command Command whose execution time is recorded.
     */
    void activity(Command command) {

        // Assign the request parameter
        CommandActivityParameter parameter = new CommandActivityParameter(m_name,
                                                                          CommandActivityParameter.Action.SET,
                                                                          command);

        // Call back to the owning engine to record the time
        try {
            // Runs the SET on the owning engine. A dispatch failure reported as
            // ReflectiveOperationException is only logged, so recording a time does not throw it
            // to the caller.
            DirectedTarget.invoke(CommandActivityDirectedTarget.TARGET_NAME, m_engineName, parameter);
        } catch (ReflectiveOperationException e) {
            m_logger.info("Unable to record the execution time of command {}: {}.", command, e.getMessage());
        } finally {

            // Free the parameter
            ManagedObject.delete(parameter);
        }
    }

    /**
     * Returns the time the owning engine holds for the command, or null if none was set. The
     * request and reply objects are deleted in finally whether or not the call succeeds.
     */
    Date getLastActivity(Command command) throws ArtifactException {

        CommandActivityParameter parameter = new CommandActivityParameter(m_name,
                                                                          CommandActivityParameter.Action.GET,
                                                                          command);
        CommandActivityReturn returnValue = null;
        try {
            returnValue = (CommandActivityReturn)DirectedTarget.invoke(CommandActivityDirectedTarget.TARGET_NAME, m_engineName,
                                parameter);
            return returnValue.getTimestamp();
        } catch (ReflectiveOperationException e) {
            throw new ArtifactException(e);
        } finally {
            ManagedObject.delete(parameter);
            if (returnValue != null) {
                ManagedObject.delete(returnValue);
            }
        }
    }

    boolean hasActivityAfter(Command command, Date date) throws ArtifactException {
        Date lastActivity = getLastActivity(command);
        // A command that was never recorded gives null and so false; an equal timestamp also gives
        // false because after() is strict.
        return lastActivity != null && lastActivity.after(date);
    }

    void setExecutionTime(Command command) {
        assert (command == Command.DISPLAY_REQUIRED);
        assert (ENGINE_NAME.equals(m_engineName));
        // Stores the current time on the owning engine, replacing any earlier time for this
        // command.
        m_activityTimestamps.put(command, new Date());
    }

    Date getExecutionTime(Command command) {
        assert (command == Command.DISPLAY_REQUIRED);
        assert (ENGINE_NAME.equals(m_engineName));
        return m_activityTimestamps.get(command);
    }
}
