package com.melvirel.cpc.bsf.listeners.constraint;

import com.melvirel.cpc.bsf.event.AttributeConstraintEvent;

/**
 * Validation of an integer number value. Values must lie in between a minimum and a maximum value,
 * or min and max can be specified separately.
 * 
 * @see NumberValidator
 */
public class IntegerNumberValidator extends NumberValidator {
	/** Minimum number allowed for this value */
	private boolean m_bHasMinValue;
	private long m_lMinValue;
	private boolean m_bMinValueInclusive;

	/** Maximum number allowed for this value */
	private boolean m_bHasMaxValue;
	private long m_lMaxValue;
	private boolean m_bMaxValueInclusive;

	/**
	 * Constructor
	 * 
	 * @param attribute - attribute to be checked
	 */
	public IntegerNumberValidator(String attribute) {
		super(attribute);

		m_bHasMinValue = false;
		m_bMinValueInclusive = false;
		m_bHasMaxValue = false;
		m_bMaxValueInclusive = false;
	}

	/**
	 * Validate the number
	 * 
	 * @param context - provided by the BSF subsystem
	 */
	public void onAttributeConstraint(AttributeConstraintEvent context) {
		// The type check runs first. If it reported a non-numeric value, the event has errors and
		// no range is tested.
		super.onAttributeConstraint(context);
		if (context.hasErrors()) {
			return;
		}

		// at this point field constraints are valid
		if (m_bHasMinValue || m_bHasMaxValue) {
			boolean bLocalOK = true;
			Object oValue = context.getValue();
			if (oValue != null && oValue instanceof Number) {
				// Any Number subclass is narrowed to long, so a Double of 2.9 is compared as 2.
				long lValue = ((Number) oValue).longValue();

				// Min is tested before max, and a min failure skips the max test, so at most one
				// range error is reported.
				if (bLocalOK && m_bHasMinValue) {
					bLocalOK = m_bMinValueInclusive ? m_lMinValue <= lValue : m_lMinValue < lValue;
					if (!bLocalOK) {
						reportError(context, makeMinMaxMessage("" + m_lMinValue, "" + lValue, false,
								m_bMinValueInclusive));
					}
				}

				if (bLocalOK && m_bHasMaxValue) {
					bLocalOK = m_bMaxValueInclusive ? m_lMaxValue >= lValue : m_lMaxValue > lValue;
					if (!bLocalOK) {
						reportError(context, makeMinMaxMessage("" + m_lMaxValue, "" + lValue, true,
								m_bMaxValueInclusive));
					}
				}
			}
		}
	}

	/**
	 * Sets the minimum allowed number value for this validator
	 * 
	 * @param alMin - New minimum value
	 * @param inclusive - <code>true</code> if the lower bound number (alMin) is still valid
	 *        <code>false</code> if the lower bound number (alMin) is invalid
	 */
	public void setMinValue(long alMin, boolean inclusive) {
		// Calling the setter again replaces the bound. No method here clears it.
		m_lMinValue = alMin;
		m_bMinValueInclusive = inclusive;
		m_bHasMinValue = true;
	}

	/**
	 * Sets the maximum allowed number value for this validator
	 * 
	 * @param alMax - New maximum value
	 * @param inclusive - <code>true</code> if the upper bound number (alMax) is still valid
	 *        <code>false</code> if the upper bound number (alMax) is invalid
	 */
	public void setMaxValue(long alMax, boolean inclusive) {
		m_lMaxValue = alMax;
		m_bMaxValueInclusive = inclusive;
		m_bHasMaxValue = true;
	}
}
