/*
 * Gives model elements an abstract flag and two generalization links: the one that ties this
 * element to its parent, and the one shared by all of its children. setGeneralizationParent builds
 * both sides of the link at once, creating the parent's child generalization on first use and
 * reusing it afterwards.
 */
package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmGeneralizableElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmGeneralization;

public class CcmGeneralizableElement extends CcmModelElement implements ICcmGeneralizableElement
{

    private boolean m_abstract;
    /**
     * The generalization in which this element is a child; CcmClassifier.getInheritsFrom reads its
     * parent.
     */
    private ICcmGeneralization m_parentGeneralization;
    /**
     * One generalization object per parent, shared by every child attached through
     * setGeneralizationParent.
     */
    private ICcmGeneralization m_childGeneralization;

    /*
     * (non-Javadoc)
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmGeneralizableElement#isAbstract()
     */
    public boolean isAbstract()
    {
        return m_abstract;
    }

    /*
     * (non-Javadoc)
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmGeneralizableElement#getParentGeneralization()
     */
    public ICcmGeneralization getParentGeneralization()
    {
        return m_parentGeneralization;
    }

    /*
     * (non-Javadoc)
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmGeneralizableElement#getChildGeneralization()
     */
    public ICcmGeneralization getChildGeneralization()
    {
        return m_childGeneralization;
    }

    /**
     * Set abstract
     * 
     * @param isAbstract abstract?
     */
    public void setAbstract(boolean isAbstract)
    {
        m_abstract = isAbstract;
    }

    /**
     * Set child generalization
     * 
     * @param childGeneralization generalization
     */
    public void setChildGeneralization(ICcmGeneralization childGeneralization)
    {
        m_childGeneralization = childGeneralization;
    }

    /**
     * Set parent generalization
     * 
     * @param parentGeneralization generalization
     */
    public void setParentGeneralization(ICcmGeneralization parentGeneralization)
    {
        this.m_parentGeneralization = parentGeneralization;
    }

    public void setGeneralizationParent(CcmGeneralizableElement parent)
    {
        // The cast needs the parent's child generalization to be a CcmGeneralization, or null.
        CcmGeneralization gen = (CcmGeneralization) parent.getChildGeneralization();
        if (gen == null)
        {
            // For example, when B and then C call setGeneralizationParent(A), the first call
            // creates G with parent A and stores it on A. The second call reuses G, so G lists B
            // and C and both point to G.
            gen = new CcmGeneralization(parent);
            parent.setChildGeneralization(gen);
        }
        gen.addChild(this);
        setParentGeneralization(gen);
    }
}
