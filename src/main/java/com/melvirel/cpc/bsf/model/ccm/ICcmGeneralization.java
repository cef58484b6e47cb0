/*
 * Relationship linking one parent element to its child elements.
 */
package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmGeneralization extends ICcmRelationship
{
  public ICcmGeneralizableElement getParent();
  public ICcmGeneralizableElement[] getChildren();
}
