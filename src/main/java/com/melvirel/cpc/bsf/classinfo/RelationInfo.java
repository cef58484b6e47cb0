package com.melvirel.cpc.bsf.classinfo;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.relation.Relation;

/**
 * This is a common base interface for all relation info classes.
 */
public interface RelationInfo
{
	/**
	 * Returns the name of this relation.
	 * @return The identifier given for this relation.
	 */
	public String getIdentifier();

	/**
	 * Creates an instance of this relation.
	 * @param busObject BusObject for which this is done.
	 * @return An instance of this relation.
	 */
	public Relation createInstance(BusObject busObject);

	/**
	 * Creates a clone of itself for inheritance
	 * @return Copy of the inheritance info
	 */
	public RelationInfo inherit();
}
