package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmClassifier extends ICcmGeneralizableElement
{
  /**
   * Gets the association end by name (role)
   */
  public ICcmAssociationEnd getAssociation (String name);

  /**
   * Gets the list of association ends
   */
  public ICcmAssociationEnd[] getAssociations ();

  /**
   * Gets the attribute by name
   */
  public ICcmAttribute getAttribute (String name);

  /**
   * Gets the list of attribute
   */
  public ICcmAttribute[] getAttributes ();

  /**
   * Gets the operation by name
   */
  public ICcmOperation getOperation (String name);

  /**
   * Gets the list of operations
   */
  public ICcmOperation[] getOperations ();

  /**
   * Back-end type and info are the only settable properties of a classifier in this interface.
   */
  public void setBackEndType(String backEndType);

  public void setBackEndInfo(String backEndInfo);

  public String getBackEndType();

  public String getBackEndInfo();

  /**
   * Gives the classifier this one inherits from.
   */
  public ICcmClassifier getInheritsFrom();

}
