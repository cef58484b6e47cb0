package com.melvirel.cpc.bsf.busobject;

/**
 * Interface for {@link BusObject}s which act as containers of other
 * {@link BusObject}s.
 * 
 */
public interface BusObjectCollection {

	/**
	 * Return an iterator over all {@link BusObject}s contained by this collection
	 * 
	 * @return an iterator over all {@link BusObject}s contained by this collection
	 */
	public BusObjectIterator getObjects();

	/**
	 * Return an object in this collection with the specified uid.
	 * 
	 * @param uid
	 *          identification of a business object
	 * @return null if no object with this uid exists in the collection, otherwise
	 *         the object.
	 */
	public BusObject getObjectByUID(BusObjectUID uid);

	/**
	 * Return an iterator over all {@link BusObject}s of the specified type (or a
	 * subclass of) contained by this collection.
	 * 
	 * @param clazz
	 *          the class or interface of type to return (must be a
	 *          {@link BusObject})
	 * @return an iterator over all {@link BusObject}s of the specified type (or a
	 *         subclass of) contained by this collection.
	 */
	public BusObjectIterator getObjectsByType(Class clazz);
}
