package com.melvirel.cpc.bsf.model.ccm;

import com.melvirel.cpc.bsf.model.ccm.impl.CcmAssociationEnd;

/**
 * An association has two ends. getOtherConnection takes the concrete CcmAssociationEnd, so callers
 * holding only the interface must cast.
 */
public interface ICcmAssociation extends ICcmRelationship
{
  /**
   * Gets an association end by index
   */
  public ICcmAssociationEnd getConnection (int idx);

  /**
   * Gets the two association ends
   */
  public ICcmAssociationEnd[] getConnections ();

  /**
   * Gets, for a given association end, the other associationend
   */
  public ICcmAssociationEnd getOtherConnection (CcmAssociationEnd end);
}
