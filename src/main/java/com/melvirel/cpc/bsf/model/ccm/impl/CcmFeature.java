/*
 * Holds the owning classifier, owner scope and visibility common to features, as plain settable
 * fields. CcmClassifier's add methods do not call setOwner, so the owner must be set separately.
 */
package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmFeature;

public abstract class CcmFeature extends CcmModelElement implements ICcmFeature
{
    /**
     * Owner scope and visibility are stored as ints without range checks; callers supply the
     * interface's constant values.
     */
    private int m_ownerScope;
    private ICcmClassifier m_owner;
    private int m_visibility;

    public int getVisibility()
    {
        return m_visibility;
    }

    public ICcmClassifier getOwner()
    {
        return m_owner;
    }

    public int getOwnerScope()
    {
        return m_ownerScope;
    }

    public void setOwner(ICcmClassifier owner)
    {
        m_owner = owner;
    }

    public void setOwnerScope(int scopeKind)
    {
        m_ownerScope = scopeKind;
    }

    public void setVisibility(int visibility)
    {
        m_visibility = visibility;
    }
}
