package com.melvirel.cpc.bsf.query.dbmap;

import com.melvirel.cpc.bsf.classinfo.AttributeInfo;
import com.melvirel.cpc.bsf.classinfo.ClassInfo;
import com.melvirel.cpc.bsf.query.IMapAttributeStrategy;
import com.melvirel.cpc.bsf.runtime.BsfClassRegistryException;
import com.melvirel.cpc.bsf.runtime.ClassRegistry;

/**
 * The default implementation used in the default strategies. It maps all persistent attributes to a column with the same
 * name.
 */
class DefaultAttributeStrategy implements IMapAttributeStrategy
{
	/**
	 * Only used for column lookups; every persistent attribute keeps its own name as the column
	 * name.
	 */
	private ClassInfo		m_classInfo;
	private String			m_classTagName;
	private String			m_tableName;

	/**
	 * Creates a new default attribute strategy for the given class info.
	 */
	public DefaultAttributeStrategy(ClassInfo clsInfo)
	{
		this(clsInfo, null);
	}

	/**
	 * Creates a new default attribute strategy for the given class info and table name.
	 */
	public DefaultAttributeStrategy(ClassInfo clsInfo, String tableName)
	{
		m_classInfo = clsInfo;
		try
		{
			Class cls = clsInfo.getDefinedClass();
			m_classTagName = ClassRegistry.getTagForClassName(cls.getName());
		}
		catch (BsfClassRegistryException ex)
		{
			// An unregistered class leaves the class name null instead of failing construction.
			m_classTagName = null;
		}

		// A null table name falls back to the derived one, which for inherited persistence is the
		// table of the nearest mapped ancestor.
		if (tableName == null)
			tableName = TrivialStrategy.getTableName(m_classInfo);
		m_tableName = tableName;
	}

	/**
	 * @see IMapAttributeStrategy#getAttributeName(String)
	 */
	public String getAttributeName(String columnName)
	{
		return columnName;
	}

	/**
	 * @see IMapAttributeStrategy#getClassName
	 */
	public String getClassName()
	{
		return m_classTagName;
	}

	/**
	 * @see IMapAttributeStrategy#getColumnName(String)
	 */
	public String getColumnName(String attributeName)
	{
		AttributeInfo ai = m_classInfo.getAttributeInfo(attributeName);
		// Only MAPS_TO_COLUMN attributes have a column. Unknown or non-column attributes give
		// null, and callers drop them.
		if (ai != null && ai.getPersistence() == AttributeInfo.Persistence.MAPS_TO_COLUMN)
			return attributeName;
		return null;
	}

	/**
	 * @see IMapAttributeStrategy#getTableName()
	 */
	public String getTableName()
	{
		return m_tableName;
	}
}
