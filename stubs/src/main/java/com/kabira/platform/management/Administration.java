/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.management;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The runtime's side of the management targets: it runs one command on a registered
 * {@link Target}. Not platform API; the example and the tests use it as the administration
 * client. A command runs like this: a new instance of the target's class is created, each
 * {@code name=value} is converted by the {@link Parameter} declarations of the {@link Command}
 * method, the method is called in a transaction (whose asynchronous calls have all run when it
 * returns), and then the instance is deleted.
 */
public final class Administration
{
    private static final Logger m_logger = LoggerFactory.getLogger(Administration.class);

    private Administration()
    {
    }

    /**
     * Runs a command line {@code <command> <target> name=value ...}. A value (or any part of a
     * word) may be double-quoted to hold spaces; the quotes are dropped.
     *
     * @param line the command line
     * @return the command's outcome
     */
    public static Outcome run(String line)
    {
        List<String> words;
        try
        {
            words = split(line == null ? "" : line);
        }
        catch (IllegalArgumentException e)
        {
            return Outcome.failed(e.getMessage());
        }
        if (words.size() < 2)
        {
            return Outcome.failed("Expected '<command> <target> name=value ...' but got '" + line + "'");
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String word : words.subList(2, words.size()))
        {
            int equals = word.indexOf('=');
            if (equals <= 0)
            {
                return Outcome.failed("Parameter '" + word + "' is not of the form name=value");
            }
            parameters.put(word.substring(0, equals), word.substring(equals + 1));
        }
        return run(words.get(0), words.get(1), parameters);
    }

    /**
     * Runs a command. It must be called outside any transaction.
     *
     * @param command the command name
     * @param targetName the target name
     * @param parameters parameter name to value
     * @return the command's outcome
     */
    public static Outcome run(String command, String targetName, Map<String, String> parameters)
    {
        if (Transaction.isActive())
        {
            throw new IllegalStateException("A management command cannot run inside a transaction");
        }
        Map<String, String> given = parameters == null ? Collections.emptyMap() : parameters;

        Class<? extends Target> targetClass = Target.registered(targetName);
        if (targetClass == null)
        {
            return Outcome.failed("Unknown target " + targetName);
        }
        Method method;
        try
        {
            method = findCommand(targetClass, command, targetName);
        }
        catch (BadCommand e)
        {
            return Outcome.failed(e.getMessage());
        }

        List<InputStream> inputs = new ArrayList<>();
        List<OutputData> outputs = new ArrayList<>();
        Object[] arguments;
        try
        {
            arguments = arguments(method, command, given, inputs, outputs);
        }
        catch (BadCommand e)
        {
            close(inputs, outputs, false);
            return Outcome.failed(e.getMessage());
        }

        m_logger.debug("Running {} {} {}", command, targetName, given);
        final Target[] target = new Target[1];
        Throwable commandError = null;
        Throwable otherError = null;
        try
        {
            new Transaction("Management command " + command + " " + targetName)
            {
                @Override
                protected void run() throws Rollback
                {
                    try
                    {
                        Constructor<? extends Target> constructor = targetClass.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        target[0] = constructor.newInstance();
                    }
                    catch (InvocationTargetException e)
                    {
                        throw new Failure("Cannot create target " + targetName + ": " + messageOf(e.getCause()), e.getCause());
                    }
                    catch (ReflectiveOperationException | RuntimeException e)
                    {
                        throw new Failure("Cannot create target " + targetName + ": " + messageOf(e), e);
                    }
                    try
                    {
                        method.invoke(target[0], arguments);
                    }
                    catch (InvocationTargetException e)
                    {
                        throw new Failure(messageOf(e.getCause()), e.getCause());
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new Failure(messageOf(e), e);
                    }
                }
            }.execute();
        }
        catch (Failure e)
        {
            commandError = e;
            m_logger.debug("Command {} {} threw", command, targetName, e.getCause());
        }
        catch (RuntimeException | AssertionError e)
        {
            otherError = e;
        }

        Target t = target[0];
        Outcome.Status status;
        String message;
        if (commandError != null)
        {
            status = Outcome.Status.FAILED;
            message = commandError.getMessage();
        }
        else if (t != null && t.status() != null)
        {
            status = t.status();
            message = t.failure();
            if (otherError != null)
            {
                m_logger.warn("Command {} {} ended {}, then its transaction failed", command, targetName, status, otherError);
            }
        }
        else if (otherError != null)
        {
            status = Outcome.Status.FAILED;
            message = messageOf(otherError);
        }
        else
        {
            status = Outcome.Status.INCOMPLETE;
            message = "Command " + command + " " + targetName + " neither completed nor failed";
        }

        String closeFailure = close(inputs, outputs, status == Outcome.Status.COMPLETED);
        if (closeFailure != null && status == Outcome.Status.COMPLETED)
        {
            status = Outcome.Status.FAILED;
            message = closeFailure;
        }

        Outcome outcome = new Outcome(status, message,
                t == null ? Collections.emptyList() : t.columns(),
                t == null ? Collections.emptyList() : t.rows());
        m_logger.debug("Command {} {}: {} {}", command, targetName, status, message == null ? "" : message);

        if (t != null)
        {
            try
            {
                new Transaction("Delete management target " + targetName)
                {
                    @Override
                    protected void run() throws Rollback
                    {
                        ManagedObject.delete(t);
                    }
                }.execute();
            }
            catch (RuntimeException | AssertionError e)
            {
                m_logger.warn("Deleting the target of command {} {} failed", command, targetName, e);
            }
        }
        return outcome;
    }

    private static Method findCommand(Class<? extends Target> targetClass, String command, String targetName)
            throws BadCommand
    {
        Method found = null;
        for (Method method : targetClass.getMethods())
        {
            if (method.getName().equals(command) && method.isAnnotationPresent(Command.class))
            {
                found = method;
            }
        }
        if (found == null)
        {
            throw new BadCommand("Unknown command " + command + " for target " + targetName);
        }
        found.setAccessible(true);
        return found;
    }

    private static Object[] arguments(Method method, String command, Map<String, String> given,
            List<InputStream> inputs, List<OutputData> outputs) throws BadCommand
    {
        java.lang.reflect.Parameter[] declared = method.getParameters();
        Parameter[] annotations = new Parameter[declared.length];
        Set<String> names = new LinkedHashSet<>();
        for (int i = 0; i < declared.length; i++)
        {
            annotations[i] = declared[i].getAnnotation(Parameter.class);
            if (annotations[i] == null)
            {
                throw new BadCommand("Parameter " + (i + 1) + " of command " + command + " has no @Parameter");
            }
            names.add(annotations[i].name());
        }
        for (String name : given.keySet())
        {
            if (!names.contains(name))
            {
                throw new BadCommand("Unknown parameter " + name + " for command " + command + "; its parameters are "
                        + String.join(", ", names));
            }
        }

        Object[] arguments = new Object[declared.length];
        for (int i = 0; i < declared.length; i++)
        {
            Parameter parameter = annotations[i];
            Class<?> type = declared[i].getType();
            String value = given.get(parameter.name());
            if (value == null)
            {
                if (parameter.required())
                {
                    throw new BadCommand("Missing required parameter " + parameter.name() + " for command " + command);
                }
                String defaultValue = parameter.defaultValue().value();
                if (!Default.NONE.equals(defaultValue))
                {
                    value = defaultValue;
                }
            }
            if (value == null)
            {
                continue;
            }
            arguments[i] = convert(parameter.name(), value, type, inputs, outputs);
        }
        return arguments;
    }

    private static Object convert(String name, String value, Class<?> type, List<InputStream> inputs,
            List<OutputData> outputs) throws BadCommand
    {
        if (type == String.class)
        {
            return value;
        }
        if (type == Boolean.class)
        {
            if (value.equalsIgnoreCase("true"))
            {
                return Boolean.TRUE;
            }
            if (value.equalsIgnoreCase("false"))
            {
                return Boolean.FALSE;
            }
            throw new BadCommand("Parameter " + name + ": '" + value + "' is neither true nor false");
        }
        if (type.isEnum())
        {
            for (Object constant : type.getEnumConstants())
            {
                if (((Enum<?>) constant).name().equals(value))
                {
                    return constant;
                }
            }
            throw new BadCommand("Parameter " + name + ": '" + value + "' is not one of "
                    + Arrays.toString(type.getEnumConstants()));
        }
        if (type == InputStream.class)
        {
            try
            {
                InputStream input = Files.newInputStream(Path.of(value));
                inputs.add(input);
                return input;
            }
            catch (IOException | InvalidPathException e)
            {
                throw new BadCommand("Parameter " + name + ": cannot open file " + value + ": " + messageOf(e));
            }
        }
        if (type == OutputData.class)
        {
            try
            {
                OutputData output = new OutputData(Path.of(value));
                outputs.add(output);
                return output;
            }
            catch (InvalidPathException e)
            {
                throw new BadCommand("Parameter " + name + ": " + messageOf(e));
            }
        }
        throw new BadCommand("Parameter " + name + " has type " + type.getName() + ", which cannot be converted");
    }

    /**
     * Closes the streams the command was given.
     *
     * @return why writing an output file failed, or null
     */
    private static String close(List<InputStream> inputs, List<OutputData> outputs, boolean completed)
    {
        for (InputStream input : inputs)
        {
            try
            {
                input.close();
            }
            catch (IOException e)
            {
                m_logger.debug("Closing an input file failed", e);
            }
        }
        String failure = null;
        for (OutputData output : outputs)
        {
            try
            {
                output.close(completed);
            }
            catch (IOException e)
            {
                failure = "Cannot write file " + output + ": " + messageOf(e);
            }
        }
        return failure;
    }

    /**
     * Splits a line into words at white space outside double quotes; the quotes are dropped.
     */
    private static List<String> split(String line)
    {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean inWord = false;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (c == '"')
            {
                quoted = !quoted;
                inWord = true;
            }
            else if (Character.isWhitespace(c) && !quoted)
            {
                if (inWord)
                {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            }
            else
            {
                word.append(c);
                inWord = true;
            }
        }
        if (quoted)
        {
            throw new IllegalArgumentException("Unterminated quote in '" + line + "'");
        }
        if (inWord)
        {
            words.add(word.toString());
        }
        return words;
    }

    private static String messageOf(Throwable e)
    {
        String message = e.getMessage();
        return message != null ? message : e.toString();
    }

    /**
     * A command that cannot be run as given.
     */
    private static final class BadCommand extends Exception
    {
        private static final long serialVersionUID = 1L;

        BadCommand(String message)
        {
            super(message);
        }
    }

    /**
     * Carries a failure of the command out of its transaction.
     */
    private static final class Failure extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        Failure(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * The outcome of one command.
     */
    public static final class Outcome
    {
        /**
         * How the command ended.
         */
        public enum Status
        {
            COMPLETED, FAILED, INCOMPLETE
        }

        private final Status m_status;
        private final String m_message;
        private final List<String> m_columns;
        private final List<List<String>> m_rows;

        Outcome(Status status, String message, List<String> columns, List<List<String>> rows)
        {
            m_status = status;
            m_message = message;
            m_columns = Collections.unmodifiableList(new ArrayList<>(columns));
            m_rows = Collections.unmodifiableList(new ArrayList<>(rows));
        }

        static Outcome failed(String message)
        {
            return new Outcome(Status.FAILED, message, Collections.emptyList(), Collections.emptyList());
        }

        public Status getStatus()
        {
            return m_status;
        }

        /**
         * @return the failure message, the line saying an incomplete command neither completed nor
         *         failed, or null for a completed command
         */
        public String getMessage()
        {
            return m_message;
        }

        public List<String> getColumns()
        {
            return m_columns;
        }

        public List<List<String>> getRows()
        {
            return m_rows;
        }

        /**
         * @return for a completed command a text table: a header line of the column names, then
         *         one line for each row, columns padded to their widths ("" when there are no
         *         columns and no rows); otherwise the message
         */
        @Override
        public String toString()
        {
            if (m_status != Status.COMPLETED)
            {
                return String.valueOf(m_message);
            }
            int count = m_columns.size();
            for (List<String> row : m_rows)
            {
                count = Math.max(count, row.size());
            }
            List<List<String>> lines = new ArrayList<>();
            if (!m_columns.isEmpty())
            {
                lines.add(m_columns);
            }
            lines.addAll(m_rows);
            int[] widths = new int[count];
            for (List<String> line : lines)
            {
                for (int i = 0; i < line.size(); i++)
                {
                    widths[i] = Math.max(widths[i], cell(line, i).length());
                }
            }
            StringBuilder table = new StringBuilder();
            boolean first = true;
            for (List<String> line : lines)
            {
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < count; i++)
                {
                    String value = cell(line, i);
                    text.append(value);
                    if (i < count - 1)
                    {
                        text.append(" ".repeat(widths[i] - value.length() + 2));
                    }
                }
                if (!first)
                {
                    table.append('\n');
                }
                first = false;
                table.append(text.toString().stripTrailing());
            }
            return table.toString();
        }

        private static String cell(List<String> line, int i)
        {
            String value = i < line.size() ? line.get(i) : null;
            return value == null ? "" : value;
        }
    }
}
