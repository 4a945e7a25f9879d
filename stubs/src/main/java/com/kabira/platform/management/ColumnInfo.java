/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

/**
 * A column of a command's result, built with a {@link Builder}.
 */
public final class ColumnInfo
{
    private final String m_name;
    private final ColumnType m_type;
    private final String m_uniqueIdentifierParameter;

    private ColumnInfo(String name, ColumnType type, String uniqueIdentifierParameter)
    {
        m_name = name;
        m_type = type;
        m_uniqueIdentifierParameter = uniqueIdentifierParameter;
    }

    String getName()
    {
        return m_name;
    }

    @Override
    public String toString()
    {
        return m_name + " " + m_type + (m_uniqueIdentifierParameter == null ? "" : " (parameter " + m_uniqueIdentifierParameter + ")");
    }

    /**
     * Builds columns. {@link #build()} starts the builder afresh, so one builder can be reused
     * for every column and nothing set for one column carries into the next.
     */
    public static final class Builder
    {
        private String m_name;
        private ColumnType m_type;
        private String m_uniqueIdentifierParameter;

        public Builder()
        {
        }

        public Builder withName(String name)
        {
            m_name = name;
            return this;
        }

        public Builder withType(ColumnType type)
        {
            m_type = type;
            return this;
        }

        /**
         * @param parameterName the command parameter whose values this column holds
         */
        public Builder withUniqueIdentifierParameter(String parameterName)
        {
            m_uniqueIdentifierParameter = parameterName;
            return this;
        }

        /**
         * @return the column; its type is STRING unless set
         */
        public ColumnInfo build()
        {
            if (m_name == null)
            {
                throw new IllegalStateException("A column needs a name");
            }
            ColumnInfo column = new ColumnInfo(m_name, m_type == null ? ColumnType.STRING : m_type,
                    m_uniqueIdentifierParameter);
            m_name = null;
            m_type = null;
            m_uniqueIdentifierParameter = null;
            return column;
        }
    }
}
