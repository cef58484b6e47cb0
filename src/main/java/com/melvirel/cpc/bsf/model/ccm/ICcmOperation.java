package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmOperation extends ICcmBehavioralFeature
{

  /**
   * Values returned by getJavaImplementation, which tells how the operation's code is generated.
   */
  public final static int  IMPLEMENTATION_GET_SINGLE   = 1;
  public final static int  IMPLEMENTATION_GET_RANGE    = 2;
  public final static int  IMPLEMENTATION_GET_NEXT     = 3;
  public final static int  IMPLEMENTATION_GET_PREVIOUS = 4;
  public final static int  IMPLEMENTATION_SIGNATURE    = 5;
  public final static int  IMPLEMENTATION_NONE         = 6;

  /**
   * Values returned by startTransaction.
   */
  public final static int  TRANSACTION_IGNORE   = 1;
  public final static int  TRANSACTION_START    = 2;
  public final static int  TRANSACTION_REQUIRED = 3;

  /**
   * Indicates whether direct implementation code is allowed in this method
   *
   */
  public boolean isAbstract();

  /**
   * Indicates whether this object is also available via a SOAP interface
   */
  public boolean getHasSOAPInterface();

  /**
   * Indicates how this method will be mapped to a SOAPResult
   *
   */
  public final static int  SOAPRESULT_DEFAULT = 1;
  /**
   * These SOAPRESULT constants are the values returned by getSOAPResultFormat.
   */
  public final static int  SOAPRESULT_TUPLE   = 2;
  public final static int  SOAPRESULT_NOTUPLE = 3;
  public int getSOAPResultFormat();

  /**
   * indicates whether and how this method needs to be run in a transaction context
   */
  int startTransaction();

  /**
   * An operation can be implemented in different ways by the DesignCenter (finder methods e.g.)
   * check the IMPLEMENTATION_XXX Types
   */
  int getJavaImplementation();
}
