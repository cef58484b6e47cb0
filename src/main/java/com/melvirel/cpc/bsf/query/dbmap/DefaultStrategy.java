/*
 * Converts business object XML between the class shape and the table shape, filtering and renaming
 * child elements through an attribute strategy that also supplies the class name. getObjectData
 * builds table-shaped copies of the old and new object data. The two update methods turn a
 * table-shaped result back into class shape by overlaying it on a clone of the object's current
 * data, then delete the passed node and hand the new tree to the object. The table name is fixed
 * in the constructor.
 */
package com.melvirel.cpc.bsf.query.dbmap;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.classinfo.ClassInfo;
import com.melvirel.cpc.bsf.query.IMapAttributeStrategy;
import com.melvirel.cpc.bsf.query.IMapClassStrategy;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

/**
 * A default mapping strategy which works with <b>MAPS_TO_TABLE</b> classes.
 * 
 */
public class DefaultStrategy implements IMapClassStrategy
{
	/**
	 * Every attribute/column translation and the class name are delegated to this strategy.
	 */
	private IMapAttributeStrategy	m_nameMapper;
	private String					m_tableName;

	/**
	 * Constructor.
	 * 
	 * @param classInfo The inspected class.
	 */
	public DefaultStrategy(ClassInfo classInfo)
	{
		this(classInfo, (String) null);
	}

	/**
	 * Constructor.
	 * 
	 * @param classInfo The inspected class.
	 * @param tableName DB table name.
	 */
	public DefaultStrategy(ClassInfo classInfo, String tableName)
	{
		this(classInfo, (IMapAttributeStrategy) null, tableName);
	}

	/**
	 * Constructor.
	 * 
	 * @param classInfo The inspected class.
	 * @param attrStrategy Attribute/column mapping strategy.
	 */
	public DefaultStrategy(ClassInfo classInfo, IMapAttributeStrategy attrStrategy)
	{
		this(classInfo, attrStrategy, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param classInfo The inspected class.
	 * @param attrStrategy Attribute/column mapping strategy.
	 * @param tableName DB table name.
	 */
	public DefaultStrategy(ClassInfo classInfo, IMapAttributeStrategy attrStrategy, String tableName)
	{
		// The fallback strategy keeps an attribute's name as its column name only for
		// MAPS_TO_COLUMN attributes and returns null for the rest, so those are dropped from table
		// data.
		if (attrStrategy == null)
			attrStrategy = new DefaultAttributeStrategy(classInfo);
		m_nameMapper = attrStrategy;

		// Precedence for the table name is the explicit argument, then the attribute strategy's
		// table, then the name derived from the class hierarchy.
		if (tableName == null)
		{
			tableName = attrStrategy.getTableName();
			if (tableName == null)
				tableName = TrivialStrategy.getTableName(classInfo);
		}
		m_tableName = tableName;
	}

	/**
	 * @see IMapAttributeStrategy#getAttributeName(String)
	 */
	public String getAttributeName(String columnName)
	{
		return m_nameMapper.getAttributeName(columnName);
	}

	/**
	 * @see IMapAttributeStrategy#getColumnName(String)
	 */
	public String getColumnName(String attributeName)
	{
		return m_nameMapper.getColumnName(attributeName);
	}

	/**
	 * @see IMapClassStrategy#getObjectData(BusObject, Document)
	 */
	public int[] getObjectData(BusObject busObject, Document doc)
	{
		// Slot 0 holds the old data and slot 1 the new data; either is 0 when the object has no
		// such data, since mapClassToTable passes 0 through.
		int[] objectData = new int[2];
		objectData[0] = mapClassToTable(busObject._getObjectDataForOld());
		objectData[1] = mapClassToTable(busObject._getObjectDataForNew());
		return objectData;
	}

	/**
	 * @see IMapClassStrategy#updateObjectDataOnError(BusObject, int)
	 */
	public void updateObjectDataOnError(BusObject busObject, int objectData)
	{
		int node = mapTableToClass(busObject, objectData);
		// The converted tree is a separate copy, so the table-shaped input can be freed before the
		// object takes the copy.
		Node.delete(objectData);
		busObject._setObjectDataOnError(node);
	}

	/**
	 * @see IMapClassStrategy#updateObjectDataOnSuccess(BusObject, int)
	 */
	public void updateObjectDataOnSuccess(BusObject busObject, int objectData)
	{
		int node = mapTableToClass(busObject, objectData);
		Node.delete(objectData);
		busObject._setObjectStateOnCommit(node);
	}

	private int mapClassToTable(int node)
	{
		if (node == 0)
			return 0;

		String tableName = getTableName();
		// The new root is created in the same document as the source but is not attached to any
		// parent.
		int nodeNew = Node.getDocument(node).createElement(tableName);
		for (int child = Node.getFirstChildElement(node); child != 0; child = Node.getNextElement(child))
		{
			String attrName = Node.getName(child);
			String columnName = m_nameMapper.getColumnName(attrName);
			// Attributes without a column are left out of the table data entirely.
			if (columnName != null)
			{
				int nodeClone = Node.clone(child, true);
				// Renaming happens only when the names differ; for example, an attribute element
				// "id" mapped to column "ID_COL" is cloned and renamed to "ID_COL".
				if (!columnName.equals(attrName))
					Node.setName(nodeClone, columnName);
				Node.appendToChildren(nodeClone, nodeNew);
			}
		}
		return nodeNew;
	}

	private int mapTableToClass(BusObject busObject, int node)
	{
		if (node == 0)
			return 0;

		int nodeInst = busObject._getObjectData();
		// Working on a deep clone keeps attributes that have no column with their current values,
		// while the object's own tree is left untouched.
		nodeInst = Node.clone(nodeInst, true);

		for (int child = Node.getFirstChildElement(node); child != 0; child = Node.getNextElement(child))
		{
			String columnName = Node.getName(child);
			String attrName = m_nameMapper.getAttributeName(columnName);
			if (attrName == null)
				continue;

			// An existing element with the same attribute name is removed first, so the mapped
			// value replaces it instead of sitting next to it; the replacement is appended at the
			// end, so element order can change.
			int oldInst = Node.getElement(nodeInst, attrName);
			if (oldInst != 0)
			{
				Node.unlink(oldInst);
				Node.delete(oldInst);
			}

			int nodeClone = Node.clone(child, true);
			if (!attrName.equals(columnName))
				Node.setName(nodeClone, attrName);
			Node.appendToChildren(nodeClone, nodeInst);
		}
		return nodeInst;
	}

	/**
	 * @see IMapClassStrategy#getClassName()
	 */
	public String getClassName()
	{
		return m_nameMapper.getClassName();
	}

	/**
	 * @see IMapClassStrategy#getTableName()
	 */
	public String getTableName()
	{
		return m_tableName;
	}

}
