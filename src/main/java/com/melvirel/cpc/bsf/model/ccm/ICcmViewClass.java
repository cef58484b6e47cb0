package com.melvirel.cpc.bsf.model.ccm;

/**
 * A view class is itself a class, so it also has indexes and a primary index.
 */
public interface ICcmViewClass extends ICcmClass
{
  /**
   * Values returned by getClassType; each view class has exactly one.
   */
  public final static int       TYPE_DB_DIRECT   = 1; // No intermediate fields (no derivation at all)
  public final static int       TYPE_DB_DERIVED  = 2; // Derived from another class
  public final static int       TYPE_DB_QUERY    = 3; // Derived from a best guess query
  public final static int       TYPE_DB_CUSTOM   = 4; // Derived from a custom defined query
  public final static int       TYPE_UTILITY     = 5; // A helper class for the view that
                                                      // doesn't map to a dbTable directly
  public final static int       TYPE_INHERITS    = 6;

  /**
   * Gets the class this object is derived from
   */
  public ICcmClass getDerivedFromClass ();

  /**
   * Gets the view this view class is part of
   */
  public ICcmView getView ();

  /**
   * Gets the class type, one of the TYPE_XXX constants
   */
  public int getClassType();

  /**
   * Gets the query that should be used to map this object
   */
  public ICcmQueryDef getQuery();
}
