package com.melvirel.cpc.bsf.model.ccm;

/**
 * Table and field names come from the view's query mapping, not from the attribute it derives
 * from.
 */
public interface ICcmViewClassAttribute extends ICcmAttribute
{
  /**
   * Gets the attribute this attribute is derived from
   */
  public ICcmAttribute getDerivedFromAttribute ();

  /**
   * Gets the tablename as mapped in this query
   */
  public String getTableName();

  /**
   * Gets the field name as mapped in this query
   */
  public String getFieldName();
}
