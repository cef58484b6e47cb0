package com.melvirel.cpc.bsf.busobject;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implementation of {@link BusObjectIterator} over an array of
 * {@link BusObject}s, created from a {@link Vector}, {@link Hashtable} or
 * {@link Collection}.
 * 
 */
public class BusObjectArray implements BusObjectIterator {

	/**
	 * The contained objects.
	 */
	private BusObject[] m_objects;

	/**
	 * The index of the current object
	 */
	private int m_current = 0;

	/**
	 * Create an iterator for the {@link BusObject}s in this {@link Vector}.
	 * 
	 * @param objects
	 *          the base {@link Vector}; <code>null</code> gives an empty iterator
	 */
	public BusObjectArray(Vector objects) {
		if (objects != null) {
			m_objects = new BusObject[objects.size()];
			// copyInto throws ArrayStoreException if any element is not a BusObject.
			objects.copyInto(m_objects);
		} else {
			m_objects = new BusObject[0];
		}
	}

	/**
	 * Create an iterator for the {@link BusObject}s in this {@link Hashtable}.
	 * 
	 * @param objects
	 *          any {@link Hashtable} of {@link BusObject}s
	 */
	public BusObjectArray(Hashtable objects) {
		m_objects = new BusObject[objects.size()];
		int i = 0;
		for (Enumeration enums = objects.elements(); enums.hasMoreElements();) {
			// The order follows the Hashtable's enumeration, not the insertion order.
			m_objects[i] = (BusObject) enums.nextElement();
			i++;
		}
	}
	
	/**
	 * Create an iterator over the same objects as another {@link BusObjectArray}.
	 * 
	 * @param objectArray
	 *          the base iterator
	 * @param fromHere
	 *          if <code>true</code> starts at the current position of the base
	 *          iterator, otherwise at the beginning
	 */
	private BusObjectArray(BusObjectArray objectArray, boolean fromHere) {
		// The array is shared, not copied. Nothing writes to it after construction, so iterators
		// over it differ only in their position.
		m_objects = objectArray.m_objects;
		if (fromHere) {
			m_current = objectArray.m_current;
		}
	}

	/**
	 * Create an iterator for the {@link BusObject}s in this {@link Collection}.
	 * 
	 * @param collection
	 *          any {@link Collection} of {@link BusObject}s
	 */
	public BusObjectArray(Collection collection) {
		Iterator iterator = collection.iterator();
		m_objects = new BusObject[collection.size()];
		int i = 0;
		while (iterator.hasNext()) {
			// Each element is cast, so an element that is not a BusObject fails here with
			// ClassCastException.
			m_objects[i] = (BusObject) iterator.next();
			i++;
		}
	}

	/*
	 * @see com.melvirel.cpc.bsf.busobject.BusObjectIterator#nextElement()
	 */
	@Override
	public BusObject nextElement() {
		if (hasMoreElements()) {
			BusObject object = m_objects[m_current];
			m_current++;
			return object;
		}
		// Past the end this returns null instead of throwing, so callers must check
		// hasMoreElements() or test the result for null.
		return null;
	}

	/*
	 * @see com.melvirel.cpc.bsf.busobject.BusObjectIterator#hasMoreElements()
	 */
	@Override
	public boolean hasMoreElements() {
		return m_current < m_objects.length;
	}

	/*
	 * @see com.melvirel.cpc.bsf.busobject.BusObjectIterator#elements()
	 */
	@Override
	public BusObjectIterator elements() {
		// The new iterator starts at index 0, because the position is only carried over when
		// fromHere is true.
		return new BusObjectArray(this, false);
	}
	
	/*
	 * @see com.melvirel.cpc.bsf.busobject.BusObjectIterator#elements(boolean)
	 */
	@Override
	public BusObjectIterator elements(boolean fromHere) {
		return new BusObjectArray(this, fromHere);
	}

}
