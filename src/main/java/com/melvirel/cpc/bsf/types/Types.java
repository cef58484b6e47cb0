/*
 * getValue maps each of the seven value types to a fixed code, 1 for STRING through 7 for XML, by
 * the switch rather than by ordinal.
 */
package com.melvirel.cpc.bsf.types;

public enum Types
{
  STRING,
  INTEGER,
  DATE,
  BIGDECIMAL,
  DOUBLE,
  BOOLEAN,
  XML;
  
  public int getValue()
  {
    switch (this)
    {
    case STRING:  
      return 1;
    case INTEGER:
      return 2;
    case DATE:
      return 3;
    case BIGDECIMAL:
      return 4;
    case DOUBLE:
      return 5;
    case BOOLEAN:
      return 6;
    case XML:
      return 7;
    default:
      return 0;
    }
  }
}
