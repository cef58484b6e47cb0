/*
 * Holds a fixed two-way lookup between column names and attribute names, built once from name
 * pairs, together with a table name and class tag that are returned as given. Names absent from
 * the lookup give null.
 */
package com.melvirel.cpc.bsf.query.dbmap;

import com.melvirel.cpc.bsf.query.IMapAttributeStrategy;

import java.util.HashMap;

/**
 * Simple class (attribute name to column name mapping) to support usage of name mapping during static query parsing.
 * 
 */
public class NameMappingStrategy implements IMapAttributeStrategy
{
	private HashMap<String, String>	m_column2attribute	= new HashMap<String, String>();
	private HashMap<String, String>	m_attribute2column	= new HashMap<String, String>();

	private String					m_classTag;
	private String					m_tableName;

	public NameMappingStrategy(String table, String classTag, String[][] mapping)
	{
		m_tableName = table;
		m_classTag = classTag;

		// Each row is read as {column, attribute}; a repeated column or attribute in a later row
		// overwrites the earlier entry in that direction only.
		for (int i = 0; i < mapping.length; i++)
		{
			String arr[] = mapping[i];
			m_column2attribute.put(arr[0], arr[1]);
			m_attribute2column.put(arr[1], arr[0]);
		}
	}

	/**
	 * @see IMapAttributeStrategy#getAttributeName(java.lang.String)
	 */
	public String getAttributeName(String columnName)
	{
		return m_column2attribute.get(columnName);
	}

	/**
	 * @see IMapAttributeStrategy#getColumnName(java.lang.String)
	 */
	public String getColumnName(String attributeName)
	{
		return m_attribute2column.get(attributeName);
	}

	/**
	 * @see IMapAttributeStrategy#getClassName()
	 */
	public String getClassName()
	{
		return m_classTag;
	}

	/**
	 * @see IMapAttributeStrategy#getTableName()
	 */
	public String getTableName()
	{
		return m_tableName;
	}
}
