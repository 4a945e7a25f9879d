/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A query on one key of a managed class. It compares the live field values of the stored objects
 * with the values given to {@link #defineQuery}.
 *
 * @param <T> the managed class
 */
public class KeyQuery<T>
{
    private final Class<T> m_class;
    private final Key m_key;
    private final Map<String, Object> m_values = new LinkedHashMap<>();

    KeyQuery(Class<T> cls, Key key)
    {
        m_class = cls;
        m_key = key;
    }

    public void defineQuery(KeyFieldValueList values)
    {
        m_values.clear();
        m_values.putAll(values.m_values);
    }

    /**
     * The scope is ignored in this stub, and only this node's objects are searched. On the
     * platform, the scope decides which nodes a query covers.
     */
    public void setQueryScope(QueryScope scope)
    {
    }

    /**
     * The lock mode is ignored in this stub, and the first match is returned without locking it.
     * On the platform, the returned object is locked in that mode.
     */
    public T getSingleResult(LockMode lockMode)
    {
        List<T> results = results();
        return results.isEmpty() ? null : results.get(0);
    }

    public Iterable<T> getResults(LockMode lockMode)
    {
        return results();
    }

    /**
     * Returns the match, or builds one through the constructor whose parameters all carry
     * {@code @KeyField}, taking each value from the query, then from the additional fields.
     *
     * @param lockMode ignored
     * @param additionalFields values of fields that are not in the query, or null
     * @return the live object
     */
    public T getOrCreateSingleResult(LockMode lockMode, KeyFieldValueList additionalFields)
    {
        T found = getSingleResult(lockMode);
        if (found != null)
        {
            return found;
        }
        Constructor<?> constructor = keyFieldConstructor();
        Parameter[] parameters = constructor.getParameters();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++)
        {
            String fieldName = parameters[i].getAnnotation(KeyField.class).fieldName();
            if (m_values.containsKey(fieldName))
            {
                arguments[i] = m_values.get(fieldName);
            }
            else if (additionalFields != null && additionalFields.m_values.containsKey(fieldName))
            {
                arguments[i] = additionalFields.m_values.get(fieldName);
            }
            else
            {
                throw new IllegalArgumentException("No value for field " + fieldName + " of " + m_class.getName());
            }
        }
        try
        {
            constructor.setAccessible(true);
            T created = m_class.cast(constructor.newInstance(arguments));
            ManagedObject.manage(created);
            return created;
        }
        catch (InvocationTargetException exception)
        {
            if (exception.getCause() instanceof RuntimeException)
            {
                throw (RuntimeException) exception.getCause();
            }
            if (exception.getCause() instanceof Error)
            {
                throw (Error) exception.getCause();
            }
            throw new IllegalStateException(exception.getCause());
        }
        catch (ReflectiveOperationException exception)
        {
            throw new IllegalStateException(exception);
        }
    }

    private Constructor<?> keyFieldConstructor()
    {
        for (Constructor<?> constructor : m_class.getDeclaredConstructors())
        {
            boolean allKeyFields = constructor.getParameterCount() > 0;
            for (Parameter parameter : constructor.getParameters())
            {
                allKeyFields &= parameter.isAnnotationPresent(KeyField.class);
            }
            if (allKeyFields)
            {
                return constructor;
            }
        }
        throw new IllegalStateException("No @KeyField constructor in " + m_class.getName());
    }

    private List<T> results()
    {
        List<T> results = new ArrayList<>();
        for (T object : ManagedObject.extent(m_class))
        {
            boolean matches = true;
            for (Map.Entry<String, Object> entry : m_values.entrySet())
            {
                matches &= Objects.equals(entry.getValue(), fieldValue(object, entry.getKey()));
            }
            if (matches)
            {
                results.add(object);
            }
        }
        if (m_key.ordered())
        {
            for (int i = m_key.fields().length - 1; i >= 0; i--)
            {
                String fieldName = m_key.fields()[i];
                results.sort(Comparator.comparing(object -> (Comparable) fieldValue(object, fieldName),
                        Comparator.nullsFirst(Comparator.naturalOrder())));
            }
        }
        return results;
    }

    static Object fieldValue(Object object, String fieldName)
    {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            }
            catch (NoSuchFieldException exception)
            {
                // look in the superclass
            }
            catch (IllegalAccessException exception)
            {
                throw new IllegalStateException(exception);
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass().getName());
    }
}
