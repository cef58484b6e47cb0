package com.melvirel.cpc.bsf.classinfo.exception;

import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;

/**
 * indicate that there is no or bad classinfo to go with a specific class.
 * 
 */
public class NoClassInfoException extends BsfRuntimeException {

  /**
   * create exception with message and nested exception.
   */
  public NoClassInfoException(String message, Throwable nested) {
    // This exception is unchecked through BsfRuntimeException, and nested may be null.
    super(message, nested);
  }
}
