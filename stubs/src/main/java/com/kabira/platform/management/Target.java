/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.management;

import com.kabira.platform.ManagedObject;
import com.tibco.ep.dtm.management.ColumnType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A management target: the runtime creates one instance of a registered subclass for each
 * command, calls the command's method, and deletes the instance once the command has ended. The
 * command ends when the instance calls {@link #commandComplete()} or
 * {@link #commandFailed(String)}, which may happen after the method returned. An instance keeps
 * its own outcome, columns and rows; {@link Administration} runs commands.
 */
public abstract class Target
{
    private static final Logger m_logger = LoggerFactory.getLogger(Target.class);

    /**
     * Target name to registered class.
     */
    private static final Map<String, Class<? extends Target>> s_targets = new ConcurrentHashMap<>();

    private Administration.Outcome.Status m_status;
    private String m_failure;
    private List<String> m_columns = Collections.emptyList();
    private final List<List<String>> m_rows = new ArrayList<>();

    protected Target()
    {
        ManagedObject.manage(this);
    }

    /**
     * Registers a target class under the name in its {@link ManagementTarget}, replacing a class
     * registered under that name.
     *
     * @param c the class
     */
    public static void register(Class<? extends Target> c)
    {
        ManagementTarget annotation = c.getAnnotation(ManagementTarget.class);
        s_targets.put(annotation.name(), c);
        m_logger.debug("Management target {} registered: {}", annotation.name(), c.getName());
    }

    /**
     * Removes the target registered under a name; an unknown name is ignored.
     *
     * @param name the target name
     */
    public static void unregister(String name)
    {
        if (s_targets.remove(name) == null)
        {
            m_logger.debug("Management target {} was not registered", name);
            return;
        }
        m_logger.debug("Management target {} unregistered", name);
    }

    /**
     * Ends the command: it completed.
     */
    protected void commandComplete()
    {
        end(Administration.Outcome.Status.COMPLETED, null);
    }

    /**
     * Ends the command: it failed.
     *
     * @param message why
     */
    protected void commandFailed(String message)
    {
        end(Administration.Outcome.Status.FAILED, message);
    }

    /**
     * Sets the result's columns.
     *
     * @param names the column names
     * @param types the column types, one for each name
     */
    protected void setColumns(List<String> names, List<ColumnType> types)
    {
        m_columns = new ArrayList<>(names);
    }

    /**
     * Sets the result's columns.
     *
     * @param columns the columns
     */
    protected void setColumns(List<ColumnInfo> columns)
    {
        List<String> names = new ArrayList<>();
        for (ColumnInfo column : columns)
        {
            names.add(column.getName());
        }
        m_columns = names;
    }

    /**
     * Adds a row to the result.
     *
     * @param values one value for each column
     */
    protected void addRow(String[] values)
    {
        m_rows.add(Collections.unmodifiableList(new ArrayList<>(Arrays.asList(values))));
    }

    private void end(Administration.Outcome.Status status, String message)
    {
        if (m_status != null)
        {
            m_logger.warn("Management target {}: the command already ended ({}); ignoring {} {}",
                    getClass().getName(), m_status, status, message == null ? "" : message);
            return;
        }
        m_status = status;
        m_failure = message;
    }

    static Class<? extends Target> registered(String name)
    {
        return s_targets.get(name);
    }

    /**
     * @return COMPLETED, FAILED, or null while the command has not ended
     */
    Administration.Outcome.Status status()
    {
        return m_status;
    }

    String failure()
    {
        return m_failure;
    }

    List<String> columns()
    {
        return m_columns;
    }

    List<List<String>> rows()
    {
        return m_rows;
    }
}
