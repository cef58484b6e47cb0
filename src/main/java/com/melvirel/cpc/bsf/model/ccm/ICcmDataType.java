/*
 * Marker subtype of classifier for data types; declares no members.
 */
package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmDataType extends ICcmClassifier
{

}
