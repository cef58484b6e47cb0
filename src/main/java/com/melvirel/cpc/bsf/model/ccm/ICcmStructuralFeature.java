package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmStructuralFeature  extends ICcmFeature
{
  /**
   * Same values as the CHANGEABILITY constants in ICcmAssociationEnd.
   */
  public final static int CHANGEABILITY_CHANGEABLE = 1;
  public final static int CHANGEABILITY_FROZEN     = 2;
  public final static int CHANGEABILITY_ADD_ONLY   = 3;


  /**
   * getSize returns one of these. TXT values apply to text, NUM values to numbers, and the two
   * ranges don't overlap.
   */
  public final static int  SIZE_TXT_SINGLE_BYTE = 1;
  public final static int  SIZE_TXT_MULTI_BYTE  = 2;

  public final static int  SIZE_NUM_TINY = 3;
  public final static int  SIZE_NUM_SMALL = 4;
  public final static int  SIZE_NUM_LARGE = 5;
  public final static int  SIZE_NUM_BIG = 6;

  /**
   * Gets the changeability
   *
   */
  public int getChangeability ();

  /**
   * Gets the maximum length of the string attribute
   */
  public int getLength();
  /**
   * Minimum and maximum length for string values, alongside getLength.
   */
  public int getMinLength();
  public int getMaxLength();


  /**
   * Max Value is greater than (exclusive)
   */
  public String getMaxExclusive ();

  /**
   * Max value is greater than or equal to (inclusive)
   */
  public String getMaxInclusive ();

  /**
   * Min value is less than (exclusive)
   */
  public String getMinExclusive ();

  /**
   * Min value is less than or equal to (inclusive)
   */
  public String getMinInclusive ();

  /**
   * Regular expression that must evaluate to true for this value to be valid
   */
  public String getPattern ();

  /**
   * The number of digits in the value Precision must be a positive nonzero integer
   */
  public int getPrecision ();

  /**
   * The number of digits to the right of the decimal point
   *  Scale must not be greater than Precision
   */
  public int getScale ();

  /**
   * Indicates the actual mapping to the DB size, one of the SIZE_XXX constants
   */
  public int getSize ();

  /**
   * Gets the type definition associated with this element
   */
  public ICcmClassifier getType ();

  /**
   * Indicates whether a list of children from this feature should be ordered
   */
  public boolean isOrdered ();

  /**
   * Gets the multiplicity in case the representation of this element needs to be overridden in the DesignCenter.
   */
  public ICcmMultiplicityRange getMultiplicity ();

  /**
   * Indicates whether this object is Read/Write or Read Only in the DesignCenter
   */
  public int getAccess ();
}
