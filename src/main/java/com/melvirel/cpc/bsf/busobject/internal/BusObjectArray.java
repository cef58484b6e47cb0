package com.melvirel.cpc.bsf.busobject.internal;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implementation of the BusObjectIterator interface using an array for storage.
 * <p>
 * The interface <code>BusObjectIterator</code> extends java.util.Enumeration by adding the elements() methods.
 * Thus the additional methods are: 
 * <ul>
 * <li> <code>BusObjectIterator elements()</code>, which returns a copy of this object, positioned at the
 *		start of the elements contained in the object container, and </li>
 * <li> <code>BusObjectIterator elements(boolean startFromCurrentPosition)</code>, which returns a copy of this object, 
 *		positioned at the current iteration position if parameter <code>startFromCurrentPosition</code> is true,
 *		or positioned at the start of the elements contained by this object if parameter <code>startFromCurrentPosition</code> is false.</li>
 * </ul>
 * <code>BusObjectArray</code> implements these methods.
 *
 * @see BusObjectIterator
 */
public class
	BusObjectArray
	implements com.melvirel.cpc.bsf.busobject.BusObjectIterator
{
	/**
	 * Copies from elements() share this array, so only the read position belongs to each iterator.
	 */
	private BusObject[] m_objects;

	//index of current object when iterating
	private int	m_current = 0;

	//construction from Vector
	public 
		BusObjectArray(Vector objects)
	{
		m_objects = new BusObject[objects.size()];
		// Vector.copyInto throws ArrayStoreException if any element is not a BusObject.
		objects.copyInto(m_objects);
	}

	//construction from Hashtable
	public
		BusObjectArray(Hashtable objects)
	{
		m_objects = new BusObject[objects.size()];
		int i = 0;
		Enumeration enums = objects.elements();
		while (enums.hasMoreElements())
		{
			// A value that is not a BusObject throws ClassCastException here. The order follows
			// the Hashtable enumeration, not insertion order.
			m_objects[i] = (BusObject)enums.nextElement();
			i++;
		}
	}

	/**
	 * The copy shares the source array. When fromHere is false, m_current keeps its initial 0, so
	 * the copy starts at the first element.
	 */
	private 
		BusObjectArray(BusObjectArray objectArray, boolean fromHere)
	{
		m_objects		= objectArray.m_objects;
		if (fromHere)
			m_current = objectArray.m_current;
	}
	
	//construction from Collection
	public
	   BusObjectArray(Collection collection)
	{
	   Iterator iterator = collection.iterator();
	   m_objects = new BusObject[collection.size()];
	   for (int i = 0; iterator.hasNext(); i++)
	   {
	   	   // Elements are stored in the collection's iteration order. A value that is not a
	   	   // BusObject throws ClassCastException.
	   	   m_objects[i] = (BusObject) iterator.next();
	   }
	}
	   
	/**
	 * Implement the <code>nextElement()</code> method of the 
	 * <code>BusObjectIterator</code> interface.
	 * The <code>BusObjectArray</code>'s <code>nextElement()</code> implementation returns null
	 * when the caller does not use the method correctly (i.e. when there are no more elements).
	 *
	 * @return BusObject	Next BusObject in the container, if there are more elements.
	 *						null if there are no more elements.
	 */
	public BusObject 
		nextElement()
	{
		if (hasMoreElements())
		{
			BusObject busObject = m_objects[m_current];
			// The position advances only when an element is returned, so it never passes the array
			// length.
			m_current++;
			
			return busObject;
		}
		else
			return null;
	}
	
	/**
	 * Implement the <code>hasMoreElements()</code> method of the 
	 * <code>BusObjectIterator</code> interface.
	 *
	 * @return boolean	true : there are more elements.
	 *					false: there are no more elements.
	 */
	public boolean 
		hasMoreElements()
	{
		// An empty source makes this false at once, and nextElement then returns null.
		return m_current < m_objects.length;
	}
	
	/**
	 * Implement the <code>elements()</code> method of the 
	 * <code>BusObjectIterator</code> interface.
	 *
	 * @return BusObjectIterator	A copy of this object, positioned at the first element.
	 *								The copy shares the BusObject's of this object.
	 */
	public BusObjectIterator 
		elements()
	{
		return new BusObjectArray(this, false);
	}
	
	/**
	 * Implement the <code>elements(boolean fromCurrentPosition)</code> method of the 
	 * <code>BusObjectIterator</code> interface.
	 *
	 * @return BusObjectIterator	A copy of this object, positioned at the current element
	 * if fromHere is true, or at the first element otherwise.
	 * The copy shares the BusObject's of this object.
	 */
	public BusObjectIterator 
		elements(boolean fromHere)
	{
		return new BusObjectArray(this, fromHere);
	}
}
