package com.melvirel.cpc.bsf.event;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.constraint.ConstraintEventImpl;
import com.melvirel.cpc.bsf.event.constraint.ExceptionErrorHandler;
import com.melvirel.cpc.bsf.event.general.BusObjectEventImpl;

/**
 * Class wrapper implementation of property check events.  
 * 
 * This class wraps an {@link AttributeConstraintEvent AttributeConstraintEvent}.
 */
public class BusObjectPropertyCheckEvent
	extends BusObjectEventImpl
{
	///////////////////////////////////////////////////////////////////////////////////////
	//  privates
	///////////////////////////////////////////////////////////////////////////////////////
	private AttributeConstraintEvent m_context;	
		
	///////////////////////////////////////////////////////////////////////////////////////
	//  Constructors  
	///////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The  constructor.
	 * @param object The BusObject object
	 * @param property The property name
	 * @param value The value of the property
	 */
	public BusObjectPropertyCheckEvent(BusObject object, String property, Object value)
	{
		// Defaults asString to false.
		this(object, property, value, false);
	}

	/**
	 * The  constructor.
	 * @param object The BusObject object
	 * @param property The property name
	 * @param value The value of the property
	 * @param asString Flag passed on to the wrapped constraint event
	 */
	public BusObjectPropertyCheckEvent(BusObject object, String property, Object value, boolean asString)
	{
		// Errors go to the object's ExceptionErrorHandler, and the final flag is passed as false.
		this(new ConstraintEventImpl(object, property, null, value, asString, ExceptionErrorHandler.getHandler(object), false));
	}

	/**
	 * The  constructor.
	 * @param context The AttributeConstraintEvent based context
	 */
	public BusObjectPropertyCheckEvent(AttributeConstraintEvent context)
	{
		// Takes its object from the context. getValue, getProperty and setError all delegate to
		// that context.
		super(context.getObject(), null);
		m_context = context;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	//  Publics  
	///////////////////////////////////////////////////////////////////////////////////////
	
	public Object getValue()
	{
		return m_context.getValue();
	}
	
	public String getProperty()
	{
		return m_context.getAttribute();
	}

	public void setError(String string)
	{
		// Records the error on the wrapped context, against its own object and attribute.
		m_context.addError(m_context.getObject(), m_context.getAttribute(), string);
	}

	public void setInfo(String string)
	{
		// Info and warnings messages not implemented in BSF
	}

	public void setWarning(String string)
	{
		// Info and warnings messages not implemented in BSF
	}
	
	@Override
	public String toString()
	{
		// Lists the object and the value only. The property name is not included.
		return new StringBuilder().append(getClass().getName()).append(" [\n")
				.append("\nObject = ").append(getObject())
				.append("\nValue = ").append(getValue())
				.append("\n]")
				.toString();
	}
}
