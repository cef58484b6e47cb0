package com.melvirel.cpc.bsf.util;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.classinfo.AttributeInfo;
import com.melvirel.cpc.bsf.metadata.UnsignedInt;
import com.melvirel.cpc.bsf.types.UnsignedByte;
import com.eibus.util.internal.ConversionUtil;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.util.system.Native;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class has static methods for converting most common Java types from a String value and vice
 * versa. The methods are not proprietary, and any data type can be used.
 */
public class DataConverter
{

  /**
   * Definition of zero byte value.
   */
  private static final Byte Byte_0 = new Byte((byte) 0);

  /**
   * Definition of zero short value.
   */
  private static final Short Short_0 = new Short((short) 0);

  /**
   * Definition of zero integer value.
   */
  private static final Integer Integer_0 = new Integer(0);

  /**
   * Definition of zero long value.
   */
  private static final Long Long_0 = new Long(0L);

  /**
   * Definition of zero float value.
   */
  private static final Float Float_0 = new Float(0);

  /**
   * Definition of zero double value.
   */
  private static final Double Double_0 = new Double(0);

  /**
   * Logger for this class.
   */
  private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(DataConverter.class);

  /**
   * Definition of simple date format.
   */
  private static String s_simpleDateFormatDef = "yyyy-MM-dd'T'HH:mm:ss.S";

  /**
   * Definition of the zero date.
   */
  private static final String StrDate_0;
  /**
   * Builds the string returned by Date2String for a null date. Year 0 of a lenient
   * GregorianCalendar normalises to 1 BC, which "yyyy" prints as year of era, giving
   * "0001-01-01T00:00:00.0" in the default time zone.
   */
  static
  {
    Calendar cal = new GregorianCalendar();
    // set() does not clear MILLISECOND, which keeps the current time's milliseconds. That is why
    // the pattern writes the fraction as a literal rather than reading it from the calendar.
    cal.set(0, 0, 1, 0, 0, 0);

    // The fraction of seconds is written as a literal 0.
    SimpleDateFormat oFormatter4ZeroDate = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.0");
    StrDate_0 = oFormatter4ZeroDate.format(cal.getTime());
  }

  /**
   * Create class.
   */
  private DataConverter()
  {
    // There is no creation of DataConverter.
  }

  /**
   * Converts a String into a boolean value. Only "true" (ignoring case) is considered to be true.
   * All other values represent false.
   * 
   * @param value String value.
   * @return Boolean value for the given String.
   */
  public static boolean String2boolean(String value)
  {
    return String2Boolean(value);
  }

  /**
   * Converts a String into a Boolean value. Only "true" (ignoring case) is considered to be true.
   * All other values represent false.
   * 
   * @param value String value.
   * @return Boolean value for the given String.
   */
  public static Boolean String2Boolean(String value)
  {
    // A null argument gives FALSE rather than an exception, and so does any other text apart from
    // "true".
    return new Boolean(value);
  }

  /**
   * Converts boolean into a String.
   * 
   * @param value boolean value.
   * @return String value for the given boolean.
   */
  public static String boolean2String(boolean value)
  {
    return "" + value;
  }

  /**
   * Converts Boolean into a String.
   * 
   * @param value Boolean value.
   * @return String value for the given Boolean.
   */
  public static String Boolean2String(Boolean value)
  {
    // A null argument throws NullPointerException, as do the other wrapper-to-String methods.
    // Object2String is the one that maps null to "".
    return value.toString();
  }

  /**
   * Converts a String into a byte value.
   * 
   * @param value String value.
   * @return byte value for the given string.
   */
  public static byte String2byte(String value)
  {
    return String2Byte(value).byteValue();
  }

  /**
   * Converts a String into a Byte value.
   * 
   * @param value String value.
   * @return Byte value for the given string.
   */
  public static Byte String2Byte(String value)
  {
    Byte ret;
    try
    {
      // Parsing is tried first; blankness is checked only after a failure. Null, "" or blank text
      // yields the shared zero. Other bad text is rethrown, such as " 5" (the integer parsers do
      // not trim) or "128" (out of byte range).
      ret = new Byte(value);
    }
    catch (RuntimeException ex)
    {
      // See if the original string is null, empty or whitespace
      if (isEmptyString(value))
      {
        ret = Byte_0; // To prevent creating new objects for the value zero (most used value).
      }
      else
      {
        throw ex;
      }
    }
    return ret;
  }

  /**
   * Converts a byte into a String.
   * 
   * @param value byte value.
   * @return String value for the given byte.
   */
  public static String byte2String(byte value)
  {
    return Byte.toString(value);
  }

  /**
   * Converts a byte into a String.
   * 
   * @param value byte value.
   * @return String value for the given byte.
   */
  public static String Byte2String(Byte value)
  {
    return value.toString();
  }

  /**
   * Converts a String into a short value.
   * 
   * @param value String value.
   * @return short value for the given string.
   */
  public static short String2short(String value)
  {
    return String2Short(value).shortValue();
  }

  /**
   * Converts a String into a Short value.
   * 
   * @param value String value.
   * @return Short value for the given string.
   */
  public static Short String2Short(String value)
  {
    Short ret;
    try
    {
      // Same rule as String2Byte: blank gives zero, and any other failure is rethrown.
      ret = new Short(value);
    }
    catch (RuntimeException ex)
    {
      // See if the original string is null, empty or whitespace
      if (isEmptyString(value))
      {
        ret = Short_0;
      }
      else
      {
        throw ex;
      }
    }
    return ret;
  }

  /**
   * Converts a short into a String.
   * 
   * @param value short value.
   * @return String value for the given short.
   */
  public static String short2String(short value)
  {
    return Short.toString(value);
  }

  /**
   * Converts a Short into a String.
   * 
   * @param value short value.
   * @return String value for the given Short.
   */
  public static String Short2String(Short value)
  {
    return value.toString();
  }

  /**
   * Converts a String into a integer value.
   * 
   * @param value String value.
   * @return integer value for the given string.
   */
  public static int String2int(String value)
  {
    return String2Integer(value).intValue();
  }

  /**
   * Converts a String into a Integer value.
   * 
   * @param value String value.
   * @return Integer value for the given string.
   */
  public static Integer String2Integer(String value)
  {
    Integer ret;
    try
    {
      // Same rule as String2Byte: blank gives zero, and text outside the int range such as
      // "2147483648" is rethrown.
      ret = new Integer(value);
    }
    catch (RuntimeException ex)
    {
      // See if the original string is null, empty or whitespace
      if (isEmptyString(value))
      {
        ret = Integer_0;
      }
      else
      {
        throw ex;
      }
    }
    return ret;
  }

  /**
   * Converts an integer into a String.
   * 
   * @param value integer value.
   * @return String value for the given integer.
   */
  public static String int2String(int value)
  {
    return Integer.toString(value);
  }

  /**
   * Converts an Integer into a String.
   * 
   * @param value integer value.
   * @return String value for the given Integer.
   */
  public static String Integer2String(Integer value)
  {
    return value.toString();
  }

  /**
   * Converts a String into a long value.
   * 
   * @param value String value.
   * @return long value for the given string.
   */
  public static long String2long(String value)
  {
    return String2Long(value).longValue();
  }

  /**
   * Converts a String into a Long value.
   * 
   * @param value String value.
   * @return Long value for the given string.
   */
  public static Long String2Long(String value)
  {
    Long ret;
    try
    {
      // Same rule as String2Byte, applied to the long range.
      ret = new Long(value);
    }
    catch (RuntimeException ex)
    {
      // See if the original string is null, empty or whitespace
      if (isEmptyString(value))
      {
        ret = Long_0;
      }
      else
      {
        throw ex;
      }
    }
    return ret;
  }

  /**
   * Converts a long into a String.
   * 
   * @param value long value.
   * @return String value for the given long.
   */
  public static String long2String(long value)
  {
    return Long.toString(value);
  }

  /**
   * Converts a Long into a String.
   * 
   * @param value Long value.
   * @return String value for the given Long.
   */
  public static String Long2String(Long value)
  {
    return value.toString();
  }

  /**
   * Converts a String into a float value.
   * 
   * @param value String value.
   * @return float value for the given string.
   */
  public static float String2float(String value)
  {
    return String2Float(value).floatValue();
  }

  /**
   * Converts a String into a Float value.
   * 
   * @param value String value.
   * @return Float value for the given string.
   */
  public static Float String2Float(String value)
  {
    Float ret;
    try
    {
      // Unlike the integer parsers, floating-point parsing trims whitespace, so " 1.5" is
      // accepted. Forms such as "1f", "NaN" and "Infinity" are also accepted.
      ret = new Float(value);
    }
    catch (RuntimeException ex)
    {
      // See if the original string is null, empty or whitespace
      if (isEmptyString(value))
      {
        ret = Float_0;
      }
      else
      {
        throw ex;
      }
    }
    return ret;
  }

  /**
   * Converts a float into a String.
   * 
   * @param value float value.
   * @return String value for the given float.
   */
  public static String float2String(float value)
  {
    String float_s = Float.toString(value);
    // Drops a trailing ".0" so whole numbers print as integers: 3.0f becomes "3". "1.0E10" does
    // not end in ".0" and is left as is.
    if (float_s.endsWith(".0"))
    {
      float_s = float_s.substring(0, float_s.length() - 2);
    }
    return float_s;
  }

  /**
   * Converts a Float into a String.
   * 
   * @param value Float value.
   * @return String value for the given Float.
   */
  public static String Float2String(Float value)
  {
    // Unboxes the argument, so a null Float throws NullPointerException.
    return float2String(value);
  }

  /**
   * Converts a String into a double value.
   * 
   * @param value String value.
   * @return double value for the given string.
   */
  public static double String2double(String value)
  {
    return String2Double(value).doubleValue();
  }

  /**
   * Converts a String into a double value.
   * 
   * @param value String value.
   * @return double value for the given string.
   */
  public static Double String2Double(String value)
  {
    Double ret;
    try
    {
      // Same trimming and blank-to-zero behaviour as String2Float.
      ret = new Double(value);
    }
    catch (RuntimeException ex)
    {
      // See if the original string is null, empty or whitespace
      if (isEmptyString(value))
      {
        ret = Double_0;
      }
      else
      {
        throw ex;
      }
    }
    return ret;
  }

  /**
   * Converts a double into a String.
   * 
   * @param value double value.
   * @return String value for the given double.
   */
  public static String double2String(double value)
  {
    String double_s = ConversionUtil.convertDoubleToString(value, 25);
    // The same trailing ".0" trimming as float2String.
    if (double_s.endsWith(".0"))
    {
      double_s = double_s.substring(0, double_s.length() - 2);
    }
    return double_s;
  }

  /**
   * Converts a Double into a String.
   * 
   * @param value Double value.
   * @return String value for the given Double.
   */
  public static String Double2String(Double value)
  {
    return double2String(value);
  }

  /**
   * Converts a String into a BigInteger value.
   * 
   * @param value String value.
   * @return BigInteger value for the given string.
   */
  public static BigInteger String2BigInteger(String value)
  {
    BigInteger ret = null;
    try
    {
      ret = new BigInteger(value);
    }
    catch (RuntimeException ex)
    {
      // Blank text gives null here, not zero as with the primitive wrappers.
      if (isEmptyString(value))
      {
        ret = null;
      }
      else
      {
        throw ex;
      }
    }
    return ret;
  }

  /**
   * Converts a BigInteger into a String.
   * 
   * @param value BigInteger value.
   * @return String value for the given BigInteger.
   */
  public static String BigInteger2String(BigInteger value)
  {
    return value.toString();
  }

  /**
   * Converts a String into a BigDecimal value.
   * 
   * @param value String value.
   * @return BigDecimal value for the given string.
   */
  public static BigDecimal String2BigDecimal(String value)
  {
    BigDecimal ret = null;
    try
    {
      // Blank text gives null, not zero. Other text BigDecimal rejects, such as "1,5", is
      // rethrown.
      ret = new BigDecimal(value);
    }
    catch (RuntimeException ex)
    {
      // See if the original string is null, empty or whitespace
      if (isEmptyString(value))
      {
        ret = null;
      }
      else
      {
        throw ex;
      }
    }
    return ret;
  }

  /**
   * Converts a BigDecimal into a String.
   * 
   * @param value BigDecimal value.
   * @return String value for the given BigDecimal.
   */
  public static String BigDecimal2String(BigDecimal value)
  {
    return value.toString();
  }

  /**
   * Converts a String into a Date value.
   * 
   * @param value String value.
   * @return Date value for the given string.
   */
  public static Timestamp String2Date(String value)
  {
    // Blank text gives null. Non-blank text that Native cannot convert throws
    // IllegalArgumentException naming the expected pattern. The result is a Timestamp, which is
    // also a Date.
    if (isEmptyString(value))
    {
      return null;
    }

    Timestamp ret = Native.convertUTCStringToTimestamp(value);
    if (ret == null)
    {
      throw new IllegalArgumentException("Illegal Date format " + value + ", expected format: "
          + s_simpleDateFormatDef);
    }

    return ret;
  }

  /**
   * Converts a Date into a String.
   * 
   * @param value Date value.
   * @return String value for the given Date.
   */
  public static String Date2String(Date value)
  {
    String ret = null;
    // A null date formats as the fixed zero-date string, not as null or "".
    if (value == null)
    {
      return StrDate_0;
    }


    // Timestamp is tested before Date because it extends Date. Only this branch passes the
    // nanoseconds; plain dates keep millisecond precision.
    if (value instanceof Timestamp)
    {
      Timestamp timestamp = (Timestamp) value;
      ret = Native.convertDateToUTCString(timestamp.getTime(), timestamp.getNanos(), false);
    }
    else if (value instanceof Date)
    {
      ret = Native.convertDateToUTCString(value.getTime(), false);
    }
    else
    {
      ret = StrDate_0;
    }

    return ret;
  }

  /**
   * Converts a String into a Date value in xsd:Date format yyyy-MM-dd.
   * 
   * @param value String value.
   * @return Date value for the given string.
   */
  public static java.sql.Date String2SqlDate(String value)
  {
    if (isEmptyString(value))
    {
      return null;
    }

    // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
    // Non-lenient mode rejects impossible fields such as month 13.
    SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    sqlDateFormat.setLenient(false);
    try
    {
      // parse(String) stops after a valid date and ignores any trailing text. Unlike String2Date,
      // unparseable input returns null instead of throwing.
      return new java.sql.Date(sqlDateFormat.parse(value).getTime());
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * Converts a Date into a String in XSD:Date format YYYY-MM-DD.
   * 
   * @param value java.sql.Date value.
   * @return String value for the given java.sql.Date.
   */
  public static String sqlDate2String(java.sql.Date value)
  {
    // Null in gives null out, unlike Date2String, which returns the zero date.
    if (value == null)
      return null;
    return value.toString();
  }

  /**
   * Converts a String into a String (returns the string without converting anything, this method
   * exists for compatibility with the rest of the converters).
   * 
   * @param value String value.
   * @return String value for the given string.
   */
  public static String String2String(String value)
  {
    return value;
  }

  /**
   * return String representation of any Object. If this method is called for an object of which
   * there is no predefined mapping, it will call the objects .toString() method.
   * 
   * @param value Object value
   * @return String representation of this object
   */
  public static String Object2String(Object value)
  {
    // Null maps to "" here, even though Date2String alone would give the zero date for null.
    if (value == null)
    {
      return "";
    }

    if (value instanceof String)
    {
      return (String) value;
    }
    if (value instanceof Integer)
    {
      return Integer2String((Integer) value);
    }
    // This check also catches Timestamp and java.sql.Date, so both are formatted by Date2String
    // rather than by sqlDate2String.
    if (value instanceof Date)
    {
      return Date2String((Date) value);
    }
    if (value instanceof Short)
    {
      return Short2String((Short) value);
    }
    if (value instanceof Long)
    {
      return Long2String((Long) value);
    }
    if (value instanceof Float)
    {
      return Float2String((Float) value);
    }
    if (value instanceof Double)
    {
      return Double2String((Double) value);
    }
    if (value instanceof Byte)
    {
      return Byte2String((Byte) value);
    }
    if (value instanceof BigDecimal)
    {
      return BigDecimal2String((BigDecimal) value);
    }
    if (value instanceof BigInteger)
    {
      return BigInteger2String((BigInteger) value);
    }

    // Every type not listed above, such as Boolean, Character or UnsignedByte, uses its own
    // toString().
    return value.toString();
  }

  /**
   * This method is responsible for converting the String value of the given attribute into its
   * corresponding Java type. It uses the BSF class information to work out what the type of the
   * attribute is. In case it has to obtain the type of the attribute from the actual java class of
   * the business object it will use the reflection api to get that information and add it to the
   * class information of the object. In case it obtained attribute type is different from String it
   * will use this data converter's methods to convert the value from String to the corresponding
   * java class.
   * 
   * @param object The object for which the conversion is being made.
   * @param attribute The attribute that wants to be converted.
   * @param value The string value that holds the value of the attribute.
   * @return The converted value.
   */
  public static Object convertAttribute(BusObject object, String attribute, String value)
  {
    Object retValue = null;
    // A null value is returned as null before any type lookup.
    if (value == null)
    {
      return value;
    }

    Class attributeType = null;
    // first let us check the simple case of class info and see if we already have the attribute
    // type information
    AttributeInfo ai = object._classInfo().getAttributeInfo(attribute);
    // The type is taken from the class info first; reflection is used only when none is recorded
    // there.
    if (ai != null)
    {
      attributeType = ai.getAttributeClass();
    }

    // in case the class information did not have the attribute type we will set use reflection
    // to get that type from the java class
    if (attributeType == null)
    {
      try
      {
        // The getter name is "get" plus the attribute name with its first letter uppercased, so
        // "amount" is looked up as getAmount. "is" getters are not tried.
        Method m = object.getClass().getMethod("get" + DataConverter.firstToUpper(attribute), null);
        attributeType = m.getReturnType();
        // we got the attribute type so we can update the ai object.
        if ((ai != null) && (attributeType != null))
        {
          // The type found by reflection is cached in the attribute info. When ai is null, the
          // reflection runs again on every call.
          ai.setAttributeClass(attributeType);
        }
      }
      catch (NoSuchMethodException nsme)
      {
        // With no getter found, attributeType stays null and the value is returned unconverted as
        // a String.
        if (Logger.isEnabled(Severity.DEBUG))
        {
          Logger.log(Severity.DEBUG, nsme.getMessage());
        }
      }
    }

    // now we have to do the conversion of data
    // this is a heavy if-else branch containing all the correct method calls for all the types of
    // java classes that a business attribute can be.
    // the work of this block is to make sure that the the BusObject setter methods will always get
    // called with the correct types.
    if ((attributeType == null) || attributeType.equals(java.lang.String.class))
    {
      retValue = value;
    }
    else
    {
      // Primitive and wrapper types both yield wrapper objects. Blank text yields zero for these
      // numeric types, but null for Date, BigInteger and BigDecimal.
      if (attributeType.equals(java.lang.Integer.TYPE) || attributeType.equals(java.lang.Integer.class))
      {
        retValue = DataConverter.String2Integer(value);
      }
      else if (attributeType.equals(java.lang.Short.TYPE) || attributeType.equals(java.lang.Short.class))
      {
        retValue = DataConverter.String2Short(value);
      }
      else if (attributeType.equals(java.lang.Byte.TYPE) || attributeType.equals(java.lang.Byte.class))
      {
        retValue = DataConverter.String2Byte(value);
      }
      else if (attributeType.equals(java.lang.Long.TYPE) || attributeType.equals(java.lang.Long.class))
      {
        retValue = DataConverter.String2Long(value);
      }
      else if (attributeType.equals(java.lang.Boolean.TYPE) || attributeType.equals(java.lang.Boolean.class))
      {
        retValue = DataConverter.String2Boolean(value);
      }
      else if (attributeType.equals(java.lang.Float.TYPE) || attributeType.equals(java.lang.Float.class))
      {
        retValue = DataConverter.String2Float(value);
      }
      else if (attributeType.equals(java.lang.Double.TYPE) || attributeType.equals(java.lang.Double.class))
      {
        retValue = DataConverter.String2Double(value);
      }
      else if (attributeType.equals(Date.class))
      {
        // The comparison is an exact class match. A Timestamp or java.sql.Date attribute type
        // falls through to the default branch and stays a String.
        retValue = DataConverter.String2Date(value);
      }
      else if (attributeType.equals(BigInteger.class))
      {
        retValue = DataConverter.String2BigInteger(value);
      }
      else if (attributeType.equals(BigDecimal.class))
      {
        retValue = DataConverter.String2BigDecimal(value);
      }
      else if (attributeType.equals(UnsignedInt.class))
      {
        retValue = new UnsignedInt(value);
      }
      else if (attributeType.equals(UnsignedByte.class))
      {
        // Blank text gives 0. Text outside 0..255 throws NumberFormatException.
        retValue = new UnsignedByte(value);
      }
      else
      {
        // this is the default case no conversion will be performed because
        // the attribute class is of a type that is not known to this library.
        retValue = value;
      }
    }
    return retValue;
  }

  /**
   * Check if String is empty or not.
   * 
   * @param value The string value to be checked.
   * @return boolean representing the result of the check
   */
  public static boolean isEmptyString(String value)
  {
    // trim() removes every character up to U+0020, so text made only of control characters also
    // counts as empty.
    return ((value == null) || (value.length() == 0) || (value.trim().length() == 0));
  }

  // Gets the user name from a DN of the form cn=<user>,cn=...
  public static String getUserName(String userDN)
  {
    // Expects the form "cn=<user>,cn=..." with the prefix exactly three characters long.
    // "cn=admin,cn=x" gives "admin". Without ",cn=", indexOf returns -1 and substring throws. Only
    // the first ",cn=" is used as the end.
    int pos1 = 3; // after "cn="
    int pos2 = userDN.indexOf(",cn=");
    userDN = userDN.substring(pos1, pos2);
    return userDN;
  }

  // Gets the organization name from a DN of the form o=<organization>,cn=...
  public static String getOrganizationName(String organizationDN)
  {
    // Expects the form "o=<organization>,cn=...". "o=system,cn=x" gives "system". Without ",cn=",
    // substring throws StringIndexOutOfBoundsException.
    int pos1 = 2; // after "o="
    int pos2 = organizationDN.indexOf(",cn=");
    organizationDN = organizationDN.substring(pos1, pos2);
    return organizationDN;
  }

  /**
   * This method is responsible for transforming the first letter of String 'name' to upper case. If
   * name is null or name length is zero then the name will be returned without modification.
   * 
   * @param name The input string.
   * @return The transformed String.
   */
  public static String firstToUpper(String name)
  {
    char c;
    int len;

    if ((name != null) && ((len = name.length()) != 0))
    {
      c = name.charAt(0);
      if (!Character.isUpperCase(c))
      {
        // A one-character name goes through String.toUpperCase, which can yield more than one
        // character ("ß" becomes "SS"). Longer names change only the first char, via
        // Character.toUpperCase.
        name = ((len == 1) ? name.toUpperCase() : Character.toUpperCase(c) + name.substring(1));
      }
    }
    return name;
  }
}
