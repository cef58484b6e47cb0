/*
 * Pairs an attribute with its position within an index.
 */
package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmIndexAttribute
{

  public int getSequence();

  public ICcmAttribute getAttribute();

}
