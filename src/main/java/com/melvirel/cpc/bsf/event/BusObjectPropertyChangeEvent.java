package com.melvirel.cpc.bsf.event;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.change.AttributeChangeEventImpl;
import com.melvirel.cpc.bsf.event.object.BusObjectUpdateEventImpl;

/**
 * Application event when the EIS application implements {@link IAfterPropertyChangeListener IAfterPropertyChangeListener}.
 * This class wraps a {@link AttributeChangeEventImpl AttributeChangeEventImpl}.
 */
public class BusObjectPropertyChangeEvent
	extends BusObjectUpdateEventImpl
{
	///////////////////////////////////////////////////////////////////////////////////////
	//  privates
	///////////////////////////////////////////////////////////////////////////////////////
	private BeforeAttributeChangeEvent m_context;	
		
	///////////////////////////////////////////////////////////////////////////////////////
	//  Constructors  
	///////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The  constructor.
	 * @param object The BusObject object
	 * @param property The property name
	 * @param oldValue The old value of the property  
	 * @param newValue The new value of the property 
	 */
	public BusObjectPropertyChangeEvent(BusObject object, String property, Object oldValue, Object newValue)
	{
		// Defaults asString to false.
		this(object, property, oldValue, newValue, false);
	}

	/**
	 * The  constructor.
	 * @param object The BusObject object
	 * @param property The property name
	 * @param oldValue The old value of the property 
	 * @param newValue The new value of the property 
	 * @param asString Flag passed on to the wrapped change event
	 */
	public BusObjectPropertyChangeEvent(BusObject object, String property, Object oldValue, Object newValue, boolean asString)
	{
		// Wraps a new attribute change event. Its third argument is passed as null.
		this(new AttributeChangeEventImpl(object, property, null, oldValue, newValue, asString));
	}

	/**
	 * The  constructor.
	 * @param context The AttributeChangeEventImpl based context
	 */
	public BusObjectPropertyChangeEvent(BeforeAttributeChangeEvent context)
	{
		// Uses the object of the wrapped context. The getters below read from the context, so they
		// follow any change made to it.
		super(context.getObject(), null);
		m_context = context;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	//  Publics  
	///////////////////////////////////////////////////////////////////////////////////////
	
	public Object getOldValue()
	{
		return m_context.getOldValue();
	}
	
	public Object getNewValue()
	{
		return m_context.getNewValue();
	}

	public String getProperty()
	{
		// The property is the attribute name of the wrapped context.
		return m_context.getAttribute();
	}
}
