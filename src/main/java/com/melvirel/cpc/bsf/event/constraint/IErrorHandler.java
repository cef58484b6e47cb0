package com.melvirel.cpc.bsf.event.constraint;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.eibus.localization.IStringResource;

/**
 * Interface for objects that temporarily collect any errors that are found
 * during verification of an object
 * 
 */
public interface IErrorHandler {
	/**
	 * Function that adds a message about an error.
	 * 
	 * @param object
	 *            The busobject which had this error
	 * @param attribute
	 *            The attribute of the busobject which had this error
	 * @param asMessage
	 *            The message describing the error
	 */
	public void addError(BusObject object, String attribute, String asMessage);
    
    /**
	 * Function that sets the localizable message of the error
	 * 
	 * @param message
	 *            The message describing the error
     * @param parameters the parameters for this message
	 */
	public void setLocalizableMessage(IStringResource message, Object... parameters);

	/**
	 * Function that provides access to the identifier of the localizable message, if there is one.
	 * 
	 * @return the message identifier. It may be null if permitted.
	 */
	public IStringResource getLocalizableMessageID();
	   
	/**
	 * Function that provides access to the parameters of the localizable message, if there is one.
	 * 
	 * @return the message parameters. It may be null if permitted.
	 */
	public Object[] getLocalizableMessageParameters();
	
	/**
	 * Function that may be called regularly to report outstanding errors.
	 */
	public void reportErrors();

	/**
	 * Function that returns whether an error should be reported.
	 * 
	 * @return true if errors have been collected
	 */
	public boolean hasErrors();
	
	/**
	 * Function that discards the errors collected so far.
	 */
	public void resetErrors();
}
