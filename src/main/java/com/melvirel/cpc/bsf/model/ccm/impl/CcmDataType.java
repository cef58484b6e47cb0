package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmDataType;

/**
 * Meta class for a Business Service facets data type. Use derived classes for behavior.
 */
public abstract class CcmDataType extends CcmClassifier implements ICcmDataType
{
}
