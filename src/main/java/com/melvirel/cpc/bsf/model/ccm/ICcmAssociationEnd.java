package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmAssociationEnd extends ICcmModelElement
{
  /**
   * Same values as the VISIBILITY constants in ICcmFeature; getVisibility returns one of these.
   */
  public int VISIBILITY_PUBLIC    = 1;
  public int VISIBILITY_PROTECTED = 2;
  public int VISIBILITY_PRIVATE   = 3;
  public int VISIBILITY_PACKAGE   = 4;

  /**
   * getAggregation returns one of these values.
   */
  public int AGGREGATION_NONE      = 1;
  public int AGGREGATION_AGGREGATE = 2;
  public int AGGREGATION_COMPOSITE = 3;

  /**
   * Same values as the CHANGEABILITY constants in ICcmStructuralFeature; getChangeability returns
   * one of these.
   */
  public int CHANGEABILITY_CHANGEABLE = 1;
  public int CHANGEABILITY_FROZEN     = 2;
  public int CHANGEABILITY_ADD_ONLY   = 3;

  public int getVisibility();

  public ICcmAssociation getAssociation ();

  /**
   * Gets the participant that is represented by this association end
   */
  public ICcmClassifier getParticipant ();

  /**
   * The multiplicity defines the cardinality between this participant and the other end
   */
  public ICcmMultiplicityRange getMultiplicity ();

  /**
   * Indicates whether the other participant is navigable via this association end
   */
  public boolean isNavigable ();

  /**
   * Indicates whether the descendents (navigated by this association end)
   * should be ordered
   */
  public boolean isOrdered ();

  /**
   * Indicates whether the other participant is considered part of this object
   */
  public int getAggregation ();


  public int getChangeability ();

  /**
   * Gets the other association end (that is not represented by this object)
   */
  public ICcmAssociationEnd getOtherAssociationEnd ();

  /**
   * Indicates whether the other associationend has one or more foreign key
   * attributes
   */
  public boolean hasForeignKey ();

  /**
   * Gets the index object that defines the combination of set of attributes
   * that is unique to navigate to the other participant (endpoint)
   */
  public ICcmIndex getUniqueKey ();

  /**
   * Each foreign key attribute carries a sequence giving its position in the key.
   */
  public ICcmForeignKeyAttribute[] getForeignKeyAttributes ();
  public ICcmAttribute[] getAttributes ();

}
