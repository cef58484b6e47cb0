/*
 * Maps a class whose attribute elements already match the column names, so only the root element
 * name has to change. getObjectData deep-clones the old and new data and renames each root to the
 * table name; the update methods rename the root back to the class tag in place and pass the same
 * node to the object. The static getTableName resolves a table for inherited classes and is also
 * used by the other strategies.
 */
package com.melvirel.cpc.bsf.query.dbmap;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.classinfo.ClassInfo;
import com.melvirel.cpc.bsf.query.IMapClassStrategy;
import com.melvirel.cpc.bsf.runtime.BsfClassRegistryException;
import com.melvirel.cpc.bsf.runtime.ClassRegistry;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

/**
 * A trivial mapping strategy to capture the case in which a class maps to a DB table and all attributes in the class
 * map to DB columns with the same name. This is quite efficient.
 * 
 */
public class TrivialStrategy implements IMapClassStrategy
{
	private static MelvirelLogger	Logger	= MelvirelLogger.getMelvirelLogger(TrivialStrategy.class);
	private String				m_classTagName;
	private String				m_tableName;
	/**
	 * True when the table name differs from the class tag, including when the tag is null; only
	 * then are root tags renamed.
	 */
	private boolean				m_classTagNameChange;

	/**
	 * Constructor.
	 * 
	 * @param classInfo The inspected class.
	 */
	public TrivialStrategy(ClassInfo classInfo)
	{
		this(classInfo, getTableName(classInfo));
	}

	/**
	 * Constructor.
	 * 
	 * @param classInfo The inspected class.
	 * @param tableName Class DB table name.
	 */
	public TrivialStrategy(ClassInfo classInfo, String tableName)
	{
		// Without a table name all fields stay unset and no renaming is done; the problem is only
		// logged.
		if (tableName == null)
		{
			if (Logger.isEnabled(Severity.ERROR))
				Logger.log(Severity.ERROR, "No TableName for class '" + classInfo.getDefinedClass() + "'");
		}
		else
		{
			m_tableName = tableName;
			m_classTagName = getClassTagName(classInfo);
			m_classTagNameChange = !m_tableName.equals(m_classTagName);
		}
	}

	/**
	 * @see IMapClassStrategy#getObjectData(BusObject, Document)
	 */
	public int[] getObjectData(BusObject busObject, Document doc)
	{
		int[] objectData = new int[2];
		// Deep clones let the roots be renamed without changing the object's own data trees.
		objectData[1] = Node.clone(busObject._getObjectDataForNew(), true);
		objectData[0] = Node.clone(busObject._getObjectDataForOld(), true);
		if (m_classTagNameChange)
		{
			updateRootTag(objectData[1], m_tableName);
			updateRootTag(objectData[0], m_tableName);
		}
		return objectData;
	}

	/**
	 * @see IMapClassStrategy#updateObjectDataOnSuccess(BusObject,int)
	 */
	public void updateObjectDataOnSuccess(BusObject busObject, int objectData)
	{
		// The result node is renamed in place and handed over as is, unlike the copying done in
		// DefaultStrategy.
		if (m_classTagNameChange)
			updateRootTag(objectData, m_classTagName);
		busObject._setObjectStateOnCommit(objectData);
	}

	/**
	 * @see IMapClassStrategy#updateObjectDataOnError(BusObject,int)
	 */
	public void updateObjectDataOnError(BusObject busObject, int objectData)
	{
		if (m_classTagNameChange)
			updateRootTag(objectData, m_classTagName);
		busObject._setObjectDataOnError(objectData);
	}

	/**
	 * @see IMapClassStrategy#getTableName()
	 */
	public String getTableName()
	{
		return m_tableName;
	}

	/**
	 * @see IMapClassStrategy#getClassName()
	 */
	public String getClassName()
	{
		return m_classTagName;
	}

	/**
	 * @see IMapClassStrategy#getAttributeName(String)
	 */
	public String getAttributeName(String columnName)
	{
		return columnName;
	}

	/**
	 * @see IMapClassStrategy#getColumnName(String)
	 */
	public String getColumnName(String attributeName)
	{
		return attributeName;
	}

	private void updateRootTag(int node, String name)
	{
		if (node != 0)
			Node.setName(node, name);
	}

	static String getTableName(ClassInfo clsInfo)
	{
		String tblName = null;
		ClassInfo ownInfo = clsInfo;
		if (clsInfo.getPersistence() == ClassInfo.Persistence.INHERITED)
		{
			// Climbs the parents while they are INHERITED, stopping at the first ancestor with
			// another persistence or at null.
			for (; clsInfo != null && clsInfo.getPersistence() == ClassInfo.Persistence.INHERITED; clsInfo = clsInfo
					.getParent())
				;
			// Only a MAPS_TO_TABLE ancestor can supply a table; for example, B INHERITED under A
			// MAPS_TO_TABLE gets the table of A's mapping strategy.
			if (clsInfo != null && clsInfo.getPersistence() == ClassInfo.Persistence.MAPS_TO_TABLE)
			{
				IMapClassStrategy dbMapper = clsInfo.getMappingStrategy();
				if (dbMapper != null)
					tblName = dbMapper.getTableName();
			}
		}
		if (tblName == null)
			tblName = getClassTagName(clsInfo != null ? clsInfo : ownInfo);

		return tblName;
	}

	private static String getClassTagName(ClassInfo clsInfo)
	{
		Class cls = clsInfo.getDefinedClass();
		String tag = null;
		try
		{
			// A registry failure yields a null tag instead of an exception.
			tag = ClassRegistry.getTagForClassName(cls.getName());
		}
		catch (BsfClassRegistryException ex)
		{
			tag = null;
		}
		return tag;
	}
}
