package com.melvirel.cpc.bsf.model.ccm;

/**
 * Root of the model hierarchy. Every element has a name, a namespace, and Java and SOAP names;
 * getDBName applies only to some kinds of element.
 */
public interface ICcmModelElement
{

  /**
   * Gets the name of this model elements
   */
  public String getName ();

  /**
   * Gets the notes associated with this model elements. The Notes can be used to provide
   * documentation as well as required command to use this element in the DesignCenter.
   */
  public String getNotes ();



  /**
   * Gets the owning namespace that defines the scope this object is known in
   */
  public ICcmNamespace getNamespace ();

  /**
   * Get the package this model element is part of
   * (gets to the top of nested namespace and starts here)
   */
  public ICcmPackage getPackage ();

  /**
   * Gets the java name without package scoping
   */
  public String getJavaName(boolean qualifyTopMostParentOfSameTypeAsPackage);

  /**
   * Gets the SOAP name without package scoping
   */
  public String getSOAPName ();

  /**
   * Gets the DB name (only applicable to specific elements)
   */
  public String getDBName ();

  /**
   * Gets the SOAP name space in which this element is defined
   */
  public String getSOAPNamespace();
}
