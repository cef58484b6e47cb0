/*
 * Holds the clauses of a SQL query as separate strings, from select to order by.
 */
package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmQueryDef
{
  public String getSelect();
  public String getFrom();
  public String getWhere();
  public String getGroupby();
  public String getHaving();
  public String getOrderby();

}
