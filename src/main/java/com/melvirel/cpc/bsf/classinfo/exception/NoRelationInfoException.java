package com.melvirel.cpc.bsf.classinfo.exception;

import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;

/**
 * indicate that there is no or bad relation info to go with a specific relation.
 * 
  */
public class NoRelationInfoException extends BsfRuntimeException {

  /**
   * create exception with message and nested exception.
   */
  public NoRelationInfoException(String msg, Throwable t) {
    // This exception is unchecked through BsfRuntimeException, so throwers need not declare it.
    super(msg, t);
  }

}
