package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmView;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;

/**
 * Implementation of ICcmView.
 */
public class CcmView extends CcmNamespace
    implements ICcmView
{
    /** The root view class of the view. */
    private ICcmViewClass m_rootViewClass;

    /**
     * @see ICcmView#getRootViewClass()
     */
    public ICcmViewClass getRootViewClass()
    {
        // Only stored here. Setting a root view class does not add it to the view's owned
        // elements.
        return m_rootViewClass;
    }

    /**
     * Set the root view class of the view.
     * 
     * @param rootViewClass The root view class of the view.
     */
    public void setRootViewClass(ICcmViewClass rootViewClass)
    {
        m_rootViewClass = rootViewClass;
    }
} // class CcmView
