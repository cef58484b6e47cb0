package com.melvirel.cpc.bsf.model.ccm;

/**
 * Base of ICcmOperation. Parameters can be found by name or listed, and isQuery marks operations
 * that don't change state.
 */
public interface ICcmBehavioralFeature extends ICcmFeature
{
  /**
   * Should be true is the method doesn't alter the status of the object, or its
   * associated objects
   */
  public boolean isQuery();

  /**
   * Gets a parameter by name
   */
  public ICcmParameter getParameter (String pname);

  /**
   * Gets a list of parameters
   */
  public ICcmParameter[] getParameters ();

  /**
   * Gets the (first) return value of this method
   */
  public ICcmParameter getReturnParameter();
}
