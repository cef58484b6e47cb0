package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmUtility;

/**
 * Implementation of ICcmUtility.
 */
public class CcmUtility extends CcmClassifier
    implements ICcmUtility
{
} // class CcmUtility
