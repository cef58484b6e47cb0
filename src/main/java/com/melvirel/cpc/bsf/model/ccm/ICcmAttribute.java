/*
 * Model attribute adding a sequence number, textual initial value and persistence mode to
 * structural features.
 */
package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmAttribute extends ICcmStructuralFeature
{
  public final static int         ACCESS_READWRITE  = 1;

  public final static int         ACCESS_READONLY   = 2;

  public final static int         ACCESS_HIDE       = 3;

  /**
   * Values for getPersistenceMode; 0 marks the mode as undefined.
   */
  public final static int         PERSISTENCE_UNDEFINED        = 0;
  public final static int         PERSISTENCE_TRANSIENT        = 1;
  public final static int         PERSISTENCE_MAPS_TO_COLUMN   = 2;

  public int getSequenceNr();

  public String getInitialValue ();

  int getPersistenceMode();
}
