package com.melvirel.cpc.bsf.classinfo.exception;

/**
 * exception during use of classes which customize the ClassInfo class.
 * 
 */
public class CustomizeClassInfoException extends NoClassInfoException {

  /**
   * create new object
   */
  public CustomizeClassInfoException(String string, Throwable t) {
    // This exception extends NoClassInfoException, so handlers for that type also catch it.
    super(string, t);
  }

  /**
   * create new object
   */
  public CustomizeClassInfoException(String string) {
    // No cause is attached, so only the message is carried.
    this(string, null);
  }
}
