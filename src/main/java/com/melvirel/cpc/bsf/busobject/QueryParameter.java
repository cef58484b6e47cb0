package com.melvirel.cpc.bsf.busobject;

/**
 * The QueryParameter class represents a parameter in a query.
 */
public class QueryParameter
{
    /** The name of the parameter in the query */
    private String m_parameterName;
    
    /** The name of the column to use for the parameter */
    private String m_columnName;
    
    /** The type of the parameter */
    private int m_type;
    
    /** The value of the parameter */
    private Object m_value;
    
    /**
     * Create a new query parameter.
     * @param parameterName The name of the parameter in the query.
     * @param columnName Optional name of a column in a table/view from which the parameter should be derived.
     * @param type The type of the parameter.
     */
    public QueryParameter(String parameterName, String columnName, int type) throws IllegalArgumentException
    {
        // No argument is checked; name, column and type are stored as given. The type is expected
        // to be one of the QueryObject PARAM_ constants.
        m_parameterName = parameterName;
        m_columnName = columnName;
        m_type = type;
    }
    
    /**
     * Create a new query parameter.
     * @param parameterName The name of the parameter in the query.
     * @param columnName Optional name of a column in a table/view from which the parameter should be derived.
     * @param type The type of the parameter.
     * @param value The value of the parameter.
     */
    public QueryParameter(String parameterName, String columnName, int type, Object value) throws IllegalArgumentException
    {
        this(parameterName, columnName, type);
        // The value is assigned after the three-argument constructor has stored the rest.
        m_value = value;
    }
    
    /**
     * Set the value of the parameter.
     * @param value The value of the parameter.
     */
    public void setValue(Object value)
    {
        // Replaces any earlier value; null is accepted.
        m_value = value;
    }
    
    /**
     * Get the value of the parameter.
     * @return Object The value of the parameter or null if no value has been set.
     */
    public Object getValue()
    {
        return m_value;
    }
    
    /**
     * Get the name of the parameter.
     * @return String The name of the parameter.
     */
    public String getParameterName()
    {
        return m_parameterName;
    }
    
    /**
     * Get the name of the column.
     * @return String The name of the column.
     */
    public String getColumnName()
    {
        return m_columnName;
    }
    
    /**
     * Get the type of the parameter.
     * @return int The type of the parameter.
     */
    public int getType()
    {
        return m_type;
    }
}
