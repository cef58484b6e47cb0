package com.melvirel.cpc.bsf.types;

import com.melvirel.cpc.bsf.util.DataConverter;

/**
 * An UnsignedByte is a simple unsigned byte Number.
 */
public class UnsignedByte extends Number
{
  /**
   * Holds the value of this UnsignedByte (&gt;= 0 and &lt;= 255).
   */
  private int m_value;
  /**
   * The minimum value for an unsigned byte.
   */
  public static final int MIN_VALUE = 0;
  /**
   * The maximum value for an unsigned byte.
   */
  public static final int MAX_VALUE = 255;
  /**
   * The full class name of this class.
   */
  public static final String CLASS = UnsignedByte.class.getName();

  /**
   * Creates an UnsignedByte from an int value.
   */
  public UnsignedByte(int value)
  {
    // Values below 0 or above 255 throw NumberFormatException, so m_value always stays within
    // 0..255.
    m_value = checkRange(value);
  }

  /**
   * Creates an UnsignedByte from a string value.
   */
  public UnsignedByte(String value)
  {
    m_value = parseInt(value);
  }

  /**
   * This method parses the value of an UnsignedByte given by a string. If the
   * value string represents an empty String (null, empty or whitespace), zero
   * is returned.
   * 
   * @param value The string value of the UnsignedByte.
   * @return The integer value of the string value.
   * @throws NumberFormatException The input could not be parsed into a number
   *         or is out of range.
   */
  private int parseInt(String value)
  {
    int v;
    try
    {
      // The range check runs inside the try, so its NumberFormatException reaches the emptiness
      // test below just like a parse failure.
      v = checkRange(Integer.parseInt(value));
    }
    catch (RuntimeException ex)
    {
      // Only null, empty or whitespace-only text becomes 0. Any other failure is rethrown
      // unchanged, including out-of-range text such as "300" and padded text such as " 7".
      if (DataConverter.isEmptyString(value))
      {
        v = 0;
      }
      else
      {
        throw ex;
      }
    }
    return v;
  }

  /**
   * Checks validity of a value.
   * 
   * @param value The value to check.
   * @return The value.
   * @throws NumberFormatException When the value is out of range.
   */
  private int checkRange(int value)
  {
    if ((value < UnsignedByte.MIN_VALUE) || (value > UnsignedByte.MAX_VALUE))
    {
      throw new NumberFormatException("Value out of range. Value:\"" + value + "\"");
    }
    return value;
  }

  /**
   * Every conversion below widens the stored int, so all values from 0 to 255 convert exactly.
   */
  @Override
  public double doubleValue()
  {
    return (m_value);
  }

  @Override
  public float floatValue()
  {
    return (m_value);
  }

  @Override
  public int intValue()
  {
    return (m_value);
  }

  @Override
  public long longValue()
  {
    return (m_value);
  }

  public String toString()
  {
    return (String.valueOf(m_value));
  }
  
  /**
   * Checks whether the string is null, empty or whitespace only.
   */
  public static boolean isEmptyString(String value)
  {
    // This is the same blank rule that parseInt applies through DataConverter.isEmptyString: null,
    // zero length, or only characters that trim() removes.
    return ((value == null) || (value.length() == 0) || (value.trim().length() == 0));
  }
}
