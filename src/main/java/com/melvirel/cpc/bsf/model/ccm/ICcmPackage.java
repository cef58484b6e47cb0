package com.melvirel.cpc.bsf.model.ccm;

/**
 * Class lookups here descend into nested packages, not only this one.
 */
public interface ICcmPackage extends ICcmNamespace
{
  /**
   * Gets a class with a given name, recursive
   */
  public ICcmClassifier getClass (String name);

  /**
   * Gets the classes, recursive
   */
  public ICcmClassifier[] getClasses ();

  /**
   * javasrc directory
   */
  public String getJavaSrcDir ();

  /**
   * javabin directory
   */
  public String getJavaBinDir ();
}
