package com.melvirel.cpc.bsf.busobject.exception;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.NodeObject;

/**
 * This exception reports an xqy error that occurred while an object was being updated.
 */

public class XqyUpdateException extends BsfRuntimeException
{
	private BusObject m_object;
	private NodeObject m_xqyError;
	
	/**
	 * Constructor
	 * @param message extra message that might be added to the exception to create more info.
	 * @param xqyError node in the xml document that points to the error from the xqy operation.
	 * @param object The BusObject object that was being updated.
	 */
	public XqyUpdateException(String message, int xqyError, BusObject object) 
	{
		super(message, null);
		// The handle is always wrapped, even when it is 0 or less, unlike BsfUpdateException,
		// which skips such handles.
		m_xqyError = new NodeObject(xqyError);
		m_object = object;
	}
	/**
	 * Gets the XqyError that caused this exception.
	 * @return XqyError.
	 */
	public int getXqyError()
	{
		if (m_xqyError == null)
		{
			return 0;
		}
		return m_xqyError.getNode();
	}
	
	/**
	 * Returns the BusObject which update failed.
	 * @return BusObject.
	 */
	public BusObject getObject()
	{
		return m_object;
	}
	public String toString()
	{
		String ret = super.toString();
		if (m_object != null)
		{
			ret += "\nObject = \n" + m_object;
		}
		if (m_xqyError != null)
		{
			// Appended after the nested-exception section produced by
			// BsfRuntimeException.toString().
			ret += "XqyError = \n" + Node.writeToString(m_xqyError.getNode(),true);
		}
		return ret;
	}
}
