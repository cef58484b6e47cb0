/*
 * Marker subtype of classifier for utilities; declares no members.
 */
package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmUtility extends ICcmClassifier
{

}
