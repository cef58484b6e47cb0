package com.melvirel.cpc.bsf.busobject;

/**
 * Interface to a generic iterator over {@link BusObject}s, similar in nature
 * to {@link java.util.Enumeration}.
 * 
 */
public interface BusObjectIterator {

	/**
	 * Returns the next element in the iterator.
	 * 
	 * @return the next element of the iterator
	 */
	public BusObject nextElement();

	/**
	 * Tests if this iterator contains more elements.
	 * 
	 * @return <code>true</code> if more elements are available.
	 */
	public boolean hasMoreElements();

	/**
	 * A shortcut for getting another iterator over the same elements.
	 * 
	 * @return a new iterator on the same objects starting from the beginning
	 *         (i.e. as if instantiated for the first time).
	 */
	public BusObjectIterator elements();

	/**
	 * A shortcut for getting another iterator over the same elements.
	 * 
	 * @param fromHere
	 *          whether the new iterator starts from the current position in the
	 *          list.
	 * @return a new iterator on the same objects.
	 */
	public BusObjectIterator elements(boolean fromHere);

}
