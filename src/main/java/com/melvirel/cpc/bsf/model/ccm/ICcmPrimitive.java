/*
 * Primitive data type described by a category code and a finer subcategory code, plus length,
 * size, precision, scale and textual bounds and pattern for values.
 */
package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmPrimitive extends ICcmDataType
{
  /**
   * Broad category codes returned by getCategory, numbered 1 to 7.
   */
  public final static int  CATEGORY_TEXT      = 1;
  public final static int  CATEGORY_NUMERIC   = 2;
  public final static int  CATEGORY_TEMPORAL  = 3;
  public final static int  CATEGORY_LOGICAL   = 4;
  public final static int  CATEGORY_RAW_DATA  = 5;
  public final static int  CATEGORY_XML       = 6;
  public final static int  CATEGORY_OTHER     = 7;

  /**
   * Subcategory codes returned by getSubCategory, numbered 1 to 17; they form one flat list, not
   * restarted per category, so each code is unique on its own.
   */
  public final static  int  SUBCATEGORY_FIXED_LENGTH           = 1;
  public final static  int  SUBCATEGORY_VARIABLE_LENGTH        = 2;
  public final static  int  SUBCATEGORY_LARGE_LENGTH           = 3;
  public final static  int  SUBCATEGORY_PICTURE                = 4;
  public final static  int  SUBCATEGORY_SIGNED_INTEGER         = 5;
  public final static  int  SUBCATEGORY_UNSIGNED_INTEGER       = 6;
  public final static  int  SUBCATEGORY_DECIMAL                = 7;
  public final static  int  SUBCATEGORY_FLOATING_POINT         = 8;
  public final static  int  SUBCATEGORY_MONEY                  = 9;
  public final static  int  SUBCATEGORY_AUTO_COUNTER           = 10;
  public final static  int  SUBCATEGORY_DATE                   = 11;
  public final static  int  SUBCATEGORY_TIME                   = 12;
  public final static  int  SUBCATEGORY_DATE_TIME              = 13;
  public final static  int  SUBCATEGORY_AUTO_TIMESTAMP         = 14;
  public final static  int  SUBCATEGORY_TRUE_FALSE             = 15;
  public final static  int  SUBCATEGORY_YES_NO                 = 16;
  public final static  int  SUBCATEGORY_OBJECT_ID              = 17;

  public int getCategory();
  public int getSubCategory();

  public int getLength();
  /**
   * Bounds are strings, not numbers, leaving parsing to the caller.
   */
  public String getMaxExclusive();
  public String getMaxInclusive();
  public String getMinExclusive();
  public String getMinInclusive();
  public String getPattern();
  public int getPrecision();
  public int getScale();
  public int getSize();

}
