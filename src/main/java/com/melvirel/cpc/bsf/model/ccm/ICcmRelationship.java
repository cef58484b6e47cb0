package com.melvirel.cpc.bsf.model.ccm;

/**
 * Any relationship that needs to be implemented or referred to by member variables
 * has to implement this type of interface
 */
public interface ICcmRelationship extends ICcmModelElement
{
}
