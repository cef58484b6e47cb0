package com.melvirel.cpc.bsf.listeners.constraint;

import com.melvirel.cpc.bsf.event.AttributeConstraintEvent;

/**
 * Validation of a real number value.
 * 
 * @see NumberValidator
 */
public class RealNumberValidator extends NumberValidator {
	/** Minimum number allowed for this value */
	private boolean m_bHasMinValue;
	private double m_dMinValue;
	private boolean m_bMinValueInclusive;

	/** Maximum number allowed for this value */
	private boolean m_bHasMaxValue;

	private double m_dMaxValue;
	private boolean m_bMaxValueInclusive;

	/**
	 * Constructor
	 * 
	 * @param attribute - attribute to be checked
	 */
	public RealNumberValidator(String attribute) {
		super(attribute);

		m_bHasMinValue = false;
		m_bMinValueInclusive = false;
		m_bHasMaxValue = false;
		m_bMaxValueInclusive = false;
	}

	/*
	 * javadoc is inherited
	 */
	public void onAttributeConstraint(AttributeConstraintEvent context) {
		// If the type check reported a non-numeric value, the event has errors and no range is
		// tested.
		super.onAttributeConstraint(context);
		if (context.hasErrors()) {
			return;
		}

		// at this point field constraints are valid
		if (m_bHasMinValue || m_bHasMaxValue) {
			boolean bLocalOK = true;
			Object oValue = context.getValue();
			if (oValue != null && oValue instanceof Number) {
				// Every Number is widened to double, so Integer, Long and Float values are checked
				// against the same bounds.
				double dValue = ((Number) oValue).doubleValue();

				if (bLocalOK && m_bHasMinValue) {
					// Comparisons with NaN are always false, so a NaN value fails whichever bound
					// is checked first.
					bLocalOK = m_bMinValueInclusive ? m_dMinValue <= dValue : m_dMinValue < dValue;
					if (!bLocalOK) {
						// Bounds print in Java double form, so a bound of 0 appears as '0.0' in
						// the message.
						reportError(context, makeMinMaxMessage("" + m_dMinValue, "" + dValue, false,
								m_bMinValueInclusive));
					}
				}

				// Only reached when the min test passed, so each value gets one range error at
				// most.
				if (bLocalOK && m_bHasMaxValue) {
					bLocalOK = m_bMaxValueInclusive ? m_dMaxValue >= dValue : m_dMaxValue > dValue;
					if (!bLocalOK) {
						reportError(context, makeMinMaxMessage("" + m_dMaxValue, "" + dValue, true,
								m_bMaxValueInclusive));
					}
				}
			}
		}
	}

	/**
	 * Sets the minimum allowed number value for this validator
	 * 
	 * @param adMin - new min value
	 * @param inclusive - <code>true</code> if the lower bound number (adMin) is still valid
	 *        <code>false</code> if the lower bound number (adMin) is invalid
	 */
	public void setMinValue(double adMin, boolean inclusive) {
		m_dMinValue = adMin;
		m_bHasMinValue = true;
		m_bMinValueInclusive = inclusive;
	}

	/**
	 * Sets the maximum allowed number value for this validator
	 * 
	 * @param adMax - new max value
	 * @param inclusive - <code>true</code> if the upper bound number (adMax) is still valid
	 *        <code>false</code> if the upper bound number (adMax) is invalid
	 */
	public void setMaxValue(double adMax, boolean inclusive) {
		m_dMaxValue = adMax;
		m_bHasMaxValue = true;
		m_bMaxValueInclusive = inclusive;
	}

	public int getInputDataType() {
		return INPUT_DATA_TYPE_REAL;
	}
}
