/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Field names and the values a key query compares them with.
 */
public class KeyFieldValueList
{
    final Map<String, Object> m_values = new LinkedHashMap<>();

    public KeyFieldValueList()
    {
    }

    public void add(String fieldName, Object value)
    {
        m_values.put(fieldName, value);
    }
}
