package com.melvirel.cpc.bsf.busobject.internal;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectConfig;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.busobject.BusObjectManager;

/**
 * Implementation of the BusObjectIterator interface using a BusObjectDataSet.
 * <p>
 * It accesses the elements in the set by iterating over <code>BusObjectDataSet</code>'s
 * integer data elements and creates BusObject objects by a call to
 * <code>BusObject.sys_createBusObject</code>.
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
 * <code>BusObjectSetIterator</code> implements these methods.
 *
 * @see BusObjectIterator
 */
public class BusObjectSetIterator implements com.melvirel.cpc.bsf.busobject.BusObjectIterator
{
	/**
	 * Copies made by elements() get their own position, but they share this set's int array.
	 */
	private BusObjectDataSet	m_busObjectDataSet;
	private Class				m_resultClass;
	private BusObjectManager	m_busObjectManager;
	private int					m_objectType;
	
	/**
	 * Create a new <code>BusObjectIterator</code>.
	 *
	 * @param resultClass		Class of the resulting <code>BusObject</code> instances.
	 * The class should extend <code>BusObject</code>.
	 * @param busObjectDataSet	Contains <code>BusObjectManager</code> object data elements.
	 * @param busObjectManager	Used in the creation of new <code>BusObject</code>s.
	 * @param objectType		Type of the BusObject objects in the iterator.
	 */
	public 
		BusObjectSetIterator(Class resultClass,
							 BusObjectDataSet busObjectDataSet,
							 BusObjectManager busObjectManager,
							 int objectType)
	{
		m_resultClass        = resultClass;
		m_busObjectDataSet   = busObjectDataSet;
		m_busObjectManager   = busObjectManager;
		m_objectType         = objectType;
	}
	
	/**
	 * Implement the <code>nextElement()</code> method of the 
	 * <code>BusObjectIterator</code> interface.
	 * The <code>BusObjectSetIterator</code>'s <code>nextElement()</code> implementation returns null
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
			// The data set clears the slot it returns, so each element is handed out once across
			// all iterators sharing the array.
			int objectData = m_busObjectDataSet.nextElement();
			// A new config and a sys_createBusObject call are made for each element. Every element
			// gets the same class, manager and object type.
			return BusObject.sys_createBusObject(m_resultClass,
											new BusObjectConfig(m_busObjectManager, 
																objectData,
																m_objectType));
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
		return m_busObjectDataSet.hasMoreElements();
	}
	
	/**
	 * Implement the <code>elements()</code> method of the 
	 * <code>BusObjectIterator</code> interface.
	 *
	 * @return BusObjectIterator	A copy of this object, positioned at the first element.
	 */
	public BusObjectIterator 
		elements()
	{
		// The copy starts at the first element, but elements already consumed by any sharer come
		// back as data 0.
		return new BusObjectSetIterator(m_resultClass,
										m_busObjectDataSet.getDataSetCopy(),
										m_busObjectManager,
										m_objectType);
	}
	
	/**
	 * Implement the <code>elements(boolean fromCurrentPosition)</code> method of the 
	 * <code>BusObjectIterator</code> interface.
	 *
	 * @param startFromCurrentPosition
	 * If true, a copy of this object is returned, positioned at the current iterator 
	 * position. If false, a copy of this object is returned, positioned at the first
	 * element.
	 * @return BusObjectIterator	A copy of this object.
	 */
	public BusObjectIterator 
		elements(boolean startFromCurrentPosition)
	{
		// The position copy is taken in getDataSetCopy. The underlying int array stays shared.
		return new BusObjectSetIterator(m_resultClass,
										m_busObjectDataSet.getDataSetCopy(startFromCurrentPosition),
										m_busObjectManager,
										m_objectType);
	}
}
