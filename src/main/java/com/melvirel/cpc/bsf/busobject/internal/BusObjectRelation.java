/*
 * Keeps an identifier string with a growing list of integer object data elements, each boxed as an
 * Integer and given back in the order added.
 */
package com.melvirel.cpc.bsf.busobject.internal;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Contains associations with identifier strings 
 */
public class 
	BusObjectRelation
{
	private String 	m_identifier;
	private Vector 	m_associatedObjects = new Vector();
	
	public 
		BusObjectRelation(String identifier)
	{
		m_identifier = identifier;
	}

	public String
		getIdentifier()
	{
		return m_identifier;
	}
	
	public void
		sys_addAssociatedObjects(int associatedObject)
	{
		m_associatedObjects.addElement(new Integer(associatedObject));
	}
	
	public Enumeration
		getAssociatedObjects()
	{
		// The Enumeration walks this object's own Vector, not a snapshot of it.
		return m_associatedObjects.elements();
	}
	
}
