package com.melvirel.cpc.bsf.listeners.constraint;

import com.melvirel.cpc.bsf.event.AttributeConstraintEvent;

import java.util.regex.Pattern;

/**
 * Validation of a string value
 * 
 */
public class StringValidator extends AttributeValidator {
	/**
	 * No casing check
	 */
	public static final int CASE_MIXED = 0;

	/**
	 * Used for uppercasing
	 */
	public static final int CASE_UPPER = 1;

	/**
	 * Used for lowercasing
	 */
	public static final int CASE_LOWER = 2;

	/**
	 * Casing of the string value. One of the CASE_ constants
	 */
	private int m_casing;

	/**
	 * Maximum length of the string
	 */
	private int m_maxLength = 0;

	/**
	 * Minimum length of the string
	 */
	private int m_minLength = 0;

	/**
	 * Lexicographic min value
	 */
	private String m_minValue;

	/**
	 * Lexicographic max value
	 */
	private String m_maxValue;

	/**
	 * Pattern the string should match ( a java.util.regex.Pattern string )
	 */
	private String m_pattern;

	/**
	 * Indicator whether the min value is inclusive
	 */
	private boolean m_minValueInclusive;

	/**
	 * Indicator whether the max value is inclusive
	 */
	private boolean m_maxValueInclusive;

	/**
	 * Constructor
	 * 
	 * @param attribute - Business Object attribute to check
	 */
	public StringValidator(String attribute) {
		super(attribute);
	}

	/**
	 * Sets the casing check for this instance
	 * 
	 * @param casing - new casing, one of the CASE_ constants
	 */
	public void setCasing(int casing) {
		m_casing = casing;
	}

	/**
	 * Validation of a string value
	 * 
	 * @param context - description of the attribute value, provided by the BSF subsystem. An
	 *        error is reported on it, if the validation fails.
	 */
	public void onAttributeConstraint(AttributeConstraintEvent context) {
		super.onAttributeConstraint(context);
		if (context.hasErrors()) {
			return;
		}

		Object oValue = context.getValue();
		if (oValue == null) {
			return;
		}

		if (oValue instanceof String) {
			String sValue = (String) oValue;
			// Each check runs only while bLocalOK is still true. Only the first failing rule is
			// reported, in this order: casing, max length, min length, min value, max value,
			// pattern.
			boolean bLocalOK = true;
			// m_casing defaults to CASE_MIXED (0), which no case label matches, so the casing
			// check is skipped. Any other unknown value is skipped the same way.
			switch (m_casing) {
				case CASE_UPPER:
					// toUpperCase() uses the default locale, so the expected form depends on the
					// platform locale.
					bLocalOK = oValue.equals(sValue.toUpperCase());
					if (!bLocalOK) {
						reportError(context, "The value for " + getDescription() + " must be in Upper case (value is: "
								+ sValue + ")");
					}
					break;
				case CASE_LOWER:
					bLocalOK = oValue.equals(sValue.toLowerCase());
					if (!bLocalOK) {
						reportError(context, "The value for " + getDescription() + " must be in Lower case (value is: "
								+ sValue + ")");
					}
					break;
			}
			// A max length of 0 or less, the default, means no upper limit.
			if (bLocalOK && m_maxLength > 0) {
				// Length counts UTF-16 chars, so a character outside the Basic Multilingual Plane
				// counts as 2.
				bLocalOK = sValue.length() <= m_maxLength;
				if (!bLocalOK) {
					reportError(context, "The value for " + getDescription() + " exceeds maximum length " + m_maxLength
							+ " (value is: " + sValue + ", length is: " + sValue.length() + ")");
				}
			}
			if (bLocalOK && m_minLength > 0) {
				bLocalOK = sValue.length() >= m_minLength;
				if (!bLocalOK) {
					reportError(context, "The value for " + getDescription() + " is shorter than minimum length " + m_minLength
							+ " (value is: " + sValue + ", length is: " + sValue.length() + ")");
				}
			}
			if (bLocalOK && m_minValue != null) {
				// compareTo orders by UTF-16 code unit and is case-sensitive, so "Z" sorts before
				// "a".
				int ret = sValue.compareTo(m_minValue);
				// Example: an exclusive min of "b" rejects "b" but accepts "ba".
				bLocalOK = m_minValueInclusive ? ret >= 0 : ret > 0;
				if (!bLocalOK) {
					reportError(context, makeMinMaxMessage(m_minValue, sValue, false, m_minValueInclusive));
				}
			}
			if (bLocalOK && m_maxValue != null) {
				int ret = sValue.compareTo(m_maxValue);
				bLocalOK = m_maxValueInclusive ? ret <= 0 : ret < 0;
				if (!bLocalOK) {
					reportError(context, makeMinMaxMessage(m_maxValue, sValue, true, m_maxValueInclusive));
				}
			}
			if (bLocalOK && m_pattern != null) {
				// Pattern.matches needs the whole string to match, so "[0-9]+" rejects "12a". The
				// pattern is compiled again on every call.
				bLocalOK = Pattern.matches(m_pattern, sValue);
				if (!bLocalOK) {
					reportError(context, "The value for " + getDescription() + " does not match the pattern "
							+ m_pattern + " (value is: " + sValue + ")");
				}

			}
		}
		else {
			// Any non-null value that is not a String is rejected with this generic message.
			reportError(context, "The value for the " + getDescription() + " is invalid.");
		}
	}

	/*
	 * javadoc is inherited
	 */
	public int getInputDataType() {
		return INPUT_DATA_TYPE_TEXT;
	}

	/**
	 * Gets the casing rule for this Validator
	 *
	 * @return the casing. Either StringValidator.CASE_MIXED, StringValidator.CASE_UPPER or
	 *         StringValidator.CASE_LOWER
	 */
	public int getCasing() {
		return m_casing;
	}

	/**
	 * Sets the maximum length of the string
	 *
	 * @param maxLength the maximum length of the string
	 */
	public void setMaxLength(int maxLength) {
		m_maxLength = maxLength;
	}

	/**
	 * Gets the maximum length of the string
	 *
	 * @return the maximum length of the string
	 */
	public int getMaxLength() {
		return m_maxLength;
	}

	/**
	 * Sets the minimum length of the string
	 *
	 * @param minLength the minimum length of the string
	 */
	public void setMinLength(int minLength) {
		m_minLength = minLength;
	}

	/**
	 * Gets the minimum length of the string
	 *
	 * @return the minimum length of the string
	 */
	public int getMinLength() {
		return m_minLength;
	}

	/**
	 * Sets the maximum lexicographical value of the string
	 *
	 * @param maxValue the maximum value for the string
	 * @param inclusive whether the maximum value is an inclusive value
	 */
	public void setMaxValue(String maxValue, boolean inclusive) {
		// Passing null turns this bound off again.
		m_maxValue = maxValue;
		m_maxValueInclusive = inclusive;
	}

	/**
	 * Sets the minimum lexicographical value of the string
	 *
	 * @param minValue the minimum value for the string
	 * @param inclusive whether the minimum value is an inclusive value
	 */
	public void setMinValue(String minValue, boolean inclusive) {
		m_minValue = minValue;
		m_minValueInclusive = inclusive;
	}

	/**
	 * Sets the pattern for the string
	 *
	 * @param pattern the regular expression the whole string must match
	 */
	public void setPattern(String pattern) {
		m_pattern = pattern;
	}

}
