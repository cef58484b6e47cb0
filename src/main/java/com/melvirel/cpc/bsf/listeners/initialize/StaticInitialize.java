package com.melvirel.cpc.bsf.listeners.initialize;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.AttributeInitializeEvent;
import com.melvirel.cpc.bsf.event.IAttributeInitializeListener;
import com.melvirel.cpc.bsf.listeners.general.ModelEventListener;
import com.melvirel.cpc.bsf.util.DataConverter;

import java.util.Date;

/**
 * An AttributeInitialize listener for simple initial values ( constants, or a special keyword to
 * give the current user, organization or date and time )
 */

public class StaticInitialize extends ModelEventListener implements IAttributeInitializeListener {
	/**
	 * Initializer pattern for user name. It results in the user name to be replaced for the
	 * initialized value
	 */
	private static final String PATTERN_USER = "$user$";

	/**
	 * Initializer pattern for organization name. It results in the organization name to be replaced
	 * for the initialized value
	 */
	private static final String PATTERN_ORGANIZATION = "$organization$";

	/**
	 * Initializer pattern for date and time. It results in the current date and time string to be
	 * replaced for the initialized value
	 */
	private static final String PATTERN_DATETIME = "$dateTime$";

	/**
	 * Initial value for the attribute, either a constant or one of the PATTERN_ keywords.
	 */
	private String m_initialValue;

	/**
	 * Constructor
	 *
	 * @param initialValue the initial value for the attribute
	 */
	public StaticInitialize(String initialValue) {
		// Stored exactly as given. Keyword replacement waits until an attribute is initialized.
		m_initialValue = initialValue;
	}

	/**
	 * Initialize the attribute's value with a simple initial value. The actual initialization
	 * (conversion of the initialValue to the Business Object attribute data type and set the value
	 * ) is left to the BSF subsystem
	 *
	 * @param context - description of the attribute to be initialized with the initial value
	 * 
	 */
	public void onAttributeInitialize(AttributeInitializeEvent context) {
		// Initialize the attribute only if there is no value given yet
		String attribute = context.getAttribute();
		BusObject object = context.getObject();
		// An attribute that already holds a value is left untouched. Only a null attribute
		// receives the initial value.
		if (object.isNull(attribute)) {
			context.setInitialValue(getInitialValue());
		}
	}

	/**
	 * Get the initial value, with the replacement values from BSF for simple replacements
	 * 
	 * @return the replacement value for $user$, $organization$ or $dateTime$, otherwise the
	 *         initial value itself
	 */
	private String getInitialValue() {
		// Keywords are resolved on every call, so $dateTime$ gives the time of initialization, not
		// of construction.
		String sValue = null;

		Object oValue = m_initialValue;

		// A null initial value fails the instanceof test, so null is passed on as the initial
		// value.
		if (oValue instanceof String) {
			sValue = (String) oValue;

			// Keywords match only as the whole, case-sensitive string, so "$User$" or "x $user$"
			// are passed on unchanged.
			if (sValue.equals(PATTERN_USER)) {
				sValue = DataConverter.getUserName(BSF.getUser());
			}
			else if (sValue.equals(PATTERN_ORGANIZATION)) {
				sValue = DataConverter.getOrganizationName(BSF.getOrganization());
			}
			else if (sValue.equals(PATTERN_DATETIME)) {
				sValue = DataConverter.Date2String(new Date());
			}
		}

		return sValue;
	}
}
