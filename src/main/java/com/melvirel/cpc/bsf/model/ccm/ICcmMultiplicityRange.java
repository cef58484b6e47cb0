package com.melvirel.cpc.bsf.model.ccm;

/**
 * Lower and upper cardinality bounds; the upper bound may be unlimited.
 */
public interface ICcmMultiplicityRange
{

  /**
   * Gets the lower bound
   */
  public int getLowerBound();

  /**
   * Gets the upper bound
   */
  public int getUpperBound();

  public boolean isUnlimitedUpperBound();
}
