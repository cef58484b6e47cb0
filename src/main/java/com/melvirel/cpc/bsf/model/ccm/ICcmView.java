package com.melvirel.cpc.bsf.model.ccm;

/**
 * A view is a namespace of view classes, all built on one root view class.
 */
public interface ICcmView extends ICcmNamespace
{

  /**
   * Gets the root view class on top of which all other ViewClasses of this
   * View are defined
   */
  public ICcmViewClass getRootViewClass();
}
