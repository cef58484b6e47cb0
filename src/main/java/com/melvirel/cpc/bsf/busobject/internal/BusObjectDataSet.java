package com.melvirel.cpc.bsf.busobject.internal;

/**
 * Contains object data elements to work with the <code>BusObjectSetIterator</code> objects.
 * <p>
 * An object data element is an integer thay may refer to a
 * BusObject element, BusObject result or any other entity.
 */
public class 
	BusObjectDataSet
{
	private int [] m_objectData;
	private int	m_current = 0;
	
	/**
	 * Construct a <code>BusObjectDataSet</code> object.
	 * <p>
	 * Note that the constructor simply wraps the contents of parameter 'objectData'
	 * and does not actually make a copy of the data elements contained in the parameter.
	 *
	 * @param objectData	Data elements to be contained in this iterator.
	 */
	public
		BusObjectDataSet(int [] objectData)
	{
		m_objectData = objectData;
	}
	
	private 
		BusObjectDataSet(BusObjectDataSet busObjectDataSet, boolean fromHere)
	{
		m_objectData = busObjectDataSet.m_objectData;
		if (fromHere)
			m_current = busObjectDataSet.m_current;
		else
			m_current = 0;
	}
	
	/**
	 * Return the next element from the iterator, or 0 (null) if there are no more elements.
	 * @return int	Next element from the iterator, or 0 (null) if there are no more elements.
	 */
	public synchronized int 
		nextElement()
	{
		if (hasMoreElements())
		{
			int returnElement = m_objectData[m_current];
			m_current++;
			return returnElement;
		}
		else
			return 0;
	}
	
	/**
	 * Checks if the <code>BusObjectDataSet</code> has more elements.
	 * @return boolean	true if it has more elements, false otherwise.
	 */
	public boolean 
		hasMoreElements()
	{
		return m_current < m_objectData.length;
	}
	
	/**
	 * Returns an identical <code>BusObjectDataSet</code> positioned at the first element in the iterator.
	 */
	protected BusObjectDataSet 
		getDataSetCopy()
	{
		return new BusObjectDataSet(this, false);
	}
	
	/**
	 * Returns an identical <code>BusObjectDataSet</code> optionally positioned at the current element in the iterator.
	 * @return BusObjectDataSet 	A copy of this object, positioned at the first element, or at the current element. 
	 */
	protected BusObjectDataSet 
		getDataSetCopy(boolean fromHere)
	{
		return new BusObjectDataSet(this, fromHere);
	}
}
