package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmFeature extends ICcmModelElement
{
  /**
   * Same values as the visibility constants in ICcmAssociationEnd, here declared in reverse order.
   */
  public final static int  VISIBILITY_PACKAGE   = 4;
  public final static int  VISIBILITY_PRIVATE   = 3;
  public final static int  VISIBILITY_PROTECTED = 2;
  public final static int  VISIBILITY_PUBLIC    = 1;

  /**
   * getOwnerScope returns these: SCOPE_CLASS for class-wide features, SCOPE_OBJECT for
   * per-instance features.
   */
  public final static int  SCOPE_CLASS        = 1;
  public final static int  SCOPE_OBJECT       = 2;

  /**
   * Gets the visibility of this feature
   */
  public int getVisibility ();

  /**
   * Gets the owner of this feature
   */
  public ICcmClassifier getOwner ();

  /**
   * Gets whether this feature is associated with the class in general
   * or individual instances
   */
  public int getOwnerScope ();

}
