/*
 * Model element that can be abstract and linked to parent and child generalizations.
 */
package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmGeneralizableElement extends ICcmModelElement
{
  public boolean isAbstract ();

  public ICcmGeneralization getParentGeneralization();
  public ICcmGeneralization getChildGeneralization();
}
