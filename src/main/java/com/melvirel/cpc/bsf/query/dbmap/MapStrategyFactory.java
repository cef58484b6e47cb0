package com.melvirel.cpc.bsf.query.dbmap;

import com.melvirel.cpc.bsf.classinfo.AttributeInfo;
import com.melvirel.cpc.bsf.classinfo.ClassInfo;
import com.melvirel.cpc.bsf.query.IMapClassStrategy;

/**
 * Creator of mapping strategies for certain classes. An appropriate strategy will be returned depending on the class
 * mapping and the attribute mapping of the given class.
 * 
 */
public class MapStrategyFactory
{

	/**
	 * Returns a mapping strategy for the given class.
	 * 
	 * @param clsInfo The inspected class.
	 * @return A mapping strategy for the given class, or null if the class cannot be mapped to a DB table.
	 */
	public static IMapClassStrategy getMapper(ClassInfo clsInfo)
	{
		ClassInfo.Persistence persist = clsInfo.getPersistence();

		IMapClassStrategy dbMapper = null;
		// INHERITED classes are treated like MAPS_TO_TABLE. Any other persistence yields null.
		if (persist == ClassInfo.Persistence.MAPS_TO_TABLE
				|| (persist == ClassInfo.Persistence.INHERITED))
		{
			// When every attribute maps to a column, the trivial strategy only renames the root.
			// Otherwise the default strategy filters the attributes.
			if (allAttributesMapToTable(clsInfo))
				dbMapper = new TrivialStrategy(clsInfo);
			else
				dbMapper = new DefaultStrategy(clsInfo);
		}
		return dbMapper;
	}

	/**
	 * Determines if all attributes of the given class map to a column. If so, the class has the
	 * <i>property</i> of mapping onto a table.
	 * 
	 * @param clsInfo The inspected class.
	 * @return true, if all attributes of the given class map to a column.
	 */
	private static boolean allAttributesMapToTable(ClassInfo clsInfo)
	{
		// A class without attributes counts as fully mapped and gets the trivial strategy.
		for (AttributeInfo ai : clsInfo.getAttributeInfos2())
		{
			if (ai.getPersistence() != AttributeInfo.Persistence.MAPS_TO_COLUMN)
				return false;
		}
		return true;
	}

}
