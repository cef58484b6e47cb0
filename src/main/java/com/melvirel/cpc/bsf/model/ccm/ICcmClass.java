package com.melvirel.cpc.bsf.model.ccm;

/**
 * Classifier that also carries indexes, one of which may be the primary index.
 */
public interface ICcmClass extends ICcmClassifier
{
  /**
   * Gets the indexes defined on this class
   */
  public ICcmIndex[] getIndexes ();

  /**
   * Gets the primary index defined on this class
   */
  public ICcmIndex getPrimaryIndex ();

  public String getTemplateID();
}
