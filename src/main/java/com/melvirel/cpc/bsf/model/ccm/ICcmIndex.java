/*
 * Index over a class's attributes, flagged as primary and whether duplicates are allowed.
 */
package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmIndex extends ICcmModelElement
{

  public boolean isPrimary();

  public boolean duplicatesAllowed();

  public ICcmIndexAttribute[] getIndexAttributes();

  public ICcmAttribute[] getAttributes();

}
