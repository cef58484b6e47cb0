package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmType;

/**
 * Implementation of the ICcmType.
 */
public class CcmType extends CcmClassifier
    implements ICcmType
{
} // class CcmType
