/*
 * Marker subtype of classifier for types; declares no members.
 */
package com.melvirel.cpc.bsf.model.ccm;

public interface ICcmType extends ICcmClassifier
{

}
