package com.melvirel.cpc.bsf.model.ccm;

/**
 * A Namespace forms a scope for model elements, every namespace also forms
 * a model element in itself
 */
public interface ICcmNamespace extends ICcmModelElement
{
/**
   * Gets the object defined as this name in this namespace or one of its
   * address spaces
   */
  public ICcmModelElement getOwnedElement (String name, Class type);

  /**
   * Gets the ownedObjects in this namespace (packages included).
   * If type is null, then the complete list is returned, otherwise a filtered List is returned
   */
  public ICcmModelElement[] getOwnedElements (Class type);
}
