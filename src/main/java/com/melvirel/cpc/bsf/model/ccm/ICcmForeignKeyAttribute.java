/*
 * Pairs a foreign key attribute with its position in the key.
 */
package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmForeignKeyAttribute
{

  public int getSequence();

  public ICcmAttribute getAttribute();

}
