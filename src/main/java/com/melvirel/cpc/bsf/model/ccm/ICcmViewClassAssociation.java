package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmViewClassAssociation extends ICcmAssociation
{
  /**
   * Values returned by getLayout.
   */
  public final static  int       LAYOUT_FLATTEN = 1;
  public final static  int       LAYOUT_NESTED  = 2;

  /**
   * Gets the association this object is derived from
   */
  ICcmAssociation getDerivedFromAssociation ();

  /**
   * Gets the layout used for this object when it is nested into an xml structure
   */
  public int getLayout();

  /**
   * Maps an end of this association to the matching end of the association it derives from.
   */
  public ICcmAssociationEnd getDerivedFromAssociationEnd(ICcmAssociationEnd end);
}
