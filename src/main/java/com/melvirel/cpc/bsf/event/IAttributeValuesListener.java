package com.melvirel.cpc.bsf.event;

/**
 * Listener interface to be implemented by any application to provide 
 * valid values for attributes of a given EIS application. 
 * 
 * Please note that usage of this listener must be combined with corresponding entries
 * in application metadata for EIS objects and attributes. If not, either:
 * - the applications does not recieve notifications for these objects
 * - the entries will be overriden by the values set by this listner
 * 
 */


public interface IAttributeValuesListener
    extends BsfEventListener
{
	/**  fired when choice fields values need to be determined
	 * @param event the event which encapsulates atributeValue
	 */
	public void onAttributeValues(AttributeValuesEvent event);
	
}
