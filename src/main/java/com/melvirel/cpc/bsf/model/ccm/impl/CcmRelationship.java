package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmRelationship;

/**
 * Base implementation of ICcmRelationship.
 */
public abstract class CcmRelationship extends CcmModelElement
    implements ICcmRelationship
{
} // class CcmRelationship
